/*
 * Runs LockUtils once through its whole public cycle against the ports given as system properties
 * and prints each result instead of asserting it. Both ports are opened first, then the lock,
 * infrared, light and sterilamp calls run, and both ports are destroyed last. The final line shows
 * whether either port still reports open.
 */
package com.mimevex.lockuntils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a caller uses LockUtils. Robolectric plays the Android app's part; the name keeps it out
 * of a plain mvn test. Run it with the ports that stubs/boards.py prints:
 * mvn -q test -Dtest=LockExample -Dlock=PATH -Dlight=PATH -Dcase=1 -Dbox=3
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {
	@Test
	public void run() {
		// Integer.getInteger gives the default of 1 or 3 when -Dcase or -Dbox is missing or not a
		// number.
		int caseNum = Integer.getInteger("case", 1);
		int box = Integer.getInteger("box", 3);
		// A missing -Dlock passes null, which LockUtilsTest shows makes initLock return 0.
		System.out.println("initLock: " + LockUtils.initLock(System.getProperty("lock")));
		System.out.println("initLight: " + LockUtils.initLight(System.getProperty("light")));
		System.out.println("unlock: " + LockUtils.unlock(caseNum, box));
		System.out.println("readLock: " + LockUtils.readLock(caseNum, box));
		System.out.println("getInfraredStatus: " + LockUtils.getInfraredStatus(caseNum, box));
		System.out.println("openLight: " + LockUtils.openLight());
		System.out.println("closeLight: " + LockUtils.closeLight());
		System.out.println("openSterilamp: " + LockUtils.openSterilamp());
		System.out.println("closeSterilamp: " + LockUtils.closeSterilamp());
		LockUtils.destroyLock();
		LockUtils.destroyLight();
		System.out.println("open after destroy: " + LockUtils.isLockDevOpen() + " " + LockUtils.isLightDevOpen());
	}
}
