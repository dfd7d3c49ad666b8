/*
 * Holds the version string and HTML about-box text, and derives a major.minor prefix from the
 * version.
 */
package com.cysalix.rflow;

public class Version {
  public final static String VERSION = "1.0.7";
  public final static String ABOUT =
    "<html><b>R AnalyticFlow version 1.0.7</b><br><br>Copyright (c) 2007-2012, Sample Works Ltd. and other licensors. All rights reserved.<br>R AnalyticFlow and the R AnalyticFlow logos are trademarks of Sample Works Ltd.<br>See license.txt for detailed conditions about the programs" +
    " and other trademarks.</html>";

  /**
   * Splits on literal dots (the regex needs escaping) and joins the first two parts, so 1.0.7
   * gives 1.0.
   */
  public static final String getVersionMinor() {
    String[] s = VERSION.split("\\.");
    return s[0] + '.' + s[1];
  }
}
