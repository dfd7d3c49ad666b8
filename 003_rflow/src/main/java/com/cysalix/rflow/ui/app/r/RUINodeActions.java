/*
 * Builds popup menu entries for R objects. A fixed list holding RWriteTable and RSort is checked
 * against a transferable that wraps the R interface and the selected objects. Each operation that
 * accepts the transferable is added as a wizard action.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.RSort;
import com.cysalix.rflow.core.app.r.RWriteTable;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.node.ui.OpWizardAction;
import com.cysalix.rflow.ui.app.r.object.RObjectTransferable;
import com.cysalix.rflow.ui.common.component.Actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

@Deprecated
public class RUINodeActions extends Actions {
	private List<ROperation> exportActions = new ArrayList<>();

	public RUINodeActions() {
		exportActions.add(new RWriteTable());
		exportActions.add(new RSort());
	}

	public JPopupMenu createPopupMenu(JPopupMenu popup, RInterface r, RObject[] objects) {
		RObjectTransferable transfer = new RObjectTransferable(r, objects);

		// Entries are appended in list order to the popup passed in, which is returned; nothing is
		// added when no operation accepts the objects.
		for (ROperation node : exportActions) {
			if (node.canImport(transfer)) {
				popup.add(new OpWizardAction(node, transfer));
			}
		}
		return popup;
	}
}
