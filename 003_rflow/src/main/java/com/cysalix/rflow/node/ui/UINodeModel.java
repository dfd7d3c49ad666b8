/*
 * Wraps an Operation as a flow node, passing running, command text, icons, search and replace,
 * result item names and YAML storage to that operation. When the node enters any mode other than
 * UPDATE or PRESERVED, a copy of the operation is kept in savedModel and the node listens for
 * changes on the live operation. Switching back to UPDATE or PRESERVED swaps the copy back in and
 * clears modelChanged. Either the Operation constructor or loadYamlValue must set the operation
 * first, since nearly every method reads model.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemManager;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.google.common.collect.Lists;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.lang3.ArrayUtils;

public class UINodeModel extends NodeModel implements ChangeEventHandler {

	/**
	 * The operation that all delegated calls go to; setNodeMode replaces it with savedModel when
	 * restoring.
	 */
	private Operation model;

	/**
	 * Icon-sized bounds centred on the origin; null when no icon was found, so getShape falls back
	 * to the base shape.
	 */
	private Rectangle shape;

	/**
	 * Snapshot taken on entering a non-UPDATE, non-PRESERVED mode; null when there is nothing to
	 * restore.
	 */
	private Operation savedModel;

	public UINodeModel() {
	}

	public UINodeModel(Operation model) {
		init(model);
	}

	private UINodeModel(UINodeModel model) {
		super(model);
		// Copies the wrapped operation so edits on the copy leave the source node untouched;
		// savedModel is copied as well, so each node restores to its own snapshot instance.
		init(model.model.copy());
		this.savedModel = model.savedModel == null ? null : model.savedModel.copy();
	}

	/**
	 * The shape is centred on the node origin, for example a 32x24 icon gives x -16, y -12, width
	 * 32, height 24; with no icon, shape keeps whatever it held.
	 */
	private void init(Operation model) {
		this.model = model;
		Icon icon = getIcon();
		if (icon != null) {
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			shape = new Rectangle(-w / 2, -h / 2, w, h);
		}
	}

	public Operation getModel() {
		return model;
	}

	/**
	 * After the operation runs, its item event is dispatched, and then either its new item names
	 * are registered or a plain item event is sent.
	 */
	@Override
	public void run(Task task) throws Exception {
		if (isSavedCommandMode()) {
			model.runSavedCommand(task, getSavedCommand());
		} else {
			// Debug script is included only if the task option does not exclude it and this node's
			// breakpoint is enabled.
			model.run(task, !task.getOption().isExcludeDebugScript() && isBreakpointEnabled());
		}

		ItemEvent itemEvent = model.getItemEvent();
		if (itemEvent != null) {
			ItemManager manager = model.getItemManager();
			if (manager != null) {
				manager.dispatchItemEvent(itemEvent);
			}
		}
		// A null or empty array of new names sends an ItemEvent with code 1 and no payload to the
		// manager instead of registering anything.
		ItemName[] items = model.getNewItemNames();
		if (!ArrayUtils.isEmpty(items)) {
			for (ItemName itemName : items) {
				itemName.registerAsNewObject();
			}
		} else {
			ItemManager manager = model.getItemManager();
			if (manager != null) {
				manager.dispatchItemEvent(new ItemEvent(manager, 1, null));
			}
		}
	}

	@Override
	public String getDefaultTitle() {
		return model.getSummary();
	}

	@Override
	public boolean exportDefaultTitle() {
		return true;
	}

	@Override
	public String getCommandImpl(boolean script, FlowRunOption option) {
		// The flow option is not used here; the text is built without single-line forcing or
		// breakpoint code.
		Command command = getRCommand(script, false, false);
		return CommandUtility.getString(command, false);
	}

	@Override
	public Command getCommandObject(FlowRunOption option, boolean breakpointEnabled) {
		// Saved-command mode uses the base class's stored command instead of one generated from
		// the operation.
		if (isSavedCommandMode()) {
			return super.getCommandObject(option, breakpointEnabled);
		} else {
			boolean scriptMode = !option.isExcludeDebugScript();
			return getRCommand(scriptMode, option.dontSplitCommand(), breakpointEnabled);
		}
	}

	/**
	 * Script mode takes effect only when the node's breakpoint is also enabled. Any exception or
	 * null result yields an empty BasicCommand, so callers always receive a non-null command.
	 */
	private Command getRCommand(boolean scriptMode, boolean forceSingleLine, boolean breakpointEnabled) {
		Command command = null;
		try {
			command = model.getRCommand(scriptMode && isBreakpointEnabled(), forceSingleLine, breakpointEnabled,
					PreviewOption.OFF);
		} catch (Exception ex) {
			// do nothing
		}
		if (command == null) {
			command = new BasicCommand("");
		}
		return command;
	}

	@Override
	public Icon getSmallIcon() {
		return model.getSmallIcon();
	}

	@Override
	public Icon getIcon() {
		return model.getIcon();
	}

	@Override
	public Shape getShape() {
		return shape == null ? super.getShape() : shape;
	}

	@Override
	public SearchResult[] search(SearchContext context) {
		// Script searches scan the generated command text; hits are marked non-replaceable,
		// matching replace, which returns false for script searches.
		if (context.isScriptSearch()) {
			List<TextSearchResult> results = SearchUtility.searchRScript(context, getCommand(false, null));
			// No matches gives null rather than an empty array, here and for operation searches.
			if (results.isEmpty()) {
				return null;
			}
			for (TextSearchResult result : results) {
				result.setCanReplace(false);
			}
			return results.toArray(new SearchResult[results.size()]);
		}
		List<SearchResult> results = model.search(context);
		if (results == null || results.isEmpty()) {
			return null;
		}
		return results.toArray(new SearchResult[results.size()]);
	}

	@Override
	public boolean replace(SearchContext context, String string, SearchResult[] results, int option) {
		if (context.isScriptSearch()) {
			return false;
		}
		return model.replace(context, string, results, option);
	}

	@Override
	public List<ItemName> getResults() {
		// A null name array gives an empty list.
		ItemName[] items = getModel().getNewItemNames();
		if (items != null) {
			return Lists.newArrayList(items);
		}
		return Utility.cast(Collections.emptyList());
	}

	@Override
	public ItemName getPrimaryResult() {
		return getModel().getPrimaryItem();
	}

	@Override
	public ValueError getValueError() {
		return getModel().getValidationContext().getErrorOrNull(4);
	}

	@Override
	public void setNodeMode(NodeMode nodeMode) {
		// Acts only when the mode actually changes. Entering a mode other than UPDATE or PRESERVED
		// snapshots the operation and starts listening for its first change.
		if (getNodeMode() != nodeMode) {
			if (nodeMode != NodeMode.UPDATE && nodeMode != NodeMode.PRESERVED) {
				this.savedModel = model.copy();
				model.addChangeEventHandler(this);
			} else {
				// Without a snapshot the return to UPDATE or PRESERVED leaves the operation
				// unchanged; otherwise the listener is removed from the live operation before it
				// is discarded.
				if (savedModel != null) {
					model.removeChangeEventHandler(this);
					this.model = savedModel;
					this.savedModel = null;
					this.modelChanged = false;
				}
			}
		}

		super.setNodeMode(nodeMode);
	}

	@Override
	public NodeModel copy() {
		return new UINodeModel(this);
	}

	@Override
	public Object toYamlValue(YamlEx yaml) {
		// The base class value is used as a map, and the typed operation is added to it under the
		// "ui" key.
		Map<String, Object> map = Utility.cast(super.toYamlValue(yaml));
		map.put("ui", YamlEx.yamlValueWithType(model));
		return map;
	}

	@Override
	public void loadYamlValue(YamlEx yaml, Object yamlValue) {
		// Only the "ui" entry is read, and the base class loader is not called; the three
		// reflective failures are each rethrown as an unchecked exception.
		Map<String, Object> map = YamlEx.typeCheck(Map.class, yamlValue);
		Object modelValue = map.get("ui");
		try {
			init((Operation) YamlEx.instanceInYamlValue(yaml, modelValue));
		} catch (InstantiationException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void handleChanged(ChangeEvent event) {
		// The event source is cast to ValueMap, so events must come from one. The handler
		// unregisters itself, so later edits go unheard until setNodeMode registers it again.
		modelChanged = true;
		ValueMap map = (ValueMap) event.getSource();
		map.removeChangeEventHandler(this);
	}

}
