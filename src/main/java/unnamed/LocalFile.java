package unnamed;

import java.io.File;

/**
 * A file on the local disk, as the builder names its sources and its target archive.
 */
public class LocalFile extends File
{

	/**
	 * Behaves as a plain File; only the type differs.
	 */
	public LocalFile(String pathname)
	{
		super(pathname);
	}

	public LocalFile(File parent, String child)
	{
		super(parent, child);
	}
}
