package com.zerog.util;

import java.util.ResourceBundle;

/**
 * The designer's user-interface texts, read from com/zerog/util/DesignerText.properties.
 */
public class IAResourceBundle
{

	/**
	 * Loaded once with the class. A missing bundle fails class initialization.
	 */
	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com.zerog.util.DesignerText");

	public static String getValue(String key)
	{
		return TEXTS.getString(key);
	}
}
