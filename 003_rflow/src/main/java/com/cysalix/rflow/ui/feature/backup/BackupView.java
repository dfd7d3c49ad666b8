/*
 * Shows the backup entries of the flow model in the active view as a Swing list, and lets the user
 * restore, protect, unprotect, rename, remove or reload them. Active-view events set the model
 * field and backup-changed events trigger a reload; refreshWork reads the entries only when the
 * backup lock is free, and refreshWorkDone copies a list into the list model. The entries field
 * and the list model hold the same entry objects, so the protect-style actions change an entry in
 * place and then write the whole entries list back to the config. RestoreActions holds every
 * action and, as a selection listener, enables each one for the current selection. showDialog
 * wraps a new view in a non-modal dialog.
 */
package com.cysalix.rflow.ui.feature.backup;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.backup.BackupChangedEvent;
import com.cysalix.rflow.core.feature.backup.BackupEntry;
import com.cysalix.rflow.core.feature.backup.FlowBackupManager;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LockFile;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ActiveViewEvent;
import com.cysalix.rflow.ui.view.ActiveViewEventHandler;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;

/**
 * Lists the backup entries for the current flow.
 */
public class BackupView extends View implements SimpleEventHandler, ActiveViewEventHandler {
	private static final Logger LOGGER = Logger.getLogger(BackupView.class.getName());

	private JList<BackupEntry> list;
	/**
	 * Last list given to refreshWorkDone; Protect and its subclasses write it back to the config
	 * after changing one of its elements.
	 */
	private List<BackupEntry> entries;
	/**
	 * Flow of the active view, or null when the active view has no flow; only activeViewChanged
	 * assigns it.
	 */
	private FlowModel model;
	private RestoreActions actions = new RestoreActions();
	/**
	 * Minute precision, so two backups made in the same minute show the same date text.
	 */
	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public BackupView() {
		setTitle(Messages.getString("View.Backup.title"));
		setIconOnly(true);
		setIcon(Icons.getIcon("16/site_backup_and_restore.png"));

		// A raw DefaultListModel, which refreshWorkDone casts getModel() back to before clearing
		// and refilling it.
		list = new JList<BackupEntry>(new DefaultListModel());
		list.setCellRenderer(new DateRenderer());
		list.addMouseListener(new MouseHandler());
		add(new JScrollPane(list));

		// The actions listen to selection changes so that each one is enabled only for a selection
		// it can handle.
		list.addListSelectionListener(actions);

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes key bindings such as F5 and delete fire while
		// focus is anywhere inside this view.
		actions.installActions(this, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		EventManager.getInstance().registerEventHandler(BackupChangedEvent.class, this);
		EventManager.getInstance().registerEventHandler(ActiveViewEvent.class, this);
	}

	private FlowModel model() {
		return model;
	}

	@Override
	protected List<BackupEntry> refreshWork() {
		// With no project, or one being unloaded, the result is null and refreshWorkDone then
		// leaves the list empty.
		if (Rflow.project() == null || Rflow.project().isUnloading()) {
			return null;
		}
		List<BackupEntry> tmp = null;
		try {
			FlowModel model = model();
			// When the lock cannot be obtained, entries are not read and the list shows nothing
			// until the next refresh.
			if (model != null && FlowBackupManager.getLockFile(model).canObtainLock()) {
				tmp = FlowBackupManager.readEntries(model);
			}
		} catch (IOException e) {
			// A read failure is only logged; the null result clears the list.
			LOGGER.log(Level.SEVERE, "Failed to read backup entries.", e);
		}
		return tmp;
	}

	@Override
	protected void refreshWorkDone(Object values) {
		this.entries = Utility.cast(values);
		DefaultListModel lmodel = (DefaultListModel) list.getModel();
		// Cleared first so entries from a previous flow do not remain; a null list leaves it
		// empty.
		lmodel.removeAllElements();
		if (entries != null)
			for (BackupEntry e : entries)
				lmodel.addElement(e);
	}

	/**
	 * Copies the selection, in list order, into the array form that removeBackupFile takes.
	 */
	private BackupEntry[] getSelectedEntries() {
		List<BackupEntry> list2 = list.getSelectedValuesList();
		BackupEntry[] entries2 = new BackupEntry[list2.size()];
		for (int i = 0; i < entries2.length; i++)
			entries2[i] = list2.get(i);
		return entries2;
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// JList.locationToIndex maps a point below the last row to the nearest row, and gives
			// -1 only when the list is empty.
			int index = list.locationToIndex(e.getPoint());
			if (index < 0) return;

			// The first press of the double click has already selected the row, so Restore acts on
			// that row.
			if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 2) {
				actions.doAction(RestoreActions.Restore.class);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Point p = e.getPoint();
			int index = list.locationToIndex(p);
			if (index < 0) return;
			if (UIUtility.isRightMouseButton(e)) {
				// A right-click on an unselected row replaces the selection with it; on a selected
				// row the multiple selection is kept so Remove can act on all of it.
				if (!list.getSelectionModel().isSelectedIndex(index)) {
					list.setSelectedIndex(index);
				}
				JPopupMenu popupMenu = createJPopupMenu();
				popupMenu.show(list, p.x, p.y);
			}
		}

		/**
		 * Built on each right-click from the shared action map, so every item shows the enabled
		 * state that valueChanged set.
		 */
		private JPopupMenu createJPopupMenu() {
			JPopupMenu popupMenu = new JPopupMenu();
			ActionMap actionMap = getActionMap();
			popupMenu.add(actionMap.get(RestoreActions.Restore.class));
			popupMenu.add(actionMap.get(RestoreActions.Protect.class));
			popupMenu.add(actionMap.get(RestoreActions.Unprotect.class));
			popupMenu.add(actionMap.get(RestoreActions.Rename.class));
			popupMenu.add(actionMap.get(RestoreActions.Remove.class));
			popupMenu.addSeparator();
			popupMenu.add(actionMap.get(RestoreActions.Refresh.class));
			UIUtility.cleanUpPopupMenu(popupMenu);
			return popupMenu;
		}
	}

	private class DateRenderer extends DefaultListCellRenderer {
		private Icon lock = Icons.getIcon("16/lock.png");
		private Icon normal = Icons.getIcon("16/page_white.png");
		private Icon temp = Icons.getIcon("16/document_empty.png");

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object svalue, int index, boolean selected,
				boolean focused) {
			// The superclass sets colours and borders for the selection and focus state; text and
			// icon are then replaced.
			super.getListCellRendererComponent(list, svalue, index, selected, focused);
			BackupEntry entry = (BackupEntry) svalue;
			StringBuilder sb = new StringBuilder();
			// The date comes from the backup file, and any failure leaves it out. For example, a
			// temporary entry shows "<date> (temp)" and a protected entry tagged "v2" shows
			// "<date> v2".
			try {
				FlowModel model = model();
				if (model != null)
					sb.append(format.format(FlowBackupManager.getDate(FlowBackupManager.getFile(model, entry))));
			} catch (Exception e) {
				// the date is left out when it cannot be read
			}
			if (entry.isTemporary()) {
				sb.append(" ");
				sb.append("(temp)");
			}
			if (entry.isProtected()) {
				sb.append(" ");
				sb.append(entry.getTag());
			}

			Icon icon = null;
			// Protected takes precedence over temporary for the icon.
			if (entry.isProtected()) icon = lock;
			else if (entry.isTemporary()) icon = temp;
			else icon = normal;

			setIcon(icon);
			setText(sb.toString());
			return this;
		}

	}

	/**
	 * Each action is stored under its own class, which is the key used by get(...) here and by the
	 * action map in the popup.
	 */
	private class RestoreActions extends Actions implements ListSelectionListener {
		public RestoreActions() {
			put(new Restore());
			put(new Refresh());
			put(new Protect());
			put(new Remove());
			put(new Unprotect());
			put(new Rename());
		}

		private class Restore extends LoggableAction {
			public Restore() {
				putValue(Action.NAME, Messages.getString("Action.restore"));
			}

			@Override
			public void action(ActionEvent e) {
				int[] selected = list.getSelectedIndices();
				// Restore needs exactly one selected row; with two rows selected nothing happens.
				if (selected == null || selected.length != 1) return;
				BackupEntry entry = list.getModel().getElementAt(selected[0]);
				try {
					FlowModel model = model();
					if (model == null) return;
					// When the flow has changed since the last restore, its current state is
					// backed up first so the restore does not lose it; if that backup fails, the
					// user decides whether to continue.
					if (model.isDirtyAfterRestore()) {
						try {
							FlowBackupManager.backupCurrentFlow(model, false);
						} catch (Exception e2) {
							LOGGER.log(Level.SEVERE, "Failed to backup current flow.", e2);
							int result = JOptionPane.showConfirmDialog(Rflow.mainFrame(),
									Messages.getString("Message.confirm_backup_fail"),
									Messages.getString("Message.confirm"), JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE);
							if (result != JOptionPane.OK_OPTION) return;
						}
					}
					FlowBackupManager.restoreFromBackupFile(FileEditManager.getInstance(), model,
							FlowBackupManager.getFile(model, entry));
				} catch (Exception e2) {
					LOGGER.log(Level.SEVERE, "Failed to restore from a backup file.", e2);
				}
			}
		}

		private class Refresh extends LoggableAction {
			public Refresh() {
				putValue(Action.NAME, Messages.getString("Action.refresh_latest"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}

			@Override
			public void action(ActionEvent e) {
				refresh();
			}
		}

		private BackupEntry getSelectedEntryOrNull() {
			// getSelectedIndex gives the smallest selected index, so with several rows selected
			// the topmost one is used.
			if (model == null) return null;
			int index = list.getSelectedIndex();
			if (index < 0) return null;
			return list.getModel().getElementAt(index);
		}

		private class Protect extends LoggableAction {
			public Protect() {
				putValue(Action.NAME, Messages.getString("Action.protect"));
			}

			/**
			 * A temporary entry's file is moved from the temp folder to the backup folder before
			 * its flags change; if the move fails, an error dialog is shown and the entry stays as
			 * it was.
			 */
			protected void protect(BackupEntry entry) {
				if (entry.isProtected()) return;
				if (entry.isTemporary()) {
					try {
						FlowModel model = model();
						FileUtils.moveFile(new File(FlowBackupManager.getTempBackupFolder(model), entry.getFileName()),
								new File(FlowBackupManager.getBackupFolder(model), entry.getFileName()));
					} catch (IOException e2) {
						UIUtility.showErrorDialog(Rflow.mainFrame(), e2);
						return;
					}
				}
				entry.setTemporary(false);
				// Protect sets the tag to the empty string and Unprotect sets it to null.
				entry.setTag("");

			}

			@Override
			public void action(ActionEvent e) {
				// Shared by Unprotect and Rename: take the lock, apply the overridden protect
				// step, release, then write the config and repaint.
				BackupEntry entry = getSelectedEntryOrNull();
				if (entry == null) return;
				FlowModel model = model();
				LockFile lockFile = FlowBackupManager.getLockFile(model);
				try {
					lockFile.lock();
				} catch (IOException e2) {
					LOGGER.log(Level.SEVERE, "Failed to obtain backup lock.", e2);
					// Without the lock nothing changes; the failure is only logged.
					return;
				}
				try {
					protect(entry);
				} finally {
					// Released in finally so a protect step that throws or returns early does not
					// leave the lock held.
					lockFile.release();
				}
				try {
					// Saves the whole entries list, which holds the same object the protect step
					// just changed; this write runs after the lock is released.
					FlowBackupManager.writeConfig(model, entries);
				} catch (Exception e2) {
					LOGGER.log(Level.SEVERE, "Failed to write the config file", e2);
				}

				list.repaint();
			}
		}

		/**
		 * Reuses Protect's locking and saving and only replaces the change made to the entry; the
		 * file is not moved back to the temp folder.
		 */
		private class Unprotect extends Protect {
			public Unprotect() {
				putValue(Action.NAME, Messages.getString("Action.unprotect"));
			}

			@Override
			protected void protect(BackupEntry entry) {
				if (!entry.isProtected()) return;
				entry.setTag(null);
			}
		}

		private class Rename extends Protect {
			public Rename() {
				putValue(Action.NAME, Messages.getString("Action.rename"));
			}

			@Override
			protected void protect(BackupEntry entry) {
				if (!entry.isProtected()) return;
				// The input dialog is prefilled with the current tag; cancelling returns null and
				// the tag stays unchanged.
				String newName = UIUtility.showInputDialog(Rflow.mainFrame(), Messages.getString("Action.rename"), "",
						entry.getTag());
				if (newName == null) return;
				entry.setTag(newName);
			}
		}

		private class Remove extends LoggableAction {
			public Remove() {
				putValue(Action.NAME, Messages.getString("Action.remove"));
				putValue(Action.ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			public void action(ActionEvent arg0) {
				FlowModel model = model();
				if (model == null) return;

				// The lock is held only while the confirmation is built and shown, not during the
				// removal itself.
				LockFile lockFile = FlowBackupManager.getLockFile(model);
				try {
					lockFile.lock();
				} catch (IOException e2) {
					LOGGER.log(Level.SEVERE, "Failed to obtain backup lock.", e2);
					return;
				}

				BackupEntry[] entries = getSelectedEntries();
				try {
					String message = "";
					try {
						// The confirmation names the first selected entry by its date, or by its
						// file name when the date cannot be read.
						message = format.format(
								FlowBackupManager.getDate(FlowBackupManager.getFile(model, entries[0])));
					} catch (ParseException | IOException e) {
						message = entries[0].getFileName();
					}
					// Declining returns early; the finally block still releases the lock.
					if (!UIUtility.confirmDelete(Rflow.mainFrame(), entries.length, message))
						return;
				} finally {
					lockFile.release();
				}
				try {
					// Removal failures are only logged; the list is reloaded either way.
					FlowBackupManager.removeBackupFile(model, entries);
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Failed to remove backup file.", e);
				}
				refresh();
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips the intermediate events sent while a selection is still being dragged.
			if (e.getValueIsAdjusting()) return;
			int[] selected = list.getSelectedIndices();
			// Restore, Protect, Unprotect and Rename need exactly one selected row; Remove needs
			// at least one.
			boolean focusLost = selected.length == 0;
			boolean single = selected.length == 1;
			BackupEntry entry = null;
			if (single) entry = list.getModel().getElementAt(selected[0]);

			get(Restore.class).setEnabled(entry != null);
			get(Protect.class).setEnabled(entry != null && !entry.isProtected());
			get(Unprotect.class).setEnabled(entry != null && entry.isProtected());
			get(Rename.class).setEnabled(entry != null && entry.isProtected());
			get(Remove.class).setEnabled(!focusLost);
		}
	}

	/**
	 * Each call creates a separate view with its own event registrations; the dialog is non-modal,
	 * so the main window stays usable while it is open.
	 */
	public static void showDialog(Component component) {
		BackupView view = new BackupView();
		JOptionPane pane = new JOptionPane(view, JOptionPane.PLAIN_MESSAGE);
		pane.setOptions(new String[] { Messages.getString("Button.close") });
		JDialog dialog = pane.createDialog(component, view.getTitle());
		view.refresh();
		dialog.setResizable(true);
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	@Override
	public void onEvent(SimpleEvent event) {
		// Compares the exact class, so a subclass of BackupChangedEvent does not trigger a reload.
		if (event.getClass().equals(BackupChangedEvent.class)) {
			refresh();
		}
	}

	@Override
	public void activeViewChanged(ActiveViewEvent event) {
		// Null when the active view has no flow, which makes the refresh empty the list; the same
		// model as before causes no reload.
		FlowModel activeFileEdit = event.getActiveFileEdit(FlowModel.class);
		if (model == activeFileEdit) return;
		model = activeFileEdit;
		refresh();
	}
}
