package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Write access to one file, replacing it or appending to it.
 */
public class FileAccess
{

	private File file;

	/**
	 * False by default, so getOutputStream replaces the file's content.
	 */
	private boolean append;

	public FileAccess(File file)
	{
		this.file = file;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * A stream on the file that appends when setAppend(true) was called.
	 */
	public TargetOutputStream getOutputStream() throws FileNotFoundException
	{
		// Each call opens a new stream, which the caller closes.
		return new TargetOutputStream(this.file, this.append);
	}
}
