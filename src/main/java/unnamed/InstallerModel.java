package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * An installer project: its children (launchers and other actions), product data and code-signing
 * settings. The certificate path and keystore password are kept Base64-encoded, as a project file
 * stores them; ZGUtil.decodeDataViaDecoder undoes that.
 */
public class InstallerModel
{

	private InstallerInfoData installerInfoData;

	/**
	 * A raw Vector that takes any object. getChildrenOfType picks the launchers out of it.
	 */
	private Vector children = new Vector();

	private String pkcs12Certificate;

	private String keystorePassword;

	private boolean codeSignOnMacEnabled;

	/**
	 * Both flags start false.
	 */
	private boolean oldStyleInstallersEnabled;

	private Properties installFrameConfigurator = new Properties();

	public InstallerModel(InstallerInfoData installerInfoData)
	{
		this.installerInfoData = installerInfoData;
	}

	@SuppressWarnings("unchecked")
	public void addChild(Object child)
	{
		this.children.addElement(child);
	}

	/**
	 * The children that are instances of type, in the order added.
	 */
	@SuppressWarnings("unchecked")
	public Enumeration getChildrenOfType(Class type)
	{
		// A fresh Vector on each call, so children added while the result is being enumerated do
		// not change it.
		Vector matches = new Vector();
		for (int i = 0; i < this.children.size(); i++)
		{
			// isInstance also matches subclasses, so asking for MakeExecutable returns the
			// InstallUninstaller children too.
			if (type.isInstance(this.children.elementAt(i)))
			{
				matches.addElement(this.children.elementAt(i));
			}
		}
		return matches.elements();
	}

	/** Takes the plain path and keeps it encoded. */
	public void setPkcs12Certificate(String path)
	{
		// The getter returns Base64, not the path: "ab" is kept as "YWI=". A null argument throws
		// NullPointerException.
		this.pkcs12Certificate = encode(path);
	}

	public String getPkcs12Certificate()
	{
		return this.pkcs12Certificate;
	}

	/** Takes the plain password and keeps it encoded. */
	public void setKeystorePassword(String password)
	{
		this.keystorePassword = encode(password);
	}

	public String getKeystorePassword()
	{
		return this.keystorePassword;
	}

	public void setCodeSignOnMacEnabled(boolean codeSignOnMacEnabled)
	{
		this.codeSignOnMacEnabled = codeSignOnMacEnabled;
	}

	public boolean isCodeSignOnMacEnabled()
	{
		return this.codeSignOnMacEnabled;
	}

	public void setOldStyleInstallersEnabled(boolean oldStyleInstallersEnabled)
	{
		this.oldStyleInstallersEnabled = oldStyleInstallersEnabled;
	}

	public boolean isOldStyleInstallersEnabled()
	{
		return this.oldStyleInstallersEnabled;
	}

	public InstallerInfoData getInstallerInfoData()
	{
		return this.installerInfoData;
	}

	/** The install-frame settings of the project. */
	public Properties getInstallFrameConfigurator()
	{
		// The live object, so changes callers make land in the model.
		return this.installFrameConfigurator;
	}

	private static String encode(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
