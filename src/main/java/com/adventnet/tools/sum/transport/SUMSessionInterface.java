/*
 * The transport contract the response handlers use: read blocks for one whole PDU, and write sends
 * the first len bytes of data as one PDU.
 */
package com.adventnet.tools.sum.transport;

/**
 * A connection to the update server that carries whole PDUs.
 */
public interface SUMSessionInterface
{
	/**
	 * The next PDU, null when none came within the read timeout, and the array
	 * SUMPDU.CLOSE_SESSION itself when the server has ended the connection.
	 */
	public byte[] read() throws SUMTransportException;

	public void write(byte[] data, int len) throws SUMTransportException;

	public void close() throws SUMTransportException;
}
