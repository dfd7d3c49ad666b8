/*
 * Base for an entry of a saved view session. It holds a view position, a selected flag and an
 * icon, and subclasses supply the title and type. storeToElement and loadElement map the position
 * and flag to and from XML attributes. The icon is never persisted. dispose is an empty hook that
 * SessionEntryHistory calls when it drops an entry.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlElement;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.ui.view.ViewPosition;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SessionEntry implements XmlElement {

    public static final String TYPE_TAG = "type";

    private ViewPosition position;
    private boolean selected;
    private Icon icon;

    public SessionEntry() {
    }

    public SessionEntry(ViewPosition position, boolean selected, Icon icon) {
        this.position = position;
        this.selected = selected;
        this.icon = icon;
    }

    public abstract String getTitle();

    public Icon getIcon() {
        return icon;
    }

    public abstract String getType();

    /**
     * @return the position
     */
    public ViewPosition getPosition() {
        return position;
    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }

    public String getFileID() {
        return null;
    }

    public void dispose() {

    }

    @Override
    public void storeToElement(XmlContext context, Document document,
            Element element) {
        // The type is always written; "pos" is written only when a position is set, and "selected"
        // only when it is true.
        String type = getType();
        element.setAttribute(TYPE_TAG, type);
        if (position != null) {
            element.setAttribute("pos", position.getId());
        }
        if (selected) {
            element.setAttribute("selected", "true");
        }
    }

    @Override
    public void loadElement(Element element, XmlContext context) {
        // A missing or unparsable "pos" falls back to the main position; only the exact text
        // "true" sets selected. The type attribute is not read here.
        position = ViewPosition.parse(
                XmlUtility.getAttribute(element, "pos", ""), ViewPosition.MAIN);
        selected = "true".equals(element.getAttribute("selected"));
    }
}
