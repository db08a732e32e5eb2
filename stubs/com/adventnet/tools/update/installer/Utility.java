/*
 * Stand-in for the installer library's Utility, which no registry serves: resource bundles, the
 * program's parameters and images, all found on the class path.
 */
package com.adventnet.tools.update.installer;

import java.applet.Applet;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class Utility
{
	private static ParameterObject parameters = null;

	/**
	 * The bundle of that name for a locale such as en_US; without one, a bundle that gives every
	 * key back.
	 */
	public static BuilderResourceBundle getBundle(String name, String locale, Applet applet)
	{
		Locale loc = Locale.getDefault();
		if ( locale != null )
		{
			String[] parts = locale.split("_");
			loc = new Locale(parts[0], (parts.length > 1) ? parts[1] : "");
		}
		try
		{
			return new BuilderResourceBundle(ResourceBundle.getBundle(name, loc));
		}
		catch(MissingResourceException e)
		{
			return new BuilderResourceBundle(null);
		}
	}

	public static void parseAndSetParameters(String[] names, String[] args)
	{
		parameters = new ParameterObject(names, args);
	}

	public static Object getParameter(String name)
	{
		return (parameters == null) ? null : parameters.getParameter(name);
	}

	/**
	 * The image at that class-path location, null when there is none.
	 */
	public static ImageIcon findImage(String path, Applet applet, boolean flag)
	{
		URL url = Utility.class.getClassLoader().getResource(path);
		return (url == null) ? null : new ImageIcon(url);
	}
}
