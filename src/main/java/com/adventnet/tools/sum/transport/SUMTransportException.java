/*
 * Checked failure of a transport read, write or close, usually wrapping the IOException.
 */
package com.adventnet.tools.sum.transport;

public class SUMTransportException extends Exception
{
	public SUMTransportException(String message)
	{
		super(message);
	}

	public SUMTransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
