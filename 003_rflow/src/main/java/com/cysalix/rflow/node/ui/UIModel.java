package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.node.PreviewOption;

import java.awt.datatransfer.Transferable;

/**
 * An R operation in the form of the earlier node models (RUIModel and its subclasses): the script
 * comes from getRScript(boolean, PreviewOption), the class from getUIModelClass, and a
 * transferable is imported when isSupported accepts it.
 */
public abstract class UIModel extends ROperation {

	public UIModel() {
	}

	protected UIModel(UIModel original) {
		// This copies the operation state through ROperation's copy constructor.
		super(original);
	}

	/**
	 * The keys in one panel, as a plain value map shows them: RUIModel builds its tabs and its
	 * dialog around this content.
	 */
	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		// All keys go into a single panel, in the order keys() gives them.
		return new PanelWidgetNode().addKeys(keys());
	}

	public boolean canUndo() {
		// Every such model can be undone unless a subclass says otherwise.
		return true;
	}

	/**
	 * @param template the script is for a node (run as a template), not for a preview
	 */
	public String getRScript(boolean template, PreviewOption option) throws Exception {
		// null means this model gives no script.
		return null;
	}

	/**
	 * The wizard flag makes no difference to these models.
	 */
	@Override
	public String getRScript(boolean template, boolean wizard, PreviewOption option) throws Exception {
		return getRScript(template, option);
	}

	public Command getRCommand(boolean template, PreviewOption option) throws Exception {
		return getRCommand(template, false, false, option);
	}

	public String getUIModelClass() {
		return null;
	}

	@Override
	public String getOpClass() {
		// The operation class is the UI model class, so it is null unless a subclass names one.
		return getUIModelClass();
	}

	public boolean isSupported(Transferable transferable) {
		return false;
	}

	@Override
	public boolean canImport(Transferable transfer) {
		// The default isSupported rejects every transferable, so nothing is imported unless a
		// subclass accepts it.
		return isSupported(transfer);
	}
}
