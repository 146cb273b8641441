/*
 * Builds, unpacks, signs and checks zip archives of macOS app bundles for the installer build. The
 * entry helpers append to a ZipOutputStream that the caller opens and closes. zipAppBundlesToFile
 * and zipAppBundlesWithShell each write a whole archive; the shell variant runs the system zip
 * through runProcess. extractArchive and extractZipEntries unpack an archive beside itself, and
 * signMacExecutable, codeSignWithAuthenticator and validateCodeSign then work on the unpacked
 * bundles. validateCodeSign records failures in the static CodeSignStatus fields, which every call
 * shares. The launcher builder calls these in the order extract, sign, validate, re-zip.
 */
package unnamed;

import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BundleArchiveUtil
{

	/**
	 * The entry name first goes through ZGUtil.makeZipArchivePath with the preserveUnixBits flag.
	 * The entry is closed after the copy, so the caller can start the next entry straight away;
	 * the caller still owns out and must close it.
	 */
	public static void addFileEntry(ZipOutputStream out, File aFile, String zipEntryName, boolean preserveUnixBits) throws IOException
	{
		ZipEntry z = new ZipEntry(ZGUtil.makeZipArchivePath(zipEntryName, null, preserveUnixBits));
		out.putNextEntry(z);
		StreamCopier.copy(new FileInputStream(aFile), out, true, false);
		out.closeEntry();
	}

	/**
	 * Passes false for preserveUnixBits; every launcher bundle entry in this program is written
	 * through this form.
	 */
	public static void addFileEntryDefault(ZipOutputStream out, File aFile, String zipEntryName) throws IOException
	{
		addFileEntry(out, aFile, zipEntryName, false);
	}

	public static void addStreamEntryDefault(ZipOutputStream out, InputStream anInputStream, String zipEntryName) throws IOException
	{
		addStreamEntry(out, anInputStream, zipEntryName, false);
	}

	/**
	 * Works like addFileEntry, but reads from a stream the caller supplies, so an entry's data
	 * does not have to come from a file.
	 */
	public static void addStreamEntry(ZipOutputStream out, InputStream anInputStream, String zipEntryName, boolean preserveUnixBits) throws IOException
	{
		ZipEntry z = new ZipEntry(ZGUtil.makeZipArchivePath(zipEntryName, null, preserveUnixBits));
		out.putNextEntry(z);
		StreamCopier.copy(anInputStream, out, true, false);
		out.closeEntry();
	}

	/**
	 * Writes every entry under parentFile by joining the entry name to parentFile's absolute path.
	 * For example, "A.app/Contents/PkgInfo" under /tmp becomes /tmp/A.app/Contents/PkgInfo. Any
	 * IOException is printed and ends the loop, so entries already written stay on disk and later
	 * ones are skipped. zipFile is left open for the caller to close.
	 */
	@SuppressWarnings("unchecked")
	public static void extractZipEntries(ZipFile zipFile, File parentFile) 
	{
		Enumeration zipEntries = zipFile.entries();
		OutputStream outputStream = null;
		InputStream inputStream = null;
		ZipEntry zipEntry;
		try 
		{
			while (zipEntries.hasMoreElements()) {
				zipEntry = (ZipEntry) zipEntries.nextElement();
				inputStream = zipFile.getInputStream(zipEntry);
				byte buffer[] = new byte[1024];
				int bytesRead = 0;
				File file = new File(parentFile.getAbsolutePath() + File.separator + zipEntry.getName());
				if (zipEntry.isDirectory()) 
				{
					file.mkdirs();
					inputStream.close();
					continue;
				} 
				else 
				{
					// Parent folders are created here because an archive may list a file before
					// its directory entry, or with no directory entry at all.
					file.getParentFile().mkdirs();
				}

				file.createNewFile();
				// FileOutputStream truncates a file that is already there, so re-extracting over
				// earlier output replaces each file.
				outputStream = new FileOutputStream(file);
				while ((bytesRead = inputStream.read(buffer)) != -1) 
				{
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
				inputStream.close();
				outputStream.close();
			}
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/**
	 * Runs the command and blocks until the process exits. Its merged output is copied to
	 * System.out as it comes, so the child never stalls on a full pipe.
	 */
	public static void runProcess(List<String> commandArgs) throws SignatureException 
	{
		String[] command = new String[commandArgs.size()];
		for (int i = 0; i < commandArgs.size(); i++) {
			command[i] = commandArgs.get(i);
		}

		try 
		{
			ProcessBuilder pb = new ProcessBuilder(command);
			System.out.println("Executing: " + pb.command());
			// Merging stderr into stdout lets one copy loop drain both streams before waitFor is
			// called.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			StreamCopier.copy(process.getInputStream(), System.out, true, false);
			int exitValue = process.waitFor();
			// A non-zero exit value, like a start or wait failure, becomes a SignatureException.
			System.out.println("ExitValue: " + exitValue);
			if (exitValue != 0)
				throw new SignatureException("ExitValue: " + exitValue);
		} 
		catch (Exception e) {
			// This catch also catches the SignatureException thrown above for a non-zero exit, so
			// only its message is kept.
			throw new SignatureException(e.getMessage());
		}
	}
	
	/**
	 * A directory recurses through addDirectoryToZip. A file becomes the entry parentPath + "/" +
	 * its name: with parentPath "A.app/Contents" and a path ending in PkgInfo, the entry is
	 * "A.app/Contents/PkgInfo". The entry is not closed here; the next putNextEntry or the
	 * stream's close ends it.
	 */
	public static void addPathToZip(String parentPath, String path, ZipOutputStream zip) throws Exception {
		File file = new File(path);
		if (file.isDirectory()) {
			addDirectoryToZip(parentPath, path, zip);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = new FileInputStream(path);
			zip.putNextEntry(new ZipEntry(parentPath + "/" + file.getName()));
			while ((len = in.read(buf)) > 0) {
				zip.write(buf, 0, len);
			}
			zip.flush();
			in.close();
		}
	}

	/**
	 * Each child is placed under this directory's own name. Trace: ("", "/x/A.app") adds Contents
	 * as ("A.app", "/x/A.app/Contents"), which adds PkgInfo as ("A.app/Contents", ".../PkgInfo"),
	 * giving the entry "A.app/Contents/PkgInfo". Empty directories produce no entry, because only
	 * files are written.
	 */
	public static void addDirectoryToZip(String parentPath, String directory, ZipOutputStream zip) throws Exception {
		File zipDir = new File(directory);
		String[] dirList = zipDir.list();
		for (String fileName : dirList) {
			if (parentPath.equals(""))
				addPathToZip(zipDir.getName(), directory + "/" + fileName, zip);
			else
				addPathToZip(parentPath + "/" + zipDir.getName(), directory + "/" + fileName, zip);
		}
	}

	/**
	 * The signer is built from the model's decoded, path-substituted PKCS#12 certificate and its
	 * decoded keystore password. With certPrefix "iainstall." the identifier is that prefix plus
	 * the product ID; any other prefix gets one fixed identifier. Keystore, certificate and
	 * signature errors are reported to the installer through reportError. Unrecoverable-key and
	 * missing-algorithm errors are only printed, so the build goes on unsigned.
	 */
	public static void signMacExecutable(String path, String certPrefix, String productId, InstallerBuildTask installer)
			throws FileNotFoundException, IOException 
	{
		try {
			CodeSigner signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(installer.getInstallerModel().getPkcs12Certificate())), ZGUtil.decodeDataViaDecoder(installer.getInstallerModel().getKeystorePassword()), "");
			if (!certPrefix.equals("iainstall."))
				signer.setIdentifier("com.flexera.authenticator");
			else
				signer.setIdentifier(certPrefix + installer.getInstallerModel().getInstallerInfoData().getProductID());
			signer.setAppName(productId);
			signer.sign(path);
		} 
		catch (UnrecoverableKeyException ukeyException) {
			ukeyException.printStackTrace();
		} 
		catch (KeyStoreException kStoreException) {
			kStoreException.printStackTrace();
			installer.reportError(kStoreException, "KeyStoreException while code-signing OSX Executable");
		} 
		catch (NoSuchAlgorithmException noSuchAlgoException) {
			noSuchAlgoException.printStackTrace();
		} 
		catch (CertificateException certException) {
			certException.printStackTrace();
			installer.reportError(certException, "CertificateException while code-signing OSX Executable");
		}
		catch (SignatureException sigException) {
			sigException.printStackTrace();
			installer.reportError(sigException, "SignatureException while code-signing OSX Executable");
		}
	}

	/**
	 * Extracts the archive into its own parent directory, then closes it. If opening fails,
	 * zipFile stays null and the following call throws a NullPointerException.
	 */
	public static void extractArchive(String toPath) 
	{
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(new File(toPath));
		} catch (ZipException e) {
			System.err.println("Error in extracting the zip file");
		} catch (IOException e) {
			System.err.println("Error in extracting the zip file");
		}
		BundleArchiveUtil.extractZipEntries(zipFile, new File(new File(toPath).getParentFile().getAbsolutePath()));
		try {
			zipFile.close();
		} catch (IOException e) {
			System.err.println("Error in closing the zip file");
		}
	}

	/**
	 * Any exception is printed and swallowed, so the caller re-zips the bundle whether or not
	 * signing worked.
	 */
	public static void codeSignWithAuthenticator(String toPath) 
	{
		try {
			BundleSigner bundleSigner = new BundleSigner();
			bundleSigner.signBundle(toPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when any character is above 127, that is, not ASCII. An empty list returns false.
	 */
	public static boolean hasNonAsciiName(List<String> names) {
		if (!names.isEmpty())
			for (String string : names) {
				for (int idx = 0; idx < string.length(); idx++) {
					char ch = string.charAt(idx);
					if (ch > 127)
						return true;
				}
			}
		return false;
	}

	/**
	 * When verification fails, exactly one element is added to CodeSignStatus.failedBundles and
	 * allSigned is cleared. The element is the first error message if that message contains a path
	 * separator, and "" otherwise. This keeps the list's size equal to the number of failed
	 * bundles even when a name is unknown. Key and certificate errors are only printed: no
	 * verification runs, and the status fields stay as they were.
	 */
	public static void validateCodeSign(String toPath,InstallerBuildTask installer) throws FileNotFoundException, IOException 
	{
		try 
		{
			MacCodeSigner signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(installer.getInstallerModel().getPkcs12Certificate())), ZGUtil.decodeDataViaDecoder(installer.getInstallerModel().getKeystorePassword()), "");
			boolean result = signer.verify(toPath);
			System.out.println("Codesign Validation : " + result);
			if (!result) 
			{
				List<String> codeSignErrorList = signer.getErrors();
				if (null == codeSignErrorList || codeSignErrorList.isEmpty()) 
				{
					CodeSignStatus.failedBundles.add("");
				} 
				else 
				{
					if (codeSignErrorList.get(0).isEmpty() || !codeSignErrorList.get(0).contains(File.separator)) 
					{

						CodeSignStatus.failedBundles.add("");
					} 
					else 
					{
						String bundleName = codeSignErrorList.get(0);
						CodeSignStatus.failedBundles.add(bundleName);
					}
				}
				CodeSignStatus.allSigned = false;
			}
		} 
		catch (UnrecoverableKeyException unrecoverableKeyException) 
		{
			unrecoverableKeyException.printStackTrace();
		} 
		catch (KeyStoreException keyStoreException) 
		{
			keyStoreException.printStackTrace();
		} 
		catch (NoSuchAlgorithmException noSuchAlgoException) 
		{
			noSuchAlgoException.printStackTrace();
		} 
		catch (CertificateException certificateException) 
		{
			certificateException.printStackTrace();
		}
	}

	/**
	 * Everything runs in one /bin/sh -c string, so the cd and the zip happen in the same shell.
	 * Trace: location /tmp/b, target /tmp/x.zip and the name "Äpp" give cd '/tmp/b'; pwd; zip -vr
	 * '/tmp/x.zip' 'Äpp.app'. Because of the cd, the bundle paths are relative, so the archive
	 * entries start with the bundle folder.
	 */
	public static void zipAppBundlesWithShell(String appBundleLocation, String toPath, List<String> appBundleNames) throws IOException
	{
		List<String> commandArgs = new ArrayList<String>();
		commandArgs.add("/bin/sh");
		commandArgs.add("-c");
		// change to the bundle location, print it, then zip the bundles into the target archive
		String rawZipCommand = "cd " + shellQuote(appBundleLocation) + ";"
									+ " pwd;"
									+ " zip -vr " + shellQuote(toPath) + " ";

		for (int idx = 0; idx < appBundleNames.size(); idx++) {
			rawZipCommand = rawZipCommand + shellQuote(appBundleNames.get(idx) + ".app") + " ";
		}
		
		try {
			commandArgs.add(rawZipCommand);
			BundleArchiveUtil.runProcess(commandArgs);
			Thread.sleep(4000);
		} 
		catch (SignatureException | InterruptedException e) 
		{
			throw new IOException(e);
		}
	}

	// Wraps a value in single quotes so the shell takes it literally
	private static String shellQuote(String value)
	{
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it: it's
		// becomes 'it'\''s'. String.valueOf turns null into the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Writes each "<name>.app" directory under appBundleLocation into a new archive at toPath,
	 * which replaces any existing file. On an exception the streams are closed, the partial
	 * archive is deleted and the exception is thrown on.
	 */
	@SuppressWarnings({ "resource", "unused" })
	public static void zipAppBundlesToFile(String appBundleLocation, String toPath, List<String> appBundleNames)
			throws Exception 
	{
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zipStream = null;
		// The stream is opened outside the try, so a failure to open it is thrown directly and
		// there is no partial file to delete.
		fileOutputStream = new FileOutputStream(toPath);
		zipStream = new ZipOutputStream(fileOutputStream);
		try
		{
			for (int idx = 0; idx < appBundleNames.size(); idx++) {
				// The parentPath "" puts each "<name>.app" folder at the root of the archive.
				BundleArchiveUtil.addDirectoryToZip("", appBundleLocation + File.separator + appBundleNames.get(idx) + ".app",
						zipStream);
			}
		}
		catch (Exception exception)
		{
			zipStream.close();
			new File(toPath).delete();
			throw exception;
		}
		zipStream.flush();
		zipStream.close();
	}
}
