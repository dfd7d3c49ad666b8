/*
 * Saves and restores a session entry for a window that shows one R object. Storing writes the
 * object's full R expression as the object attribute; loading reads it back and looks the object
 * up again through R.client().getObject. The title comes from the object's display title, or is
 * empty without an object.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.ui.view.ViewPosition;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RObjectViewerSessionEntry extends SessionEntry {

	private RObject rObject;

	public RObjectViewerSessionEntry() {
		super();
	}

	public RObjectViewerSessionEntry(RObject rObject, ViewPosition position,
			boolean active, Icon windowIcon) {
		super(position, active, windowIcon);
		this.rObject = rObject;
	}

	@Override
	public String getTitle() {
		return rObject == null ? "" : rObject.getDisplayTitle();
	}

	@Override
	public String getType() {
		return "robject";
	}

	public RObject getRObject() {
		return rObject;
	}

	@Override
	public void storeToElement(XmlContext context, Document doc,
			Element element) {
		super.storeToElement(context, doc, element);
		if (rObject != null) {
			// Saves the R expression built with index access rather than the object itself, so
			// loading can evaluate it in the running session.
			String fname = rObject.getFullName(true);
			element.setAttribute("object", fname);
		}
	}

	@Override
	public void loadElement(Element element, XmlContext context) {
		super.loadElement(element, context);
		String fname = XmlUtility.getAttribute(element, "object", (String) null);
		// When the attribute is missing the object stays unset and getTitle returns an empty
		// string.
		if (fname != null)
			rObject = R.client().getObject(fname);
	}
}
