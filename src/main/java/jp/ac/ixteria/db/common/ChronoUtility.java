package jp.ac.ixteria.db.common;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * 日時のユーティリティクラスです。java.timeによる現在時刻の取得と、ISO 8601形式(例: 2017-01-01T00:00:00,000Z)の文字列との変換を提供します。
 */
public class ChronoUtility {
    /** ISO 8601形式(ミリ秒の前はカンマ、UTCはZ)の書式 */
    private static final DateTimeFormatter ISO8601_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss,SSSXXX");

    /**
     * 現在時刻をエポックからのミリ秒で返します。
     * @return エポック(1970-01-01T00:00:00Z)からのミリ秒を返します。
     */
    public static long nowAsEpochMillisecond() {
        // Milliseconds since 1970-01-01T00:00:00Z, independent of any time zone.
        return Instant.now().toEpochMilli();
    }

    /**
     * 現在時刻をシステムの時間帯のLocalDateTimeで返します。
     * @return LocalDateTimeのインスタンスを返します。
     */
    public static LocalDateTime nowAsLocalDateTime() {
        // Carries no offset, so the value depends on the machine's default zone.
        return LocalDateTime.now();
    }

    /**
     * 現在時刻をUTCのZonedDateTimeで返します。
     * @return ZonedDateTimeのインスタンスを返します。
     */
    public static ZonedDateTime nowAsUTCDateTime() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }

    /**
     * 現在時刻をUTCのISO 8601形式の文字列で返します。
     * @return ISO 8601形式の文字列を返します。
     */
    public static String nowAsISO8601() {
        // Always ends in "Z" because the value is in UTC.
        return dateTimeToISO8601(nowAsUTCDateTime());
    }

    /**
     * Calendarの日時を、そのCalendarの時間帯でISO 8601形式の文字列に変換します。
     * @param cal 変換するCalendarを指定します。
     * @return ISO 8601形式の文字列を返します。
     */
    public static String calendarToISO8601(Calendar cal) {
        // Uses the Calendar's own zone, not the system default. 2017-01-01T00:00:00.250Z in New
        // York gives 2016-12-31T19:00:00,250-05:00.
        return dateTimeToISO8601(ZonedDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId()));
    }

    /**
     * LocalDateTimeを、指定した時間帯の日時としてISO 8601形式の文字列に変換します。
     * @param dt 変換する日時を指定します。
     * @param zone 時間帯を指定します。
     * @return ISO 8601形式の文字列を返します。
     */
    public static String dateTimeToISO8601(LocalDateTime dt, ZoneId zone) {
        // In a daylight-saving gap atZone moves the time later. In an overlap it keeps the earlier
        // offset.
        return dateTimeToISO8601(dt.atZone(zone));
    }

    /**
     * ZonedDateTimeをISO 8601形式の文字列に変換します。
     * @param dt 変換する日時を指定します。
     * @return ISO 8601形式の文字列を返します。
     */
    public static String dateTimeToISO8601(ZonedDateTime dt) {
        // XXX writes "Z" for UTC and "+09:00" style offsets otherwise, never a region name.
        return dt.format(ISO8601_FORMAT);
    }

    /**
     * ISO 8601形式の文字列をZonedDateTimeに変換します。
     * @param text ISO 8601形式の文字列を指定します。
     * @return ZonedDateTimeのインスタンスを返します。
     * @throws java.time.format.DateTimeParseException 形式が正しくない場合に発行されます。
     */
    public static ZonedDateTime ISO8601toDateTime(String text) {
        // Parsing is strict: it needs the comma and exactly three fraction digits. "...00:00Z"
        // without milliseconds throws. The result's zone is a plain offset.
        return ZonedDateTime.parse(text, ISO8601_FORMAT);
    }
}
