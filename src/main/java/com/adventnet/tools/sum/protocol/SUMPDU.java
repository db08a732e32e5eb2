/*
 * Builds and parses the byte form of a PDU with a big-endian ByteBuffer; the socket session then
 * frames it with a length. Parsing is strict: a wrong first int, a bad length or any trailing byte
 * yields null.
 */
package com.adventnet.tools.sum.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One message between client and server: the session's id (or OPEN_SESSION / CLOSE_SESSION), the
 * request id the answer is tagged with, and the payload. On the wire it is a marker int, then the
 * id, the request id and the data, each as an int length followed by its bytes.
 */
public class SUMPDU
{
	private static final int MARKER = 0x53554D50;

	/**
	 * A serialized PDU whose id is CLOSE_SESSION. The socket session returns this very array when
	 * the server ends the connection.
	 */
	public static final byte[] CLOSE_SESSION = serializePDU(new SUMPDU("CLOSE_SESSION", "0", new byte[0]));

	public String id = null;
	public String uniqueID = null;
	public byte[] data = null;

	public SUMPDU(String id, String uniqueID, byte[] data)
	{
		this.id = id;
		this.uniqueID = uniqueID;
		this.data = data;
	}

	public static byte[] serializePDU(SUMPDU pdu)
	{
		byte[] id = pdu.id.getBytes(StandardCharsets.UTF_8);
		byte[] uniqueID = pdu.uniqueID.getBytes(StandardCharsets.UTF_8);
		// 16 covers the marker and the three length ints, so OPEN_SESSION with id 0 and no data
		// takes 16+12+1+0 = 29 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(16 + id.length + uniqueID.length + pdu.data.length);
		buffer.putInt(MARKER);
		buffer.putInt(id.length).put(id);
		buffer.putInt(uniqueID.length).put(uniqueID);
		buffer.putInt(pdu.data.length).put(pdu.data);
		// The buffer is exactly full, so the whole backing array is the PDU.
		return buffer.array();
	}

	/**
	 * Null for bytes that are no PDU.
	 */
	public static SUMPDU deSerializePDU(byte[] packet)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(packet);
			if ( buffer.getInt() != MARKER )
			{
				return null;
			}
			String id = new String(next(buffer), StandardCharsets.UTF_8);
			String uniqueID = new String(next(buffer), StandardCharsets.UTF_8);
			byte[] data = next(buffer);
			// Bytes left after the data mean a malformed packet, not a PDU with extra content.
			return buffer.hasRemaining() ? null : new SUMPDU(id, uniqueID, data);
		}
		catch(BufferUnderflowException | IllegalArgumentException e)
		{
			return null;
		}
	}

	private static byte[] next(ByteBuffer buffer)
	{
		int len = buffer.getInt();
		// Checked before allocating, so a corrupt length such as 2147483647 fails at once instead
		// of allocating a huge array.
		if ( len < 0 || len > buffer.remaining() )
		{
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return bytes;
	}
}
