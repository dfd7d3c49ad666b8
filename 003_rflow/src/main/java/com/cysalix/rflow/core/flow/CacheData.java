/*
 * Holds one cache entry's file, command, timestamp and size, plus a validity flag and an existence
 * flag that starts as true. copy() returns a snapshot with its own cloned calendar. The static
 * toString and parseDate convert a calendar to and from fourteen-digit text: a four-digit year,
 * then two-digit month, day, hour, minute and second.
 */
package com.cysalix.rflow.core.flow;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CacheData {
    private File file;
    private String command;
    private GregorianCalendar date;
    private long size;
    private boolean isValid;
    private boolean flagExists = true;

    public CacheData(File file, String command, GregorianCalendar date, long size, boolean isValid) {
        this.file = file;
        this.command = command;
        this.date = date;
        this.size = size;
        this.isValid = isValid;
    }

    /**
     * Delegates to the public constructor, then replaces the shared calendar with a clone so
     * changing the copy's date never alters the original; flagExists is copied separately because
     * the public constructor does not take it.
     */
    private CacheData(CacheData cacheData) {
        this(cacheData.file, cacheData.command, cacheData.date, cacheData.size, cacheData.isValid);

        if (cacheData.date != null) {
            this.date = (GregorianCalendar)cacheData.date.clone();
        }
        this.flagExists = cacheData.flagExists;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public File getFile() {
        return file;
    }

    public String getCommand() {
        return command;
    }

    public long getSize() {
        return size;
    }

    /**
     * A size of zero counts as no size.
     */
    public boolean isSize() {
        return (size != 0);
    }

    public boolean isDate() {
        return (date != null);
    }

    public boolean isCommand() {
        return (command != null);
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setFlagExists(boolean flagExists) {
        this.flagExists = flagExists;
    }

    public boolean flagExists() {
        return flagExists;
    }

    /**
     * Pads each field to at least two digits, so 3 becomes "03".
     */
    private final static DecimalFormat twoDigitFormat = new DecimalFormat("00");

    public static String toString(GregorianCalendar date) {
        if (date == null) {
            return null;
        }

        String dateText = String.valueOf(date.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added here and subtracted again in parseDate.
        dateText += twoDigitFormat.format(date.get(Calendar.MONTH) + 1);
        dateText += twoDigitFormat.format(date.get(Calendar.DAY_OF_MONTH));
        dateText += twoDigitFormat.format(date.get(Calendar.HOUR_OF_DAY));
        dateText += twoDigitFormat.format(date.get(Calendar.MINUTE));
        dateText += twoDigitFormat.format(date.get(Calendar.SECOND));

        return dateText;
    }

    public static GregorianCalendar parseDate(String dateText) {
        if (dateText == null) {
            return null;
        }

        // Expects at least 14 digit characters; shorter text throws
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        final int year = Integer.parseInt(dateText.substring(0, 4));
        final int month = Integer.parseInt(dateText.substring(4, 6)) - 1;
        final int day = Integer.parseInt(dateText.substring(6, 8));
        final int hour = Integer.parseInt(dateText.substring(8, 10));
        final int minute = Integer.parseInt(dateText.substring(10, 12));
        final int second = Integer.parseInt(dateText.substring(12, 14));

        // The resulting calendar uses the default time zone and locale, as this GregorianCalendar
        // constructor does.
        return new GregorianCalendar(year, month, day, hour, minute, second);
    }

    public CacheData copy() {
        return new CacheData(this);
    }
}
