// Device stand-in for the handset's UART (supplied by the handset's firmware): the line is carried
// over a TCP connection to localhost, where whatever plays the attached module listens.
package android_serialport_api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPort {

	private final InputStream in;
	private final OutputStream out;

	/** Takes the line's streams now, so after close they fail as a closed port's would. */
	public SerialPort(Socket line) throws IOException {
		in = line.getInputStream();
		out = line.getOutputStream();
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}
}
