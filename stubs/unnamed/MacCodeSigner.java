// Stand-in for Apple code signing, whose format and macOS's codesign tool can't be had here and
// which no served package provides. It signs each executable with the PKCS#12 key into a .sig file
// under Contents/_CodeSignature and verifies those files with the certificate's public key.
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

/**
 * Signs and verifies the files of a bundle's Contents/MacOS with a key from a PKCS#12 keystore.
 */
public class MacCodeSigner extends CodeSigner
{

	private PrivateKey privateKey;

	private Certificate certificate;

	private List<String> errors = new ArrayList<String>();

	/**
	 * Loads the keystore and takes the key and certificate of alias, or of the first key entry
	 * when alias is empty.
	 */
	public MacCodeSigner(String pkcs12Path, String password, String alias)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(pkcs12Path);
		try
		{
			keyStore.load(in, password.toCharArray());
		}
		finally
		{
			in.close();
		}
		for (Enumeration<String> aliases = keyStore.aliases(); alias.isEmpty() && aliases.hasMoreElements();)
		{
			String candidate = aliases.nextElement();
			if (keyStore.isKeyEntry(candidate))
			{
				alias = candidate;
			}
		}
		if (!keyStore.isKeyEntry(alias))
		{
			throw new KeyStoreException("No key entry in " + pkcs12Path);
		}
		this.privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		this.certificate = keyStore.getCertificate(alias);
	}

	/**
	 * Writes Contents/_CodeSignature/&lt;file name&gt;.sig for each file in the folder path: the
	 * identifier on the first line, then the Base64 signature over identifier and file bytes.
	 */
	@Override
	public void sign(String path) throws SignatureException, IOException
	{
		File macOSDir = new File(path);
		File signatureDir = new File(macOSDir.getParentFile(), "_CodeSignature");
		signatureDir.mkdirs();
		File[] files = macOSDir.listFiles();
		if (files == null)
		{
			throw new SignatureException("Not a folder: " + path);
		}
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initSign(this.privateKey);
				update(signature, this.identifier, files[i]);
				OutputStream out = new FileOutputStream(new File(signatureDir, files[i].getName() + ".sig"));
				try
				{
					out.write((this.identifier + "\n" + Base64.getEncoder().encodeToString(signature.sign()) + "\n").getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
			}
			catch (GeneralSecurityException e)
			{
				throw new SignatureException(e);
			}
		}
	}

	/**
	 * True when every file of bundlePath/Contents/MacOS matches its signature. The path of each
	 * file that does not, or has none, goes into getErrors().
	 */
	public boolean verify(String bundlePath) throws IOException
	{
		File macOSDir = new File(bundlePath + File.separator + "Contents" + File.separator + "MacOS");
		File signatureDir = new File(macOSDir.getParentFile(), "_CodeSignature");
		File[] files = macOSDir.listFiles();
		if (files == null)
		{
			this.errors.add(macOSDir.getPath());
			return false;
		}
		for (int i = 0; i < files.length; i++)
		{
			File sigFile = new File(signatureDir, files[i].getName() + ".sig");
			boolean valid = false;
			if (sigFile.isFile())
			{
				String[] lines = new String(Files.readAllBytes(sigFile.toPath()), StandardCharsets.UTF_8).split("\n");
				try
				{
					Signature signature = Signature.getInstance("SHA256withRSA");
					signature.initVerify(this.certificate.getPublicKey());
					update(signature, lines[0], files[i]);
					valid = lines.length > 1 && signature.verify(Base64.getDecoder().decode(lines[1]));
				}
				catch (GeneralSecurityException | IllegalArgumentException e)
				{
					valid = false;
				}
			}
			if (!valid)
			{
				this.errors.add(files[i].getPath());
			}
		}
		return this.errors.isEmpty();
	}

	public List<String> getErrors()
	{
		return this.errors;
	}

	private static void update(Signature signature, String identifier, File file) throws IOException, SignatureException
	{
		signature.update(String.valueOf(identifier).getBytes(StandardCharsets.UTF_8));
		signature.update(Files.readAllBytes(file.toPath()));
	}
}
