/*
 * Checks LockUtils against the simulated boards, whose port state is static and so is shared by
 * every test. Each test gets a fresh Boards. Ports are opened through openBoth, and @After
 * destroys both ports before closing the boards, so no test inherits open ports. The boards' log
 * counts frames, which shows how many reads a call really made.
 */
package com.mimevex.lockuntils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockUtilsTest {
	private Boards boards;

	@Before
	public void startBoards() throws Exception {
		boards = new Boards();
	}

	@After
	public void stopBoards() throws Exception {
		// Destroying while the script still runs keeps the next test's LockUtils from holding
		// ports to a dead process.
		LockUtils.destroyLock();
		LockUtils.destroyLight();
		boards.close();
	}

	private void openBoth() {
		assertEquals(1, LockUtils.initLock(boards.lock));
		assertEquals(1, LockUtils.initLight(boards.light));
	}

	@Test
	public void opensBothPortsAndANewOpenClearsTheMarks() throws Exception {
		assertFalse(LockUtils.isLockDevOpen());
		assertFalse(LockUtils.isLightDevOpen());
		openBoth();
		assertTrue(LockUtils.isLockDevOpen());
		assertTrue(LockUtils.isLightDevOpen());
		assertEquals(1, LockUtils.unlock(1, 3));
		boards.say("shut 1 3");
		// The unlock above would make the shut reading wait out its window, but reopening the same
		// port clears that mark. readLock therefore returns 1 after a single read frame.
		assertEquals(1, LockUtils.initLock(boards.lock));
		assertEquals(1, LockUtils.readLock(1, 3, 300));
		assertEquals(1, boards.frames("80 01 03 33"));
	}

	@Test
	public void failedOpensSayWhyAndLeaveThePortClosed() {
		openBoth();
		String[] paths = {null, "/no/such/tty", "."};
		// A null path gives 0, a missing file gives -2 and a directory gives -1, and every failed
		// open leaves the earlier good port closed.
		int[] results = {0, -2, -1};
		for (int i = 0; i < paths.length; i++) {
			assertEquals(results[i], LockUtils.initLock(paths[i]));
			assertFalse(LockUtils.isLockDevOpen());
		}
		assertEquals(-1, LockUtils.initLight("."));
		assertFalse(LockUtils.isLightDevOpen());
	}

	@Test
	public void closedPortsGetNoAnswer() {
		openBoth();
		LockUtils.destroyLock();
		LockUtils.destroyLight();
		assertFalse(LockUtils.isLockDevOpen());
		assertFalse(LockUtils.isLightDevOpen());
		assertEquals(-1, LockUtils.unlock(1, 3));
		assertEquals(-1, LockUtils.readLockfucntion(1, 3));
		assertEquals(-1, LockUtils.getInfraredStatus(1, 3));
		// The light reports a closed port as -2, while the lock calls report -1.
		assertEquals(-2, LockUtils.openLight());
	}

	@Test
	public void unlockOpensTheDoor() throws Exception {
		openBoth();
		// Sends an infrared query and leaves its answer unread; the loop waits until its 5 bytes
		// have arrived.
		LockUtils.s1.writeAndRead(LockUtils.s1.getInfraredCmd(1, 3), 50, 8, false);
		while (LockUtils.s1.inputStream.available() < 5)
			Thread.sleep(1);
		// the unread infrared answer is not taken for the lock's
		assertEquals(1, LockUtils.readLockfucntion(1, 3));
		assertEquals(1, LockUtils.unlock(1, 3));
		assertEquals(0, LockUtils.readLockfucntion(1, 3));
	}

	@Test
	public void aShutReadingAfterAnUnlockCountsOnceItHeldForTheWindow() throws Exception {
		openBoth();
		assertEquals(1, LockUtils.readLock(1, 5, 300));
		assertEquals(1, boards.frames("80 01 05 33"));
		for (int box : new int[] {3, 32}) {
			assertEquals(1, LockUtils.unlock(1, box));
			// Right after unlock the door reads open, so no window is waited.
			assertEquals(0, LockUtils.readLock(1, box, 300));
			boards.say("shut 1 " + box);
			long start = System.currentTimeMillis();
			assertEquals(1, LockUtils.readLock(1, box, 300));
			// A shut reading after an unlock counts only once it has held for about the 300 ms
			// window, checked here as at least 250 ms.
			assertTrue(System.currentTimeMillis() - start >= 250);
			String read = String.format("80 01 %02x 33", box);
			long reads = boards.frames(read);
			// Once shut has been confirmed, a further read takes exactly one more frame and does
			// not wait again. Box 32 checks a two-digit hex box number, 0x20.
			assertEquals(1, LockUtils.readLock(1, box, 300));
			assertEquals(reads + 1, boards.frames(read));
		}
		assertEquals(1, LockUtils.unlock(1, 32));
		boards.say("shut 1 32");
		long start = System.currentTimeMillis();
		assertEquals(1, LockUtils.readLock(1, 32));
		// With no window argument readLock holds for about 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 1950);
	}

	@Test
	public void infraredSeesWhatIsPutInTheBox() throws Exception {
		openBoth();
		assertEquals(0, LockUtils.getInfraredStatus(1, 3));
		boards.say("put 1 3");
		assertEquals(1, LockUtils.getInfraredStatus(1, 3));
	}

	@Test
	public void lightAndSterilampSwitch() throws Exception {
		openBoth();
		boards.say("cut light 3");
		assertEquals(-1, LockUtils.openLight());
		// After the boards are told `cut light 3`, the first openLight gets -1 and the one after
		// it succeeds.
		assertEquals(1, LockUtils.openLight());
		assertEquals(1, LockUtils.closeLight());
		assertEquals(1, LockUtils.openSterilamp());
		assertEquals(1, LockUtils.closeSterilamp());
	}
}
