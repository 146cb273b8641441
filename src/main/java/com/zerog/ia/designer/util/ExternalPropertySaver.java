package com.zerog.ia.designer.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Project properties kept outside the model. launcherLocaleNameMap holds each launcher's
 * localized name under the key "&lt;destination name&gt;_&lt;locale&gt;".
 */
public class ExternalPropertySaver
{

	/**
	 * One map for the whole JVM, so tests clear it before filling it.
	 */
	public static Map launcherLocaleNameMap = new HashMap();
}
