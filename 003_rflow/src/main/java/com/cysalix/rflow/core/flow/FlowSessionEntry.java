/*
 * Records an open flow view so a session can save it and restore it later. An entry names either a
 * file or an unsaved new flow, and may also name a node inside it by uid. The file path is kept
 * relative to the project and turned back into a full path only when getFile asks the project. The
 * live FlowNode is held only on an entry built by the factories. An entry rebuilt by loadElement
 * has just the node's uid, so its title and icon fall back to the file.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.view.ViewPosition;

import java.io.File;

import javax.swing.Icon;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowSessionEntry extends SessionEntry {
    private String file;
    private String newFlow;
    private String nodeID;
    private boolean primary;

    private FlowNode node;
    
    /**
     * Stores the path in the form Project.toProjectAbstractPath returns; getFile later reverses it
     * with the same project.
     */
    public static FlowSessionEntry create(ViewPosition pos, boolean forceNewTab, File file, FlowNode node, Project project, boolean primary) {
        return new FlowSessionEntry(pos, forceNewTab, project.toProjectAbstractPath(file), null, node, primary);
    }

    public static FlowSessionEntry createNewFlow(ViewPosition pos, boolean forceNewTab, String newFlow, FlowNode node, boolean primary) {
        return new FlowSessionEntry(pos, forceNewTab, null, newFlow, node, primary);
    }
    
    /**
     * Left empty for entries that are rebuilt through loadElement rather than through the
     * factories.
     */
    public FlowSessionEntry() {
    }
    
    private FlowSessionEntry(ViewPosition pos, boolean forceNewTab, String file, String newFlow, FlowNode node, boolean primary) {
        super(pos, forceNewTab, FileResource.getIcon("img/doc_16.png"));
        this.file = file;
        this.node = node;
        this.newFlow = newFlow;
        // A root node or a null node leaves nodeID null, so isNode() is false and no "node"
        // attribute is written.
        if (node != null && !node.isRootNode()) {
            nodeID = node.getUid();
        }
        this.primary = primary;
    }

    @Override
    public String getTitle() {
        // After loadElement the node field is always null, so restored entries take their title
        // from the file name. If there is no file they use the localized new-flow text instead.
        if (node != null) {
            return node.getTitle();
        } else {
            return file == null ? Messages.getString("Flow.new_flow") : FilenameUtils.getName(file);
        }
    }
    
    @Override
    public Icon getIcon() {
        return node != null ? node.getSmallIcon() : super.getIcon();
    }
    
    @Override
    public String getType() {
        return "flow";
    }
    
    public boolean isNewFlow() {
        return newFlow != null;
    }
    
    /**
     * Call this with the same project used in create, or the relative path may resolve to a
     * different place.
     */
    public String getFile(Project project) {
        return project.toProjectAbsolutePath(file);
    }
    
    public String getNewFlow() {
        return newFlow;
    }
    
    public String getNode() {
        return nodeID;
    }

    public boolean isNode() {
        // An empty "node" attribute read back from XML is also treated as no node.
        return nodeID != null && !nodeID.isEmpty();
    }
    
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void storeToElement(XmlContext context, Document doc, Element e) {
        super.storeToElement(context, doc, e);
        // Null fields and a false primary flag write no attribute. loadElement then falls back to
        // null and false, so a store followed by a load keeps the values.
        if (file != null) {
            e.setAttribute("file", file);
        }
        if (newFlow != null) {
            e.setAttribute("new", newFlow);
        }
        if (nodeID != null) {
            e.setAttribute("node", nodeID);
        }
        if (primary) {
            e.setAttribute("primary", Boolean.TRUE.toString());
        }
    }

    @Override
    public void loadElement(Element e, XmlContext context) {
        super.loadElement(e, context);
        file = XmlUtility.getAttribute(e, "file", null);
        newFlow = XmlUtility.getAttribute(e, "new", null);
        nodeID = XmlUtility.getAttribute(e, "node", null);
        primary = Boolean.valueOf(XmlUtility.getAttribute(e, "primary", Boolean.FALSE.toString()));
    }
}
