package com.zerog.ia.installer.actions;

/**
 * A launcher's custom macOS icon: the folder path and the file name, which callers join.
 */
public class ExecutableIcon
{

	private String macOSXIconPath;

	private String macOSXIconName;

	/**
	 * Neither part is checked or joined here. Callers build the full path.
	 */
	public ExecutableIcon(String macOSXIconPath, String macOSXIconName)
	{
		this.macOSXIconPath = macOSXIconPath;
		this.macOSXIconName = macOSXIconName;
	}

	public String getMacOSXIconPath()
	{
		return this.macOSXIconPath;
	}

	public String getMacOSXIconName()
	{
		return this.macOSXIconName;
	}
}
