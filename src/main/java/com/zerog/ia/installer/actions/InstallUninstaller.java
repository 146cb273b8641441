package com.zerog.ia.installer.actions;

/**
 * The uninstaller's launcher. The bundle builder makes no macOS bundle for it.
 */
public class InstallUninstaller extends MakeExecutable
{

	/**
	 * Adds nothing to MakeExecutable, so only the type sets it apart.
	 */
	public InstallUninstaller(String destinationName, String mainClass, String macOSXExeName, boolean guiLauncher)
	{
		super(destinationName, mainClass, macOSXExeName, guiLauncher);
	}
}
