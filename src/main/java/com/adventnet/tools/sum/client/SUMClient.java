/*
 * Starts one update session over TCP or HTTP, as the server settings say, runs its handler on a
 * thread of its own and waits for it. The main thread polls every 200 ms, so a Cancel that moves
 * the progress status to 106 ends the wait while the session thread may still be running; main
 * then exits with the exit status. A failed TCP connection is reported and ends the run with 100
 * before any thread starts.
 */
package com.adventnet.tools.sum.client;

import com.adventnet.tools.sum.client.session.SUMHttpResponseHandler;
import com.adventnet.tools.sum.client.session.SUMTcpResponseHandler;
import com.adventnet.tools.sum.client.util.SUMClientUtil;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.transport.SUMSocketSession;

import java.io.IOException;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Runs one update session with the server named in the configuration and exits with the exit
 * status it leaves.
 */
public class SUMClient
{
	/**
	 * Milliseconds the socket session waits for a reply before it hands the analyzer an empty one.
	 */
	private static final int READ_TIMEOUT = 10000;

	public static void main(String[] args) throws Exception
	{
		System.exit(run());
	}

	/**
	 * Returns once the session has ended, or the progress status is 106 (Cancel in the progress
	 * window), with the exit status.
	 */
	public static int run() throws Exception
	{
		// The file is read afresh here; a missing tcpPort or httpPort makes parseInt throw out of
		// run.
		Properties server = SUMParser.getInstance().getServerProps();
		String host = server.getProperty("host");
		// Set before the thread starts, so a 106 left by an earlier run cannot end the wait loop
		// at once.
		SUMClientUtil.setProgressStatus(104);
		Runnable handler = null;
		if ( "HTTP".equalsIgnoreCase(server.getProperty("transport")) )
		{
			String context = server.getProperty("context", "");
			handler = new SUMHttpResponseHandler(host, server.getProperty("jsessionid"),
					Integer.parseInt(server.getProperty("httpPort")), context.isEmpty() ? null : context);
		}
		else
		{
			SUMSocketSession session = null;
			try
			{
				session = new SUMSocketSession(host, Integer.parseInt(server.getProperty("tcpPort")), READ_TIMEOUT);
			}
			catch(IOException e)
			{
				SUMClientUtil.showError("Problem in communicating with Update Manager Server","Connection Refused");
				SUMLogManager.fail("Problem in communicating with Update Manager Server", e);
				SUMClientUtil.setExitStatus(100);
				return 100;
			}
			SUMTcpResponseHandler tcpHandler = new SUMTcpResponseHandler(session);
			tcpHandler.sendHello();
			handler = tcpHandler;
		}
		Thread sessionThread = new Thread(handler, "SUM session");
		sessionThread.start();
		while ( sessionThread.isAlive() && SUMClientUtil.getProgressStatus() != 106 )
		{
			sessionThread.join(200);
		}
		// Cancel sets the exit status right after 106, on the event thread: let it finish.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
		return SUMClientUtil.getExitStatus();
	}
}
