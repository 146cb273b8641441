package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A file output stream that remembers the file it writes.
 */
public class TargetOutputStream extends FileOutputStream
{

	private File target;

	public TargetOutputStream(File target, boolean append) throws FileNotFoundException
	{
		// The super constructor opens the file, creating it if absent, and throws
		// FileNotFoundException when it cannot.
		super(target, append);
		this.target = target;
	}

	public File getTarget()
	{
		return this.target;
	}
}
