/*
 * Keeps a table of the R packages installed in the connected session and keeps it in step with R
 * in both directions. refresh queues run on the R query queue; run reads installed.packages() and
 * search(), rebuilds the rows and the cache of writable library paths, then installs attach and
 * detach hooks in R. Edits to the attached column reach rowBasedTableChanged, which sends library
 * or detach commands to R. packageStatus writes status back with that handler removed so it does
 * not echo. Listeners get a busy-state event when a refresh starts and when it ends.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.KeyTest;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEvent;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEventHandler;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.event.Event;
import com.cysalix.rflow.ui.common.event.EventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.ListSelectionModel;

public class RPackageManager extends ValueMap
		implements Runnable, RSessionManager.RSessionEventHandler, RowBasedTableModelEventHandler {
	private static final BoolKey ATTACHED = BoolKey.builder("attached", " ").build();
	private static final StrKey NAME = StrKey.builder("name", Messages.getString("View.Package.package_name"))
			.setEditable(false).build();
	private static final StrKey TITLE = StrKey.builder("title", Messages.getString("View.Package.package_title"))
			.setEditable(false).build();
	/**
	 * Hidden column: its visibility link test is always false, but the path stays available to
	 * getLibPath, getRows and uninstall.
	 */
	private static final StrKey LIBPATH = StrKey.builder("libpath", "")
			.addKeyLink(KeyLink.visible(KeyTest.ALWAYS_FALSE)).build();
	/**
	 * Column order ATTACHED, NAME, TITLE, LIBPATH gives indices 0 to 3, which packageStatus and
	 * rowBasedTableChanged use as literal column numbers; reordering the keys breaks both.
	 */
	public static final TableKey PACKAGES = TableKey.builder("packages", "", ATTACHED, NAME, TITLE, LIBPATH).noLabel()
			.setFixedColumnWidth(0, 30).setColumnWidth(1, 100).setUnboundTableArea(false)
			.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION).build();
	/**
	 * Maps each library path to whether it was writable at the last run; isUninstallable reads it
	 * and run rebuilds it.
	 */
	private Map<String, Boolean> libPaths = new HashMap<>(4);
	/**
	 * Future of the most recent refresh; it is null until the first one.
	 */
	private FutureTask<Void> task;
	private EventSupport<RPackageManagerEvent, RPackageManagerEventHandler> eventSupport = new EventSupport<>();

	@SuppressWarnings("this-escape")
	RPackageManager() {
		registerKeys(PACKAGES);
		getValue(PACKAGES).addRowBasedTableModelEventHandler(this);
		R.sessionManager().addEventHandler(this);
	}

	public KeysTableModel getPackages() {
		return getValue(PACKAGES);
	}

	public void packageStatus(String name, boolean attached) {
		KeysTableModel tableModel = getPackages();
		// The handler is detached while writing so that setting the attached flag is not sent back
		// to R as a library or detach command; finally restores it even if the loop throws.
		tableModel.removeRowBasedTableModelEventHandler(this);
		try {
			// Every row whose name matches is updated, because the same package may be installed
			// in several library paths.
			for (int row = 0; row < tableModel.getRowCount(); row++) {
				if (((String) tableModel.getRow(row).getValue(1)).equals(name)) {
					tableModel.setValueAt(attached, row, 0);
				}
			}
		} finally {
			tableModel.addRowBasedTableModelEventHandler(this);
		}
	}

	public Future<Void> refresh() {
		this.task = new FutureTask<>(this, null);
		R.queryQueue().addQuery(task);
		eventSupport.dispatchEvent(new RPackageManagerEvent(RPackageManagerEvent.BUSY_STATE_CHANGED));
		// A daemon thread waits for the task and fires the second busy event once it finishes or
		// fails, so listeners can re-read isRefreshing; being a daemon, it does not keep the JVM
		// alive.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.get();
				} catch (InterruptedException | ExecutionException e) {
				}
				eventSupport.dispatchEvent(new RPackageManagerEvent(RPackageManagerEvent.BUSY_STATE_CHANGED));
			}
		});
		t.setDaemon(true);
		t.start();
		return task;
	}

	public boolean isRefreshing() {
		return task != null && !task.isDone();
	}

	public String getName(int row) {
		return getPackages().getValueAt(row, RPackageManager.NAME);
	}

	public String getLibPath(int row) {
		return getPackages().getValueAt(row, RPackageManager.LIBPATH);
	}

	public boolean isUninstallable(int row) {
		// The base package is never offered for removal, whatever its path.
		if (getName(row).equals("base")) {
			return false;
		}

		// A path missing from the cache, for example before the first refresh, counts as not
		// uninstallable.
		Boolean writable = libPaths.get(getLibPath(row));
		if (writable == null) {
			return false;
		}
		return writable;
	}

	public int[] getRows(List<String> packages, String libPath) {
		List<Integer> indexList = new ArrayList<>(packages.size());
		KeysTableModel tableModel = getPackages();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			KeysTableRow row = tableModel.getRow(i);
			String path = row.getValue(LIBPATH);
			// An empty libPath matches every path; for example, packages ["x"] with "" returns
			// every row named x, in ascending row order.
			if (packages.contains(row.getValue(NAME)) && (libPath.isEmpty() || path.equals(libPath))) {
				indexList.add(i);
			}
		}
		return indexList.stream().mapToInt(Integer::intValue).toArray();
	}

	public void showHelp(int row) {
		String script = "help(package=" + RUtility.quote(getName(row)) + ")";
		R.queryQueue().addQuery(() -> R.client().silentIdleEval(script));
	}

	public void showDocuments(int[] rows) {
		// Null or empty selection sends nothing to R.
		if (rows == null || rows.length == 0) {
			return;
		}
		KeysTableModel m = getPackages();
		for (int row : rows) {
			String name = m.getRow(row).getValue(NAME);
			R.receiver().passCommand(RUtility.function("library", "help", RUtility.quote(name)));
		}
	}

	public void uninstall(int[] rows) {
		if (rows == null || rows.length == 0) {
			return;
		}
		KeysTableModel m = getPackages();
		for (int row : rows) {
			KeysTableRow tableRow = m.getRow(row);
			String name = tableRow.getValue(NAME);
			String libPath = tableRow.getValue(LIBPATH);
			// Clearing the attached cell while this object is still a table handler lets
			// rowBasedTableChanged queue the detach command before the remove.packages command.
			if (tableRow.getValue(ATTACHED)) {
				m.setValueAt(false, row, m.getColumnIndex(ATTACHED));
			}
			R.receiver().passCommand(RUtility.function("remove.packages", "pkgs", RUtility.quote(name), "lib",
					RUtility.quote(libPath)));
		}
		// Reloads the list so removed rows disappear.
		refresh();
	}

	@Override
	public void rowBasedTableChanged(RowBasedTableModelEvent e) {
		// react only to updates of the attached column
		if (e.getType() != 2 || e.getUpdatedColumn() != 0) {
			return;
		}

		KeysTableModel model = getPackages();
		int row = e.getUpdatedRow();
		String name = model.getValueAt(row, RPackageManager.NAME);
		Boolean attached = model.getValueAt(row, RPackageManager.ATTACHED);
		// Rows with no name or no attached value send no command.
		if (name == null || attached == null) {
			return;
		}

		String command;
		if (attached) {
			command = "library(" + name + ")";
		} else {
			command = "detach(" + RUtility.quote("package:" + name) + ", unload = TRUE)";
		}

		R.receiver().passCommand(command);
	}

	// loads the installed package list and ensures the R process passes attach/detach events to us
	@Override
	public void run() {
		// Title also dumped
		String script = "utils::installed.packages(fields = \"Title\")" + "[, c(\"Package\", \"LibPath\", \"Version\", \"Title\")]";

		// The result is a column-major matrix of four columns, so each column holds pkgCount
		// entries.
		String[] pkgData = RClient.rexpToStrings(R.client().silentTimeoutEvalGet(script), null, "");
		if (pkgData == null) {
			return;
		}

		// Either query returning null leaves the table and the path cache unchanged.
		String[] searchPath = RClient.rexpToStrings(R.client().silentTimeoutEvalGet("search()"), null, null);
		if (searchPath == null) {
			return;
		}

		Set<String> attachedPackages = new HashSet<>(searchPath.length);
		for (String searchItem : searchPath) {
			if (searchItem == null) {
				continue;
			}
			// Only entries with the "package:" prefix are attached packages; the prefix is
			// stripped so they match installed names.
			if (searchItem.startsWith("package:")) {
				attachedPackages.add(searchItem.substring("package:".length()));
			}
		}

		List<String> packageNames = new ArrayList<>();

		KeysTableModel packageListTableModel = getPackages();
		// The whole rebuild is one batched change; endValueChange sits in finally so the batch is
		// always closed.
		packageListTableModel.beginValueChange();
		try {
			packageListTableModel.removeAllRows();

			libPaths.clear();

			// Worked example: 12 strings give 3 packages. For i = 1, the name is at index 1, the
			// path at 4 and the title at 10; the version entries at 6 to 8 are skipped.
			int pkgCount = pkgData.length / 4;
			for (int i = 0; i < pkgCount; i++) {
				String name = pkgData[i];
				// Interning makes rows that share a library path hold one string instance.
				String path = pkgData[i + pkgCount].intern();
				String title = pkgData[i + 3 * pkgCount];

				packageListTableModel.addNewRow(attachedPackages.contains(name), name, title, path);
				packageNames.add(name);

				// Writability is probed once per distinct path, not once per package.
				if (!libPaths.containsKey(path)) {
					libPaths.put(path, Files.isWritable(Paths.get(path)));
				}
			}
		} finally {
			packageListTableModel.endValueChange();
		}

		// ensure function hooks
		ScriptBuilder sb = new ScriptBuilder();
		// These values are pasted into the R script as expressions.
		String attachedFunc = R.client().<String> get(".rflowPackageAttached");
		String detachedFunc = R.client().<String> get(".rflowPackageDetached");
		sb.appendLn("local({");
		sb.appendLn("for (pkg in " + RUtility.combineCharacters(packageNames) + ") {");
		// A hook is added only when no identical function is already registered, so repeated
		// refreshes do not stack duplicate hooks; local keeps the loop variable out of the global
		// environment.
		sb.appendLn("if (!any(sapply(getHook(packageEvent(pkg, \"attach\")), function(x) {identical(x, "
				+ attachedFunc + ")}))) {");
		sb.appendLn("setHook(packageEvent(pkg, \"attach\"), " + attachedFunc + ")");
		sb.appendLn("}");
		sb.appendLn("if (!any(sapply(getHook(packageEvent(pkg, \"detach\")), function(x) {identical(x, "
				+ detachedFunc + ")}))) {");
		sb.appendLn("setHook(packageEvent(pkg, \"detach\"), " + detachedFunc + ")");
		sb.appendLn("}");
		sb.appendLn("}");
		sb.appendLn("})");

		R.client().silentTimeoutEval(sb.toString());

	}

	@Override
	public void onRSessionEvent(RSessionManager.RSessionEvent e) {
		// Only type 0 triggers a refresh; all other session event types are ignored.
		switch (e.getType()) {
		case 0:
			refresh();
		}
	}

	public static interface RPackageManagerEventHandler extends EventHandler {
		public void handleRPackageManagerEvent(RPackageManagerEvent e);
	}

	public static class RPackageManagerEvent extends Event<RPackageManagerEventHandler> {
		/**
		 * The only event type defined; it is sent at the start and at the end of each refresh.
		 */
		public static final int BUSY_STATE_CHANGED = 0;

		private int type;

		public RPackageManagerEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		@Override
		public void dispatch(RPackageManagerEventHandler eventHandler) {
			eventHandler.handleRPackageManagerEvent(this);
		}
	}

	public void addRPackageManagerEventHandler(RPackageManagerEventHandler eventHandler) {
		eventSupport.addEventHandler(eventHandler);
	}

	public void removeRPackageManagerEventHandler(RPackageManagerEventHandler eventHandler) {
		eventSupport.removeEventHandler(eventHandler);
	}
}
