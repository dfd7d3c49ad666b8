/*
 * Generates an R script that reads one sheet of an Excel workbook with read.xlsx2 from the xlsx
 * package and assigns the result to a named object. canImport accepts dropped Excel files and
 * items inside an Excel container. importValues then points the file key at the workbook and, for
 * a container item, sets the sheet name from the item's name. getNewRObjects reports the output
 * name as the object the script creates.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.common.component.Flavors;

import java.awt.datatransfer.Transferable;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class RReadExcel extends ROperation {

  private static final StrKey KEY_OUTPUT = new RStrKey("_output", "Output", "", null, null);
  private static final RFileKey KEY_FILE = RFileKey.builder("file", "File").build();
  private static final StrKey KEY_SHEET_NAME = new RStrKey("sheetName", "Sheet Name");

  @Override
  protected void initKeys() {
    registerKeys(KEY_FILE, KEY_OUTPUT, KEY_SHEET_NAME);
  }

  @Override
  public String getDefaultTitle() {
    return "Excel -> R";
  }

  @Override
  public String getSummary() {
    // The stored path is quoted R text, so it is unquoted before taking the file name; output "df"
    // and file "\"/data/book.xlsx\"" give "df<-book.xlsx".
    String inputFileDisp = RUtility.unquote(getValue(KEY_FILE));
    return getValue(KEY_OUTPUT) + "<-" + FilenameUtils.getName(inputFileDisp);
  }

  @Override
  public String getRScript(boolean contentView, boolean debug, PreviewOption option) throws Exception {
    String inputFile = getValue(KEY_FILE);
    String outputName = getValue(KEY_OUTPUT);
    // No script is produced until a file, an output name and a sheet name have been set.
    if (StringUtils.isEmpty(inputFile)
        || StringUtils.isEmpty(outputName)
        || StringUtils.isEmpty(getValue(KEY_SHEET_NAME))) {
      return null;
    }
    StringBuilder b = new StringBuilder();
    // The local block evaluates to its last expression, the read.xlsx2 result, so only that data
    // frame is assigned to the output name.
    b.append(outputName + " <- local({").append("\n");
    b.append("library(xlsx)").append("\n");
    // File and sheet values are pasted in verbatim, so they must already be R expressions such as
    // quoted strings, which is how importValues stores them.
    b.append("read.xlsx2(file = " + inputFile + ", sheetName = " + getValue(KEY_SHEET_NAME)
        + ", colClasses = NA, stringsAsFactors = FALSE, check.names = TRUE)").append("\n");
    b.append("})");
    return b.toString();
  }

  @Override
  protected String[] getNewRObjects() {
    return new String[] {getValue(KEY_OUTPUT)};
  }

  @Override
  public boolean isSupported(App app) {
    return app == Apps.R || app == Apps.FILE;
  }

  @Override
  public boolean canImport(Transferable t) {
    File f = Flavors.getFile(t);
    if (f == null || f.isDirectory()) {
      return false;
    }
    FileInfo fi = FileInfos.getInstance().getFileInfo(f);
    // True both for a whole Excel file and for an item that lives inside an Excel container.
    return fi.isContainer(FileInfo.EXCEL) ||
        fi.is(FileInfo.EXCEL);
  }

  @Override
  protected void importValues(Transferable t) {
    if (!Flavors.isFileFlavorSupported(t)) {
      return;
    }
    File f = Flavors.getFile(t);
    if (f == null || f.isDirectory()) {
      return;
    }
    FileInfo fi = FileInfos.getInstance().getFileInfo(f);
    File workbook = f;
    // For a container item the parent is the workbook and the item's own name is taken as the
    // sheet name; dropping item "Sheet1" under book.xlsx sets the file to the quoted path of
    // book.xlsx and the sheet to quoted "Sheet1".
    if (fi.isContainer(FileInfo.EXCEL)) {
      workbook = f.getParentFile();
      putValue(KEY_SHEET_NAME, quote(f.getName()));
    }
    putValue(KEY_FILE, RUtility.quotedPath(workbook.getAbsolutePath()));
  }
}
