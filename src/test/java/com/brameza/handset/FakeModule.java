/*
 * Plays the attached modules on a free local TCP port, whose number it puts in the serialport.port
 * property for the serial stub to connect to. One acceptor thread takes each connection and hands
 * it to its own daemon thread. That thread splits the incoming bytes into frames, records each in
 * frames with its connection number, and writes back whatever the Answer returns. openLines tracks
 * connections still open, so a test can check the library closed its port. The static helpers
 * build, join and print byte arrays for the tests.
 */
package com.brameza.handset;

import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Plays a module on the serial stand-in's TCP port: it reads whole frames (fingerprint EF 01 ...,
 * ID card AA AA AA ...) from each connection the library opens and writes what the answer gives.
 */
class FakeModule {

	interface Answer {
		/** connection counts from 1; null stays silent. */
		byte[] reply(int connection, byte[] frame);
	}

	/** Each frame received, prefixed with the number of its connection. */
	final List<byte[]> frames = new CopyOnWriteArrayList<>();
	/**
	 * Connections accepted but not yet ended; read by assertLineClosed.
	 */
	private final AtomicInteger openLines = new AtomicInteger();
	/**
	 * Numbers connections from 1 in accept order, so a test can tell a reopen at a new rate from
	 * the first open.
	 */
	private final AtomicInteger connections = new AtomicInteger();
	private final ServerSocket server;
	private final Answer answer;
	private final Thread acceptor;

	FakeModule(Answer answer) throws IOException {
		this.answer = answer;
		// Port 0 lets the system pick a free port.
		server = new ServerSocket(0);
		System.setProperty("serialport.port", String.valueOf(server.getLocalPort()));
		acceptor = new Thread(() -> {
			try {
				// Runs until close shuts the server socket; accept then throws and the thread
				// ends.
				while (true) {
					Socket s = server.accept();
					openLines.incrementAndGet();
					int n = connections.incrementAndGet();
					Thread line = new Thread(() -> serve(s, n));
					line.setDaemon(true);
					line.start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket s, int n) {
		try (Socket line = s) {
			DataInputStream in = new DataInputStream(line.getInputStream());
			OutputStream out = line.getOutputStream();
			while (true) {
				int first = in.read();
				if (first < 0)
					break;
				// A fingerprint frame has 9 header bytes (EF 01, four address bytes, PID, two
				// length bytes), and a reader frame has 7 (five header bytes, two length bytes).
				// Any other byte is dropped, one at a time, until a header start is found.
				int headLen = first == 0xEF ? 9 : first == 0xAA ? 7 : 0;
				if (headLen == 0)
					continue;
				byte[] head = new byte[headLen];
				head[0] = (byte) first;
				in.readFully(head, 1, headLen - 1);
				// The last two header bytes give a big-endian count of the bytes that follow, so a
				// find-card command with length 3 becomes a 10-byte frame.
				byte[] frame = Arrays.copyOf(head, headLen + ((head[headLen - 2] & 0xFF) << 8 | (head[headLen - 1] & 0xFF)));
				in.readFully(frame, headLen, frame.length - headLen);
				frames.add(concat(new byte[] { (byte) n }, frame));
				byte[] reply = answer.reply(n, frame);
				// A null answer writes nothing, which leaves the library to time out.
				if (reply != null)
					out.write(reply);
			}
		} catch (IOException e) {
		}
		// Reached whether the peer closed the line (read gives -1) or the socket failed.
		openLines.decrementAndGet();
	}

	void assertLineClosed() throws InterruptedException {
		// Waits up to 2 s, 200 polls of 10 ms each, for the library's connections to end.
		for (int i = 0; i < 200 && openLines.get() > 0; i++)
			Thread.sleep(10);
		if (openLines.get() > 0)
			throw new AssertionError("the library left the line open");
	}

	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** Returns once the port refuses connections: the socket closes when the accept ends. */
	void close() {
		try {
			server.close();
			acceptor.join();
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads what arrives on the port until it has been quiet for 200 ms, 5 s at the most. */
	static byte[] readReply(InputStream in) {
		byte[] got = new byte[0];
		long start = System.currentTimeMillis(), last = start;
		try {
			// Once something has arrived, keeps reading until 200 ms pass without new bytes, or
			// until 5 s in all; if nothing comes in 5 s, the result is an empty array.
			while (System.currentTimeMillis() - start < 5000
					&& (got.length == 0 || System.currentTimeMillis() - last < 200)) {
				int n = in.available();
				if (n > 0) {
					byte[] b = new byte[n];
					// read may return fewer than the available bytes; copyOf keeps only those
					// read.
					got = concat(got, Arrays.copyOf(b, in.read(b)));
					last = System.currentTimeMillis();
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return got;
	}

	static String text(List<byte[]> frames) {
		return frames.stream().map(Arrays::toString).collect(Collectors.joining("\n"));
	}

	/**
	 * Joins the arrays in order; with no arguments the result is an empty array.
	 */
	static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + p.length);
			System.arraycopy(p, 0, all, at, p.length);
		}
		return all;
	}

	/**
	 * Keeps the low 8 bits of each int, so 0xEF and 0x1EF both give the byte EF; the frame
	 * builders rely on this to pass the low byte of a length.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}
}
