package com.zerog.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Platform and path helpers shared by the build.
 */
public class ZGUtil
{

	/** True when running on macOS. */
	public static final boolean MACOSX = System.getProperty("os.name", "").startsWith("Mac");

	/**
	 * The zip entry name for path: '/' separators and no leading '/'.
	 */
	public static String makeZipArchivePath(String path, String rootDir, boolean preserveUnixBits)
	{
		// Only affects a '\' separator platform, where "\Apps\One.app" becomes "Apps/One.app".
		String entryName = path.replace(File.separatorChar, '/');
		while (entryName.startsWith("/"))
		{
			entryName = entryName.substring(1);
		}
		return entryName;
	}

	/**
	 * Decodes Base64 text, the form in which the model keeps the certificate path and password.
	 */
	public static String decodeDataViaDecoder(String data)
	{
		// Invalid Base64 throws IllegalArgumentException. The bytes are read as UTF-8, the same
		// charset InstallerModel encodes with.
		return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
	}

	/**
	 * A stream on the file at path, or null when it cannot be opened.
	 */
	public static InputStream getInputStream(String path)
	{
		try
		{
			return new FileInputStream(path);
		}
		catch (IOException e)
		{
			// Callers must check for null, because the cause of the failure is dropped.
			return null;
		}
	}
}
