/*
 * Checks that Utilities turns milliseconds into m:ss or h:mm:ss text and converts between a
 * playback position and a whole percentage.
 */
package com.velvilor.aaamtdictate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

	private final Utilities utilities = new Utilities();

	@Test
	public void formatsTimesAndConvertsProgress() {
		assertEquals("0:05", utilities.milliSecondsToTimer(5000));
		assertEquals("2:34", utilities.milliSecondsToTimer(154000));
		// 4210000 ms is 4210 s, so 1 h 10 min 10 s.
		assertEquals("1:10:10", utilities.milliSecondsToTimer(4210000));
		assertEquals(25, utilities.getProgressPercentage(30000, 120000));
		// Half of 120000 ms is 60000 ms.
		assertEquals(60000, utilities.progressToTimer(50, 120000));
	}
}
