package fi.solnotec.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Faster simple date parser that can work only certain subset of simple date formats because it does not use regular expressions.
 */

public class FastDateParser {

    /**
     * Calendar for the last parsed timezone; it stays in place for later parse calls that have no
     * timezone field.
     */
    private Calendar calendar;
    /**
     * Calendars cached by timezone ID, so each zone is created once per instance.
     */
    private HashMap<String, Calendar> mCalendars = new HashMap<String, Calendar>();
    /**
     * Maps a localized short month name to the zero-based month index that Calendar expects.
     */
    private HashMap<String, Integer> mMonthNames = new HashMap<String, Integer>();
    private FieldParser[] mFieldParsers = null;
    private String mFormat;
    private Locale mLocale;

    // Temporary values
    private int year;
    /**
     * These fields and year are written by the field parsers during parse. A field with no parser
     * keeps its last value, 0 at start. Because this state lives in the instance, one instance
     * must not parse on several threads at once.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    /**
     * Base for one format field. findRange and findWord set [from, to) with an exclusive end, and
     * both are -1 when nothing is found.
     */
    private abstract class FieldParser {
        protected int from = -1;
        protected int to = -1;

        /**
         * Skips non-digits from the given start, then marks the first run of digits; e.g. "12:30"
         * from 2 gives from=3, to=5.
         */
        protected void findRange(String date, int from) {
            to = -1;
            this.from = -1;
            int i = from;
            while(i < date.length()) {
                char ch = date.charAt(i);
                if (this.from == -1) {
                    if (ch >= '0' && ch <= '9')
                        this.from = i;
                } else {
                    if (to ==-1) {
                        if (ch < '0' || ch > '9') {
                            to = i;
                            return;
                        }
                    }
                }
                i++;
            }
            // Digits ran to the end of the string. If no digit was found, this.from stays -1, and
            // callers reject the range on that alone.
            if (this.from != date.length())
                to = date.length();
            else {
                to = -1;
                this.from = -1;
            }
        }

        /**
         * Like findRange, but a word is any run of non-space characters; e.g. "Mon 12" from 0
         * gives [0,3).
         */
        protected void findWord(String date, int from) {
            to = -1;
            this.from = -1;
            int i = from;
            while(i < date.length()) {
                char ch = date.charAt(i);

                if (this.from == -1) {
                    if (ch != ' ')
                        this.from = i;
                } else {
                    if (to ==-1) {
                        if (ch == ' ') {
                            to = i;
                            return;
                        }
                    }
                }
                i++;
            }
            if (this.from != date.length())
                to = date.length();
            else {
                to = -1;
                this.from = -1;
            }
        }

        /**
         * Parses from a part of the datestring into a value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        abstract int parseField(String date, int from);
    }


    /**
     * Year parser: Parses year, e.g. 2017 from string.
     *
     */
    private class YearParser extends FieldParser {

        /**
         * Parses from a part of the datestring into year value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findRange(date, from);
            if (this.from !=-1 && to !=-1) {
                year = Integer.parseInt(date.substring(this.from, to));
                // from here is the parameter, not this.from, so the length includes skipped
                // separators and the caller can add it to its position.
                return to -from;
            }
            return -1;
        }
    }

    /**
     * Month parser: Parses month from string (e.g. Jan, Feb).
     *
     */
    private class MonthParser extends FieldParser {

        /**
         * Parses from a part of the datestring into month value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findWord(date, from);
            if (this.from !=-1 && to !=-1) {
                // The name must match the SimpleDateFormat output exactly. An unknown name gives
                // null, and unboxing it throws; parse catches that and returns null.
                month = mMonthNames.get(date.substring(this.from, to));
                return to -from;
            } else {
                return -1;
            }
        }
    }

    /**
     * Day parser: Parses day from string.
     *
     */
    private class DayParser extends FieldParser {

        /**
         * Parses from a part of the datestring into day value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findRange(date, from);
            if (this.from !=-1 && to !=-1) {
                day = Integer.parseInt(date.substring(this.from, to));
                return to -from;
            }
            return -1;
        }
    }

    /**
     * Hour parser: Parses hour from string.
     *
     */
    private class HourParser extends FieldParser {

        /**
         * Parses from a part of the datestring into hour value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findRange(date, from);
            if (this.from !=-1 && to !=-1) {
                hour = Integer.parseInt(date.substring(this.from, to));
                return to -from;
            }
            return -1;
        }
    }

    /**
     * Minute parser: Parses minute from string.
     *
     */
    private class MinuteParser extends FieldParser {

        /**
         * Parses from a part of the datestring into minute value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findRange(date, from);
            if (this.from !=-1 && to !=-1) {
                minute = Integer.parseInt(date.substring(this.from, to));
                return to -from;
            }
            return -1;
        }
    }

    /**
     * Second parser. Parses second from string.
     *
     */
    private class SecondParser extends FieldParser {

        /**
         * Parses from a part of the datestring into second value.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findRange(date, from);
            if (this.from !=-1 && to !=-1) {
                second = Integer.parseInt(date.substring(this.from, to));
                return to -from;
            }
            return -1;
        }
    }


    /**
     * TimeZone parser. Parses timezone from string.
     *
     */
    private class TimeZoneParser extends FieldParser {

        /**
         * Parses from a part of the datestring into the calendar of that timezone.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findWord(date, from);
            if (this.from !=-1 && to !=-1) {
                // TimeZone.getTimeZone falls back to GMT for an unknown ID.
                calendar = getCalendar(date.substring(this.from, to));
                return to -from;
            }
            return -1;
        }
    }

    /**
     * Ignore word parser. Parses weekday from string. Just jumps over to next word. Nothing is done with the read word.
     */
    private class IgnoreWordParser extends FieldParser {

        /**
         * Skips the next word of the datestring.
         * @param date
         * @return Field length in the stream including the division mark. Return -1 if failed to parse.
         */
        int parseField(String date, int from) {
            findWord(date, from);
            if (this.from !=-1 && to !=-1) {
                return to -from;
            }
            return -1;
        }
    }


    /**
     * Builds one parser per field letter. Only y, L, d, H, m, s, Z and E are recognized; other
     * characters just separate fields.
     */
    public FastDateParser(String format, Locale locale) {
        mFormat = format;
        mLocale = locale;

        // Init month names
        if(format.contains("LLL")) {
            // parse month names
            SimpleDateFormat month_parser = new SimpleDateFormat("LLL", locale);
            Calendar cal = new GregorianCalendar(locale);
            for(int month=0; month<12; month++) {
                // Day 10 exists in every month, so set never rolls over into the next month.
                cal.set(2010, month, 10);
                String month_name = month_parser.format(cal.getTime());
                mMonthNames.put(month_name, month);
            }
        }

        // Parse rules
        ArrayList<FieldParser> parsers = new ArrayList<FieldParser>();
        char last = 0;
        for(int i=0; i<format.length(); i++) {
            char ch = format.charAt(i);

            // Spaces do not update last, so "yy yy" still makes one year field. Other characters
            // such as ':' do update it, which lets "HH:mm" make two fields.
            if (last == ch)
                continue;   // repeated rule chars belong to the same field
            if(ch == ' ')
                continue;   // spaces are skipped

            if (ch == 'y') {
                parsers.add(new YearParser());
            } else if (ch == 'L') {
                parsers.add(new MonthParser());
            } else if (ch == 'd') {
                parsers.add(new DayParser());
            } else if (ch == 'H') {
                parsers.add(new HourParser());
            } else if (ch == 'm') {
                parsers.add(new MinuteParser());
            } else if (ch == 's') {
                parsers.add(new SecondParser());
            } else if (ch == 'Z') {
                parsers.add(new TimeZoneParser());
            } else if (ch == 'E') {
                parsers.add(new IgnoreWordParser());
            }

            last = ch;
        }

        // Parsers run in format order, each continuing where the previous one ended.
        mFieldParsers = parsers.toArray(new FieldParser[parsers.size()]);
    }

    public String getFormat() {
        return mFormat;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public boolean isValid() {
        // Requires 12 month names, so a format without "LLL" is never valid.
        return (mFieldParsers != null && mFieldParsers.length>0 && mMonthNames != null && mMonthNames.size()>=12);
    }

    /**
     * Gets Calendar from cache if available. Creates new timezone and calendar if needed.
     * @param timezone
     */
    protected Calendar getCalendar(String timezone) {
        Calendar cal = mCalendars.get(timezone);
        if(cal == null) {
            // A numeric offset such as "+0200", as the 'Z' field gives it, is read as an offset
            // from GMT.
            TimeZone tz = TimeZone.getTimeZone(timezone.startsWith("+") || timezone.startsWith("-") ? "GMT" + timezone : timezone);
            // The zone decides the offset; Locale.US only fixes the calendar conventions.
            cal = new GregorianCalendar(tz, Locale.US);
            mCalendars.put(timezone, cal);
        }
        return cal;
    }

    /**
     * Parses a date from a string.
     * @param dateStr
     * @return parsed date or null if failed
     */
    public Date parse(String dateStr) {
        if(dateStr == null || dateStr.length()==0)
            return null;

        try {
            int pos = 0;
            for (FieldParser parser : mFieldParsers) {
                // Each field search starts where the previous field ended, and any separators
                // before the field are skipped.
                int size = parser.parseField(dateStr, pos);
                if (size >= 0) {
                    pos += size;
                } else {
                    return null; // failed
                }
            }

            // Only the time fields are range-checked. Day and month go straight to the calendar.
            if (hour < 0 || hour > 23) return null;
            if (minute < 0 || minute > 59) return null;
            if (second < 0 || second > 59) return null;

            // With no timezone field, the default zone's calendar is used and then kept for later
            // calls.
            if (calendar == null) {
                TimeZone tz = TimeZone.getDefault();
                if (tz != null)
                    calendar = getCalendar(TimeZone.getDefault().getID());
            }

            // Clearing drops milliseconds and other fields left from earlier use, so getTime
            // reflects only the values set below.
            calendar.clear();
            calendar.set(year, month, day, hour, minute, second);

            return calendar.getTime();
        } catch (Exception ee) {
            // Exception could be ArrayIndexOutOfBoundsException
            return null;
        }
    }

}
