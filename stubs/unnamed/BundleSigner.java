// Stand-in for the authenticator's signing of a bundle on macOS, which can't be had here. It seals
// the bundle by listing the SHA-256 digest of each of its files in Contents/_CodeSignature/CodeResources.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Seals a bundle with a list of its files' digests.
 */
public class BundleSigner
{

	/**
	 * Writes Contents/_CodeSignature/CodeResources: a line for each file of the bundle outside
	 * _CodeSignature, with its path in the bundle and its SHA-256 digest in hex.
	 */
	public void signBundle(String bundlePath) throws Exception
	{
		File bundle = new File(bundlePath);
		File signatureDir = new File(bundle, "Contents" + File.separator + "_CodeSignature");
		StringBuilder resources = new StringBuilder();
		listDigests(bundle, "", signatureDir, resources);
		signatureDir.mkdirs();
		Files.write(new File(signatureDir, "CodeResources").toPath(), resources.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void listDigests(File dir, String prefix, File skipped, StringBuilder resources) throws Exception
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			throw new IOException("Not a folder: " + dir);
		}
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].equals(skipped))
			{
				continue;
			}
			if (files[i].isDirectory())
			{
				listDigests(files[i], prefix + files[i].getName() + "/", skipped, resources);
				continue;
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(files[i].toPath()));
			resources.append(prefix).append(files[i].getName()).append(' ');
			for (int b = 0; b < digest.length; b++)
			{
				resources.append(String.format("%02x", digest[b] & 0xff));
			}
			resources.append('\n');
		}
	}
}
