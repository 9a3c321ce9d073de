// Device stand-in for the handset's UART control (supplied by the handset's firmware). Each open
// connects to localhost on the port named by the system property serialport.port; close ends that
// connection, so the old streams fail as a closed port's would. The baud rate is not modelled.
package android_serialport_api.sendreceive;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SerialCtrol {

	private Socket line;

	public SerialPort openSerialPort(int baudrate) throws SecurityException, IOException {
		closeSerialPort();
		String port = System.getProperty("serialport.port");
		if (port == null)
			throw new IOException("serialport.port is not set");
		line = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
		line.setTcpNoDelay(true);
		return new SerialPort(line);
	}

	public void closeSerialPort() {
		try {
			if (line != null)
				line.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		line = null;
	}
}
