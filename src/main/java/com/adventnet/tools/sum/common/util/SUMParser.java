/*
 * Loads the configuration file on each request and returns the entries under one prefix, with the
 * prefix removed and values trimmed, so server.tcpPort=9000 becomes tcpPort with 9000. Callers
 * never share a Properties object, and the next call sees any edits to the file.
 */
package com.adventnet.tools.sum.common.util;

import com.adventnet.tools.sum.log.SUMLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads conf/sum.conf in the SUM home. Each group of settings is the keys under one prefix, with
 * the prefix taken off: server. for the server to use, session. for the session client class,
 * client. for the client and product. for the product details.
 */
public class SUMParser
{
	private static SUMParser parser = null;

	public static synchronized SUMParser getInstance()
	{
		if ( parser == null )
		{
			parser = new SUMParser();
		}
		return parser;
	}

	public Properties getServerProps()
	{
		return getProps("server.");
	}

	public Properties getSessionClientClassProps()
	{
		return getProps("session.");
	}

	public Properties getClientProps()
	{
		return getProps("client.");
	}

	public Properties getProductProps()
	{
		return getProps("product.");
	}

	/**
	 * The file is read on every call, so each caller gets a Properties of its own.
	 */
	private Properties getProps(String prefix)
	{
		Properties conf = new Properties();
		File file = new File(SUMUtil.getSUMHome()+File.separator+"conf"+File.separator+"sum.conf");
		try (FileInputStream in = new FileInputStream(file))
		{
			conf.load(in);
		}
		catch(IOException e)
		{
			// A missing or unreadable file is only logged; conf stays empty, so every group comes
			// back empty.
			SUMLogManager.fail("Unable to read the configuration file "+file, e);
		}
		Properties props = new Properties();
		for (String name : conf.stringPropertyNames())
		{
			if ( name.startsWith(prefix) )
			{
				// trim removes the trailing spaces that load keeps in a value; a key that is only
				// the prefix maps to the empty key.
				props.setProperty(name.substring(prefix.length()), conf.getProperty(name).trim());
			}
		}
		return props;
	}
}
