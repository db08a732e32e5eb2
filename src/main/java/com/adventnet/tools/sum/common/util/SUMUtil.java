/*
 * Helpers for texts, the home folder and files. The resource bundle is loaded on first use and
 * kept, while the home folder is looked up on every call.
 */
package com.adventnet.tools.sum.common.util;

import com.adventnet.tools.update.installer.BuilderResourceBundle;
import com.adventnet.tools.update.installer.Utility;

import java.io.File;
import java.util.Locale;

public class SUMUtil
{
	private static BuilderResourceBundle resourceBundle = null;

	/**
	 * The UpdateManagerResources bundle for the default locale.
	 */
	public static synchronized BuilderResourceBundle getResourceBundle()
	{
		// The first call fixes the locale; later changes to the default locale are not seen.
		if ( resourceBundle == null )
		{
			resourceBundle = Utility.getBundle("UpdateManagerResources", Locale.getDefault().toString(), null);
		}
		return resourceBundle;
	}

	/**
	 * The text for key, or the key itself when the bundle has none.
	 */
	public static String getString(String key)
	{
		return getResourceBundle().getString(key);
	}

	/**
	 * The folder given by the system property sum.home, else the working folder.
	 */
	public static String getSUMHome()
	{
		return System.getProperty("sum.home", System.getProperty("user.dir"));
	}

	public static long getDiskFreeSpace(String path)
	{
		// getUsableSpace gives 0 for a path that names no partition, for example one that does not
		// exist.
		return new File(path).getUsableSpace();
	}

	public static boolean createParentDirsIfNeeded(File file)
	{
		// getAbsoluteFile gives a bare name such as sp2 the working folder as its parent instead
		// of null.
		File parent = file.getAbsoluteFile().getParentFile();
		return parent.isDirectory() || parent.mkdirs();
	}
}
