package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a bundle's localized InfoPlist.strings.
 */
public class InfoPlistStringsWriter
{

	private String bundleName;

	private String copyright;

	private String shortVersion;

	private String bundleVersion;

	public void setBundleName(String bundleName)
	{
		this.bundleName = bundleName;
	}

	public void setCopyright(String copyright)
	{
		this.copyright = copyright;
	}

	public void setShortVersion(String shortVersion)
	{
		this.shortVersion = shortVersion;
	}

	public void setBundleVersion(String bundleVersion)
	{
		this.bundleVersion = bundleVersion;
	}

	/**
	 * Writes the four keys as UTF-8 lines and leaves the stream open.
	 */
	public void write(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writeLine(writer, "CFBundleName", this.bundleName);
		writeLine(writer, "NSHumanReadableCopyright", this.copyright);
		writeLine(writer, "CFBundleShortVersionString", this.shortVersion);
		writeLine(writer, "CFBundleVersion", this.bundleVersion);
		// Flushed but not closed: closing the writer would also close out, which belongs to the
		// caller.
		writer.flush();
	}

	private static void writeLine(Writer writer, String key, String value) throws IOException
	{
		// Backslashes are escaped before quotes so the backslash added for a quote is not doubled;
		// My "Big" App becomes My \"Big\" App. A field that was never set is null and throws here.
		writer.write(key + " = \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\";\n");
	}
}
