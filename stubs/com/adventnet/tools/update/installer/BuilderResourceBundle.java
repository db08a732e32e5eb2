/*
 * Stand-in for the installer library's BuilderResourceBundle, which no registry serves: a resource
 * bundle whose getString gives the key back when the bundle has no text for it.
 */
package com.adventnet.tools.update.installer;

import java.util.ResourceBundle;

public class BuilderResourceBundle
{
	private ResourceBundle bundle = null;

	public BuilderResourceBundle(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	public String getString(String key)
	{
		if ( bundle != null && bundle.containsKey(key) )
		{
			return bundle.getString(key);
		}
		return key;
	}
}
