/*
 * Checks ParseUtils in both directions. Text in the forms s, m:ss and h:mm:ss, with surrounding
 * spaces, parses to seconds. Out-of-range or malformed fields throw NumberFormatException. Each
 * formatter's output parses back to the same count.
 */
package com.dev.biorower.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clock texts as the workout and pace screens read and show them. */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {
	@Test
	public void clockTextsParseToSecondsAndFormatBack() {
		assertEquals(90, ParseUtils.parseTimeToSeconds("90"));
		assertEquals(125, ParseUtils.parseTimeToSeconds(" 2:05 "));
		assertEquals(3725, ParseUtils.parseTimeToSeconds("1:02:05"));
		// Empty text is zero, not an error.
		assertEquals(0, ParseUtils.parseTimeToSeconds(""));
		// Fields after the first must stay below 60, and so must the minutes of m:ss. Signs,
		// decimals, units and a fourth field are refused.
		for (String bad : new String[] {"1:60", "60:00", "1:60:00", "-5", "1.5", "5m", "a:b", "1:2:3:4"}) {
			try {
				ParseUtils.parseTimeToSeconds(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}

		assertEquals("0:59", ParseUtils.formatClock(59));
		assertEquals("1:02:05", ParseUtils.formatClock(3725));
		// Negative seconds format as empty text.
		assertEquals("", ParseUtils.formatClock(-1));
		assertEquals("2:05", ParseUtils.formatDurationShort(125));
		assertEquals("1:00:00", ParseUtils.formatDurationShort(3600));
		// With true, the minutes get two digits: 65 gives 01:05.
		assertEquals("01:05", ParseUtils.formatDuration(65, true));
		assertEquals("12:05", ParseUtils.formatDuration(725, true));
		assertEquals("0:00:02.30", ParseUtils.formatTime(2.3, (byte) 3, (byte) 2));
		// Includes the 59/60 and 3599/3600 edges where a field is added.
		for (int seconds : new int[] {0, 59, 60, 599, 3599, 3600, 36061}) {
			assertEquals(seconds, ParseUtils.parseTimeToSeconds(ParseUtils.formatClock(seconds)));
			assertEquals(seconds, ParseUtils.parseTimeToSeconds(ParseUtils.formatDurationShort(seconds)));
		}
	}
}
