/*
 * Imports a project from a zip archive through the project wizard. The view model gathers the
 * archive path, the project name and the destination, and pressing the finish button extracts the
 * archive into a temporary directory. It then moves the first top-level directory found to the
 * project location, loads and re-saves the project and adds a bookmark. Choosing an archive also
 * pre-fills the project name from a project file lying directly under the archive's top directory.
 * The temporary directory is deleted whether or not the import succeeds.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.app.file.ZipInfo;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipException;

import javax.swing.Icon;
import javax.swing.JFileChooser;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;

/**
 * プロジェクトのインポートビューです。
 */
public class ProjectImportView extends ProjectWizard {

  @Override
  protected ProjectSettings createViewModel() {
    return new ImportProject();
  }

  @Override
  protected String getFinishButtonTitle() {
    return Messages.getString("Action.import"); //$NON-NLS-1$
  }

  @Override
  protected Icon getFinishButtonIcon() {
    return Icons.getIcon("16/go.png"); //$NON-NLS-1$
  }

  @Override
  protected boolean viewWillClose(int clickedButton) {
    // Button 1 runs the import; returning false after an error keeps the wizard open, while any
    // other button closes it without importing.
    if (clickedButton == 1) {
      Cursor oldCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try {
        importProject();
        return true;
      } catch (Exception e) {
        UIUtility.showErrorDialog(this, e);
        return false;
      } finally {
        setCursor(oldCursor);
      }
    } else {
      return true;
    }
  }

  /**
   * プロジェクトをインポートします。
   */
  private void importProject() throws IOException, ZipException {
    // The cast assumes the field holds the ImportProject built by createViewModel; any other type
    // would throw ClassCastException.
    ImportProject projectSettings = (ImportProject) projectName;

    File destinationDir = projectSettings.getLocation();
    // The destination must be missing or an empty directory; a null listing counts as empty.
    if (destinationDir.exists()) {
      if (destinationDir.isFile()) {
        throw new IOException("Destination path is a file."); //$NON-NLS-1$
      }
      String[] files = destinationDir.list();
      if (files != null && files.length > 0) {
        throw new IOException("Destination path is not empty."); //$NON-NLS-1$
      }
    }

    // Extraction goes to a scratch directory first so the top directory can be found before
    // anything touches the destination; the finally block deletes it.
    File tempDir = FileUtility.createTempDir(UserFolder.getTempDir());
    try {
      File importFile = projectSettings.getImportFile();
      if (!importFile.exists()) {
        throw new IOException("The import file doen't exist."); //$NON-NLS-1$
      }

      //==== extract
      try (ZipFile zipFile = ZipInfo.get(importFile).createZipFile()) {
        ZipFileUtility.extract(zipFile, tempDir.toPath());
      }

      //==== detect top dir
      File[] files = tempDir.listFiles();
      // An archive that extracts to nothing is rejected before any move happens.
      if (files == null || files.length == 0) {
        throw new IOException("The import file is empty."); //$NON-NLS-1$
      }
      File importTopDir = null;
      // Only the first directory in listing order is used; top-level plain files and any further
      // directories are left behind and deleted with the scratch directory.
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          importTopDir = files[i];
          break;
        }
      }
      if (importTopDir == null) {
        throw new IOException("The import file doesn't contain top directory"); //$NON-NLS-1$
      }

      //==== move project files
      Project project = projectSettings.createProject();
      // An existing location is an empty directory here, so each child is moved into it without
      // creating it; otherwise the whole top directory is moved to become the location.
      if (project.getLocation().exists()) {
        File[] subFiles = importTopDir.listFiles();
        if (subFiles != null) {
          for (File subFile : subFiles) {
            FileUtils.moveToDirectory(subFile, project.getLocation(), false);
          }
        }
      } else {
        FileUtils.moveDirectory(importTopDir, project.getLocation());
      }
      //name が変更されないように再設定
      final String name = project.getName();
      //==== load and save project
      Rflow.getInstance().loadProject(project, true, null);
      // The name captured before loading is written back because loading the extracted project
      // file can replace the name entered in the wizard.
      project.putValue(Project.KEY_NAME, name);
      project.saveProjectFile();

      //==== finish
      addProjectBookmark(project);
      // Set only after every step has completed; any exception above leaves it unchanged.
      succeeded = true;
    } finally {
      FileUtils.deleteQuietly(tempDir);
    }
  }

  private static class ImportProject extends ProjectSettings implements ValueChangeEventHandler {

    /**
     * Required, and isReady also rejects an empty value, so finish cannot run without an archive.
     */
    private static final FileKey IMPORT_FILE = FileKey
        .builder("import_file", Messages.getString("Message.file")) //$NON-NLS-1$ //$NON-NLS-2$
        .setRequired(true).setDefaultDirectory(":user_documents").setAbstractPathEnabled(false).build(); //$NON-NLS-1$
    protected static final FileKey IMPORT_TO = FileKey
        .builder("project_location", Messages.getString("Message.import_to")) //$NON-NLS-1$ //$NON-NLS-2$
        .setMode(JFileChooser.DIRECTORIES_ONLY).setDynamicDefault(true).setFillDefaultOnFocus(true)
        .setDefaultDirectory(":projects_home").setAbstractPathEnabled(false).build(); //$NON-NLS-1$

    public ImportProject() {
      // register
      registerKeys(IMPORT_FILE);
      registerKeys(true, IMPORT_TO);

      // Registering itself routes field changes to valueChanged, which pre-fills the project name.
      addEventHandler(this);
    }

    public File getImportFile() {
      // Relative paths are resolved against the working directory.
      return WorkingDirectory.toAbsolutePath(new File(getValue(IMPORT_FILE)));
    }

    @Override
    public boolean isReady() {
      return super.isReady() && !isStringEmpty(IMPORT_FILE);
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
      return new PanelWidgetNode().addElements(IMPORT_FILE, PROJECT_NAME, IMPORT_TO, ADD_TO_BOOKMARK,
          PanelWidgetNode.indent().addElements(BOOKMARK_NAME, location));
    }

    @Override
    public void valueChanged(ValueChangeEvent event) {
      // Only archive changes are handled; any failure is swallowed, so a bad or missing archive
      // just leaves the name unchanged.
      if (event.getKey() == IMPORT_FILE) {
        try {
          File importFile = getImportFile();
          if (!importFile.exists()) {
            return;
          }
          if (FileInfos.getInstance().getFileInfo(importFile).isZip()) {
            //トップディレクトリ直下にプロジェクトファイルがあればプロジェクト名を設定
            try (ZipFile zipFile = ZipInfo.get(importFile).createZipFile()) {
              String projectFileSuffix = "/" + Project.projectFilePath(); //$NON-NLS-1$
              Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
              while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String path = ZipFileUtility.path(entry.getName());
                // Matches only an entry one level deep: the first slash must be the one starting
                // the suffix, so "top/" plus the project file path matches but "a/top/" plus it
                // does not.
                if (path.endsWith(projectFileSuffix) && path.indexOf('/') == path.length() - projectFileSuffix.length()) {
                  try (InputStream inputStream = zipFile.getInputStream(entry)) {
                    Object data = new YamlEx().load(inputStream);
                    // A throwaway project is built only to parse the YAML and read its name.
                    Project tempProject = Project.createProject(new File("")); //$NON-NLS-1$
                    tempProject.loadYamlValue(new YamlEx(), data);
                    String name = tempProject.getName();
                    // An empty name leaves whatever name the user already has.
                    if (!name.isEmpty()) {
                      putValue(PROJECT_NAME, name);
                    }
                  }
                  // The scan stops at the first matching entry.
                  break;
                }
              }
            }
          }
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }
}
