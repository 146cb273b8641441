package com.zerog.ia.installer.util;

/**
 * Resolves build-time variables, written $NAME$, from the Java system properties.
 */
public class BuildTimeVariableManager
{

	private static final BuildTimeVariableManager INSTANCE = new BuildTimeVariableManager();

	public static BuildTimeVariableManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Replaces each $NAME$ whose NAME is a set system property with its value. All other text,
	 * unset variables included, stays as it is.
	 */
	public String substitute(String text)
	{
		StringBuilder result = new StringBuilder();
		int idx = 0;
		while (idx < text.length())
		{
			// Only a '$' with a later closing '$' can start a variable. "$$" has an empty name and
			// is copied as it is.
			int end = text.charAt(idx) == '$' ? text.indexOf('$', idx + 1) : -1;
			String value = end > idx + 1 ? System.getProperty(text.substring(idx + 1, end)) : null;
			if (value != null)
			{
				result.append(value);
				idx = end + 1;
			}
			else
			{
				// An unset name copies only its '$', and scanning goes on from the next character.
				// So "$X$Y$" with only Y set gives "$X" followed by Y's value.
				result.append(text.charAt(idx));
				idx++;
			}
		}
		return result.toString();
	}
}
