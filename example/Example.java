/*
 * Builds a macOS launcher bundle archive from the command line, or, given the single argument msi,
 * raises the MsiBuildEnabled event on an MsiBuildMonitor and prints whether it cancelled. In
 * bundle mode it makes a one-launcher InstallerModel and records each LOCALE=NAME argument in the
 * static ExternalPropertySaver.launcherLocaleNameMap under launcher_LOCALE. It takes signing
 * settings from system properties, has MacLauncherBundleBuilder write OUT_DIR/launchers.zip, and
 * lists its entries. Signing and re-archiving are a separate call after buildLauncherZip and run
 * only off macOS.
 */
import com.zerog.ia.designer.util.ExternalPropertySaver;
import com.zerog.ia.installer.actions.MakeExecutable;
import com.zerog.util.ZGUtil;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.CodeSignStatus;
import unnamed.InstallerBuildTask;
import unnamed.InstallerInfoData;
import unnamed.InstallerModel;
import unnamed.LocalFile;
import unnamed.MacLauncherBundleBuilder;
import unnamed.MsiBuildMonitor;

/**
 * Does the calling build tool's part: "bundles LAUNCHER_DIR OUT_DIR LAUNCHER LOCALE=NAME..." builds
 * OUT_DIR/launchers.zip (signed when the system properties p12 and p12.password are set), and
 * "msi" asks the MSI question as opening such a project does.
 */
public class Example
{

	/**
	 * Unchecked because launcherLocaleNameMap is a raw Map.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception
	{
		// Checked before the usage test so that msi alone never reaches the bundle path.
		if (args.length == 1 && args[0].equals("msi"))
		{
			MsiBuildMonitor monitor = new MsiBuildMonitor(new Frame());
			monitor.handleEvent("MsiBuildEnabled");
			System.out.println("cancelled: " + monitor.isCancelled());
			if (monitor.isCancelled())
			{
				System.out.println(monitor.getCancelMessage());
			}
			System.exit(0);
		}
		if (args.length < 4 || !args[0].equals("bundles"))
		{
			System.err.println("usage: bundles LAUNCHER_DIR OUT_DIR LAUNCHER LOCALE=NAME... | msi");
			System.exit(2);
		}
		File outDir = new File(args[2]);
		outDir.mkdirs();
		String launcher = args[3];
		InstallerModel model = new InstallerModel(new InstallerInfoData("com.example.product", "Copyright 2026 Example", "1.0.0"));
		model.addChild(new MakeExecutable(launcher, launcher, launcher, true));
		List<String> keys = new ArrayList<String>();
		for (int i = 4; i < args.length; i++)
		{
			// The limit of 2 keeps any later '=' in the name, so en=A=B gives locale en and name
			// A=B; an argument without '=' has no index 1 and throws
			// ArrayIndexOutOfBoundsException.
			String[] localeAndName = args[i].split("=", 2);
			// The same key goes into keys and into the shared map; for example, launcher Tool and
			// fr=Outil give Tool_fr.
			keys.add(launcher + "_" + localeAndName[0]);
			ExternalPropertySaver.launcherLocaleNameMap.put(launcher + "_" + localeAndName[0], localeAndName[1]);
		}
		// Both properties must be set; the model then keeps the path and password Base64-encoded.
		boolean sign = System.getProperty("p12") != null && System.getProperty("p12.password") != null;
		if (sign)
		{
			model.setCodeSignOnMacEnabled(true);
			model.setPkcs12Certificate(System.getProperty("p12"));
			model.setKeystorePassword(System.getProperty("p12.password"));
		}
		MacLauncherBundleBuilder builder = new MacLauncherBundleBuilder(new LocalFile(args[2]), new LocalFile(args[1]), new InstallerBuildTask(model), "launchers", true);
		builder.buildLauncherZip();
		File zip = new File(outDir, "launchers.zip");
		if (sign && !ZGUtil.MACOSX)
		{
			List<String> bundleNames = new ArrayList<String>();
			for (String key : keys)
			{
				bundleNames.add(builder.getLocalizedLauncherName(key));
			}
			builder.signAndArchiveBundles(zip, bundleNames);
			System.out.println("all signed: " + CodeSignStatus.allSigned + ", failed: " + CodeSignStatus.failedBundles);
		}
		ZipFile zipFile = new ZipFile(zip);
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
		{
			System.out.println(e.nextElement().getName());
		}
		zipFile.close();
	}
}
