package com.zerog.ia.installer.util;

/**
 * Resolves the build-time variables in the file paths that a project names.
 */
public class ZGPathManager
{

	private static final ZGPathManager INSTANCE = new ZGPathManager();

	public static ZGPathManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Substitution only. Separators and relative paths stay as given.
	 */
	public String getSubstitutedFilePath(String path)
	{
		return BuildTimeVariableManager.getInstance().substitute(path);
	}
}
