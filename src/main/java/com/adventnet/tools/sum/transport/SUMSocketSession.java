/*
 * Carries PDUs over a TCP socket with a read timeout, framing each one as a four-byte big-endian
 * length followed by its bytes. Reads run on one thread, while writes are synchronized so that a
 * second writer cannot interleave a length with another PDU's bytes.
 */
package com.adventnet.tools.sum.transport;

import com.adventnet.tools.sum.protocol.SUMPDU;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A session over a socket. Each PDU goes as an int length followed by its bytes.
 */
public class SUMSocketSession implements SUMSessionInterface
{
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	public SUMSocketSession(String host, int port, int readTimeout) throws IOException
	{
		socket = new Socket(host, port);
		socket.setSoTimeout(readTimeout);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * A read timeout before the first byte of a PDU means no PDU came; within one it is a failure.
	 */
	public byte[] read() throws SUMTransportException
	{
		try
		{
			int first;
			try
			{
				first = in.read();
			}
			catch(SocketTimeoutException e)
			{
				return null;
			}
			if ( first < 0 )
			{
				return SUMPDU.CLOSE_SESSION;
			}
			// Rebuilds the int that writeInt sent: a length of 29 arrives as 00 00 00 1D, giving
			// 0<<24 | 0<<16 | 29.
			int len = (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
			byte[] pdu = new byte[len];
			// A timeout here, inside a PDU, is a SocketTimeoutException and so an IOException.
			in.readFully(pdu);
			return pdu;
		}
		catch(IOException e)
		{
			throw new SUMTransportException("Unable to read from the server", e);
		}
	}

	public synchronized void write(byte[] data, int len) throws SUMTransportException
	{
		try
		{
			out.writeInt(len);
			out.write(data, 0, len);
			// The stream is buffered; without flush the PDU could stay in the buffer.
			out.flush();
		}
		catch(IOException e)
		{
			throw new SUMTransportException("Unable to write to the server", e);
		}
	}

	public void close() throws SUMTransportException
	{
		try
		{
			// Closing the socket also makes a read blocked on another thread fail with an
			// IOException.
			socket.close();
		}
		catch(IOException e)
		{
			throw new SUMTransportException("Unable to close the connection", e);
		}
	}
}
