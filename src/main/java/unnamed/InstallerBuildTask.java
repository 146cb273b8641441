package unnamed;

/**
 * The running build of one installer project: hands out its model and takes its error reports.
 */
public class InstallerBuildTask
{

	private InstallerModel installerModel;

	public InstallerBuildTask(InstallerModel installerModel)
	{
		this.installerModel = installerModel;
	}

	public InstallerModel getInstallerModel()
	{
		return this.installerModel;
	}

	/**
	 * Prints the message and the exception to System.err, the build's error report.
	 */
	public void reportError(Exception exception, String message)
	{
		System.err.println(message);
		// Only prints, and exception must not be null. Whether the build goes on is up to the
		// caller.
		exception.printStackTrace();
	}
}
