package unnamed;

/**
 * The product's identity as the project states it.
 */
public class InstallerInfoData
{

	private String productID;

	private String copyright;

	private String version;

	/**
	 * No argument is checked; the values are returned exactly as given.
	 */
	public InstallerInfoData(String productID, String copyright, String version)
	{
		this.productID = productID;
		this.copyright = copyright;
		this.version = version;
	}

	public String getProductID()
	{
		return this.productID;
	}

	public String getCopyright()
	{
		return this.copyright;
	}

	public String getVersionAsString()
	{
		return this.version;
	}
}
