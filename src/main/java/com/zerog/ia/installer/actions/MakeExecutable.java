package com.zerog.ia.installer.actions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A launcher that the installer creates: its name, main class, macOS executable name, whether it
 * is a GUI launcher, and its optional custom icon.
 */
public class MakeExecutable
{

	private String destinationName;

	private String mainClass;

	private String macOSXExeName;

	private boolean guiLauncher;

	private ExecutableIcon executableIcon;

	public MakeExecutable(String destinationName, String mainClass, String macOSXExeName, boolean guiLauncher)
	{
		this.destinationName = destinationName;
		this.mainClass = mainClass;
		this.macOSXExeName = macOSXExeName;
		this.guiLauncher = guiLauncher;
	}

	public String getDestinationName()
	{
		return this.destinationName;
	}

	public String getMainClass()
	{
		return this.mainClass;
	}

	public String getMacOSXExeName()
	{
		return this.macOSXExeName;
	}

	public boolean getGuiLauncher()
	{
		return this.guiLauncher;
	}

	/** Null means no custom icon. */
	public void setExecutableIcon(ExecutableIcon executableIcon)
	{
		this.executableIcon = executableIcon;
	}

	public ExecutableIcon getExecutableIcon()
	{
		return this.executableIcon;
	}

	/**
	 * Writes the bundle's Info.plist in UTF-8. The launcher binary and the bundle carry
	 * bundleName; the icon is the one the bundle builder stores in Resources. The stream is closed
	 * only when closeStream is true.
	 */
	public void generateInfoPlist(OutputStream out, boolean closeStream, String bundleName) throws IOException
	{
		// UTF-8 matches the encoding that the XML declaration names.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<plist version=\"1.0\">\n<dict>\n");
		writeKey(writer, "CFBundleName", bundleName);
		writeKey(writer, "CFBundleExecutable", bundleName);
		// A fixed name even when a custom icon is set.
		writeKey(writer, "CFBundleIconFile", "LaunchAnywhere.icns");
		writeKey(writer, "CFBundlePackageType", "APPL");
		// mainClass must not be null, because writeKey calls replace on every value.
		writeKey(writer, "MainClass", this.mainClass);
		writer.write("</dict>\n</plist>\n");
		// Flushed even when the stream stays open; otherwise the bytes would stay buffered in the
		// writer the caller never sees.
		writer.flush();
		if (closeStream)
		{
			writer.close();
		}
	}

	private static void writeKey(Writer writer, String key, String value) throws IOException
	{
		// '&' is escaped first so the '&' of "&lt;" is not escaped again: "a<b&c" becomes
		// "a&lt;b&amp;c". Quotes need no escape inside element text.
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		writer.write("\t<key>" + key + "</key>\n\t<string>" + escaped + "</string>\n");
	}
}
