/*
 * Runs an R operation's preview inside its own R environment and shows what it created, either in
 * a single object viewer or in a browser tree with a viewer beside it. createCommand prepares that
 * environment and wraps the generated script in evalq against it. When the command finishes,
 * commandFinished calls refreshPreview, which lists the environment's objects and picks the
 * display. prepareUndo records, in a second environment, which of the model's new item names
 * already exist in .GlobalEnv, and undo uses that record to restore or remove them. doApplyLastRun
 * copies the preview environment's bindings into .GlobalEnv.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.object.RObjectBrowser;
import com.cysalix.rflow.ui.app.r.object.RObjectView;
import com.cysalix.rflow.ui.app.r.object.RObjectViewer;
import com.cysalix.rflow.ui.app.r.object.RflowObjectActions;
import com.cysalix.rflow.ui.common.component.FlatSplitPane;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.apache.commons.lang3.ArrayUtils;

public class RObjectPreviewView extends RPreviewView implements CommandListener {
	/**
	 * Handle for the preview R environment. It stays null until the first createCommand, is reused
	 * by recreating it on later runs, and is cleared when the view becomes undisplayable.
	 */
	private String previewEnv;
	/**
	 * Handle for the undo snapshot environment. A non-null value is what makes canUndo true, and
	 * undo sets it back to null.
	 */
	private String undoEnv;
	
	/**
	 * Single-object viewer, created lazily and then reused for every non-browser preview.
	 */
	private RObjectViewer objectView;
	/**
	 * Browser-with-viewer panel, created lazily and then reused for every multi-object display.
	 */
	private RObjectBrowserView objectBrowser;

	/**
	 * The cast requires the settings map to actually be an ROperation; any other ValueMap throws
	 * ClassCastException.
	 */
	public RObjectPreviewView(ValueMap settings, WidgetNode node) {
		this((ROperation)settings, node);
	}

	public RObjectPreviewView(ROperation model, WidgetNode settings) {
		super(model, settings);

		//リセットボタン等を付ける
		if (isPreviewRunEnabled()) {
			// The toolbar is attached on the east edge only when preview runs are enabled, which
			// is why createToolBar makes it vertical.
			add(toolBar, BorderLayout.EAST);
		}
	}
	
	@Override
	protected JToolBar createToolBar() {
		return new JToolBar(JToolBar.VERTICAL);
	}
	
	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		// The R-side environment is released and its handle forgotten, so a later createCommand
		// allocates a fresh one.
		if (previewEnv != null) {
			R.client().clearPreviewEnv(previewEnv);
			previewEnv = null;
		}
	}

	@Override
	protected void doApplyLastRun() {
		// There is nothing to apply until a preview has created the environment.
		if (previewEnv == null) return;
		String env = R.client().getPreviewEnv(previewEnv);
		
		// The script loops over ls(env) and assigns each binding into .GlobalEnv, overwriting
		// same-named globals; ls skips dot-prefixed names by default, and invisible suppresses
		// lapply's list result.
		String applyScript =
				"invisible(lapply(" + 
				"ls(" + env + "), " + 
				"function(x){" + 
				"assign(x, " + env + "[[x]], " + 
				"envir = .GlobalEnv" + 
				")" + 
				"}" + 
				"))";
		
		R.client().silentIdleEval(applyScript);
		// Listeners are told that the global item structure changed, so object lists pick up the
		// new bindings.
		R.client().fireItemStructureChanged();
	}

	/**
	 * The first call creates the environment and later calls recreate it under the same handle, so
	 * repeated runs keep a single handle.
	 */
	private void preparePreviewEnv() {
		if (previewEnv == null) {
			previewEnv = R.client().createNewPreviewEnv();
		} else {
			R.client().recreatePreviewEnv(previewEnv);
		}
	}
	
	private void prepareUndoEnv() {
		if (undoEnv == null) {
			undoEnv = R.client().createNewPreviewEnv();
		} else {
			R.client().recreatePreviewEnv(undoEnv);
		}
	}

	@Override
	protected Command createCommand(String condition, PreviewOption previewOption) throws Exception {
		preparePreviewEnv();
		
		// The R expression for the environment is passed to the operation through the preview
		// option, so the generated script can refer to it.
		previewOption.setProperty("PREVIEW_PROPERTY_ENV", R.client().getPreviewEnv(previewEnv));
		// The model is copied so that setting the preview option does not alter the view's own
		// model.
		Operation operation = getModel().copy();
		operation.setPreviewOption(previewOption);
		Command command = null;
		
		command = operation.getRCommand(false, false, true, previewOption);
		// A null command means no script could be produced; the bare Exception tells the caller to
		// abort the preview.
		if (command == null) {
			throw new Exception();
		}
		
		// Every script the command runs is wrapped as evalq({...}, envir=<preview env>), so its
		// assignments land in the preview environment instead of .GlobalEnv.
		command.setCommandFunction(script -> {
			return R.client().noDebug("evalq({" + script + "}, " + "envir=" + R.client().getPreviewEnv(previewEnv) + ")");
		});
		// Registering this view is what makes commandFinished trigger refreshPreview.
		command.addCommandListener(this);
		
		return command;
	}

	@Override
	protected void prepareUndo() {
		// The environment is prepared before the empty check, so canUndo reports true after any
		// prepareUndo call.
		prepareUndoEnv();
		
		ItemName[] newItemNames = getModel().getNewItemNames();
		
		//無い場合は処理しない
		if (ArrayUtils.isEmpty(newItemNames)) return;

		//変更列のリストから文字列配列を作成
		List<String> newItems = new ArrayList<>();
		for (ItemName newItemName : newItemNames) {
			newItems.add(newItemName.getName());
		}
		// The names become an R character vector expression, which the lapply below iterates.
		String newItemsVector = RUtility.combineCharacters(newItems);
		
		//定義
		String undoEnv = R.client().getPreviewEnv(this.undoEnv);
		
		// Inside the undo environment, the script builds child environments exists and nonexists.
		// Each name bound directly in .GlobalEnv (inherits = FALSE) has its current value copied
		// into exists; every other name is recorded in nonexists with NULL. Example: for new items
		// x and y where only x exists, exists keeps x's old value and nonexists holds y.
		ScriptBuilder appendScript = new ScriptBuilder("\n");
		appendScript.appendLn(String.format("evalq({"));
		appendScript.appendLn(String.format("exists <- new.env()"));
		appendScript.appendLn(String.format("nonexists <- new.env()"));
		appendScript.appendLn(String.format("invisible(lapply(%s, function(x){", newItemsVector));
		appendScript.appendLn(String.format("	if (exists(x, envir = .GlobalEnv, inherits = FALSE)) {"));
		appendScript.appendLn(String.format("		assign(x, .GlobalEnv[[x]], envir = exists)"));
		appendScript.appendLn(String.format("	} else {"));
		appendScript.appendLn(String.format("		assign(x, NULL, envir = nonexists)"));
		appendScript.appendLn(String.format("	}"));
		appendScript.appendLn(String.format("	}))"));
		appendScript.appendLn(String.format("}, envir = %s)", undoEnv));
		
		R.client().silentIdleEval(appendScript.toString());
	}

	@Override
	public boolean canUndo() {
		return this.undoEnv != null;
	}

	@Override
	public void undo() {
		if (!canUndo()) return;
		
		if (this.undoEnv != null) {
			String undoEnv = R.client().getPreviewEnv(this.undoEnv);
			
			//存在する場合
			R.client().silentIdleEval("invisible(lapply(" + 
					"ls(" + undoEnv + "$exists), " + 
					"function(x){" + 
					"assign(x, " + undoEnv + "$exists[[x]], " + 
					"envir = .GlobalEnv" + 
					")" + 
					"}" + 
					"))");
			
			//存在しなかった場合
			R.client().silentIdleEval("rm(list = " + "ls(" + undoEnv + "$nonexists), envir = .GlobalEnv)");
			
			//アイテム変化イベント
			R.client().fireItemStructureChanged();
		}
		
		//一時RObjectを消す
		R.client().clearPreviewEnv(undoEnv);
		// Nulling the handle makes canUndo false until the next prepareUndo.
		undoEnv = null;

		//更新
		if (autoRefresh.isSelected()) {
			//自動の場合
			refresh();
		} else {
			//手動の場合
			setChanged(true);
		}
	}
	
	/**
	 * The view is chosen on the UI thread. A subclass preview view is tried first only when
	 * usePreviewView is set, and the shared RObjectViewer is the fallback. A null object clears
	 * that viewer, while an RObjectView receives the object even when it is null.
	 */
	protected void setPreview(RObject object, boolean usePreviewView) {
		UIUtility.invokeLater(() -> {
			Component view = null;
			if (usePreviewView) {
				view = getPreviewRObjectView(object);
			}
			if (view == null) {
				view = getRObjectView(object);
			}
			if (view instanceof RObjectViewer) {
				RObjectViewer viewer = (RObjectViewer)view;
				if (object == null) {
					viewer.clearView();
				} else {
					viewer.setRObject(object);
				}
				
			} else if (view instanceof RObjectView) {
				RObjectView objectView = (RObjectView)view;
				objectView.setRObject(object);
			}
			setPreview(view);
		});
	}
	
	/**
	 * ブラウザ用表示View
	 */
	private RObjectViewer getRObjectView(RObject object) {
		// The object argument only seeds the viewer on its first creation; after that, setPreview
		// supplies each object.
		if (objectView == null) {
			objectView = new RObjectViewer(R.getInterface(), object);
			objectView.setActionButton(false);
		}
		return objectView;
	}
	
	/**
	 * プレビュー用表示View
	 */
	protected Component getPreviewRObjectView(RObject object) {
		// Returning null makes setPreview fall back to the shared viewer; subclasses return their
		// own component here.
		return null;
	}

	@Override
	protected void runTaskFinished(NodeModelTask task) {
		super.runTaskFinished(task);
		
		ItemEvent itemEvent = getModel().getItemEvent();
		if (itemEvent != null) {
			// An item event of type 1 skips the result display and shows the browser with no
			// result list or set.
			if (itemEvent.getType() == 1) {
				showRObjectBrowser(null, null, null);
				return;
			}
		}
		
		List<ItemName> newItems = task.getResults();
		
		if (newItems.isEmpty()) {
			return;
		}

		// One result, with the model not asking for browser display, gives count 1 and a single
		// viewer; anything else gives 2 and the browser. Example: one result with
		// showPreviewInBrowser false gives 1, and three results give 2.
		int count = newItems.size() <= 1 && !getModel().showPreviewInBrowser()? 1 : 2;
		
		if (count == 1) {
			//一個の場合
			ItemName object = newItems.get(0);
			// The object is looked up by name among R's global objects, and passing false bypasses
			// getPreviewRObjectView.
			setPreview(R.client().getObject(object.getName()), false);
		} else {
			//複数の場合
			showRObjectBrowser(newItems, null, null);
		}
	}

	private void showRObjectBrowser(List<ItemName> results, RObjectSet resultSet, String previewEnv) {
		SwingUtilities.invokeLater(() -> {
			if (objectBrowser == null) {
				objectBrowser = new RObjectBrowserView();
			}
			List<ItemName> shownResults = results;
			// An empty list is turned into null so that setResults treats "no results" exactly
			// like a missing list.
			if (shownResults != null && shownResults.isEmpty()) {
				shownResults = null;
			}
			objectBrowser.setResults(shownResults, resultSet, previewEnv, getModel().showPreviewInBrowser());
			
			setPreview(objectBrowser);
		});
	}

	protected void refreshPreview() {
		RObject baseEnv = R.client().getPreviewEnvObject(previewEnv);
		
		RObjectSet resultSet = R.client().getObjects(baseEnv, true, 100);
		// With no environment objects at all, the view is cleared through setPreview(null, true).
		if (resultSet == null || resultSet.getSize() == 0) {
			//結果が無い場合
			setPreview(null, true);
		} else {
			// A single object is shown directly unless the model prefers the browser.
			if (resultSet.getSize() == 1 && !getModel().showPreviewInBrowser()) {
				//一個の場合
				RObject rObject = resultSet.getObjects().get(0);
				setPreview(rObject, true);
			} else {
				ItemName[] newItemNames = getModel().getNewItemNames();
				List<ItemName> results;
				if (newItemNames == null) {
					results = Collections.EMPTY_LIST;
				} else {
					// A mutable copy is needed because setResults sorts the list in place; the
					// immutable empty list is turned into null before any sort.
					results = Lists.newArrayList(newItemNames);
				}
				showRObjectBrowser(results, resultSet, previewEnv);
			}
		}
	}
	
	@Override
	public void commandStart(Command command) {
	}

	@Override
	public void commandFinished(Command command) {
		// Refreshing here shows the preview environment's contents once the wrapped script has
		// run; the UI updates are dispatched through setPreview and showRObjectBrowser.
		refreshPreview();
	}

	@Override
	public void commandCanceled(Command command) {
	}

	@Override
	public void errorOccurred(Command command) {
	}

	@Override
	public void commandDiscarded(Command command) {
	}
	
	/** Viewer付きのブラウザビュー。プレビュー時のみ使用する。*/
	private static class RObjectBrowserView extends JPanel implements TreeSelectionListener, Supplier<RObjectSet> {
		private RObjectBrowser browser;
		private RObjectViewer preview;
		
		private List<ItemName> results;
		private RObjectSet resultSet;
		
		public RObjectBrowserView() {
			browser = new RObjectBrowser(R.getInterface(), Messages.getString("Explorer.objects.root"), null, RflowObjectActions.getInstance()) {
				@Override
				protected void updateFinished() {
					// The viewer is re-synced after every browser update, not just on selection
					// events.
					RObjectBrowserView.this.selectionChanged();
				}
			};
			browser.addTreeSelectionListener(this);
			
			preview = new RObjectViewer(R.getInterface(), null);
			preview.setBrowser(browser);
			preview.setActionButton(false);
			// Auto-refresh is off, so the viewer only changes through selectionChanged.
			preview.setAutoRefresh(false);
			
			FlatSplitPane pane = new FlatSplitPane(browser, preview, 250);
			
			setLayout(new BorderLayout());
			add(pane);
		}
		
		private void setResults(List<ItemName> results, RObjectSet resultSet, String previewEnv, boolean selectFirst) {
			this.results = results;
			this.resultSet = resultSet;
			if (this.results != null) {
				// Sorting by name mutates the caller's list, so that list must be mutable.
				this.results.sort(Comparator.comparing(ItemName::getName));
			}
			
			if (results == null && resultSet == null) {
				//エラーまたは作成なし
				browser.setObjectSetSupplier(null);
				
				//階層/ノーマルの設定を取得
				String presentationConfig = Rflow.settings().getValue(Settings.ROBJECT_TREE_PRESENTATION);
				// With nothing to show, the browser uses its default object source, and the
				// presentation setting maps "hierarchical" to 1 and anything else to 0.
				int presentation = presentationConfig.equals("hierarchical")? 1 : 0;
				browser.setPresention(presentation);
				
				browser.update(true);
			} else {
				// Otherwise this panel supplies the objects, shown in flat presentation 0.
				browser.setObjectSetSupplier(this);
				browser.setPresention(0);
				browser.update(true);
				
				// Deferred so that it runs after the update. Only when nothing is selected, it
				// picks the alphabetically last result, prefixed with the environment expression
				// and "$" when previewEnv is given. Example: results b, a with previewEnv sort to
				// a, b and select <env>$b. Without results, it selects the full name of the result
				// set's last object.
				SwingUtilities.invokeLater(() -> {
					if (browser.getTree().isSelectionEmpty()) {
						String select;
						
						if (results != null) {
							select = results.get(results.size() - 1).getName();
							if (previewEnv != null) {
								select = R.client().getPreviewEnv(previewEnv) + "$" + select;
							}
						} else {
							select = resultSet.getObjects().get(resultSet.getObjects().size() - 1).getFullName(false);
						}
						
						browser.select(select, false, selectFirst);
					}
				});
			}
			
			preview.refreshView();
		}

		@Override
		public RObjectSet get() {
			// A result set takes priority; otherwise each name is looked up in R's global objects,
			// and names that are not found are skipped.
			if (results == null && resultSet == null) {
				return null;
			}
			if (resultSet != null) {
				return resultSet;
			}
			
			List<RObject> objectList = new ArrayList<>(results.size());
			for (ItemName result : results) {
				RObject object = R.client().getObject(result.getName());
				if (object != null) {
					objectList.add(object);
				}
			}
			
			return new RObjectSet(objectList, 0, 0, objectList.size());
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			selectionChanged();
		}
		
		private void selectionChanged() {
			// Changes are ignored while the browser refreshes or holds a weak selection, and an
			// empty selection falls back to the last weakly selected object.
			if (!browser.isRefreshing() && !browser.isWeakSelection()) {
				List<RObject> selected = browser.getSelectedObjects(true);
				//選択されていない場合は最後に選択されていた情報を使う
				if (selected.isEmpty()) {
					RObject weakSelection = browser.getWeakSelection();
					if (weakSelection != null)
						selected = Lists.newArrayList(weakSelection);
				}
				if (selected.isEmpty()) {
					preview.clearView();
				} else {
					preview.setRObject(RObjectViewer.convertObject(selected));
				}
			}
		}
	}
}
