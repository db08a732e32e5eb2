/*
 * Stand-in for the installer library's ParameterObject, which no registry serves: named parameters
 * taken from command-line arguments of the form NAME=value, where NAME is one of the names given.
 */
package com.adventnet.tools.update.installer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ParameterObject
{
	private Properties parameters = new Properties();
	private List listeners = new ArrayList();

	public ParameterObject(String[] names, String[] args)
	{
		List known = Arrays.asList(names);
		for (int i = 0; args != null && i < args.length; i++)
		{
			int split = args[i].indexOf('=');
			if ( split > 0 && known.contains(args[i].substring(0, split)) )
			{
				parameters.setProperty(args[i].substring(0, split), args[i].substring(split + 1));
			}
		}
	}

	public Object getParameter(String name)
	{
		return parameters.getProperty(name);
	}

	public void setParameters(Properties props)
	{
		parameters.putAll(props);
		for (int i = 0; i < listeners.size(); i++)
		{
			((ParameterChangeListener) listeners.get(i)).parameterChanged(this);
		}
	}

	public void addParameterChangeListener(ParameterChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeParameterChangeListener(ParameterChangeListener listener)
	{
		listeners.remove(listener);
	}
}
