/*
 * Checks the text rules against fixed inputs: TextFormatter turns milliseconds or seconds into
 * clock strings, and DateParser reads both RFC 822 and ISO 8601 dates to epoch milliseconds.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    /** Times read "m:ss" (ms for positions, seconds for lengths); pubDates parse, junk gives null. */
    @Test
    public void timesAndDates() {
        // 5999 ms reads 0:05, so leftover milliseconds are dropped, not rounded.
        assertEquals("0:05", TextFormatter.formatTime(5999));
        assertEquals("1:01:05", TextFormatter.formatTime(3665000));
        assertEquals("30:00", TextFormatter.formatDuration(1800));
        assertEquals(1557914400000L, DateParser.parse("Wed, 15 May 2019 10:00:00 GMT").getTime());
        assertEquals(1557914400000L, DateParser.parse("2019-05-15T12:00:00+02:00").getTime());
        assertNull(DateParser.parse("next Tuesday"));
    }
}
