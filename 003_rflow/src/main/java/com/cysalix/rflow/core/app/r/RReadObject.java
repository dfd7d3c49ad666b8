/*
 * Generates an R script that restores serialized R objects. A .rds file is read with readRDS and
 * assigned to the output object, while a .RData file goes through load, so the output key is shown
 * only for the rds format. FILE drives the other two keys through auto value links: getAutoValue
 * derives the format from the extension and the object name from the file name. updateVersion
 * carries settings saved by versions older than 0.1 over to this key layout.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class RReadObject extends ROperation {

  private static final String RDS = "rds";
  private static final String RDATA = "RData";

  private static final RFileKey FILE = RFileKey.builder("file", "Input File").setRequired(true).build();
  private static final RadioButtonKey TYPE = RadioButtonKey.builder("type", "File Format")
      .setValues(RDS, RDATA)
      .setLabels("Single Object (.rds)", "Multiple Objects (.RData)")
      .setAutoValueLink(true, FILE)
      .build();
  /**
   * Shown only when TYPE is RDS, because load restores objects under their saved names and takes
   * no target name.
   */
  private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output Object")
      .setAutoValueLink(FILE)
      .setOutput(true).addVisibleKeyLink(TYPE, RDS)
      .build();

  @Override
  public Version getVersion() {
    return new Version(0, 1, 0);
  }

  @Override
  protected void initKeys() {
    registerKeys(FILE, TYPE, OUTPUT);
  }

  @Override
  public String getDefaultTitle() {
    return "Load R Object";
  }

  @Override
  public String getOpClass() {
    return "io";
  }

  @Override
  protected StrKey getFileImportKey() {
    return FILE;
  }

  @Override
  protected boolean canImportFile(FileInfo fi) {
    return fi.isExtensionAny(RDS, RDATA);
  }

  @Override
  public Object getDynamicDefaultValue(Key<?> key) {
    if (key == OUTPUT) {
      // The stored path is quoted R text, so it is unquoted first; "\"/data/model.rds\"" yields
      // "model".
      return FilenameUtils.removeExtension(FilenameUtils.getName(RUtility.unquote(getValue(FILE))));
    }
    return super.getDynamicDefaultValue(key);
  }

  @Override
  public Object getAutoValue(Key<?> key) {
    if (key == OUTPUT) {
      // Same base name as the dynamic default, but it is also passed through makeName.
      return makeName(FilenameUtils.removeExtension(FilenameUtils.getName(unquote(getValue(FILE)))));
    }
    if (key == TYPE) {
      // Extensions are compared in lower case, so ".Rdata", ".RDATA" and ".rdata" all select
      // RDATA; any other extension falls through to the superclass.
      String ext = FilenameUtils.getExtension(unquote(getValue(FILE))).toLowerCase();
      if (ext.equals(RDATA.toLowerCase())) {
        return RDATA;
      }
      if (ext.equals(RDS.toLowerCase())) {
        return RDS;
      }
    }
    return super.getAutoValue(key);
  }

  @Override
  public String getRScript(boolean outputView, boolean debug, PreviewOption option) throws Exception {
    // Any TYPE other than RDS, including RDATA, takes the load branch below.
    if (getValue(TYPE).equals(RDS)) {
      return RUtility.assignFunction(getValue(OUTPUT), "readRDS", "file", getValue(FILE));
    }
    return RUtility.function("load", "file", getValue(FILE));
  }

  @Override
  public WidgetNode getPreviewWidgetNode() {
    // no special function to preview objects (except objects themselves)
    return null;
  }

  @Override
  protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
    // TYPE is given its own widget with auto update enabled, while FILE and OUTPUT use the plain
    // key layout.
    return new PanelWidgetNode().addKeys(FILE).add(new KeyWidgetNode(TYPE).setAutoUpdate(true)).addKeys(OUTPUT);
  }

  @Override
  public void updateVersion(Version oldVersion) {
    if (oldVersion.isOlderThan("0.1")) {
      // An empty saved name is filled from the file name; a non-empty one is kept by switching off
      // its auto value link, so later FILE changes do not overwrite it.
      if (StringUtils.isEmpty(getValue(OUTPUT))) {
        putValue(OUTPUT, getDynamicDefaultValue(OUTPUT));
      } else {
        // keep it
        putValue(OUTPUT.getAutoValueLinkKey(), false);
      }
    }
  }
}
