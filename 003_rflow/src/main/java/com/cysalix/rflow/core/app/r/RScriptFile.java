/*
 * Runs an external R script file by generating a call to R's source() with file, encoding and echo
 * arguments. The object registers itself as its own value-change handler, so changing the file or
 * turning on auto-detect re-reads the file's encoding. A FileEditSupplierSupport helper then tells
 * file-edit listeners which file is current, and it also handles load and unload. During
 * execution, a file open with unsaved edits is run from a backup copy rather than from disk.
 * Dropped files are imported only if they have an r extension.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.FileEditSupplierSupport;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RScriptFileNodeView;
import com.cysalix.rflow.ui.common.component.Flavors;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public class RScriptFile extends ROperation
                         implements ValueChangeEventHandler, FileEditSupplier {
  public static final FileKey FILE =
    FileKey.builder("file", "R Script File")
    .setLazyUpdate(true)
    .build();

  /**
   * The action name that doAction compares against to trigger encoding auto-detection.
   */
  public static final String AUTOEDETECT_ACTION =
    "auto_detect";

  /**
   * Defaults to on, so picking a file detects its encoding unless the user opts out.
   */
  public static final BoolKey AUTODETECT =
    BoolKey.builder("autodetect", "Auto update when file is changed")
    .setDefaultValue(true)
    .setLabelPosition("none")
    .build();

  public static final ChoiceKey ENCODING =
    ChoiceKey.builder("encoding", "Encoding")
    .setValuesAndLabels(RUtility.JAVA_COMPATIBLE_ENCODINGS)
    .showValueAndLabel(true)
    .build();

  private static final BoolKey ECHO =
    BoolKey.builder("echo", "Output R Commands")
    .setLabelPosition("none")
    .build();

  /**
   * Per-instance helper that keeps file-edit listeners and receives the old and new TextFile
   * whenever FILE changes.
   */
  private FileEditSupplierSupport supplierSupport =
    new FileEditSupplierSupport(this);

  public RScriptFile() {
    // Self-registration is what makes valueChanged run when FILE or AUTODETECT change.
    this.addEventHandler(this);
  }

  @Override
  public void initialize(boolean initializeFromUnsaved) {
    super.initialize(initializeFromUnsaved);

    // set default encoding when no file is set
    String file = this.getValue(FILE);
    // A default encoding is applied only to a node with no file yet; the previous value returned
    // by putValue is discarded.
    if (file.isEmpty()) {
    Optional<String> defaultEncoding = this.getDefaultEncoding();
      defaultEncoding.ifPresent(encoding -> {
          String prev = this.putValue(ENCODING, encoding);
      });
    }
  }

  @Override
  protected void initKeys() {
    this.registerKeys(new Key[]{
      FILE,
      AUTODETECT,
      ENCODING,
      ECHO});
  }

  @Override
  public String getDefaultTitle() {
    return "R Script File";
  }

  @Override
  public String getSubtitle(Key<?> key) {
    // Only ECHO gets a subtitle, its id "echo"; every other key returns null.
    if (key == ECHO) {
      return key.getId();
    }

    return null;
  }

  @Override
  public String getSummary() {
    final String file = this.getValue(FILE);
    String summary;

    if (file.isEmpty()) {
      summary = this.getTitle();
    } else {
      final TextFile fileFile = this.getFileEdit();
      // An asterisk marks unsaved edits, so a dirty /work/analysis.R is summarised as
      // "*analysis.R".
      final String isNew = (fileFile != null && fileFile.isDirty()) ? "*" : "";
      summary = isNew + FilenameUtils.getName(file);
    }

    return summary;
  }

  @Override
  public String getOpClass() {
    return "script";
  }


  @Override
  public String getRScript(boolean preview, boolean execution, PreviewOption previewOption) throws Exception {
    String file = this.getValue(FILE);
    // Only real execution redirects to a backup; preview and script display keep the saved path.
    if (execution) {
      final TextFile textfile = this.getFileEdit();
      if (textfile != null && textfile.isDirty()) {
        final Path backup =
          FileEditBackups.getInstance().getBackupFile(textfile);
        if (backup == null) {
          // Returning an R stop() call makes the run fail in R with a readable message instead of
          // sourcing stale content.
          return "stop(\"Couldn't create temporary file to execute. Please save file first.\")";
        }
        file = backup.toString();
      }
    }

    // The result is a single source() call built from the file path, the quoted encoding and ECHO
    // as an R boolean.
    final ArgsList args = new ArgsList();
    args.add("file", RUtility.quotedPath(file));
    args.add("encoding", this.quote(this.getValue(ENCODING)));
    args.add("echo", RUtility.toRBoolean(this.getValue(ECHO).booleanValue()));
    if (previewOption.isEnabled()) {
      // local = TRUE makes R evaluate the script in the environment that called source rather than
      // the global environment.
      args.add("local", "TRUE");
    }
    return RUtility.function("source", args);
  }

  @Override
  public WidgetNode getWidgetNode(final ViewOptions viewOptions) {
    final TabPaneWidgetNode optionsNode = new TabPaneWidgetNode();
    optionsNode.addTab("Main",
      new ViewWidgetNode(RScriptFileNodeView.class)
      .setGrowY(true));
    optionsNode.addTab("Options",
      new PanelWidgetNode().addElements(ECHO));
    // The script view is added to the tab pane with add rather than addTab.
    optionsNode.add(
      new ViewWidgetNode(OpRScriptView.class));

    // Outside the wizard the options tabs are returned alone; in the wizard they sit beside an R
    // console tab.
    if (!viewOptions.isWizard()) {
      return optionsNode;
    }

    final WidgetNode rConsoleWidgetNode = new TabPaneWidgetNode()
        .add(new ViewWidgetNode(RConsoleResultView.class));
    return new SplitPaneWidgetNode(true, 0.6f)
        .add(optionsNode)
        .add(rConsoleWidgetNode);
  }

  @Override
  public boolean canImport(Transferable transferable) {
    final File file = Flavors.getFile(transferable);
    // Only the directory check happens here, so a non-R file can pass canImport and then be
    // ignored by importValues.
    return file != null && !file.isDirectory(); // treat first input file only
  }

  @Override
  protected void importValues(Transferable transferable) {
    // treat first input file only
    if (!Flavors.isFileFlavorSupported(transferable)) {
      return;
    }
    final File file = Flavors.getFile(transferable);
    if (file == null || file.isDirectory()) {
      return;
    }

    final File localFile = WorkingDirectory.toAbstractPath(file);
    // Lower-casing lets names such as "Model.R" match the extension "r".
    final String ext = localFile.getName().toLowerCase();
    if (!FilenameUtils.isExtension(ext, "r")) {
      return;
    }

    // The path is stored in R form via RUtility.path.
    this.putValue(FILE,
      RUtility.path(localFile.getPath()));

    final String encoding =
      RUtility.toREncoding(
        TextFile.get(localFile).getEncoding(),
        R.client().getNativeEncoding());
    // An empty converted encoding leaves the current ENCODING untouched.
    if (!encoding.isEmpty()) {
      this.putValue(ENCODING, encoding);
    }
  }

  @Override
  public boolean supportsPreview() {
    return false;
  }

  @Override
  public void doAction(WidgetNode sender, String action) {
    if (AUTOEDETECT_ACTION.equals(action)) {
      this.autoDetect();
    }
  }

  private void autoDetect() {
    final String file = this.getValue(FILE);
    if (file.isEmpty()) {
      return;
    }

    // The stored path is resolved against the working directory, and a missing file is ignored.
    final File localFile = WorkingDirectory.toAbsolutePath(new File(file));
    this.autoDetect(localFile);
  }

  private void autoDetect(File localFile) {
    if (!localFile.exists()) {
      return;
    }

    final TextFile textFile = TextFile.get(localFile);
    final String separator = textFile.getSeparator().toString();
    if (RUtility.quote(separator).equals("\"\t\"")) {
      final String tab = "\"\\t\"";
    }
    // Only a non-default detected encoding overwrites ENCODING, so a user's choice survives for
    // default-encoded files.
    if (!textFile.isDefaultEncoding()) {
      final String encoding =
        RUtility.toREncoding(
          textFile.getEncoding(),
          R.client().getNativeEncoding());
      if (!encoding.isEmpty()) {
        this.putValue(ENCODING, encoding);
      }
    }
  }

  @Override
  public void valueChanged(ValueChangeEvent event) {
    // Because AUTODETECT itself is watched, switching it on re-detects at once for the current
    // file.
    if ((event.getKey() == FILE ||
             event.getKey() == AUTODETECT) &&
        this.getValue(AUTODETECT).booleanValue()) {
      this.autoDetect();
    }

    if (event.getKey() == FILE) {
      // With no previous file the old TextFile is null, so listeners see a change from nothing to
      // the new file.
      final TextFile oldFile = event.getOldValue() == null? null :
        TextFile.get(new File(event.getOldValue().toString()));
      supplierSupport.fileEditChanged(oldFile, this.getFileEdit());
    }
  }

  @Override
  public TextFile getFileEdit() {
    final String file = this.getValue(FILE);
    // An empty path means no file is being edited; callers such as getSummary and getRScript check
    // for null.
    return file.isEmpty() ? null :
      TextFile.get(new File(file));
  }

  @Override
  public void load(Object reader) {
    // Load, unload and listener handling are all delegated to the shared supplier helper.
    supplierSupport.load(reader);
  }

  @Override
  public void unload(Object reader) {
    supplierSupport.unload(reader);
  }

  @Override
  public void addFileEditEventHandler(FileEditEventHandler fileEditEventHandler) {
    supplierSupport.addFileEditEventHandler(fileEditEventHandler);
  }

  @Override
  public void removeFileEditEventHandler(FileEditEventHandler fileEditEventHandler) {
    supplierSupport.removeFileEditEventHandler(fileEditEventHandler);
  }
}
