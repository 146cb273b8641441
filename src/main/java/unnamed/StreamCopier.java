package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another.
 */
public class StreamCopier
{

	/**
	 * Copies every byte of in to out, then closes each side whose flag is true.
	 */
	public static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int bytesRead;
			// Stops at -1. Each chunk is written at the length actually read, not the buffer's
			// length.
			while ((bytesRead = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			// Runs even when the copy throws, so a stream whose flag is true is closed either way.
			if (closeIn)
			{
				in.close();
			}
			if (closeOut)
			{
				out.close();
			}
		}
	}
}
