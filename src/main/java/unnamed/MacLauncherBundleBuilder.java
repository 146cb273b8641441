/*
 * Assembles localized macOS launcher .app bundles into one zip in sourceDir, then signs and
 * re-packs them on macOS. buildLauncherZip goes through the model's MakeExecutable actions,
 * skipping uninstallers. For each locale with a non-empty launcher name on a GUI launcher, it
 * writes a bundle into one shared ZipOutputStream with addMacOSAppBundle or addMinimalAppBundle
 * and records the bundle name. signAndArchiveBundles then extracts that zip beside itself, signs
 * each named bundle, and has zipBundles rebuild the archive through BundleArchiveUtil. Bundle
 * names come from the static launcherLocaleNameMap, and source files are resolved under
 * launcherDir.
 */
package unnamed;

import com.zerog.common.java.io.FileUtil;
import com.zerog.ia.designer.util.ExternalPropertySaver;
import com.zerog.ia.installer.actions.InstallUninstaller;
import com.zerog.ia.installer.actions.MakeExecutable;
import com.zerog.ia.installer.util.BuildTimeVariableManager;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MacLauncherBundleBuilder
{
	/**
	 * Directory that receives <zipBaseName>.zip. Extraction writes beside the zip, so the unpacked
	 * bundles land here as well, and signing and cleanup look for them here.
	 */
	private LocalFile sourceDir;

	/**
	 * Root for the bundle inputs: self_extractors/macosx, launchanywheres/macosx, manifests,
	 * IAClasses.zip and fnp/libraries. Its grandparent holds build/extras/all.
	 */
	private LocalFile launcherDir;

	/**
	 * Archive file name without ".zip"; zipBundles reuses it to replace the archive.
	 */
	private String zipBaseName;

	private InstallerBuildTask installer;

	private boolean includeLauncher;

	public static LocalFile laxJar;
	
	public MacLauncherBundleBuilder(LocalFile sourceDir, LocalFile launcherDir, InstallerBuildTask installer, String zipBaseName, boolean includeLauncher)
	{
		this.sourceDir = sourceDir;
		this.launcherDir = launcherDir;
		this.installer = installer;
		this.zipBaseName = zipBaseName;
		this.includeLauncher = includeLauncher;
	}

	/**
	 * Returns "" when langCode has no entry or maps to an empty name; otherwise it returns the
	 * name with build-time variables substituted. An empty result would give a bundle folder named
	 * just ".app", so bundles are only built for non-empty names.
	 */
	public String getLocalizedLauncherName(String langCode)
	{
		BuildTimeVariableManager bvManager = BuildTimeVariableManager.getInstance();
		Map locNameMap = ExternalPropertySaver.launcherLocaleNameMap;
		if (locNameMap.containsKey(langCode))
		{
			String locName = (String) locNameMap.get(langCode);
			if (locName.isEmpty())
			{
				return "";
			}
			else
			{
				return bvManager.substitute(locName);
			}
		}
		else
		{
			return "";
		}
	}

	@SuppressWarnings({ "unchecked", "resource" })
	public void buildLauncherZip()
	{
		List<String> appBundleNameList = new ArrayList();
		
		Enumeration e = getInstaller().getInstallerModel().getChildrenOfType(MakeExecutable.class);
		MakeExecutable me = null;
		// For example, sourceDir /b/out and base name launchers give /b/out/launchers.zip.
		LocalFile f = new LocalFile(this.sourceDir.getAbsolutePath() + File.separator + zipBaseName + ".zip");
		FileOutputStream outStream = null;
		ZipOutputStream zipStream = null;
		try
		{
			outStream = new FileOutputStream(f);
			zipStream = new ZipOutputStream(outStream);

			while (e.hasMoreElements())
			{
				me = (MakeExecutable) e.nextElement();
				// Uninstaller actions are MakeExecutable subclasses as well, and they get no
				// launcher bundle.
				if (me instanceof MakeExecutable && !(me instanceof InstallUninstaller))
				{
					try
					{
						String locCode = "";
						Map launcherMap = ExternalPropertySaver.launcherLocaleNameMap;
						Vector locVector = LauncherLocales.getLocaleKeys(launcherMap, me.getDestinationName());
						for (int k = 0; k < locVector.size(); k++)
						{
							locCode = locVector.get(k).toString();
							if (launcherMap.containsKey(locCode))
							{
								// A bundle is built only for GUI launchers with a non-null,
								// non-empty name, so every name added to the list is non-empty.
								if ((null != launcherMap.get(locCode)) && !((String) launcherMap.get(locCode)).isEmpty() && me.getGuiLauncher())
								{
									// When the main class and the Mac executable name both equal
									// the same fixed string, the minimal bundle is used: its
									// Info.plist and icons are copied from build extras instead of
									// being generated.
									if (me.getMainClass().equals("InstallAnywhere") && me.getMacOSXExeName().equals("InstallAnywhere"))
									{
										addMinimalAppBundle(locCode, zipStream, me, f);
									}
									else
									{
										addMacOSAppBundle(locCode, zipStream, me, f);
									}
									// The substituted name is recorded, as the bundle's folder
									// carries it. Signing later looks up "<name>.app" on disk.
									appBundleNameList.add(getLocalizedLauncherName(locCode));
								}
							}
						}
					}
					catch (Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}
			// Closed only on success. On a failure the archive is incomplete, so it is not signed.
			zipStream.close();
		}
		catch (Exception exp)
		{
			System.err.println("Error occured while creating launcher app");
			exp.printStackTrace();
			return;
		}

		// Signing and re-zipping need the macOS tools, so other platforms keep the unsigned zip as
		// written.
		if (ZGUtil.MACOSX)
		{
			try 
			{
				signAndArchiveBundles(f, appBundleNameList);
			}
			catch (Exception exp) 
			{
				exp.printStackTrace();
			}
		}
	}

	public InstallerBuildTask getInstaller()
	{
		return this.installer;
	}

	/**
	 * Writes <name>.app/Contents/PkgInfo and Info.plist, Resources/LaunchAnywhere.icns and
	 * InfoPlist.strings, Resources/Java/lax.jar with an optional linking.zip, and MacOS/<name>.
	 * With the name "App", the executable entry is App.app/Contents/MacOS/App. An exception is
	 * printed and stops the bundle partway, leaving the entries already written.
	 */
	public void addMacOSAppBundle(String langCode, ZipOutputStream zipStream, MakeExecutable me, LocalFile zipFile)
	{
		String destName = "";
		String macOSPrefix = "";
		getInstaller().getInstallerModel().getInstallFrameConfigurator();
		String appBundleDir = getLocalizedLauncherName(langCode) + ".app";
		String contentsDir = appBundleDir + File.separator + "Contents/";
		String resourcesDir = contentsDir + "Resources/";
		String macOSDir = contentsDir + "MacOS/";
		String javaDir = resourcesDir + "Java/";

		try
		{
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(getSelfExtractorsDir(), "PkgInfo"), macOSPrefix + contentsDir + "PkgInfo");
			zipStream.flush();
			// A default icon and a custom icon are both stored under the same entry name,
			// LaunchAnywhere.icns.
			if (me.getExecutableIcon() == null)
			{
				File iconFile = new LocalFile(getLauncherDir(), "LaunchAnywhere.icns");
				destName = macOSPrefix + resourcesDir + "LaunchAnywhere.icns";
				BundleArchiveUtil.addFileEntryDefault(zipStream, iconFile, destName);
			}
			else 
			{
				String macIconName = me.getExecutableIcon().getMacOSXIconPath() + me.getExecutableIcon().getMacOSXIconName();
				File iconFile = new LocalFile(macIconName);
				destName = macOSPrefix + resourcesDir + "LaunchAnywhere.icns";
				BundleArchiveUtil.addFileEntryDefault(zipStream, iconFile, destName);
			}
			zipStream.flush();
			destName = macOSPrefix + contentsDir + "Info.plist";
			// generateInfoPlist writes straight into the open entry, so the entry must be opened
			// before the call and closed after it.
			ZipEntry z = new ZipEntry(ZGUtil.makeZipArchivePath(destName, null, false));
			zipStream.putNextEntry(z);
			me.generateInfoPlist(zipStream, false, getLocalizedLauncherName(langCode));
			zipStream.flush();
			zipStream.closeEntry();
			destName = macOSPrefix + resourcesDir + "InfoPlist.strings";
			z = new ZipEntry(ZGUtil.makeZipArchivePath(destName, null, false));
			zipStream.putNextEntry(z);
			writeInfoPlistStrings(zipStream, langCode);
			zipStream.flush();
			zipStream.closeEntry();
			File launcherDir = this.launcherDir;
			if ((launcherDir != null) && new File(launcherDir.getAbsolutePath() + File.separator + "linking.zip").exists())
			{
				BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(launcherDir, "linking.zip"), javaDir + "linking.zip");
			}
			zipStream.flush();
			// buildLaxJar rebuilds lax.jar for each bundle, and the result is copied into the
			// entry immediately.
			BundleArchiveUtil.addFileEntryDefault(zipStream, buildLaxJar(), javaDir + "lax.jar");
			zipStream.flush();
			// The native launcher binary is stored under the localized bundle name inside MacOS.
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(launcherDir + File.separator + "launchanywheres" + File.separator + "macosx" + File.separator
					+ "InstallAnywhereMacLauncher"), macOSDir + getLocalizedLauncherName(langCode));
			zipStream.flush();
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Differs from addMacOSAppBundle in the files it takes. Info.plist is a fixed file copied from
	 * build extras instead of being generated. It also adds liblmgr11.dylib plus the ProjectFile
	 * and MergeModule icons, and the extras icon is stored as LaunchAnywhere.icns. As in the other
	 * builder, an exception is printed and leaves the entries written so far.
	 */
	public void addMinimalAppBundle(String langCode, ZipOutputStream zipStream, MakeExecutable me, LocalFile zipFile)
	{
		String macOSPrefix = "";
		getInstaller().getInstallerModel().getInstallFrameConfigurator();
		String appBundleDir = getLocalizedLauncherName(langCode) + ".app";
		String contentsDir = appBundleDir + File.separator + "Contents/";
		String resourcesDir = contentsDir + "Resources/";
		String macOSDir = contentsDir + "MacOS/";
		String javaDir = resourcesDir + "Java/";
		String destName = "";

		try
		{
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(getSelfExtractorsDir(), "PkgInfo"), macOSPrefix + contentsDir + "PkgInfo");
			zipStream.flush();
			if ((launcherDir != null) && new File(launcherDir.getAbsolutePath() + File.separator + "linking.zip").exists())
			{
				BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(launcherDir, "linking.zip"), javaDir + "linking.zip");
			}
			zipStream.flush();
			BundleArchiveUtil.addFileEntryDefault(zipStream, buildLaxJar(), javaDir + "lax.jar");
			zipStream.flush();
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(launcherDir + File.separator + "launchanywheres" + File.separator + "macosx" + File.separator
					+ "InstallAnywhereMacLauncher"), macOSDir + getLocalizedLauncherName(langCode));
			zipStream.flush();
			BundleArchiveUtil.addFileEntryDefault(zipStream,
					new LocalFile(this.launcherDir.getAbsolutePath() + File.separator + "fnp" + File.separator + "libraries" + File.separator + "macosx_universal"
							+ File.separator + "liblmgr11.dylib"), macOSPrefix + javaDir + "liblmgr11.dylib");
			zipStream.flush();

			ZipEntry z;
			destName = macOSPrefix + resourcesDir + "InfoPlist.strings";
			z = new ZipEntry(ZGUtil.makeZipArchivePath(destName, null, false));
			zipStream.putNextEntry(z);
			writeInfoPlistStrings(zipStream, langCode);
			zipStream.flush();
			zipStream.closeEntry();

			// Derived from launcherDir's grandparent: launcherDir /r/a/b gives
			// /r/build/extras/all.
			String extrasDir = this.launcherDir.getParentFile().getParentFile().getAbsolutePath() + File.separator + "build" + File.separator + "extras" + File.separator
					+ "all";
			
			
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(extrasDir + File.separator + "macosx_launcher" + File.separator + "Info.plist"), macOSPrefix + contentsDir + "Info.plist");
			zipStream.flush();
			
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(extrasDir + File.separator + "ProjectFile.icns"), macOSPrefix + resourcesDir + "ProjectFile.icns");
			zipStream.flush();
			
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(extrasDir + File.separator + "macosx_launcher" + File.separator + "MergeModule.icns"), macOSPrefix + resourcesDir + "MergeModule.icns");
			zipStream.flush();
			
			BundleArchiveUtil.addFileEntryDefault(zipStream, new LocalFile(extrasDir + File.separator + "InstallAnywhere.icns"), macOSPrefix + resourcesDir + "LaunchAnywhere.icns");
			zipStream.flush();
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Writes lax.jar in the working directory, from IAClasses.zip and the lax manifest, replacing
	 * an earlier one. Every Throwable is printed and swallowed, so the returned file may be
	 * missing or partial.
	 */
	public File buildLaxJar()
	{
		InputStream lax = null;
		File laxFile = null;
		lax = ZGUtil.getInputStream(this.launcherDir + File.separator + "manifests" + File.separator + "laxmanifest.txt");

		File iaClassesZip = null;
		String libPath = this.launcherDir + File.separator + "IAClasses.zip";
		iaClassesZip = new File(libPath);
		// A relative path, so lax.jar is written in the working directory and the same file is
		// overwritten for every bundle.
		laxFile = new File("lax.jar");
		OutputStream os = null;
		try
		{
			FileAccess laxAccess = FileAccessFactory.getInstance().open(laxFile.getAbsolutePath());
			// Not opened in append mode, so each call replaces lax.jar rather than adding a second
			// jar after the first.
			laxAccess.setAppend(false);
			os = laxAccess.getOutputStream();
			File parentDir;
			if (os instanceof TargetOutputStream && os != null)
			{
				parentDir = new File(((TargetOutputStream) os).getTarget().getPath());
			}
			else
			{
				parentDir = laxFile;
			}
			JarWriter jrw = new JarWriter(os, iaClassesZip, new InputStream[] { lax });
			jrw.write();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.gc();
		}
		finally
		{
			try
			{
				if (os != null)
				{
					os.flush();
					os.close();
				}
				if (lax != null)
				{
					lax.close();
				}
			}
			catch (Exception ex)
			{
			}
		}

		return laxFile;
	}

	/**
	 * Signing with a certificate runs only when old-style installers are off. The authenticator
	 * path runs only on macOS with signing disabled. Each path extracts, signs, re-zips, then
	 * deletes the extracted .app folders; a failed re-zip throws and leaves them.
	 */
	public void signAndArchiveBundles(File zipFile, List<String> bundleNameList) throws FileNotFoundException, IOException
	{
		if ((getInstaller().getInstallerModel().isCodeSignOnMacEnabled()) && ((!getInstaller().getInstallerModel().isOldStyleInstallersEnabled())))
		{
			// The zip sits in sourceDir, and extraction writes beside it, which is why extractPath
			// below is sourceDir.
			BundleArchiveUtil.extractArchive(zipFile.getAbsolutePath());
			String extractPath = this.sourceDir.getAbsolutePath();
			for (int idx = 0; idx < bundleNameList.size(); idx++)
			{
				if (getInstaller().getInstallerModel().isCodeSignOnMacEnabled())
				{
					// Signs the Contents/MacOS folder of each bundle, then validates the whole
					// .app folder.
					BundleArchiveUtil.signMacExecutable(zipFile.getParentFile().getAbsolutePath() + File.separator + bundleNameList.get(idx) + ".app" + File.separator + "Contents"
							+ File.separator + "MacOS", "iainstall.", bundleNameList.get(idx), getInstaller());
					BundleArchiveUtil.validateCodeSign(zipFile.getParentFile().getAbsolutePath() + File.separator + bundleNameList.get(idx) + ".app", getInstaller());
				}
			}
			// Passing true lets bundles with non-ASCII names go through the shell zip.
			zipBundles(new File(extractPath).getAbsolutePath(), false, bundleNameList, true);
			for (int idx = 0; idx < bundleNameList.size(); idx++)
			{
				FileUtil.deleteRecursively(new File(extractPath + File.separator + bundleNameList.get(idx) + ".app"));
			}
		}
		// This branch needs signing disabled and the branch above needs it enabled, so at most one
		// of them runs.
		if ((!getInstaller().getInstallerModel().isCodeSignOnMacEnabled()) && ZGUtil.MACOSX)
		{
			BundleArchiveUtil.extractArchive(zipFile.getAbsolutePath());
			for (int idx = 0; idx < bundleNameList.size(); idx++)
			{
				BundleArchiveUtil.codeSignWithAuthenticator(zipFile.getParentFile().getAbsolutePath() + File.separator + bundleNameList.get(idx) + ".app");
			}
			String extractPath = this.sourceDir.getAbsolutePath();
			// Passing false always selects the Java zip, whatever the names are.
			zipBundles(new File(extractPath).getAbsolutePath(), false, bundleNameList, false);
			for (int idx = 0; idx < bundleNameList.size(); idx++)
			{
				FileUtil.deleteRecursively(new File(extractPath + File.separator + bundleNameList.get(idx) + ".app"));
			}
		}
	}

	/**
	 * Replaces the archive in sourceDir. Certificate-signed non-ASCII names go through the shell
	 * zip; otherwise the Java zip is used unless pathlessInput is true. Errors are thrown, so
	 * the caller keeps the extracted bundles.
	 */
	public void zipBundles(String extractPath, boolean pathlessInput, List<String> appBundleNames, boolean validCertSignFound) throws IOException
	{
		try 
		{
			if (validCertSignFound && BundleArchiveUtil.hasNonAsciiName(appBundleNames)) 
			{
				// The old archive is deleted first because zip -r adds to an existing archive
				// instead of replacing it.
				FileUtil.deleteRecursively(new File(this.sourceDir.getAbsolutePath() + File.separator + zipBaseName + ".zip"));
				BundleArchiveUtil.zipAppBundlesWithShell(extractPath, this.sourceDir.getAbsolutePath() + File.separator + zipBaseName + ".zip", appBundleNames);
				return;
			}
			else if (!pathlessInput) 
			{
				FileUtil.deleteRecursively(new File(this.sourceDir.getAbsolutePath() + File.separator + zipBaseName + ".zip"));
				BundleArchiveUtil.zipAppBundlesToFile(extractPath, this.sourceDir.getAbsolutePath() + File.separator + zipBaseName + ".zip", appBundleNames);
			}
		} 
		catch (Exception exception) 
		{
			throw new IOException("Error occured while zipping the launcher bundles", exception);
		}
	}

	/**
	 * The caller must have an entry open, and it closes that entry afterwards. The bundle name is
	 * localized; the version string from installer info is used for both the short version and the
	 * bundle version.
	 */
	private void writeInfoPlistStrings(OutputStream os, String langCode) throws IOException
	{
		InfoPlistStringsWriter plist = new InfoPlistStringsWriter();
		plist.setBundleName(getLocalizedLauncherName(langCode));
		plist.setCopyright(getInstaller().getInstallerModel().getInstallerInfoData().getCopyright());
		plist.setShortVersion(getInstaller().getInstallerModel().getInstallerInfoData().getVersionAsString());
		plist.setBundleVersion(getInstaller().getInstallerModel().getInstallerInfoData().getVersionAsString());
		plist.write(os);
	}

	/**
	 * Holds the PkgInfo file copied into every bundle.
	 */
	public LocalFile getSelfExtractorsDir()
	{
		return new LocalFile(this.launcherDir.getAbsolutePath() + File.separator + "self_extractors" + File.separator + "macosx");
	}

	/**
	 * Returns the launchanywheres/macosx subfolder of the launcherDir field, which holds the
	 * default icon.
	 */
	public LocalFile getLauncherDir()
	{
		return new LocalFile(this.launcherDir.getAbsolutePath() + File.separator + "launchanywheres" + File.separator + "macosx");
	}

}
