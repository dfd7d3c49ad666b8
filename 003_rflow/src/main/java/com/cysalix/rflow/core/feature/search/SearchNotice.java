/*
 * Parser notice for one search hit: info level, flagged not to show in the editor, and colored a
 * fixed blue.
 */
package com.cysalix.rflow.core.feature.search;

import java.awt.Color;

import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.Parser;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;

public class SearchNotice extends DefaultParserNotice {
  public SearchNotice(Parser parser, String msg, int line, int offs, int length) {
    super(parser, msg, line, offs, length);
    setLevel(ParserNotice.Level.INFO);
    setShowInEditor(false);
    setColor(new Color(48, 150, 252));
  }
}
