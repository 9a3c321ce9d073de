// Device stand-in for the handset's UART (supplied by the handset's firmware): the line is carried
// over a TCP connection to localhost, where whatever plays the attached module listens.
package android_serialport_api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPort {

	private final Socket line;

	public SerialPort(Socket line) {
		this.line = line;
	}

	public InputStream getInputStream() {
		try {
			return line.getInputStream();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public OutputStream getOutputStream() {
		try {
			return line.getOutputStream();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
