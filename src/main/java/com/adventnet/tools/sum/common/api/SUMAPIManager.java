/*
 * Gives the product's name, versions, module name and patch contexts by reading keys under
 * product. in the configuration, with one file lookup per call, behind a lazily made shared
 * instance.
 */
package com.adventnet.tools.sum.common.api;

import com.adventnet.tools.sum.common.util.SUMParser;

/**
 * The product details from the configuration's product. keys.
 */
public class SUMAPIManager
{
	private static SUMAPIManager apiManager = null;

	public static synchronized SUMAPIManager getInstance()
	{
		if ( apiManager == null )
		{
			apiManager = new SUMAPIManager();
		}
		return apiManager;
	}

	public String getProductName()
	{
		return getProductDetail("name");
	}

	public String getProductVersion(String productName)
	{
		return getProductDetail("version");
	}

	public String getCurrentPatchVersion()
	{
		return getProductDetail("patchVersion");
	}

	public String getCurrentPatchDisplayVersion()
	{
		return getProductDetail("patchDisplayVersion");
	}

	/**
	 * The comma separated patchContexts.
	 */
	public String[] getCurrentPatchContexts()
	{
		String contexts = getProductDetail("patchContexts");
		// Values arrive trimmed from the parser; "a , b,c" splits into a, b and c, and a missing
		// or empty key gives an empty array rather than one empty string.
		if ( contexts == null || contexts.isEmpty() )
		{
			return new String[0];
		}
		return contexts.split("\\s*,\\s*");
	}

	public String getModuleName(String productName, String productVersion)
	{
		return getProductDetail("moduleName");
	}

	private String getProductDetail(String key)
	{
		return SUMParser.getInstance().getProductProps().getProperty(key);
	}
}
