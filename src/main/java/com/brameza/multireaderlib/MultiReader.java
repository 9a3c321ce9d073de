/*
 * Sends one command at a time to the reader module and collects its reply through a
 * DataTransInterface, which must be set before command is called. getReader gives out one shared
 * instance. command builds the fixed 10-byte frame, clears the line and sends. It then polls the
 * non-blocking recvData until the declared length has arrived, the header or checksum is wrong, or
 * the timeout passes.
 */
package com.brameza.multireaderlib;

import java.util.Arrays;

/**
 * Carries the reader module's frames: AA AA AA 96 69, a big-endian length counting what follows
 * it, then CMD PARA data (a reply: SW1 SW2 SW3 data) and an XOR of the bytes from the length on.
 */
public class MultiReader {

	private static final byte[] HEAD = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69 };
	private static final MultiReader reader = new MultiReader();

	private DataTransInterface trans;

	public static MultiReader getReader() {
		return reader;
	}

	public void setDataTransInterface(DataTransInterface trans) {
		this.trans = trans;
	}

	/**
	 * Sends one command and returns the whole reply frame, or null when none is complete within
	 * timeout ms or its header or checksum is wrong.
	 */
	public byte[] command(int cmd, int para, long timeout) {
		byte[] frame = Arrays.copyOf(HEAD, 10);
		// A length of 3 counts CMD, PARA and the checksum.
		frame[6] = 3;
		frame[7] = (byte) cmd;
		frame[8] = (byte) para;
		// XOR of the four bytes 00 03 CMD PARA; for select card (20 02) that is 00 ^ 03 ^ 20 ^ 02
		// = 0x21.
		frame[9] = xor(frame, 5, 4);
		// Drops bytes left from an earlier exchange so they are not taken for this reply.
		trans.clear();
		trans.sendData(frame, frame.length);

		byte[] recv = new byte[4096];
		int got = 0;
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < timeout) {
			int len = trans.recvData(recv, got);
			got += len;
			if (got >= 7) {
				// The 7 is the header plus the two length bytes; a length of 4 (SW1 SW2 SW3
				// checksum) gives the smallest valid total, 11.
				int total = 7 + ((recv[5] & 0xFF) << 8 | (recv[6] & 0xFF));
				if (!Arrays.equals(Arrays.copyOf(recv, 5), HEAD) || total < 11)
					return null;
				if (got >= total)
					return xor(recv, 5, total - 5) == 0 ? Arrays.copyOf(recv, total) : null;
			}
			// Sleeps only when nothing came, so a reply arriving in pieces is gathered without
			// delay.
			if (len == 0) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static byte xor(byte[] b, int offset, int length) {
		byte chk = 0;
		for (int i = 0; i < length; i++)
			chk ^= b[offset + i];
		return chk;
	}
}
