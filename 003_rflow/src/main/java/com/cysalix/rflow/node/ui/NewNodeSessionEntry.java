/*
 * Stores enough about a node that is being created to reopen it in a later session: its title, the
 * model class name used to rebuild it, and the file ID its state was saved under. storeToElement
 * writes the three values as XML attributes after the base class's own. loadElement reads them
 * back, with the title defaulting to "" and the other two to null. getOperation asks OpManager for
 * a fresh operation of that class, loads its state from the file ID, and then replaces the file ID
 * with the one FileEditFilesManager reports for the loaded operation. dispose drops the backup
 * kept under the current file ID.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.base.FileEditFiles;
import com.cysalix.rflow.core.base.FileEditFilesManager;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.ui.view.ViewPosition;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NewNodeSessionEntry extends SessionEntry {

  private static final Logger LOGGER = Logger.getLogger(NewNodeSessionEntry.class.getName());

  private String title;
  private String modelClass;
  private String fileID;

  public static NewNodeSessionEntry create(String title, String modelClass, String fileID,
      Icon icon, ViewPosition viewPosition, boolean active) {
    return new NewNodeSessionEntry(title, modelClass, fileID, icon, viewPosition, active);
  }

  /**
   * Leaves all three fields null until loadElement fills them from XML.
   */
  public NewNodeSessionEntry() {
  }

  private NewNodeSessionEntry(String title, String modelClass, String fileID,
      Icon icon, ViewPosition viewPosition, boolean active) {
    super(viewPosition, active, icon);
    this.title = title;
    this.modelClass = modelClass;
    this.fileID = fileID;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getType() {
    return "new_node";
  }

  @Override
  public String getFileID() {
    return fileID;
  }

  @Override
  public void dispose() {
    // Uses the current fileID, which getOperation may have replaced, so the backup removed is the
    // one for the most recently loaded operation.
    FileEditFiles.getInstance().removeBackup(fileID);
  }

  public Operation getOperation() {
    try {
      // modelClass may be a registered id, a full class name or an "R:" short name, since
      // OpManager.getInstance resolves all three. A null modelClass, for example from a missing
      // attribute, makes getInstance throw, and the catch below turns that into a null result.
      Operation op = OpManager.getInstance().getInstance(modelClass);
      if (op == null) {
        LOGGER.log(Level.SEVERE, "Failed to restore the new node. class: " + modelClass);
        return null;
      }
      op.load(fileID);
      // Loading can change the ID the operation is known by. Keeping the new value means later
      // storeToElement and dispose calls refer to the file the operation actually uses.
      fileID = FileEditFilesManager.getFileID(op);
      return op;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to restore the new node.", e);
      return null;
    }
  }

  @Override
  public void storeToElement(XmlContext ctx, Document doc, Element elem) {
    super.storeToElement(ctx, doc, elem);
    elem.setAttribute("title", title);
    elem.setAttribute("modelClass", modelClass);
    elem.setAttribute("fileID", fileID);
  }

  @Override
  public void loadElement(Element elem, XmlContext ctx) {
    super.loadElement(elem, ctx);
    title = XmlUtility.getAttribute(elem, "title", "");
    modelClass = XmlUtility.getAttribute(elem, "modelClass", null);
    fileID = XmlUtility.getAttribute(elem, "fileID", null);
  }
}
