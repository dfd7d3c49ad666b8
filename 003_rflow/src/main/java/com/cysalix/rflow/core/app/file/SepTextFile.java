/*
 * Describes a separator-delimited text file whose separator, quoting mode and header flag are held
 * as registered keys, and parses it with the OrangeSignal CSV reader. Each reader builds its
 * CsvConfig from the key values current at creation time, so later key changes affect only readers
 * created afterwards. Streaming reads go through SepTextReader, which opens the file at a byte
 * offset and keeps one row of lookahead. Paged reads go through SepPageTextReader, which copies
 * raw bytes up to a line count into memory, parses that buffer, and remembers its byte position
 * between pages.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.util.Archive;
import com.cysalix.rflow.resource.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * CSVやTSVなどのセパレータ区切りテキストファイル
 *
 */
public class SepTextFile extends TextFile {

  public static final String SPACE = " ";
  public static final String TAB = "\t";
  public static final String COMMA = ",";
  public static final String SEMICOLON = ";";

  public static final String QUOTED_NONE = "none";
  public static final String QUOTED_SIMPLE = "simple";
  public static final String QUOTED = "quoted";

  /**
   * The stored values are the separator strings themselves, defaulting to comma, so they can be
   * compared directly with the constants above.
   */
  public static final ChoiceKey KEY_SEP = ChoiceKey.builder("separator",
      Messages.getString("File.TextSettings.separator")).setDefaultValue(COMMA)
      .setValuesAndLabels(COMMA, Messages.getString("File.TextSettings.comma"), TAB,
          Messages.getString("File.TextSettings.tab"), SPACE,
          Messages.getString("File.TextSettings.space"), SEMICOLON,
          Messages.getString("File.TextSettings.semicolon"))
      .build();
  /**
   * Only QUOTED_NONE changes parsing, by disabling quotes in createConfig; QUOTED_SIMPLE and
   * QUOTED both leave quoting enabled.
   */
  public static final ChoiceKey KEY_QUOTED = ChoiceKey.builder("quoted", "")
      .setDefaultValue(QUOTED).setValues(QUOTED_NONE, QUOTED_SIMPLE, QUOTED).build();
  public static final BoolKey KEY_HEADER = BoolKey.builder("header",
      Messages.getString("File.TextSettings.header")).build();

  public SepTextFile() {
    // Registers the three keys that the getValue calls below read.
    registerKeys(KEY_SEP, KEY_QUOTED, KEY_HEADER);
  }

  /**
   * ヘッダ行を持っているかどうか
   *
   * @return trueの場合、ヘッダ行を持っている
   */
  public boolean isHeader() {
    return getValue(KEY_HEADER);
  }

  /**
   * セパレータを返す
   *
   * @return 現在のセパレータ
   */
  public Character getSeparator() {
    // An unrecognized stored value falls back to a comma, matching separatorKey.
    switch (getValue(KEY_SEP)) {
      case SPACE:
        return ' ';
      case TAB:
        return '\t';
      case COMMA:
        return ',';
      case SEMICOLON:
        return ';';
      default:
        return ',';
    }
  }

  /**
   * セパレータのキーを取得する
   *
   * @param separator セパレータ文字
   * @return セパレータ文字に対応するキー
   */
  public static String separatorKey(String separator) {
    // Normalizes any string to a valid key value: null or an unlisted string such as "|" yields
    // COMMA.
    if (separator == null) {
      return COMMA;
    }
    switch (separator) {
      case SPACE:
        return SPACE;
      case TAB:
        return TAB;
      case COMMA:
        return COMMA;
      case SEMICOLON:
        return SEMICOLON;
      default:
        return COMMA;
    }
  }

  @Override
  public int getSkipLines() {
    // A header adds one line to the inherited skip count, so a base of 2 becomes 3.
    return super.getSkipLines() + (getValue(KEY_HEADER) ? 1 : 0);
  }

  @Override
  public boolean isColumnNames() {
    // An empty file reports no column names even when the header flag is set.
    return getValue(KEY_HEADER) && FileUtility.getFileSize(getFile()) > 0;
  }

  @Override
  public String[] getColumnNames() throws IOException {
    // The header row is not skipped here, so the first row read is the column names; an empty file
    // gives null and fails with an IOException.
    CsvReader reader = createReader(0, false);
    try {
      List<String> values = reader.readValues();
      if (values == null) {
        throw new IOException();
      }
      return values.toArray(new String[values.size()]);
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

  @Override
  public TextReader reader() throws IOException {
    return new SepTextReader(0, true);
  }

  @Override
  public TextReader reader(long startPosition) throws IOException {
    return new SepTextReader(startPosition, true);
  }

  @Override
  public PageTextReader pageReader(int skipLines, int maxLines) throws IOException {
    return new SepPageTextReader(skipLines, maxLines);
  }

  @Override
  public boolean supportsPageReader() {
    // Paging opens the file directly with FileInputStream rather than through FileUtility, so it
    // is offered only for existing files that are not archives.
    return getFile().exists() && FileUtility.detectArchive(getFile()) == null;
  }

  private CsvReader createReader(long startPosition, boolean withHeader) throws IOException {
    CsvConfig cfg = createConfig(withHeader);
    InputStream in = FileUtility.createInputStream(getFile());
    if (startPosition > 0) {
      in.skip(startPosition);
    }
    return new CsvReader(new InputStreamReader(in, getEncoding()), cfg);
  }

  private CsvConfig createConfig(boolean withHeader) {
    // The header line is skipped only when the caller asks for it and the header key is also set.
    int skip = withHeader && getValue(KEY_HEADER) ? 1 : 0;
    CsvConfig cfg = new CsvConfig();
    cfg.setSeparator(getSeparator());
    cfg.setSkipLines(skip);
    cfg.setQuoteDisabled(getValue(KEY_QUOTED).equals(QUOTED_NONE));
    return cfg;
  }

  private class SepTextReader extends TextReader {

    private CsvReader csvReader;
    private boolean closed;
    private boolean started;
    /**
     * Holds the row read ahead of the one being returned, so next can tell whether the current row
     * is the last.
     */
    private List<String> nextLine;

    public SepTextReader(long startPosition, boolean withHeader) throws IOException {
      CsvConfig cfg = createConfig(withHeader);
      InputStream in = FileUtility.createInputStream(getFile());
      if (startPosition > 0) {
        in.skip(startPosition);
      }
      csvReader = new CsvReader(new InputStreamReader(in, getEncoding()), cfg);
    }

    @Override
    protected List<String> next() throws IOException {
      // The first call primes the lookahead before any row is returned.
      if (!started) {
        started = true;
        nextLine = csvReader.readValues();
      }
      List<String> line = nextLine;
      nextLine = csvReader.readValues();
      // Only the final row is dropped when it is empty or a single whitespace field, such as a
      // trailing blank line; the same row in the middle of the file is still returned.
      if (nextLine == null && line != null
          && (line.isEmpty() || line.size() == 1 && StringUtils.isWhitespace(line.get(0)))) {
        return null;
      }
      return line;
    }

    @Override
    public void close() throws IOException {
      // The closed flag keeps repeated close calls from closing the CSV reader twice.
      if (!closed && csvReader != null) {
        IOUtils.closeQuietly(csvReader);
      }
      closed = true;
    }
  }

  private class SepPageTextReader extends PageTextReader {
    /**
     * Byte offset where the next page starts; it is zero only for the first page, which is
     * therefore the only page that skips the header.
     */
    private long pos;
    private int columnCount;

    public SepPageTextReader(int startPosition, int maxLines) {
      super(startPosition, maxLines);
    }

    @Override
    public List<String[]> nextPage() throws IOException {
      CsvConfig cfg = createConfig(pos == 0);
      ByteArrayOutputStream buf = new ByteArrayOutputStream(1024 * 1024);
      byte[] bbuf = new byte[1024];
      try (FileInputStream in = new FileInputStream(getFile())) {
        if (pos > 0) {
          in.skip(pos);
        }
        int lineCount = 0;
        int nread;
        // 1ページ分の行数に達するまでのバイト列を読み込む
        readLoop: while ((nread = in.read(bbuf)) > 0) {
          for (int i = 0; i < nread; i++) {
            if (bbuf[i] == '\n') {
              lineCount++;
              if (lineCount == getPageLines()) {
                buf.write(bbuf, 0, i + 1);
                break readLoop;
              }
            }
          }
          buf.write(bbuf, 0, nread);
        }
      }
      // Advancing by the bytes copied makes the next page start just after the last newline
      // consumed.
      pos += buf.size();
      // The count starts at the header's width and widens to the longest row seen on this page.
      columnCount = getHeaderColumnCount();
      List<String[]> result = new ArrayList<>(getPageLines());
      try (CsvReader csvReader = new CsvReader(
          new InputStreamReader(new ByteArrayInputStream(buf.toByteArray()), getEncoding()), cfg)) {
        for (int i = 0; i < getPageLines(); i++) {
          List<String> values = csvReader.readValues();
          if (values == null) {
            break;
          }
          columnCount = Math.max(columnCount, values.size());
          result.add(values.toArray(new String[values.size()]));
        }
      }
      return result;
    }

    @Override
    public int getColumnCount() {
      return columnCount;
    }
  }

}
