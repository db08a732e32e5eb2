/*
 * Runs the client end to end against SUMUpdateServer on loopback. It also drives
 * SUMTcpResponseHandler directly, over a real socket or over Connection, whose queues let a test
 * choose each read and inspect each write. The exit status lives in static fields, so every test
 * resets it before the run it checks.
 */
package com.adventnet.tools.sum.client;

import static org.junit.Assert.*;

import com.adventnet.tools.sum.client.session.SUMTcpResponseHandler;
import com.adventnet.tools.sum.client.util.SUMClientUtil;
import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.server.SUMUpdateServer;
import com.adventnet.tools.sum.transport.SUMSessionInterface;
import com.adventnet.tools.sum.transport.SUMSocketSession;
import com.adventnet.tools.sum.transport.SUMTransportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Whole sessions from the start against the stand-in server on free loopback ports, without a
 * display and with AutoUpdate.
 */
public class SUMClientTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File home;
	private File store;
	private int tcpPort;
	private int httpPort;
	private SUMUpdateServer server;

	@Before
	public void setUp() throws Exception
	{
		home = folder.newFolder("home");
		store = folder.newFolder("store");
		// The store lists three packs but has files only for sp2 and sp3; with patchVersion 1.0
		// configured, a full session ends with both downloaded.
		Files.write(new File(store, "servicepacks.txt").toPath(), "1.0 sp1 true true\n1.1 sp2 true true\n1.2 sp3 true true\n".getBytes());
		byte[] pack = new byte[200000];
		// A fixed seed keeps the pack bytes the same on every run; at a BufferSize of 8192, its
		// 200000 bytes need 25 frames.
		new Random(7).nextBytes(pack);
		Files.write(new File(store, "sp2").toPath(), pack);
		Files.write(new File(store, "sp3").toPath(), "the last pack".getBytes());
		tcpPort = freePort();
		httpPort = freePort();
		server = new SUMUpdateServer(store);
		server.start(tcpPort, httpPort);
		// SUMUtil.getSUMHome reads this on every call, so each test's conf and Patch folders live
		// in its own temporary home.
		System.setProperty("sum.home", home.getPath());
		SUMClientUtil.setExitStatus(0);
	}

	@After
	public void tearDown() throws Exception
	{
		server.stop();
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private void configure(String transport, int bufferSize) throws Exception
	{
		new File(home, "conf").mkdirs();
		// The keys follow the prefixes SUMParser splits on: server. for the connection, client.
		// for the analyzer settings and product. for the current patch.
		Files.write(new File(home, "conf/sum.conf").toPath(), ("server.transport=" + transport
				+ "\nserver.host=localhost\nserver.tcpPort=" + tcpPort + "\nserver.httpPort=" + httpPort
				+ "\nclient.BufferSize=" + bufferSize + "\nclient.AutoUpdate=true\nproduct.patchVersion=1.0\n").getBytes());
	}

	private void assertDownloaded(String name) throws Exception
	{
		assertArrayEquals(Files.readAllBytes(new File(store, name).toPath()), Files.readAllBytes(new File(home, "Patch/" + name).toPath()));
	}

	@Test
	public void tcpSessionDownloadsBothPacks() throws Exception
	{
		configure("TCP", 8192);
		assertEquals(103, SUMClient.run());
		assertDownloaded("sp2");
		assertDownloaded("sp3");
	}

	@Test
	public void httpSessionDownloadsBothPacks() throws Exception
	{
		configure("HTTP", 8192);
		assertEquals(103, SUMClient.run());
		assertDownloaded("sp2");
		assertDownloaded("sp3");
	}

	@Test
	public void unknownHttpSessionIsInvalid() throws Exception
	{
		// A BufferSize of 16 turns sp2 into 12500 frames, so the download is still running when
		// the thread below sees sp2 appear and makes the server forget the session.
		configure("HTTP", 16);
		Thread forget = new Thread(() -> {
			while (!new File(home, "Patch/sp2").exists())
				Thread.onSpinWait();
			server.forgetSessions();
		});
		// Daemon, so a busy wait that never sees sp2 cannot keep the test JVM alive.
		forget.setDaemon(true);
		forget.start();
		assertEquals(100, SUMClient.run());
		assertTrue(new File(home, "Patch/sp2").length() < 200000);
	}

	@Test
	public void refusedConnectionIsAnError() throws Exception
	{
		server.stop();
		configure("TCP", 8192);
		assertEquals(100, SUMClient.run());
		// Reset, so the HTTP run's 100 cannot be left over from the TCP run.
		SUMClientUtil.setExitStatus(0);
		configure("HTTP", 8192);
		assertEquals(100, SUMClient.run());
	}

	private static byte[] request(int code) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeInt(code);
		if (code == 2)
			for (int i = 0; i < 6; i++)
				out.writeObject(i == 2 ? "1.2" : null);
		out.flush();
		return bytes.toByteArray();
	}

	@Test
	public void syncSendGetsItsReplyOrTimesOut() throws Exception
	{
		SUMTcpResponseHandler handler = new SUMTcpResponseHandler(new SUMSocketSession("localhost", tcpPort, 200));
		new Thread(handler).start();
		ObjectInputStream hello = new ObjectInputStream(new ByteArrayInputStream(handler.syncSend("OPEN_SESSION", request(0))));
		assertEquals(1, hello.readInt());
		String session = (String) hello.readObject();

		// Against the newest pack, 1.2, the server answers with code 2 and status 0, the status
		// the analyzer test treats as up to date.
		ObjectInputStream status = new ObjectInputStream(new ByteArrayInputStream(handler.syncSend(session, request(2))));
		assertEquals(2, status.readInt());
		assertEquals(0, status.readInt());

		handler.setTimeOutCount(1500);
		long start = System.currentTimeMillis();
		// Code 99 gets no reply, so syncSend returns null only after the 1500 set above.
		assertNull(handler.syncSend(session, request(99)));
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}

	/**
	 * A connection that reads what the test queues (an empty array for a read that timed out),
	 * keeps what is written and answers each write with answer, if any.
	 */
	private static class Connection implements SUMSessionInterface
	{
		BlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
		BlockingQueue<SUMPDU> writes = new LinkedBlockingQueue<>();
		byte[] answer;
		boolean failWrites;

		public byte[] read() throws SUMTransportException
		{
			try
			{
				byte[] packet = reads.take();
				return packet.length == 0 ? null : packet;
			}
			catch (InterruptedException e)
			{
				throw new SUMTransportException("interrupted", e);
			}
		}

		public void write(byte[] data, int len) throws SUMTransportException
		{
			if (failWrites)
				throw new SUMTransportException("refused");
			writes.add(SUMPDU.deSerializePDU(data));
			// Queuing the answer on write gives each request an immediate reply, for example
			// CLOSE_SESSION right after the first write.
			if (answer != null)
				reads.add(answer);
		}

		public void close()
		{
		}
	}

	private static SUMTcpResponseHandler start(Connection connection)
	{
		SUMTcpResponseHandler handler = new SUMTcpResponseHandler(connection);
		Thread reader = new Thread(handler);
		// Daemon, since its read blocks on take and would otherwise keep the JVM alive after the
		// test.
		reader.setDaemon(true);
		reader.start();
		return handler;
	}

	@Test
	public void emptyReadAfterASyncSendReachesTheAnalyzer() throws Exception
	{
		configure("TCP", 8192);
		Connection connection = new Connection();
		SUMTcpResponseHandler handler = start(connection);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream hello = new ObjectOutputStream(bytes);
		hello.writeInt(1);
		hello.writeObject("session");
		hello.flush();
		// The OPEN_SESSION reply carries code 1 and the id session; the handler answers it with a
		// write, which the poll waits for.
		connection.reads.add(SUMPDU.serializePDU(new SUMPDU("OPEN_SESSION", "0", bytes.toByteArray())));
		assertNotNull(connection.writes.poll(5, TimeUnit.SECONDS));

		// With 0, this syncSend gives up at once; its request is still written, and the empty read
		// queued next arrives after it has given up.
		handler.setTimeOutCount(0);
		assertNull(handler.syncSend("session", request(0)));
		connection.writes.take();
		connection.reads.add(new byte[0]);
		SUMPDU close = connection.writes.poll(5, TimeUnit.SECONDS);
		assertNotNull(close);
		// The analyzer received that null and set exit status 100, and the handler sent a code 9
		// request to end the session.
		assertEquals(9, new ObjectInputStream(new ByteArrayInputStream(close.data)).readInt());
		assertEquals(100, SUMClientUtil.getExitStatus());
	}

	@Test
	public void syncSendEndsWithTheSession() throws Exception
	{
		Connection failing = new Connection();
		failing.failWrites = true;
		// A failing write returns null and sets 100 even with no reader thread running.
		assertNull(new SUMTcpResponseHandler(failing).syncSend("session", request(0)));
		assertEquals(100, SUMClientUtil.getExitStatus());

		Connection closing = new Connection();
		// The server ending the connection right after the write also makes syncSend return null.
		closing.answer = SUMPDU.CLOSE_SESSION;
		assertNull(start(closing).syncSend("session", request(0)));
	}
}
