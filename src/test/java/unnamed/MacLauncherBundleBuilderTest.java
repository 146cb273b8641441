/*
 * Builds a launcher folder and an installer project in a temporary folder, runs
 * MacLauncherBundleBuilder.buildLauncherZip on them, and checks the bundles, plists, strings
 * files, binaries, icons and lax.jar inside launchers.zip. Setup resets the static
 * launcherLocaleNameMap and CodeSignStatus before each test, because both outlive a single test.
 * The signing tests first create a PKCS12 keystore with the JDK's keytool. They then check that
 * signAndArchiveBundles adds a signature file to each named bundle and leaves only the archive in
 * the output folder. They also check that validateCodeSign reports a bundle whose binary changed
 * after signing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.designer.util.ExternalPropertySaver;
import com.zerog.ia.installer.actions.InstallUninstaller;
import com.zerog.ia.installer.actions.MakeExecutable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Building the launcher bundle archive, then signing, verifying and re-zipping it.
 */
public class MacLauncherBundleBuilderTest
{

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File launcherDir;

	private File outDir;

	private InstallerModel model;

	@SuppressWarnings("unchecked")
	@Before
	public void makeLauncherFolderAndProject() throws Exception
	{
		File root = this.tmp.newFolder("root");
		// The build/extras files written below sit under the same root; the Designer bundle is
		// expected to take its Info.plist and icon from them.
		this.launcherDir = new File(root, "lib/launchers");
		this.outDir = this.tmp.newFolder("out");
		// Each file holds distinct text, so the assertions can tell which source ended up where in
		// a bundle.
		BundleArchiveUtilTest.write(new File(this.launcherDir, "self_extractors/macosx/PkgInfo"), "APPL????");
		BundleArchiveUtilTest.write(new File(this.launcherDir, "launchanywheres/macosx/LaunchAnywhere.icns"), "default icon");
		BundleArchiveUtilTest.write(new File(this.launcherDir, "launchanywheres/macosx/InstallAnywhereMacLauncher"), "launcher binary");
		BundleArchiveUtilTest.write(new File(this.launcherDir, "manifests/laxmanifest.txt"), "Manifest-Version: 1.0\nMain-Class: com.example.Lax\n");
		BundleArchiveUtilTest.write(new File(this.launcherDir, "fnp/libraries/macosx_universal/liblmgr11.dylib"), "dylib");
		BundleArchiveUtilTest.write(new File(root, "build/extras/all/macosx_launcher/Info.plist"), "fixed plist");
		BundleArchiveUtilTest.write(new File(root, "build/extras/all/macosx_launcher/MergeModule.icns"), "merge icon");
		BundleArchiveUtilTest.write(new File(root, "build/extras/all/ProjectFile.icns"), "project icon");
		BundleArchiveUtilTest.write(new File(root, "build/extras/all/InstallAnywhere.icns"), "minimal icon");
		// This zip carries its own manifest plus one class; lax.jar is expected to carry the
		// Main-Class from laxmanifest.txt, not this manifest.
		ZipOutputStream classes = new ZipOutputStream(new FileOutputStream(new File(this.launcherDir, "IAClasses.zip")));
		classes.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		classes.write("Manifest-Version: 1.0\n".getBytes());
		classes.putNextEntry(new ZipEntry("com/example/Lax.class"));
		classes.write("class bytes".getBytes());
		classes.close();

		// Lets the App_en name My $bundletest.name$ App become My Demo App, as the archive
		// assertions expect.
		System.setProperty("bundletest.name", "Demo");
		this.model = new InstallerModel(new InstallerInfoData("com.example.demo", "(c) Example", "2.5"));
		// Four launchers exercise the filters: App and Designer are GUI launchers, Uninstall is an
		// InstallUninstaller, and AppConsole is not a GUI launcher; only App and Designer are
		// expected to get bundles.
		this.model.addChild(new MakeExecutable("App", "com.example.Main", "App", true));
		// Its bundle is expected to take the fixed plist, the minimal icon and the dylib instead
		// of the generated plist and default icon.
		this.model.addChild(new MakeExecutable("Designer", "InstallAnywhere", "InstallAnywhere", true));
		this.model.addChild(new InstallUninstaller("Uninstall", "com.example.Uninstall", "Uninstall", true));
		this.model.addChild(new MakeExecutable("AppConsole", "com.example.Console", "AppConsole", false));
		// Cleared because the map is static and could still hold keys from an earlier test.
		ExternalPropertySaver.launcherLocaleNameMap.clear();
		ExternalPropertySaver.launcherLocaleNameMap.put("App_en", "My $bundletest.name$ App");
		ExternalPropertySaver.launcherLocaleNameMap.put("App_fr", "Appli");
		// An empty name is expected to produce no bundle, so App yields two bundles, not three.
		ExternalPropertySaver.launcherLocaleNameMap.put("App_de", "");
		ExternalPropertySaver.launcherLocaleNameMap.put("Designer_en", "Designer");
		ExternalPropertySaver.launcherLocaleNameMap.put("Uninstall_en", "Uninstall Me");
		ExternalPropertySaver.launcherLocaleNameMap.put("AppConsole_en", "Console Tool");
		// Reset so that each test sees only its own signing results.
		CodeSignStatus.failedBundles.clear();
		CodeSignStatus.allSigned = true;
	}

	private MacLauncherBundleBuilder buildArchive()
	{
		// Output folder first, launcher folder second, and base name launchers, which gives
		// outDir/launchers.zip.
		MacLauncherBundleBuilder builder = new MacLauncherBundleBuilder(new LocalFile(this.outDir.getPath()), new LocalFile(this.launcherDir.getPath()),
				new InstallerBuildTask(this.model), "launchers", true);
		builder.buildLauncherZip();
		return builder;
	}

	private static byte[] read(ZipFile zip, String name) throws Exception
	{
		ZipEntry entry = zip.getEntry(name);
		// Fails with the missing entry's name instead of a NullPointerException from
		// getInputStream.
		assertTrue("missing " + name, entry != null);
		InputStream in = zip.getInputStream(entry);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamCopier.copy(in, out, true, true);
		return out.toByteArray();
	}

	private static String text(ZipFile zip, String name) throws Exception
	{
		return new String(read(zip, name), StandardCharsets.UTF_8);
	}

	@Test
	public void archiveHoldsOneBundlePerNamedGuiLauncherLocale() throws Exception
	{
		buildArchive();

		File archive = new File(this.outDir, "launchers.zip");
		Set<String> bundles = new TreeSet<String>();
		for (String name : BundleArchiveUtilTest.entryNames(archive))
		{
			// Keeps the text before the first '/', which is the bundle folder of each entry.
			bundles.add(name.substring(0, name.indexOf('/')));
		}
		assertEquals(new TreeSet<String>(Arrays.asList("Appli.app", "Designer.app", "My Demo App.app")), bundles);

		ZipFile zip = new ZipFile(archive);
		String app = "My Demo App.app/Contents/";
		assertEquals("APPL????", text(zip, app + "PkgInfo"));
		String plist = text(zip, app + "Info.plist");
		assertTrue(plist, plist.contains("<key>CFBundleName</key>\n\t<string>My Demo App</string>"));
		assertTrue(plist, plist.contains("<key>MainClass</key>\n\t<string>com.example.Main</string>"));
		String strings = text(zip, app + "Resources/InfoPlist.strings");
		assertTrue(strings, strings.contains("CFBundleName = \"My Demo App\";"));
		assertTrue(strings, strings.contains("NSHumanReadableCopyright = \"(c) Example\";"));
		assertTrue(strings, strings.contains("CFBundleVersion = \"2.5\";"));
		// The launcher binary is renamed to the bundle name inside MacOS, matching the
		// CFBundleExecutable value that generateInfoPlist writes.
		assertEquals("launcher binary", text(zip, app + "MacOS/My Demo App"));
		assertEquals("default icon", text(zip, app + "Resources/LaunchAnywhere.icns"));
		File laxJar = this.tmp.newFile("lax.jar");
		// Copied out to a file because JarFile reads from a file.
		Files.write(laxJar.toPath(), read(zip, app + "Resources/Java/lax.jar"));
		JarFile jar = new JarFile(laxJar);
		assertEquals("com.example.Lax", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		assertTrue(jar.getEntry("com/example/Lax.class") != null);
		jar.close();

		// Equal sizes show that each bundle received the same lax.jar.
		long laxSize = zip.getEntry(app + "Resources/Java/lax.jar").getSize();
		assertEquals(laxSize, zip.getEntry("Appli.app/Contents/Resources/Java/lax.jar").getSize());
		assertEquals(laxSize, zip.getEntry("Designer.app/Contents/Resources/Java/lax.jar").getSize());
		assertEquals("launcher binary", text(zip, "Appli.app/Contents/MacOS/Appli"));
		// Only the Designer bundle is expected to carry the dylib, the fixed plist and the minimal
		// icon.
		assertEquals("dylib", text(zip, "Designer.app/Contents/Resources/Java/liblmgr11.dylib"));
		assertEquals("fixed plist", text(zip, "Designer.app/Contents/Info.plist"));
		assertEquals("minimal icon", text(zip, "Designer.app/Contents/Resources/LaunchAnywhere.icns"));
		zip.close();
	}

	private void enableSigningWithNewKeystore() throws Exception
	{
		// Placed under the rule's root so it is deleted with the test; the key is valid for 2 days
		// and both passwords are changeit.
		File keystore = new File(this.tmp.getRoot(), "signing.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=Test Signer", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// Exit code 0 means keytool created the keystore; inheritIO sends its output to the test
		// log.
		assertEquals(0, keytool.waitFor());
		this.model.setCodeSignOnMacEnabled(true);
		// The model Base64-encodes both values as it stores them.
		this.model.setPkcs12Certificate(keystore.getPath());
		this.model.setKeystorePassword("changeit");
	}

	@Test
	public void signedBundlesAreVerifiedAndRezipped() throws Exception
	{
		enableSigningWithNewKeystore();
		MacLauncherBundleBuilder builder = buildArchive();

		// The names are the bundle names without .app, matching the three bundles built above.
		builder.signAndArchiveBundles(new File(this.outDir, "launchers.zip"), Arrays.asList("My Demo App", "Appli", "Designer"));

		ZipFile zip = new ZipFile(new File(this.outDir, "launchers.zip"));
		// The signature file is expected to start with the signing prefix followed by the product
		// ID and a newline.
		assertTrue(text(zip, "My Demo App.app/Contents/_CodeSignature/My Demo App.sig").startsWith("iainstall.com.example.demo\n"));
		read(zip, "Appli.app/Contents/_CodeSignature/Appli.sig");
		read(zip, "Designer.app/Contents/_CodeSignature/Designer.sig");
		zip.close();
		assertTrue(CodeSignStatus.allSigned);
		// Only the archive may remain, so the bundles extracted for signing must be gone
		// afterwards.
		assertEquals(Arrays.asList("launchers.zip"), Arrays.asList(this.outDir.list()));
	}

	@Test
	public void changedBinaryFailsValidation() throws Exception
	{
		enableSigningWithNewKeystore();
		buildArchive();
		// Extracts beside the archive, so outDir/Appli.app exists after this call.
		BundleArchiveUtil.extractArchive(new File(this.outDir, "launchers.zip").getPath());
		File bundle = new File(this.outDir, "Appli.app");
		InstallerBuildTask task = new InstallerBuildTask(this.model);
		// Signs Appli's MacOS folder; overwriting the binary afterwards must break that signature.
		BundleArchiveUtil.signMacExecutable(bundle.getPath() + "/Contents/MacOS", "iainstall.", "Appli", task);
		BundleArchiveUtilTest.write(new File(bundle, "Contents/MacOS/Appli"), "tampered");

		BundleArchiveUtil.validateCodeSign(bundle.getPath(), task);

		assertFalse(CodeSignStatus.allSigned);
		assertEquals(1, CodeSignStatus.failedBundles.size());
		// The failure names a path inside the bundle, not the bundle folder itself.
		assertTrue(CodeSignStatus.failedBundles.get(0), CodeSignStatus.failedBundles.get(0).startsWith(bundle.getPath() + File.separator));
	}
}
