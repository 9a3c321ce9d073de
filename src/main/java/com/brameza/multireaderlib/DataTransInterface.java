/*
 * The byte line MultiReader talks through: sendData writes, recvData polls without waiting, and
 * clear is called before each command.
 */
package com.brameza.multireaderlib;

/**
 * The line to the reader module, supplied by whoever owns the port.
 */
public interface DataTransInterface {

	void sendData(byte[] data, int datalen);

	/**
	 * Does not block: reads what has arrived into recvbuf from offset and returns its length, 0
	 * when nothing has.
	 */
	int recvData(byte[] recvbuf, int offset);

	void clear();
}
