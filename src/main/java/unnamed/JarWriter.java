package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes a jar from a zip of classes and a manifest read from one or more streams.
 */
public class JarWriter
{

	private OutputStream out;

	private File classesZip;

	private InputStream[] manifests;

	public JarWriter(OutputStream out, File classesZip, InputStream[] manifests)
	{
		this.out = out;
		this.classesZip = classesZip;
		this.manifests = manifests;
	}

	/**
	 * Writes the manifest (null streams skipped, Manifest-Version 1.0 unless they give one) and
	 * every entry of the classes zip but its own manifest. The jar is finished and out stays open.
	 */
	public void write() throws IOException
	{
		Manifest manifest = new Manifest();
		for (int i = 0; i < this.manifests.length; i++)
		{
			if (this.manifests[i] != null)
			{
				// Every stream is read into one Manifest, so a later stream's main attribute
				// replaces an earlier one with the same name. The streams are not closed here.
				manifest.read(this.manifests[i]);
			}
		}
		if (manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null)
		{
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		}
		JarOutputStream jar = new JarOutputStream(this.out, manifest);
		ZipFile zip = new ZipFile(this.classesZip);
		try
		{
			for (Enumeration e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				// The jar already starts with the merged manifest. Copying the zip's own manifest
				// too would throw a duplicate-entry ZipException.
				if (entry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME))
				{
					continue;
				}
				// A new entry carries only the name, so sizes and compression are worked out again
				// rather than copied from the source.
				jar.putNextEntry(new ZipEntry(entry.getName()));
				// Each entry's input is closed while jar stays open for the next entry.
				StreamCopier.copy(zip.getInputStream(entry), jar, true, false);
				jar.closeEntry();
			}
		}
		finally
		{
			zip.close();
		}
		// finish rather than close writes the central directory and leaves out open for the
		// caller.
		jar.finish();
	}
}
