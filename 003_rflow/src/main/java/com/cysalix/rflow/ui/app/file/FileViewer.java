/*
 * Hosts the FileView instances for one file inside a ViewSwitchPanel, together with Op, Edit and
 * Refresh toolbar actions. A refresh compares the file's current FileInfo with the one the views
 * were built for. If it is the same instance, the existing views just refresh. Otherwise they are
 * unloaded, new views are built from the classes FileViewMap returns, and they are loaded, laid
 * out and finally handed the file node or file. While displayable, the viewer listens to
 * FileManager item events: it auto-refreshes small text and image files and otherwise lights up
 * the Refresh icon. Becoming undisplayable unloads the views, forces a rebuild next time and saves
 * a session entry.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.FileViewerSessionEntry;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.SessionEntrySupplier;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.OpPopupMenu;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.ViewSwitchPanel;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.view.BasicFileNode;
import com.cysalix.rflow.ui.view.FileExplorer;
import com.cysalix.rflow.ui.view.ViewPosition;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Swing container that displays {@link FileView}.
 *
 * FileViewer can be thought of as a FileView holder.
 *
 */
public class FileViewer extends View implements ChangeListener, ItemEventHandler, SessionEntrySupplier {

	private static final Logger LOGGER = Logger.getLogger(FileViewer.class.getName());

	private BasicFileNode fileNode;
	private File file;

	/**
	 * The FileInfo that the current views were built for. It is compared by reference to decide
	 * between refreshing the views and rebuilding them.
	 */
	private FileInfo fileInfo;
	private List<FileView> views;

	private FileViewContainerActions actions = new FileViewContainerActions();
	private boolean actionButton = true; //Whether to show action buttons.

	/**
	 * Passed along when the Edit button is added to the toolbar.
	 */
	private boolean preview;
	private FileExplorer explorer;

	public FileViewer() {
		this.setClosable(true);
		actions.installActions(this, false, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public void setFileNode(BasicFileNode fileNode) {
		this.fileNode = fileNode;
		setFile(fileNode.getFile());
	}

	public BasicFileNode getFileNode() {
		return fileNode;
	}

	public void setFile(File file) {
		this.file = file;

		this.setIcon(FileUIUtility.getIcon(file));
		refresh();
	}

	public void clear() {
		setFile(null);
	}

	/**
	 * Whether to show buttons like refresh.
	 */
	public void setActionButton(boolean b) {
		this.actionButton = b;
	}

	public boolean isActionButton() {
		return actionButton;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setExplorer(FileExplorer explorer) {
		this.explorer = explorer;
	}

	public FileExplorer getExplorer() {
		return explorer;
	}

	@Override
	protected Object refreshWork() throws Exception {
		// An empty class list makes refreshWorkDone replace the views with nothing, leaving the
		// panel blank.
		if (file == null) {
			return new ArrayList<Class<? extends FileView>>(0);
		}
		FileInfo fInfo = FileInfos.getInstance().getFileInfo(file);
		// A null result tells refreshWorkDone to keep the existing views and only refresh them.
		if (fInfo == fileInfo) {
			return null; //Nothing to do.
		}
		return FileViewMap.getInstance().get(fInfo);
	}

	@Override
	protected void refreshWorkDone(Object param) {
		// The FileInfo is looked up again here because refreshWorkDone cannot see the one
		// refreshWork used.
		FileInfo fInfo = FileInfos.getInstance().getFileInfo(file);

		if (fInfo == fileInfo || param == null) {
			for (FileView view : views) {
				view.refresh();
			}
			actions.setRefreshActivated(false);
			return;
		}

		fileInfo = fInfo;

		unloadViews();

		// Each class needs a public constructor taking a FileExplorer. A class that fails to
		// construct is logged and skipped, and the rest still appear.
		List<?> viewClasses = (List<?>) param;
		views = new ArrayList<>(viewClasses.size());
		for (Object viewClass : viewClasses) {
			if (viewClass instanceof Class) {
				try {
					Class<?> cls = (Class<?>) viewClass;
					views.add((FileView) cls.getConstructor(FileExplorer.class).newInstance(getExplorer()));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Failed to create FileView: " + viewClass, e);
				}
			}
		}

		ViewSwitchPanel viewSwitch = null;
		if (!views.isEmpty()) {
			viewSwitch = new ViewSwitchPanel();
			Class<? extends FileView> preferredView = null;

			// Text files that TextFile classifies as "Separated Data" open on DataTextView.
			// Otherwise no preference is set and the selection check below falls back to the first
			// view.
			if (fInfo.isText()) {
				TextFile tFile = TextFile.get(file);
				if (tFile.getType().equals("Separated Data")) {
					preferredView = DataTextView.class;
				}
			}

			for (FileView view : views) {
				viewSwitch.addView(view);
				if (view.getClass().equals(preferredView)) {
					viewSwitch.setSelectedIndex(viewSwitch.getViewCount() - 1);
				}
			}

			if (viewSwitch.getSelectedIndex() < 0) {
				viewSwitch.setSelectedIndex(0);
			}

			// actions.update() must run first, because it rebuilds the Op popup and the Edit
			// enablement for the current file. The Edit button is added only when the file can be
			// edited.
			if (isActionButton()) {
				actions.update();
				Action action = actions.get(FileViewContainerActions.UINodeAction.class);
				viewSwitch.addToToolBar(action);

				Action edit = actions.get(FileViewContainerActions.EditAction.class);
				if (edit.isEnabled()) {
					viewSwitch.addToToolBar(edit, preview);
				}

				viewSwitch.addToToolBar(actions.get(FileViewContainerActions.Refresh.class));
			}
			viewSwitch.addChangeListener(this);
		}

		// Views load their content before the switch panel is attached to this container.
		for (FileView view : views) {
			view.loadFileView();
		}

		this.removeAll();
		if (viewSwitch != null) {
			this.add(viewSwitch, BorderLayout.CENTER);
		}

		revalidate();
		repaint();
		actions.setRefreshActivated(false);

		//After adding components
		if (fileNode != null) {
			for (FileView view : views) {
				view.setFileNode(fileNode);
			}
		}
		else if (file != null) {
			for (FileView view : views) {
				view.setFile(file);
			}
		}
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// Subscribes to file change events only while the viewer is on screen. The handler is
		// removed again when the viewer becomes undisplayable.
		FileManager.getInstance().addItemEventHandler(this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		FileManager.getInstance().removeItemEventHandler(this);

		unloadViews();
		// Unloaded views are rebuilt and loaded on the next refresh.
		fileInfo = null;

		//Save Session.
		this.saveSessionEntryToHistory();
	}

	private void unloadViews() {
		if (views != null) {
			for (FileView view : views) {
				view.unloadFileView();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void stateChanged(ChangeEvent e) {
		// Stores the chosen view class on the file's FileInfo, so the selection is remembered per
		// file.
		ViewSwitchPanel vs = (ViewSwitchPanel) e.getSource();
		FileInfo fInfo = FileInfos.getInstance().getFileInfo(file);
		fInfo.setLastViewSelection(vs.getSelectedComponent().getClass());
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void itemChanged(ItemEvent e) {
		// Only type 0 events are handled, and only for the file shown here. Other event types are
		// ignored.
		switch (e.getType()) {
		case 0:
			File f = FileManager.stringToFile(e.getName());
			if (f.equals(file)) {
				FileInfo fInfo = FileInfos.getInstance().getFileInfo(file);
				// Text files and files with an image extension refresh on their own when they are
				// under 5 × 1024 × 1024 = 5,242,880 bytes. Larger files, files whose size cannot
				// be read (size stays -1) and other types only get the Refresh icon highlighted.
				boolean auto = fInfo.isText() || fInfo.isExtensionAny(ImageView.EXTENSIONS);
				if (auto) {
					long fileSize = -1;
					try {
						fileSize = Files.size(file.toPath());
					} catch (Exception ignore) {
					}
					if (fileSize >= 0 && fileSize < 5 * 1024 * 1024) {
						refresh(); //Auto Refresh.
						break;
					}
				}
				actions.setRefreshActivated(true);
			}
			break;
		default:
			break;
		}
	}

	/////////////////////////////////////////////////////////////////
	private class FileViewContainerActions extends Actions {

		public FileViewContainerActions() {
			this.put(new UINodeAction());
			this.put(new EditAction());
			this.put(new Refresh());
		}

		private class UINodeAction extends LoggableAction {
			private JPopupMenu popupMenu;

			public UINodeAction() {
				this.putValue(Action.NAME, Messages.getString("Action.op"));
				this.putValue(Action.SMALL_ICON, Icons.getIcon("16/toolbar_go.png"));
			}

			@Override
			public void action(ActionEvent e) {
				Component button = (Component) e.getSource();
				popupMenu.show(button, 0, button.getHeight());
			}

			/**
			 * Builds the popup from the current Op tree node and the file wrapped as a
			 * transferable. With no file, or no menu items, the action is disabled.
			 */
			void update() {
				popupMenu = null;
				if(file != null) {
					FileTransferable transfer = new FileTransferable(Lists.newArrayList(file));
					popupMenu = OpPopupMenu.createPopupMenu(OpManager.getInstance().getCurrentTreeNode(), transfer, true);
				}
				if (popupMenu == null || popupMenu.getComponentCount() == 0) {
					popupMenu = null;
					setEnabled(false);
					return;
				}
				setEnabled(true);
			}
		}

		private class EditAction extends LoggableAction {

			public EditAction() {
				this.putValue(Action.NAME, Messages.getString("Action.edit"));
				this.putValue(Action.SMALL_ICON, Icons.getIcon("16/pencil.png"));
			}

			@Override
			public void action(ActionEvent e) {
				// When the viewer sits in the main flow pane, the editor opens at this viewer's
				// tab index. Anywhere else, -1 is passed.
				int index = -1;
				ViewTabbedPane tabbedPane = FileViewer.this.getParentTabbedPane();
				if (tabbedPane == Rflow.mainView().getDefaultFlowPane()) {
					index = tabbedPane.getIndexOfView(FileViewer.this.getRootView());
				}
				Rflow.actions().openFileEditView(WorkingDirectory.toAbsolutePath(file).toPath(), null, true, index, ViewPosition.MAIN);
				// Closes this viewer tab once the editor has opened.
				FileViewer.this.closeTab();
			}

			void update() {
				setEnabled(FileEditViewFactory.getInstance().canEdit(file));
			}
		}

		private class Refresh extends LoggableAction {

			public Refresh() {
				this.putValue(Action.NAME, Messages.getString("Action.refresh"));
				this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
				// Starts greyed. The action stays enabled; only the icon signals that a change is
				// waiting.
				setActivatedIcon(false);
			}

			@Override
			public void action(ActionEvent e) {
				FileViewer.this.refresh();
			}

			/**
			 * The inactive state uses the look-and-feel's disabled rendering of the same icon.
			 */
			private void setActivatedIcon(boolean activated) {
				ImageIcon icon = Icons.getIcon("16/update.png");
				this.putValue(Action.SMALL_ICON, activated ? icon : UIManager.getLookAndFeel().getDisabledIcon(null, icon));
			}

		}

		/////////////////////////////////////////////////////////////////
		public void update() {
			UINodeAction uiNodeAction = (UINodeAction) get(UINodeAction.class);
			uiNodeAction.update();

			EditAction edit = (EditAction) get(EditAction.class);
			edit.update();
		}

		public void setRefreshActivated(boolean b) {
			Refresh refresh = (Refresh) get(Refresh.class);
			refresh.setActivatedIcon(b);
		}
	}

	///////////////////////////////////////////////////////////
	@Override
	public String getTitle() {
		return file == null ? "" : file.getName();
	}

	@Override
	public Object getKey() {
		// An empty string is the key when no file is set.
		return file == null ? "" : file;
	}

	@Override
	public SessionEntry getSessionEntry(boolean forHistory) {
		if (file == null) {
			return null;
		}
		return new FileViewerSessionEntry(Rflow.project(), file, getViewPosition(), this.isShowing(), getIcon());
	}
}
