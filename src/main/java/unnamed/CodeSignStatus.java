package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of the last code-sign validation: the bundles that failed, and whether all passed.
 */
public class CodeSignStatus
{

	/**
	 * Both are static and nothing here resets them, so callers clear them before a new validation.
	 */
	public static List<String> failedBundles = new ArrayList<String>();

	public static boolean allSigned = true;
}
