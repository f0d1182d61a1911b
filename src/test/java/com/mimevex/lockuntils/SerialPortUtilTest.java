/*
 * Uses SerialPortUtil directly. One test sends raw frames to the simulated lock board and reads
 * them back, and one checks the check byte on every built command.
 */
package com.mimevex.lockuntils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortUtilTest {
	private final SerialPortUtil port = new SerialPortUtil();

	@Test
	public void exchangesRawFramesWithTheLockBoard() throws Exception {
		// Sending on a port that was never opened returns false rather than throwing.
		assertFalse(port.sendSerialPort(port.getReadLockCmd(1, 3)));
		Boards boards = new Boards();
		assertEquals(1, port.openSrialPort(boards.lock));
		// The check byte is 0x80 ^ 1 ^ 3 ^ 0x11 = 0x93.
		byte[] shut = {(byte) 0x80, 1, 3, 0x11, (byte) 0x93};
		assertArrayEquals(shut, port.writeAndRead(port.getReadLockCmd(1, 3), 500, 5, true));
		// Drains what is pending so that sendComData's answer is a fresh one.
		port.receiveSerialPort();
		assertArrayEquals(shut, port.sendComData(port.getReadLockCmd(1, 3), 500));
		port.closeSerialPort();
		assertFalse(port.sendSerialPort(port.getReadLockCmd(1, 3)));
		boards.close();
	}

	@Test
	public void framesCarryTheirCheckByte() {
		assertArrayEquals(new byte[] {(byte) 0x8A, 1, 3, 0x11, (byte) 0x99}, port.getOpenLockCmd(1, 3));
		assertArrayEquals(new byte[] {(byte) 0x80, 1, 3, 0x33, (byte) 0xB1}, port.getReadLockCmd(1, 3));
		assertArrayEquals(new byte[] {(byte) 0x80, 1, 3, 0x22, (byte) 0xA0}, port.getInfraredCmd(1, 3));
		// Light frames end in a byte sum instead of an XOR: 0x55 + 1 + 0x12 + 2 = 0x6A, and for
		// the close frame 0x55 + 1 + 0x11 + 1 = 0x68.
		assertArrayEquals(new byte[] {0x55, 1, 0x12, 0, 0, 0, 2, 0x6A}, port.getOpenLightCmd(2));
		assertArrayEquals(new byte[] {0x55, 1, 0x11, 0, 0, 0, 1, 0x68}, port.getCloseLightCmd(1));
		// The last byte is left out as the check's own slot, so the result is 5 ^ 6 = 3.
		assertEquals(3, port.XORCalculate(new byte[] {5, 6, 0x7F}));
	}
}
