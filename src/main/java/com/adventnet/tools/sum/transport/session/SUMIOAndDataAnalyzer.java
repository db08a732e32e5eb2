/*
 * The contract between the response handlers and the code that decides each next request: init
 * takes the client settings, then process is called once per reply.
 */
package com.adventnet.tools.sum.transport.session;

import java.util.Properties;

/**
 * The client side of an update session. The response handlers hand each reply from the server to
 * process and send back what it returns; null means the client has nothing more to ask.
 */
public interface SUMIOAndDataAnalyzer
{
	public void init(Properties props);

	public byte[] process(byte[] data);

	/**
	 * The request that ends the session, or null when there is none to send.
	 */
	public byte[] close();
}
