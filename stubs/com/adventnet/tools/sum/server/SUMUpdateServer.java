/*
 * Stand-in for the update server, which is another program and cannot be had here. It serves the
 * client's side of the update protocol from a store folder, on this machine only (loopback):
 *
 *   java -cp target/sum-client.jar com.adventnet.tools.sum.server.SUMUpdateServer STORE TCP_PORT HTTP_PORT
 *
 * STORE holds the service-pack files and servicepacks.txt, one line a service pack, oldest first:
 * version, file name, whether it is compatible with the one before, whether it may be downloaded
 * (true or false), separated by blanks.
 */
package com.adventnet.tools.sum.server;

import com.adventnet.tools.sum.protocol.SUMPDU;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SUMUpdateServer
{
	private final File store;
	//The open sessions by id, each with the file of its last download request and its buffer size.
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
	private ServerSocket tcpServer;
	private HttpServer httpServer;

	public SUMUpdateServer(File store)
	{
		this.store = store;
	}

	public static void main(String[] args) throws IOException
	{
		new SUMUpdateServer(new File(args[0])).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("Update server on loopback, TCP port "+args[1]+", HTTP port "+args[2]+", store "+args[0]);
	}

	public void start(int tcpPort, int httpPort) throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		tcpServer = new ServerSocket(tcpPort, 50, loopback);
		httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		httpServer.createContext("/", this::serveHttp);
		httpServer.start();
		new Thread(this::acceptTcp, "SUM server").start();
	}

	public void stop() throws IOException
	{
		tcpServer.close();
		httpServer.stop(0);
	}

	/**
	 * Ends every open session, as a restart of the server does.
	 */
	public void forgetSessions()
	{
		sessions.clear();
	}

	private void acceptTcp()
	{
		while ( true )
		{
			try
			{
				Socket socket = tcpServer.accept();
				new Thread(() -> serveTcp(socket), "SUM server session").start();
			}
			catch(IOException e)
			{
				return;
			}
		}
	}

	/**
	 * One connection carries one session; an unknown session gets a CLOSE_SESSION PDU and, like
	 * the end of a session, the end of the connection.
	 */
	private void serveTcp(Socket socket)
	{
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while ( true )
			{
				byte[] packet = new byte[in.readInt()];
				in.readFully(packet);
				SUMPDU pdu = SUMPDU.deSerializePDU(packet);
				byte[] reply = known(pdu) ? answer(pdu) : SUMPDU.CLOSE_SESSION;
				if ( reply != null )
				{
					out.writeInt(reply.length);
					out.write(reply);
					out.flush();
				}
				if ( reply == SUMPDU.CLOSE_SESSION )
				{
					return;
				}
			}
		}
		catch(IOException e)
		{
			//the client has gone
		}
	}

	/**
	 * The reply is an int flag (1000 for an unknown session), an int length and that many bytes;
	 * a length of 0 is no answer.
	 */
	private void serveHttp(HttpExchange exchange) throws IOException
	{
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		byte[] packet = new byte[in.readInt()];
		in.readFully(packet);
		SUMPDU pdu = SUMPDU.deSerializePDU(packet);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		boolean known = known(pdu);
		byte[] reply = known ? answer(pdu) : null;
		out.writeInt((known || pdu == null) ? 0 : 1000);
		out.writeInt(reply == null ? 0 : reply.length);
		if ( reply != null )
		{
			out.write(reply);
		}
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	private boolean known(SUMPDU pdu)
	{
		return pdu != null && (pdu.id.equals("OPEN_SESSION") || sessions.containsKey(pdu.id));
	}

	/**
	 * The reply PDU, tagged with the request's id, or null when there is none: for a request it
	 * does not know or cannot serve, such as a frame of a file it cannot read.
	 */
	private byte[] answer(SUMPDU pdu)
	{
		try
		{
			ObjectInputStream request = new ObjectInputStream(new ByteArrayInputStream(pdu.data));
			int code = request.readInt();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream reply = new ObjectOutputStream(bytes);
			String id = pdu.id;
			if ( id.equals("OPEN_SESSION") )
			{
				String sessionID = UUID.randomUUID().toString();
				sessions.put(sessionID, new Object[2]);
				reply.writeInt(1);
				reply.writeObject(sessionID);
			}
			else if ( code == 2 )
			{
				patchStatus(request, reply);
			}
			else if ( code == 3 )
			{
				fileDetails(sessions.get(id), request, reply);
			}
			else if ( code == 5 )
			{
				frame(sessions.get(id), request.readLong(), reply);
			}
			else if ( code == 9 )
			{
				sessions.remove(id);
				return SUMPDU.CLOSE_SESSION;
			}
			else
			{
				return null;
			}
			reply.flush();
			return SUMPDU.serializePDU(new SUMPDU(id, pdu.uniqueID, bytes.toByteArray()));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * 0 for the newest version; 1 or 2 (every newer pack compatible or not) for a listed older
	 * version or none, with the newer packs newest first; 3 for a version it does not list.
	 */
	private void patchStatus(ObjectInputStream request, ObjectOutputStream reply) throws Exception
	{
		request.readObject();
		request.readObject();
		String version = (String) request.readObject();
		List<String[]> packs = new ArrayList<>();
		for (String line : Files.readAllLines(new File(store, "servicepacks.txt").toPath()))
		{
			if ( !line.isBlank() )
			{
				packs.add(line.trim().split("\\s+"));
			}
		}
		int installed = -1;
		for (int i = 0; i < packs.size(); i++)
		{
			if ( packs.get(i)[0].equals(version) )
			{
				installed = i;
			}
		}
		ArrayList<String[]> newer = new ArrayList<>();
		boolean compatible = true;
		boolean allowed = true;
		int status = 3;
		String info = "The Service Pack "+version+" is not known to the server.";
		if ( installed >= 0 || version == null || version.isEmpty() )
		{
			for (int i = installed + 1; i < packs.size(); i++)
			{
				String[] pack = packs.get(i);
				newer.add(0, new String[] {pack[1], pack[0]});
				compatible &= Boolean.parseBoolean(pack[2]);
				allowed &= Boolean.parseBoolean(pack[3]);
			}
			status = newer.isEmpty() ? 0 : (compatible ? 1 : 2);
			info = newer.isEmpty() ? "The Service Pack is the latest one." : "The Service Pack "+packs.get(packs.size() - 1)[0]+" is available.";
		}
		reply.writeInt(2);
		reply.writeInt(status);
		reply.writeObject(info);
		reply.writeBoolean(allowed);
		reply.writeObject(newer);
	}

	/**
	 * 10 when the store has no such file, 12 when it cannot be read, else its size and frames.
	 */
	private void fileDetails(Object[] session, ObjectInputStream request, ObjectOutputStream reply) throws Exception
	{
		request.readObject();
		request.readObject();
		int bufferSize = request.readInt();
		String name = (String) request.readObject();
		File file = new File(store, name);
		reply.writeInt(4);
		if ( !file.isFile() || !file.getName().equals(name) )
		{
			reply.writeInt(10);
			return;
		}
		if ( !file.canRead() )
		{
			reply.writeInt(12);
			return;
		}
		session[0] = file;
		session[1] = bufferSize;
		reply.writeInt(0);
		reply.writeLong(file.length());
		reply.writeLong((file.length() + bufferSize - 1) / bufferSize);
		reply.writeInt(bufferSize);
		reply.writeObject(name);
	}

	private void frame(Object[] session, long filePos, ObjectOutputStream reply) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile((File) session[0], "r"))
		{
			byte[] frame = new byte[(int) Math.min((Integer) session[1], file.length() - filePos)];
			file.seek(filePos);
			file.readFully(frame);
			reply.writeInt(6);
			reply.writeInt(frame.length);
			reply.write(frame);
		}
	}
}
