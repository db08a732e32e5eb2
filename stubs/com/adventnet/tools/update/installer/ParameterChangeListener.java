/*
 * Stand-in for the installer library's ParameterChangeListener, which no registry serves: told when
 * the parameters of a ParameterObject change.
 */
package com.adventnet.tools.update.installer;

public interface ParameterChangeListener
{
	public void parameterChanged(ParameterObject po);
}
