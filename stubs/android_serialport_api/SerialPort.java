/*
 * Stand-in for the native serial library android_serialport_api, which no registry serves for
 * the JVM. It opens the device file (a real serial port, or a pseudo-terminal such as the ones
 * stubs/boards.py opens) for reading and writing; baud rate and flags are left to the device.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private final FileInputStream inputStream;
	private final FileOutputStream outputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// The real library first tries su to chmod the device before throwing SecurityException;
		// this stub throws at once.
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("cannot read and write " + device);
		}
		inputStream = new FileInputStream(device);
		try {
			outputStream = new FileOutputStream(device);
		} catch (IOException e) {
			inputStream.close();
			throw e;
		}
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
