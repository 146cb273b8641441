/*
 * Shares one factory that wraps each path in a new FileAccess, which replaces the file unless
 * setAppend(true) is called.
 */
package unnamed;

import java.io.File;

/**
 * Hands out FileAccess objects for paths.
 */
public class FileAccessFactory
{

	private static final FileAccessFactory INSTANCE = new FileAccessFactory();

	public static FileAccessFactory getInstance()
	{
		return INSTANCE;
	}

	public FileAccess open(String path)
	{
		return new FileAccess(new File(path));
	}
}
