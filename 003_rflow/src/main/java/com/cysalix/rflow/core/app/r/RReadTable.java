/*
 * Builds an R `read.table` call from the operation's keyed settings and assigns the result to the
 * output object named by OUTPUT. A dropped text file fills FILE, either as a quoted path or, for
 * an entry inside a zip archive, as an `unz(...)` connection expression. When AUTODETECT is on,
 * `valueChanged` and `importValues` run `autoDetect`, which inspects the file and writes
 * separator, header and encoding back into the keys. The Data Type tab fills its per-column class
 * table in `doAction`, by asking R to read the first 1000 rows and mapping each column's class.
 * `FileColumnsProvider` supplies the column-name choices by running a one-row read in R.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.app.r.base.ArgEntry;
import com.cysalix.rflow.core.app.r.base.ArgList;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.common.component.Flavors;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class RReadTable
  extends ROperation
  implements ValueChangeEventHandler {
  
  /**
   * Values of COL_CLASSES_TYPE; they decide through visible key links whether the per-column table
   * COL_CLASSES or the single COL_CLASS is shown and used by `colClasses()`.
   */
  private static final String COL_CLASSES_COLUMNS = "columns";
  private static final String COL_CLASSES_ALL_SAME = "all_same";

  /**
   * TYPE_NA stays bare so it reaches R as NA, listed as "Auto Detect", while each real class name
   * goes through sQuote.
   */
  private static final String TYPE_NA = "NA";
  private static final String TYPE_INTEGER = sQuote("integer");
  private static final String TYPE_NUMERIC = sQuote("numeric");
  private static final String TYPE_LOGICAL = sQuote("logical");
  private static final String TYPE_CHARACTER = sQuote("character");
  private static final String TYPE_FACTOR = sQuote("factor");
  private static final String TYPE_DATE = sQuote("Date");
  private static final String TYPE_POSIX_CT = sQuote("POSIXct");
  private static final String TYPE_COMPLEX = sQuote("complex");
  private static final String TYPE_RAW = sQuote("raw");

  /**
   * Holds an R expression rather than a plain path: `importValues` stores either a quoted path or
   * an `unz(...)` call here.
   */
  private static final RFileKey FILE = RFileKey.builder("file", "Input File")
      .setSubTitle("file")
      .setRequired(true)
      .build();
  /**
   * Auto-value linked to FILE, so its name follows the file through `getAutoValue` until the link
   * is switched off.
   */
  private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output Object")
      .setAutoValueLink(FILE)
      .setOutput(true)
      .build();
  private static final RChoiceKey SEP = RChoiceKey.builder("sep", "Separator")
      .setDefaultValue(sQuote(""))
      .setValuesAndLabels(
          "", "", sQuote(""), "White Space", sQuote(","), "Comma", sQuote("\\t"), "Tab",
          sQuote(" "), "Space", sQuote(";"), "Semicolon")
      .build();
  private static final RChoiceKey HEADER = logicalKey("header", "Header", "FALSE");
  private static final RChoiceKey FILE_ENCODING = RChoiceKey.builder("fileEncoding", "Encoding")
      .setValuesAndLabels(RChoiceKey.ENCODINGS)
      .build();
  private static final RStrKey NROWS = RStrKey.builder("nrows", "Number of Rows")
      .setDefaultMessage("(All)")
      .setPreviewFunction(ROW_NUMBER_PREVIEW)
      .build();
  private static final RChoiceKey QUOTE = RChoiceKey.builder("quote", "Quote Mark")
      .setDefaultValue(quote("\""))
      .setValuesAndLabels(
          "", "", sQuote(""), "None", sQuote("\\\""), "\"Double\"", sQuote("'"), "'Single'",
          sQuote("\\\"'"), "\"Double\" / 'Single'")
      .build();
  private static final RChoiceKey STRING_AS_FACTORS =
      logicalKey("stringsAsFactors", "Convert Characters to Factors", "FALSE");
  private static final RChoiceKey COMMENT_CHAR = RChoiceKey.builder("comment.char", "Comment Mark")
      .setDefaultValue(quote(""))
      .setValuesAndLabels("", "", sQuote(""), "None", sQuote("#"), "")
      .build();
  /**
   * Defaults to on, but `updateVersion` for old settings and `configureForFlow` both turn it off.
   */
  private static final BoolKey AUTODETECT = BoolKey.builder("autodetect", "Auto update when file is changed")
      .setDefaultValue(true)
      .setLabelPosition("none")
      .build();
  private static final RChoiceKey NA_STRINGS = RChoiceKey.builder("na.strings", "Missing Values")
      .setDefaultValue(quote(""))
      .setValuesAndLabels(
          "", "", sQuote(""), "None", sQuote("NA"), "", sQuote("null"), "", sQuote("NULL"), "")
      .build();
  private static final RChoiceKey CHECK_NAMES =
      RChoiceKey.builder("check.names", "Convert Invalid Column Names")
      .setDefaultMessage("TRUE")
      .setValues("", "TRUE", "FALSE")
      .build();

  private static final RadioButtonKey COL_CLASSES_TYPE = RadioButtonKey.builder("colClasses_type", "")
      .setValuesAndLabels(
          COL_CLASSES_COLUMNS, "Set by Column", COL_CLASSES_ALL_SAME, "Use Single Setting")
      .setLabelPosition("none")
      .build();
  /**
   * Column names come from R by reading one row of the current file, so choices reflect FILE as
   * currently set.
   */
  private static final RChoiceKey COL_COLUMN = RChoiceKey.builder("column_name", "Column Name")
      .setChoiceProvider(new FileColumnsProvider())
      .build();
  private static final ChoiceKey COL_TYPE = ChoiceKey.builder("type", "Class")
      .setValuesAndLabels(
          TYPE_NA, "Auto Detect",
          TYPE_LOGICAL, "Logical", TYPE_INTEGER, "Integer", TYPE_NUMERIC, "Numeric",
          TYPE_CHARACTER, "Character", TYPE_FACTOR, "Category", TYPE_DATE, "Date",
          TYPE_POSIX_CT, "Date and time", TYPE_COMPLEX, "Complex", TYPE_RAW, "Bytes")
      .showValueAndLabel(true)
      .build();
  private static final RTableKey COL_CLASSES = RTableKey.builder("colClasses", "", COL_COLUMN, COL_TYPE)
      .setUiControls(GeneralTableModel.UI_DEFAULT2)
      .addVisibleKeyLink(COL_CLASSES_TYPE, COL_CLASSES_COLUMNS)
      .setLabelPosition("none")
      .build();
  /**
   * Reuses COL_TYPE's choices so the single setting offers the same classes as the table,
   * defaulting to character.
   */
  private static final ChoiceKey COL_CLASS = ChoiceKey.builder("colClass", "Class")
      .setChoices(COL_TYPE.getChoices(null))
      .showValueAndLabel(true)
      .setDefaultValue(TYPE_CHARACTER)
      .addVisibleKeyLink(COL_CLASSES_TYPE, COL_CLASSES_ALL_SAME)
      .build();
  
  /**
   * Extra user-supplied `read.table` arguments, passed ahead of the named ones in `readTable`.
   */
  private static final RTableKey ADVANCED = argsKey("read.table");

  /**
   * Registers itself so `valueChanged` sees its own key edits and can trigger auto-detection.
   */
  public RReadTable() {
    addEventHandler(this);
  }
  
  @Override
  public Version getVersion() {
    return new Version(0, 2, 1);
  }
  
  @Override
  public void updateVersion(Version prevVersion) {
    // Settings older than 0.1 predate auto-detection, so it is turned off to avoid rewriting their
    // saved format values.
    if (prevVersion.isOlderThan("0.1")) {
      putValue(AUTODETECT, false);
      
      // an empty output gets the default name; an existing one is kept and unlinked from FILE
      if (StringUtils.isEmpty(getValue(OUTPUT))) {
        putValue(OUTPUT, getDynamicDefaultValue(OUTPUT));
      }
      else {
        putValue(OUTPUT.getAutoValueLinkKey(), false);
      }
    }
  }
  
  @Override
  public String getDefaultTitle() {
    return "Read Text File";
  }

  @Override
  public String getOpClass() {
    return "io";
  }
  
  @Override
  public void initKeys() {
    registerKeys(FILE, OUTPUT, AUTODETECT, SEP, HEADER, FILE_ENCODING, NROWS, NA_STRINGS, QUOTE,
        STRING_AS_FACTORS, COMMENT_CHAR, CHECK_NAMES, COL_CLASSES_TYPE, COL_CLASSES, COL_CLASS,
        ADVANCED);
  }
  
  @Override
  public void initialize(boolean reset) {
    // The super call comes first; a default encoding, when one exists, then overrides whatever
    // FILE_ENCODING it set.
    super.initialize(reset);
    
    getDefaultEncoding()
        .ifPresent((enc) -> putValue(FILE_ENCODING, quote(enc)));
  }

  @Override
  public String getRScript(boolean partial, boolean forExec, PreviewOption option) throws Exception {
    return RUtility.assign(
        getValue(OUTPUT),
        readTable(getValue(NROWS), colClasses()));
  }

  /**
   * In column mode each table row adds one pair of column name and class to a `c(...)` call; an
   * empty table yields an empty string instead of `c()` with no arguments. In single mode the
   * chosen class string is returned as is.
   */
  private String colClasses() {
    String classes = getValue(COL_CLASSES_TYPE);
    if (classes.equals(COL_CLASSES_COLUMNS)) {
      ArgsList args = new ArgsList();
      for (KeysTableRow item : getValue(COL_CLASSES)) {
        args.add(item.getValue(COL_COLUMN), item.getValue(COL_TYPE));
      }
      return args.isEmpty() ? "" : RUtility.function("c", args);
    }
    else {
      return getValue(COL_CLASS);
    }
  }

  /**
   * nrows and colClasses are parameters rather than key reads so `doAction` can probe with "1000"
   * and no classes, and FileColumnsProvider with "1" and character.
   */
  private String readTable(String nrows, String colClasses) {
    return RUtility.function(
        "read.table",
        getArgs(ADVANCED),

        "file", getValue(FILE),
        "header", getValue(HEADER),
        "sep", getValue(SEP),
        "fileEncoding", getValue(FILE_ENCODING),
        "colClasses", colClasses,
        "nrows", nrows,
        "quote", getValue(QUOTE),
        "stringsAsFactors", getValue(STRING_AS_FACTORS),
        "comment.char", getValue(COMMENT_CHAR),
        "na.strings", getValue(NA_STRINGS),
        "check.names", getValue(CHECK_NAMES)
        );
  }
  
  @Override
  public boolean isSupported(App app) {
    return (app == Apps.R || app == Apps.FILE);
  }

  @Override
  protected StrKey getFileImportKey() {
    return FILE;
  }
  
  @Override
  protected boolean canImportFile(FileInfo info) {
    return info.isText();
  }
  
  @Override
  protected void importValues(Transferable content) {
    File file = Flavors.getFile(content);
    // Nothing to read for a missing drop or a directory, so FILE is left unchanged.
    if (file == null || file.isDirectory()) {
      return;
    }

    boolean doExistCheck = true; 
    // A file inside a zip becomes an `unz(zip, inner)` expression; its inner path is not a file on
    // disk, so the existence check in `autoDetect` must be skipped.
    if (FileInfos.getInstance().getFileInfo(file).isContainer(FileInfo.ZIP)) {
      File zipFile = ZipFileUtility.getParentZipFile(file);
      String filePath = RUtility.quotedPath(ZipFileUtility.getInnerPath(file, zipFile));
      String zipFilePath = RUtility.quotedPath(WorkingDirectory.toAbstractPath(zipFile).getPath());
      putValue(FILE, "unz(" + zipFilePath + ", " + filePath + ")");
      doExistCheck = false;
    }
    else {
      File afile = WorkingDirectory.toAbstractPath(file);
      putValue(FILE, RUtility.quotedPath(afile.getPath()));
    }
    // The original dropped File, not the stored expression, is handed to detection.
    if (getValue(AUTODETECT)) {
      autoDetect(file, doExistCheck);
    }
  }
  
  private void autoDetect() {
    // Asks R to resolve FILE's expression; the result gives the path in the first slot and the
    // connection type in the second, and nothing happens when R returns none.
    R.client().getConnectionInfo(getValue(FILE))
        .ifPresent(info -> {
          String path = info[0];
          String openType = info[1];
          
          boolean doExistCheck = true;
          if (openType.equals("unz")) {
            // turn the last ':' of the unz description into a path separator
            int colon = path.lastIndexOf(':');
            if (colon >= 0) {
              char[] ca = path.toCharArray();
              ca[colon] = '/';
              path = String.copyValueOf(ca);
            }
            doExistCheck = false;
          }
          File file = WorkingDirectory.toAbsolutePath(new File(path));
          autoDetect(file, doExistCheck);
        });
  }
  
  private void autoDetect(File file, boolean doExistCheck) {
    // Ordinary files that no longer exist are silently ignored; zip entries skip this check.
    if (doExistCheck && !WorkingDirectory.toAbsolutePath(file).exists()) {
      return;
    }
    TextFile textFile = TextFile.get(file);
    // Quoting a tab separator produces a literal tab between quotes, so it is rewritten as the
    // escape sequence "\t" for the R script.
    String sep = RUtility.quote(textFile.getSeparator().toString());
    if (sep.equals("\"\t\"")) {
      sep = "\"\\t\"";
    }
    putValue(HEADER, RUtility.toRBoolean(textFile.isHeader()));
    putValue(SEP, sep);
    // An empty mapping means no explicit encoding is needed, so FILE_ENCODING keeps its previous
    // value.
    String enc = RUtility.toREncoding(textFile.getEncoding(), R.client().getNativeEncoding());
    if (!enc.isEmpty()) {
      putValue(FILE_ENCODING, quote(enc));
    }
  }
  
  @Override
  public WidgetNode getContentWidgetNode(ViewOptions vops) {
    ButtonWidgetNode autoDetectButton = new ButtonWidgetNode("Auto Detect", "auto_detect");
    // Only the wizard view shows the AUTODETECT checkbox beside the button; elsewhere just the
    // button appears.
    WidgetNode auto = vops.isWizard() ?
        new XFlowPanelWidgetNode().addElements(autoDetectButton, AUTODETECT) :
          autoDetectButton;
    // The type-detection button is visible only in per-column mode, where its results are stored.
    WidgetNode autoType = new ButtonWidgetNode("Auto Detect", "type_detect")
        .addVisibleKeyLink(COL_CLASSES_TYPE, COL_CLASSES_COLUMNS);
    return new TabPaneWidgetNode()
        .addTabWithElements(
            "Main",
            FILE,
            OUTPUT,
            NROWS,
            new TitledPanelWidgetNode("File Format", true).addElements(
                auto,
                SEP, HEADER, FILE_ENCODING
                )
            )
        .addTabWithKeys(
            "Options",
            QUOTE, STRING_AS_FACTORS, COMMENT_CHAR, NA_STRINGS, CHECK_NAMES)
        .addTabWithElements(
            "Data Type",
            COL_CLASSES_TYPE,
            autoType,
            COL_CLASSES,
            COL_CLASS)
        .addTabWithElements(
            "Advanced",
            ADVANCED);
  }

  @Override
  public Object getDynamicDefaultValue(Key<?> key) {
    if (key == OUTPUT) {
      // Strips quotes, directory and extension: "\"data/sales.csv\"" gives "sales".
      return FilenameUtils.removeExtension(FilenameUtils.getName(unquote(getValue(FILE))));
    }
    return super.getDynamicDefaultValue(key);
  }
  
  @Override
  public Object getAutoValue(Key<?> key) {
    if (key == OUTPUT) {
      String path = getValue(FILE);
      // For unz connections the name comes from the inner file; the "base::" prefix is removed
      // first so the tokenizer sees a call starting at "unz(".
      if (path.startsWith("unz(") || path.startsWith("base::unz(")) {
        if (path.startsWith("b")) {
          path = path.substring("base::".length());
        }
        ArgList args = RScriptUtility.getArgList(RScriptUtility.getTokenList(path));
        // The inner name is the `filename` argument, or else the second positional argument;
        // `unz("a.zip", "dir/b.csv")` yields "b" after makeName.
        String file = args.getValue("filename", false);
        if (file == null && args.size() > 1) {
          ArgEntry e = args.get(1);
          if (!e.isParam()) {
            file = e.getValue();
          }
        }
        if (file != null) {
          path = file;
        }
      }
      return makeName(FilenameUtils.removeExtension(FilenameUtils.getName(unquote(path))));
    }
    return super.getAutoValue(key);
  }
  
  @Override
  public String getSubtitle(Key<?> key) {
    // Every key shows its id as subtitle except OUTPUT, ADVANCED and COL_CLASS.
    return (key != OUTPUT && key != ADVANCED && key != COL_CLASS) ?
        key.getId() : null;
  }

  @Override
  public void valueChanged(ValueChangeEvent event) {
    // Fires on FILE or AUTODETECT changes only while AUTODETECT is true, so switching it on
    // detects at once.
    if ((event.getKey() == FILE ||
        event.getKey() == AUTODETECT) &&
        getValue(AUTODETECT)) {
      autoDetect();
    }
  }
  
  @Override
  public void doAction(WidgetNode source, String action) {
    if ("auto_detect".equals(action)) {
      autoDetect();
    }
    else if ("type_detect".equals(action)) {
      // Reads at most 1000 rows with no colClasses so R infers each column's type itself.
      RObject object = RObject.builder(readTable("1000", ""))
          .setType("list")
          .setClasses("data.frame")
          .build();
      RObjectSet objects = R.client().getObjects(object, true, 0);
      // A failed query leaves the existing table untouched.
      if (objects == null) {
        return;
      }
      List<RObject> columns = objects.getObjects();
      KeysTableModel colClasses = getValue(COL_CLASSES);
      // Rows are replaced between begin and end so listeners see one change; the finally block
      // ends it even if a row insert throws.
      colClasses.beginValueChange();
      try {
        colClasses.removeAllRows();
        // Pairs of R class and stored value; the first class the column inherits wins, so order
        // matters, e.g. a POSIXct column matches before anything later.
        String[] typeMap = {
            "Date", TYPE_DATE,
            "POSIXct", TYPE_POSIX_CT,
            "factor", TYPE_FACTOR,
            "integer", TYPE_INTEGER,
            "numeric", TYPE_NUMERIC,
            "complex", TYPE_COMPLEX,
            "logical", TYPE_LOGICAL,
            "character", TYPE_CHARACTER,
            "raw", TYPE_RAW
        };
        for (RObject column : columns) {
          String name = column.getName(true);
          // A column inheriting none of the listed classes keeps NA, which means auto-detect in
          // the generated call.
          String type = TYPE_NA;
          for (int i = 0; i < typeMap.length; i += 2) {
            if (column.inherits(typeMap[i])) {
              type = typeMap[i + 1];
              break;
            }
          }
          colClasses.addNewRow(name, type);
        }
      }
      finally {
        colClasses.endValueChange();
      }
    }
  }

  @Override
  public void configureForFlow() {
    // Inside a flow the file is not re-read on each change.
    putValue(AUTODETECT, false);
  }

  private static class FileColumnsProvider implements ChoiceProvider {
    @Override
    public List<Choice> getChoices(ValueMap data) {
      // Assumes the value map is this operation, which the cast requires.
      RReadTable op = (RReadTable) data;
      // Reads a single row with every column as character, so only the names are needed from R,
      // with check.names = TRUE.
      String script = ".rflowGetNames(x = " + op.readTable("1", TYPE_CHARACTER) + ", check.names = TRUE)";
      return RChoiceProvider.rQueryToChoices(script);
    }
  }
}
