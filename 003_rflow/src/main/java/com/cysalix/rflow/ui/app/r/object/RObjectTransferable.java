/*
 * Wraps a group of R objects as a transferable item that offers them in three forms: the object
 * list itself, their names as newline-separated text, and a Boolean telling whether those names
 * are full paths. Each constructor copies the objects and then calls init, which sets the item
 * name to the comma-joined short names. The preview builds an RObjectViewer over the same objects.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.ui.common.item.AbstractItem;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RObjectTransferable extends AbstractItem {

	private static final DataFlavor[] FLAVORS = {
			RObjectFlavor.getInstance(),
			DataFlavor.stringFlavor,
			RObjectFlavor.getFullPathFlavor()
	};
	
	private RInterface r;
	private List<RObject> objects;
	private boolean fullPath;
	
	public RObjectTransferable(RInterface r, RObject[] objects) {
		this(r, objects, false);
	}
	
	public RObjectTransferable(RInterface r, RObject[] objects, boolean fullPath) {
		this.r = r;
		// The array form copies into a plain ArrayList, while the collection form below wraps its
		// copy as unmodifiable, so only the latter rejects changes made through getObjects.
		this.objects = new ArrayList<>();
		for (int i=0; i<objects.length; i++) this.objects.add(objects[i]);
		this.fullPath = fullPath;
		init();
	}
	
	public RObjectTransferable(RInterface r, Collection<RObject> objects) {
		this(r, objects, false);
	}
	
	public RObjectTransferable(RInterface r, Collection<RObject> objects, boolean fullPath) {
		this.r = r;
		this.objects = Collections.unmodifiableList(new ArrayList<>(objects));
		this.fullPath = fullPath;
		init();
	}
	
	private void init() {
		StringBuilder s = new StringBuilder();
		// Example: objects a and b give the name "a, b"; an empty list gives an empty name.
		s.append(objects.stream().map(object -> object.getName(false)).collect(Collectors.joining(", ")));
		setName(s.toString());
	}
	
	public List<RObject> getObjects() {
		return objects;
	}
	
	public boolean isFullPath() {
		return fullPath;
	}
	
	private List<String> getNames() {
		List<String> names = new ArrayList<>(objects.size());
		for (RObject ro : objects) {
			// The fullPath setting picks getFullName over the short getName(false), so the text
			// flavor matches what the full-path flavor reports.
			if (fullPath) names.add(ro.getFullName());
			else names.add(ro.getName(false));
		}
		return names;
	}
	
	private String getNewlineSeparatedNames() {
		return StringUtils.join(getNames(), '\n');
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (RObjectFlavor.getInstance().equals(flavor)) {
			return objects;
		}
		else if (RObjectFlavor.getFullPathFlavor().equals(flavor)) {
			return fullPath;
		}
		else if (DataFlavor.stringFlavor.equals(flavor)) {
			return getNewlineSeparatedNames();
		}
		// Any flavor other than the three listed yields null.
		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i=0; i<FLAVORS.length; i++) {
			if (flavor.equals(FLAVORS[i])) return true;
		}
		return false;
	}
	
	@Override
	public View createPreviewView() {
		// create returns null when the objects cannot be shown together, so the preview can be
		// null; turning auto refresh off keeps the preview from refreshing itself on the client's
		// item events.
		RObjectViewer viewer = RObjectViewer.create(r, objects);
		if (viewer != null) viewer.setAutoRefresh(false);
		return viewer;
	}

}
