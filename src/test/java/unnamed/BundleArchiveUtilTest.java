/*
 * Tests BundleArchiveUtil and MacLauncherBundleBuilder.zipBundles on bundles written into a
 * temporary folder. The static helpers write and entryNames are shared with
 * MacLauncherBundleBuilderTest: write creates parent folders and stores UTF-8 text, and entryNames
 * lists a zip's entries. The cases cover a zip-and-extract round trip, re-zipping a bundle with a
 * non-ASCII name, a failed re-zip that throws IOException, and where the non-ASCII boundary lies.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Zipping, extracting and re-zipping bundles.
 */
public class BundleArchiveUtilTest
{

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File file, String content) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static List<String> entryNames(File zip) throws Exception
	{
		ZipFile zipFile = new ZipFile(zip);
		List<String> names = new ArrayList<String>();
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();)
		{
			names.add(((ZipEntry) e.nextElement()).getName());
		}
		zipFile.close();
		return names;
	}

	@Test
	public void zippedBundlesExtractWithTheirBytes() throws Exception
	{
		File src = this.tmp.newFolder("src");
		write(new File(src, "One.app/Contents/Info.plist"), "one");
		write(new File(src, "Two.app/Contents/MacOS/Two"), "two");
		File out = this.tmp.newFolder("out");
		// The archive goes in a different folder from the bundles, and the extraction below is
		// expected to put them beside the archive, in out.
		String zip = new File(out, "b.zip").getPath();

		BundleArchiveUtil.zipAppBundlesToFile(src.getPath(), zip, Arrays.asList("One", "Two"));
		List<String> names = entryNames(new File(zip));
		// Sorted because the test does not rely on entry order.
		Collections.sort(names);
		assertEquals(Arrays.asList("One.app/Contents/Info.plist", "Two.app/Contents/MacOS/Two"), names);

		BundleArchiveUtil.extractArchive(zip);
		assertArrayEquals("one".getBytes(), Files.readAllBytes(new File(out, "One.app/Contents/Info.plist").toPath()));
		assertArrayEquals("two".getBytes(), Files.readAllBytes(new File(out, "Two.app/Contents/MacOS/Two").toPath()));
	}

	@Test(timeout = 60000)
	public void signedNonAsciiBundleIsZippedBySystemZip() throws Exception
	{
		File dir = this.tmp.newFolder("dir");
		// The É makes the bundle name non-ASCII.
		write(new File(dir, "\u00c9cran.app/Contents/MacOS/\u00c9cran"), "bin");
		// enough files that zip's verbose listing overfills the pipe unless it is read
		for (int i = 0; i < 1500; i++)
		{
			write(new File(dir, "\u00c9cran.app/Contents/Resources/resource-" + i + ".txt"), "r");
		}
		// The folder already holds an apps.zip with unrelated bytes; afterwards it must be a
		// readable zip that contains the bundle.
		write(new File(dir, "apps.zip"), "old archive");
		// Only the target folder and the archive base name are given; the launcher folder and the
		// build task are null.
		MacLauncherBundleBuilder builder = new MacLauncherBundleBuilder(new LocalFile(dir.getPath()), null, null, "apps", true);

		builder.zipBundles(dir.getPath(), false, Arrays.asList("\u00c9cran"), true);

		assertTrue(entryNames(new File(dir, "apps.zip")).contains("\u00c9cran.app/Contents/MacOS/\u00c9cran"));
	}

	@Test(expected = IOException.class)
	public void failedRezipIsThrown() throws Exception
	{
		File dir = this.tmp.newFolder("dir");
		MacLauncherBundleBuilder builder = new MacLauncherBundleBuilder(new LocalFile(dir.getPath()), null, null, "apps", true);

		// No Missing.app exists in the empty folder, so the re-zip is expected to throw
		// IOException.
		builder.zipBundles(dir.getPath(), false, Arrays.asList("Missing"), false);
	}

	@Test
	public void nonAsciiNamesAreThoseAbove127()
	{
		assertTrue(BundleArchiveUtil.hasNonAsciiName(Arrays.asList("plain", "\u0080")));
		assertFalse(BundleArchiveUtil.hasNonAsciiName(Arrays.asList("plain", "My App~\u007f")));
		assertFalse(BundleArchiveUtil.hasNonAsciiName(new ArrayList<String>()));
	}
}
