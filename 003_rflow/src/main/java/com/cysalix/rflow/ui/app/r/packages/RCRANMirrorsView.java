/*
 * Shows the CRAN mirrors that RSupport reports for the given R home in a read-only table with a
 * name column and a URL column, and gives back the URL of the chosen row. The table sits in a
 * ValueMap under one table key. A widget built from that map shows it inside a JLayer, whose busy
 * layer busyStatedChanged switches on and off. refreshWork fetches the list, and refreshWorkDone
 * fills the table and preselects the row whose URL equals the one passed in.
 */
package com.cysalix.rflow.ui.app.r.packages;

import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.BusyLayerUI;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLayer;

import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("serial")
public class RCRANMirrorsView extends View {
	private static final StrKey COL_NAME = StrKey.builder("name", Messages.getString("Setting.cran_mirrors_name")).build();
	private static final StrKey COL_URL = StrKey.builder("url", "URL").build();
	private static final TableKey KEY_MIRRORS = TableKey.builder("mirrors", "", COL_NAME, COL_URL).setEditable(false).setSelectionMode(1).setLabelPosition("none").setUnboundTableArea(false).build();

	/**
	 * URL of the row to preselect. It must be non-null once any mirror is loaded, since
	 * refreshWorkDone calls equals on it.
	 */
	private String originalSelection;
	private String rHome;

	private ValueMap viewModel;
	private Widget widget;

	private BusyLayerUI<Widget> busyLayer;

	public RCRANMirrorsView(final String originalSelection, final String rHome) {
		this.originalSelection = originalSelection;
		this.rHome = rHome;
		this.setTitle(Messages.getString("Setting.cran_mirrors"));

		viewModel = new ValueMap();
		// The key is put into the map with no value before the widget factory builds the widget
		// from this map.
		viewModel.putValueQuietly(KEY_MIRRORS, null);
		widget = (Widget) WidgetFactory.getInstance().create(viewModel);
		busyLayer = new BusyLayerUI<Widget>();

		setLayout(new BorderLayout());
		add(new JLayer<Widget>(widget, busyLayer));

		refresh();
	}

	/**
	 * Relies on the map holding a KeysTableModel under KEY_MIRRORS by this time. Only the first
	 * selected row counts, and the result is null when no row is selected.
	 */
	public String getSelectedUrl() {
		KeysTableModel mirrors = viewModel.getValue(KEY_MIRRORS);
		int[] selected = mirrors.getSelectedRows();
		if(ArrayUtils.isEmpty(selected)) {
			return null;
		}
		return mirrors.getValueAt(selected[0], COL_URL);
	}

	@Override
	public void busyStatedChanged(boolean busy) {
		if(busy) {
			busyLayer.start();
		} else {
			busyLayer.stop();
		}
	}

	@Override
	protected Object refreshWork() throws Exception {
		return RSupport.getCranMirrors(rHome);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void refreshWorkDone(Object result) {
		List<String[]> mirrors = (List<String[]>) result;
		KeysTableModel mirrorsTable = viewModel.getValue(KEY_MIRRORS);
		// Changes are bracketed by beginValueChange and endValueChange. The finally block closes
		// the bracket and refreshes the widget even if adding a row throws.
		mirrorsTable.beginValueChange();
		try {
			mirrorsTable.removeAllRows();
			if(mirrors != null) {
				for(int i = 0; i < mirrors.size(); i++) {
					String[] mirror = mirrors.get(i);
					// Each entry is name then URL. Rows are added in list order after the clear,
					// so list index i is table row i, which the selection below depends on.
					mirrorsTable.addNewRow(mirror[0], mirror[1]);
					if(originalSelection.equals(mirror[1])) {
						mirrorsTable.setSelectedRows(new int[] { i });
					}
				}
			}
		} finally {
			mirrorsTable.endValueChange();
			widget.updateWidgetValue();
		}
	}
}
