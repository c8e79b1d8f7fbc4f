/*
 * Checks ChronoUtility's conversions between date-times and its comma-millisecond text: parsing
 * and writing back a UTC value, keeping a non-UTC offset, writing a Calendar in its own zone, and
 * agreement of each now method with the system clock.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class ChronoUtilityTest {
    @Test
    public void readsTheLiteralAndRoundTrips() {
        // The Z suffix parses to offset zero and is written back as Z rather than +00:00, because
        // the XXX pattern uses Z for a zero offset.
        ZonedDateTime epoch2017 = ChronoUtility.ISO8601toDateTime("2017-01-01T00:00:00,000Z");
        assertEquals(Instant.parse("2017-01-01T00:00:00Z"), epoch2017.toInstant());
        assertEquals("2017-01-01T00:00:00,000Z", ChronoUtility.dateTimeToISO8601(epoch2017));

        ZonedDateTime tokyo = ZonedDateTime.of(2020, 2, 29, 13, 45, 6, 789000000, ZoneId.of("Asia/Tokyo"));
        String text = ChronoUtility.dateTimeToISO8601(tokyo);
        assertEquals("2020-02-29T13:45:06,789+09:00", text);
        ZonedDateTime back = ChronoUtility.ISO8601toDateTime(text);
        assertEquals(tokyo.toInstant(), back.toInstant());
        assertEquals(ZoneOffset.ofHours(9), back.getOffset());
        // The parsed value carries a fixed +09:00 offset rather than a region, so its own toString
        // parses back to an equal value.
        assertEquals(back, ZonedDateTime.parse(back.toString()));
        assertEquals(text, ChronoUtility.dateTimeToISO8601(LocalDateTime.of(2020, 2, 29, 13, 45, 6, 789000000), ZoneId.of("Asia/Tokyo")));
    }

    @Test
    public void calendarIsWrittenInItsOwnZone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        cal.setTimeInMillis(Instant.parse("2017-01-01T00:00:00.250Z").toEpochMilli());
        // The UTC instant written in a -05:00 zone moves back five hours into the previous day and
        // keeps its 250 ms.
        assertEquals("2016-12-31T19:00:00,250-05:00", ChronoUtility.calendarToISO8601(cal));
    }

    @Test
    public void nowInEachForm() {
        long before = System.currentTimeMillis();
        long now = ChronoUtility.nowAsEpochMillisecond();
        assertTrue(before <= now && now <= System.currentTimeMillis());
        assertEquals(ZoneOffset.UTC, ChronoUtility.nowAsUTCDateTime().getOffset());
        String text = ChronoUtility.nowAsISO8601();
        assertTrue(text, text.endsWith("Z"));
        long parsed = ChronoUtility.ISO8601toDateTime(text).toInstant().toEpochMilli();
        // The one-minute tolerance gives slack for the other calls made between the two readings
        // of the clock.
        assertTrue(Math.abs(parsed - now) < 60000);
        assertTrue(Math.abs(ChronoUtility.nowAsLocalDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - now) < 60000);
    }
}
