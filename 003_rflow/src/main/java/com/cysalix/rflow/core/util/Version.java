package com.cysalix.rflow.core.util;

import java.util.Arrays;

/**
 * Version of the program or of an operation: major.minor.micro and an optional build number,
 * with a label (such as "beta") and a release date for the program's version.
 * <p>
 * The text form is "major.minor.micro[.build][ label][ date]", e.g. "1.3.0.2 beta 2017-12-01";
 * the date is the part from the first word that starts with four digits.
 */
public class Version implements Comparable<Version> {

    public static final Version ZERO = new Version(0, 0, 0);

    private final int major;
    private final int minor;
    private final int micro;
    private final int build;
    private final String label;
    private final String date;

    public Version(int major, int minor, int micro) {
        // Label and date are empty strings, never null, so getYear and the label need no null
        // check.
        this(major, minor, micro, 0, "", "");
    }

    public Version(int major, int minor, int micro, int build) {
        this(major, minor, micro, build, "", "");
    }

    public Version(int major, int minor, int micro, String label, String date) {
        this(major, minor, micro, 0, label, date);
    }

    private Version(int major, int minor, int micro, int build, String label, String date) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.build = build;
        this.label = label;
        this.date = date;
    }

    /**
     * Missing parts of the number count as 0 ("0.1" is 0.1.0).
     *
     * @throws IllegalArgumentException if the text does not start with a version number
     */
    public static Version parse(String text) {
        // The first word is the number; the rest are label words up to the date.
        String[] words = text.trim().split("\\s+");
        String[] parts = words[0].split("\\.");
        // More than four parts, e.g. "1.2.3.4.5", are rejected.
        if (parts.length > 4) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
        int[] n = new int[4];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a number, or empty text, throws NumberFormatException. That is an
            // IllegalArgumentException, so parseOrDefault catches it.
            n[i] = Integer.parseInt(parts[i]);
        }
        StringBuilder label = new StringBuilder();
        String date = "";
        for (int i = 1; i < words.length; i++) {
            if (words[i].matches("\\d{4}.*")) {
                date = String.join(" ", Arrays.copyOfRange(words, i, words.length));
                break;
            }
            label.append(label.length() == 0 ? "" : " ").append(words[i]);
        }
        return new Version(n[0], n[1], n[2], n[3], label.toString(), date);
    }

    /**
     * @return defaultVersion if text is null or not a version
     */
    public static Version parseOrDefault(String text, Version defaultVersion) {
        if (text == null) {
            return defaultVersion;
        }
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return defaultVersion;
        }
    }

    /**
     * @return true if version is newer than base
     * @throws IllegalArgumentException if version is not a version
     */
    public static boolean isNewer(String base, String version) {
        // Only the version must be readable; an unreadable base counts as ZERO.
        return parse(version).isNewerThan(base);
    }

    /**
     * A version that is null or cannot be read counts as {@link #ZERO}.
     */
    public boolean isNewerThan(String version) {
        return isNewerThan(parseOrDefault(version, ZERO));
    }

    public boolean isNewerThan(Version version) {
        return compareTo(version) > 0;
    }

    public boolean isOlderThan(String version) {
        // Unlike isNewerThan, an unreadable version throws here.
        return compareTo(parse(version)) < 0;
    }

    @Override
    public int compareTo(Version o) {
        // Label and date take no part in the order, so "1.0.0 beta" equals "1.0.0".
        int c = Integer.compare(major, o.major);
        if (c == 0) c = Integer.compare(minor, o.minor);
        if (c == 0) c = Integer.compare(micro, o.micro);
        if (c == 0) c = Integer.compare(build, o.build);
        return c;
    }

    /**
     * @return "major.minor.micro", without the build number
     */
    public String getVersionString() {
        return major + "." + minor + "." + micro;
    }

    public String getVersionMajor() {
        return String.valueOf(major);
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    /**
     * @return the year of the date, or null if the date has none
     */
    public String getYear() {
        // "2017-12-01" gives "2017"; an empty date gives null.
        return date.matches("\\d{4}.*") ? date.substring(0, 4) : null;
    }

    /**
     * @return the number, with the build number if it is not 0; {@link #parse} reads it back
     */
    @Override
    public String toString() {
        return build == 0 ? getVersionString() : getVersionString() + "." + build;
    }
}
