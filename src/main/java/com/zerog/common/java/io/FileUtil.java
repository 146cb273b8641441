package com.zerog.common.java.io;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil
{

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteRecursively(File file)
	{
		// Null for a plain file. Failures on children are ignored, and only this file's delete
		// decides the result.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				deleteRecursively(children[i]);
			}
		}
		return file.delete();
	}
}
