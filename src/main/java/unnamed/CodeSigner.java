package unnamed;

import java.io.IOException;
import java.security.SignatureException;

/**
 * Signs the executables of a macOS bundle under an identifier and an application name.
 */
public abstract class CodeSigner
{

	/**
	 * No defaults: both fields stay null until their setters are called.
	 */
	protected String identifier;

	protected String appName;

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * Signs what lies at path.
	 */
	public abstract void sign(String path) throws SignatureException, IOException;
}
