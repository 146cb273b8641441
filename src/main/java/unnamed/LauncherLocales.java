package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Finds the locales for which a launcher has a localized name.
 */
public class LauncherLocales
{

	/**
	 * The keys of map that start with destinationName + "_".
	 */
	@SuppressWarnings("unchecked")
	public static Vector getLocaleKeys(Map map, String destinationName)
	{
		Vector keys = new Vector();
		String prefix = destinationName + "_";
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			// toString lets keys that are not Strings match. The prefix "App_" also matches
			// "App_Console_en".
			if (key.toString().startsWith(prefix))
			{
				keys.addElement(key);
			}
		}
		return keys;
	}
}
