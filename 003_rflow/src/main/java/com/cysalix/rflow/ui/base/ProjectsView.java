/*
 * Builds the start page that is shown in a modal dialog. It offers a list of leftover quick-start
 * projects that can still be locked, buttons for quick start, new project, folder selection and
 * import, and a bookmark tree with a preview of the selected project. Every project-changing
 * action runs through projectAction, which hides the window while the action runs, disposes it on
 * success and shows it again on failure. The tree field is created first in the constructor
 * because ProjectsActions and PreviewPanel both attach listeners to it while they are being built.
 * Closing the dialog while the current project is still the dummy one triggers quick start.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowActions;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LockFile;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.SideBorder;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;

/**
 * Start page, shows the bookmarked projects and enables the creation of new
 * projects.
 * 
 */
public class ProjectsView extends View implements ItemListener {
	/**
	 * Bookmark tree. It must exist before actions and the preview panel are built, because both
	 * register listeners on it in their constructors.
	 */
	private ProjectTree tree;
	private ProjectsActions actions;

	public ProjectsView(final ProjectsManager manager) {
		setIconOnly(true);
		setIcon(Icons.getIcon("16/package.png"));
		// The anonymous subclass sends tree-initiated opening through projectAction, so a
		// successful open disposes this window and a failed one shows it again; flow actions are
		// disabled in this view.
		tree = new ProjectTree(manager, manager.getProjectsTreeModel()) {
			public boolean openSelectedProject() {
				return projectAction(() -> super.openSelectedProject());
			}

			protected boolean isFlowActionEnabled() {
				return false;
			}
		};

		// Must come after tree is assigned, because the ProjectsActions constructor listens to the
		// tree's open action.
		actions = new ProjectsActions();

		// The initial checkbox state comes from the settings, and itemStateChanged writes every
		// toggle back.
		JCheckBox restoreChk = new JCheckBox(Messages.getString("StartPage.restore_session"),
				Rflow.settings().getValue(Settings.RESTORE_SESSION));
		restoreChk.addItemListener(this);

		// Null when no usable leftover project remains; the quick start section then has only its
		// title row and button.
		JPanel quickProjectList = createQuickStartList();

		// Two columns: buttons on the left, then a growing description column after a 15 px gap;
		// title rows span both columns.
		setLayout(new MigLayout("insets 10, fill, gapy 10", "[]15[grow]"));
		layoutTitleAndAction(actions.get(ProjectsActions.QuickStart.class));
		if (quickProjectList != null)
			add(quickProjectList, "span 2, gapleft 20, growx, wrap");
		layoutTitleAndAction(actions.get(ProjectsActions.NewProject.class));

		layoutTitle(Messages.getString("StartPage.bookmark"));
		add(new JLabel(Messages.getString("StartPage.bookmark_description")), "span 2, gapleft 20, growx, wrap");
		add(createOpenTree(), "span 2, gapleft 20, grow, wrap");
		// The extra 30 px indents the checkbox further than the tree above it.
		add(restoreChk, "span 2, gapleft 20+30, growx, wrap");

		layoutTitleAndAction(Messages.getString("StartPage.other_projects"),
				actions.get(ProjectsActions.SelectFolder.class));
		layoutAction(actions.get(ProjectsActions.Import.class));
	}

	private JPanel createQuickStartList() {

		// creates a list for the quick start projects (crashed projects)

		List<File> crashedProjects = Project.getAndCleanUpNewProjects();
		// An explicit iterator is needed so entries can be removed while looping.
		Iterator<File> crashedIt = crashedProjects.iterator();
		while (crashedIt.hasNext()) {
			File project = crashedIt.next();
			LockFile lf = LockFile.createLockFile(project);
			// A project whose lock cannot be obtained is dropped from the list, so it is not
			// offered here.
			if (!lf.canObtainLock()) {
				crashedIt.remove();
			}
		}

		// Null tells the constructor to add no list.
		if (crashedProjects.isEmpty())
			return null;
		
		List<QuickProjectEntry> quickProjects = new ArrayList<QuickProjectEntry>();
		for (File file : crashedProjects)
			quickProjects.add(new QuickProjectEntry(file));

		// Sorted newest first, by QuickProjectEntry.compareTo.
		Collections.sort(quickProjects);

		DefaultListModel<QuickProjectEntry> model = new DefaultListModel<QuickProjectEntry>();
		for (QuickProjectEntry pe : quickProjects)
			model.addElement(pe);
		JList<QuickProjectEntry> list = new JList<QuickProjectEntry>(model);
		list.setCellRenderer(new QuickProjectRenderer());
		list.addMouseListener(new ListMouseHandler());

		// A separate renderer with placeholder text measures the height of one row, and the list's
		// minimum height is three rows; a row height of 20 px gives a minimum of 60 px.
		QuickProjectRenderer cellRenderer = new QuickProjectRenderer();
		cellRenderer.setText("DUMMY");
		int preferredListHeight = cellRenderer.getPreferredSize().height * 3;

		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setMinimumSize(new Dimension(scrollPane.getPreferredSize().width, preferredListHeight));

		ListActions listActions = new ListActions(list);

		JToolBar toolBar = new JToolBar(SwingConstants.VERTICAL);
		toolBar.setFloatable(false);

		toolBar.add(listActions.get(ListActions.Open.class));
		toolBar.add(listActions.get(ListActions.Remove.class));

		// Each selection change refreshes which toolbar buttons are enabled.
		list.addListSelectionListener(listActions);

		JPanel listPanel = new JPanel(new BorderLayout());

		listPanel.add(new JLabel(Messages.getString("StartPage.quick_start_crashed")), BorderLayout.NORTH);
		listPanel.add(scrollPane, BorderLayout.CENTER);
		listPanel.add(toolBar, BorderLayout.WEST);

		return listPanel;
	}

	/**
	 * A left-button double click opens the clicked quick-start project as a saved quick-start
	 * project, which is a different call from the toolbar's Open.
	 */
	private class ListMouseHandler extends MouseAdapter {
		public void mouseReleased(MouseEvent e) {
			if (!UIUtility.isLeftMouseButton(e))
				return;

			if (e.getClickCount() != 2)
				return;

			JList<QuickProjectEntry> list = Utility.cast(e.getSource());
			List<QuickProjectEntry> selectedEntries = list.getSelectedValuesList();

			// sanity check
			if (selectedEntries == null || selectedEntries.size() != 1)
				return;

			// Nothing happens if the entry is already the current project; a dummy current project
			// never counts as a match.
			if (!Rflow.project().isDummyProject() && Rflow.project().getLocation().equals(selectedEntries.get(0).location))
				return;

			// The wait cursor is restored in finally, so it is reset even if opening throws.
			Cursor oldCursor = list.getCursor();
			list.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				Rflow.getInstance().getActions().openSavedQuickStartProject(selectedEntries.get(0).location);
			} finally {
				list.setCursor(oldCursor);
			}

			// Reached only if opening returned without throwing.
			close();
		}
	}

	/**
	 * Open and Remove actions for the leftover-project list; their enabled state follows the list
	 * selection.
	 */
	private class ListActions extends Actions implements ListSelectionListener {

		private JList<QuickProjectEntry> list;

		public ListActions(JList<QuickProjectEntry> list) {
			this.list = list;
			put(new Open());
			put(new Remove());

			// At construction nothing is selected, so both actions start disabled.
			refreshEnabled();
		}

		private class Open extends LoggableAction {
			public Open() {
				putValue(Action.SMALL_ICON, Icons.getIcon("16/folder.png")); //$NON-NLS-1$
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("Action.open")); //$NON-NLS-1$
			}

			public void action(ActionEvent e) {
				List<QuickProjectEntry> selectedEntries = list.getSelectedValuesList();

				// sanity check
				if (selectedEntries == null || selectedEntries.size() != 1)
					return;

				// Same current-project check as the double-click handler; the window is closed
				// only when a project was actually opened.
				if (Rflow.project().isDummyProject() || !Rflow.project().getLocation().equals(selectedEntries.get(0).location)) {
					Rflow.getInstance().getActions().openProject(selectedEntries.get(0).location, true);
					close();
				}
			}
		}

		private class Remove extends LoggableAction {
			public Remove() {
				putValue(Action.SMALL_ICON, Icons.getIcon("16/delete.png")); //$NON-NLS-1$
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("Action.remove")); //$NON-NLS-1$
			}

			public void action(ActionEvent e) {
				@SuppressWarnings("unchecked")
				DefaultListModel<QuickProjectEntry> model = (DefaultListModel<QuickProjectEntry>) list.getModel();

				int[] selection = list.getSelectedIndices();
				// Removes from the highest index down, so each removal leaves the lower indices
				// still valid. With a selection of [1, 3], index 3 is removed first and then 1.
				// Each removed entry's directory is deleted from disk, and errors are ignored.
				for (int i = selection.length - 1; i >= 0; i--) {
					QuickProjectEntry qpe = model.remove(selection[i]);
					FileUtils.deleteQuietly(qpe.location);
				}
			}
		}

		/**
		 * Open needs exactly one selected entry, while Remove works on one or more.
		 */
		private void refreshEnabled() {
			int[] selection = list.getSelectedIndices();
			get(Open.class).setEnabled(selection.length == 1);
			get(Remove.class).setEnabled(selection.length > 0);
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a drag selection are skipped; only the final selection
			// refreshes the buttons.
			if (e.getValueIsAdjusting())
				return;

			refreshEnabled();
		}
	}

	/**
	 * Places the tree in a scroll pane with the preview underneath, and a vertical toolbar on the
	 * west holding open plus the tree's own add and remove actions.
	 */
	private Component createOpenTree() {
		JScrollPane treePane = new JScrollPane(tree);
		PreviewPanel previewPanel = new PreviewPanel();
		JPanel middlePanel = new JPanel(new BorderLayout());
		middlePanel.add(treePane, BorderLayout.CENTER);
		middlePanel.add(previewPanel, BorderLayout.SOUTH);

		JToolBar toolBar = new JToolBar(SwingConstants.VERTICAL);
		toolBar.setFloatable(false);
		toolBar.add(actions.get(ProjectsActions.OpenProject.class));
		toolBar.add(tree.getAction("ACTION_ADD"));
		toolBar.add(tree.getAction("ACTION_REMOVE"));

		JPanel treeContainer = new JPanel(new BorderLayout());
		treeContainer.add(middlePanel, BorderLayout.CENTER);
		treeContainer.add(toolBar, BorderLayout.WEST);
		return treeContainer;
	}

	private void layoutTitleAndAction(Action action) {
		// The title is the action's NAME value, so the action must have a String name.
		layoutTitleAndAction((String) action.getValue(Action.NAME), action);
	}

	private void layoutTitleAndAction(String title, Action action) {
		layoutTitle(title);
		layoutAction(action);
	}

	/**
	 * One row: the action button in the first column, and its short description in the growing
	 * second column, followed by a wrap.
	 */
	private void layoutAction(Action action) {
		String text = (String) action.getValue(Action.SHORT_DESCRIPTION);
		add(new JButton(action), "gapleft 20");
		add(new JLabel(text), "growx, wrap");
	}

	private void layoutTitle(String title) {
		// A trailing "..." is dropped from titles, so "Import..." becomes "Import".
		if (title.endsWith("..."))
			title = title.substring(0, title.length() - "...".length());
		JLabel titleLabel = new JLabel(title);
		titleLabel.setForeground(Color.BLUE);
		// split 2 puts the label and a growing separator in one cell that spans both columns.
		add(titleLabel, "span 2, split 2");
		add(new JSeparator(), "growx, wrap");
	}

	/**
	 * Creates the modal start-page dialog around a new view. DISPOSE_ON_CLOSE makes windowClosed
	 * fire both for the close button and for close() calls.
	 */
	public static JDialog createDialog(Window parent, final ProjectsManager manager) {
		final ProjectsView view = new ProjectsView(manager);
		JDialog dialog = new JDialog(parent, Messages.getString("StartPage.title"));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModal(true);
		dialog.add(view);
		dialog.setSize(600, 600);
		dialog.setLocationRelativeTo(parent);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// If no real project was opened by the time the dialog closes, the QuickStart
				// action runs, which still asks to save first.
				if (Rflow.project().isDummyProject()) {
					view.actions.doAction(ProjectsActions.QuickStart.class);
				}
			}
		});
		return dialog;
	}

	public void addBookmark(String url) {
		tree.addBookmark(url);
	}

	/**
	 * Does nothing while the view is not inside a window.
	 */
	private void setWindowVisible(boolean b) {
		Window w = SwingUtilities.windowForComponent(this);
		if (w != null)
			w.setVisible(b);
	}

	/**
	 * Disposing the window fires the windowClosed listener added in createDialog.
	 */
	private void close() {
		Window w = SwingUtilities.windowForComponent(this);
		if (w != null)
			w.dispose();
	}

	/**
	 * Executes the given action
	 * 
	 * @param action
	 * @return true if successful.
	 */
	public boolean projectAction(Supplier<Boolean> action) {
		// The window is hidden and the main frame shows a wait cursor while the action runs; the
		// cursor is reset in finally even if the action throws.
		setWindowVisible(false);
		Rflow.mainFrame().setWaitingCursor(true);
		try {
			if (!action.get()) {
				// On failure the window is shown again only after the current event has been
				// handled, and false is returned.
				SwingUtilities.invokeLater(() -> setWindowVisible(true));
				return false;
			}

			// On success the window is disposed, which fires the dialog's windowClosed check.
			close();
			return true;
		} finally {
			Rflow.mainFrame().setWaitingCursor(false);
		}
	}

	/**
	 * Actions of the start page itself, keyed by class so layout code can fetch them with get.
	 */
	private class ProjectsActions extends Actions implements PropertyChangeListener {
		public ProjectsActions() {
			put(new NewProject());
			put(new QuickStart());
			put(new OpenProject());
			put(new Close());
			put(new SelectFolder());
			put(new Import());
			
			// Mirrors the enabled state of the tree's open action onto OpenProject, through
			// propertyChange.
			tree.getAction("ACTION_OPEN_PROJECT").addPropertyChangeListener(this);
		}

		private class QuickStart extends LoggableAction {

			public QuickStart() {
				putValue(Action.NAME, Messages.getString("StartPage.quick_start"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/lightning.png"));
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("StartPage.quick_start_description"));
			}

			@Override
			public void action(ActionEvent e) {
				// Cancelling the save prompt returns false, so projectAction shows the window
				// again.
				projectAction(() -> {
					if (!Rflow.getInstance().getActions().askSave())
						return false;

					Rflow.getInstance().loadEmptyProject(true);
					return true;
				});
			}
		}

		private class NewProject extends LoggableAction {
			public NewProject() {
				// Takes the name and icon from the main NEW_PROJECT action so both look the same;
				// only the description is specific to the start page.
				Action mainAction = Rflow.getInstance().getActions().get("NEW_PROJECT");
				putValue(Action.NAME, mainAction.getValue(Action.NAME));
				putValue(Action.SMALL_ICON, mainAction.getValue(Action.SMALL_ICON));
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("StartPage.new_project_description"));
			}

			@Override
			public void action(ActionEvent e) {
				projectAction(() -> Rflow.getInstance().getActions().newProject());
			}
		}

		private class OpenProject extends LoggableAction {
			public OpenProject() {
				putValue(Action.NAME, Messages.getString("Action.open"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/folder.png"));
				putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
				// Starts disabled and is enabled only through propertyChange, when the tree's open
				// action becomes enabled.
				setEnabled(false);
			}

			@Override
			public void action(ActionEvent e) {
				tree.openSelectedProject();
			}
		}

		private class Close extends LoggableAction {
			public Close() {
				putValue(Action.NAME, Messages.getString("Button.close"));
			}

			@Override
			public void action(ActionEvent e) {
				close();
			}
		}

		private class SelectFolder extends LoggableAction {
			public SelectFolder() {
				putValue(Action.NAME, Messages.getStringWithDots("StartPage.select_folder"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/folder.png"));
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("StartPage.select_folder_description"));
			}

			@Override
			public void action(ActionEvent e) {
				projectAction(() -> {
					if (!Rflow.getInstance().getActions().askSave())
						return false;


					// The directory chooser starts in the default working directory. A null
					// result, meaning no directory was chosen, returns false and shows the window
					// again.
					File selected = UIUtility.chooseDirFx(SwingUtilities.windowForComponent(ProjectsView.this),
							Rflow.settings().getDefaultWorkingDir());

					if (selected == null)
						return false;

					// A directory that is not a project shows an error and returns false, which
					// keeps the start page open.
					if (!Project.isProject(selected)) {
						UIUtility.showErrorDialog(ProjectsView.this,
								"Selected Directory doesn't contain a project information.");
						return false;
					}

					return Rflow.getInstance().getActions().openProject(selected, true);
				});
			}
		}

		private class Import extends LoggableAction {
			public Import() {
				putValue(Action.NAME, Messages.getStringWithDots("Action.import"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/saved_imports.png"));
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("StartPage.import_description"));
			}

			@Override
			public void action(ActionEvent e) {
				projectAction(() -> {
					// As with the other actions, the user is asked to save the current project
					// before the import runs.
					RflowActions actions = Rflow.getInstance().getActions();
					if (!actions.askSave())
						return false;
					return actions.importProject();
				});
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only changes to "enabled" are forwarded; other property changes of the tree action
			// are ignored.
			if ("enabled".equals(evt.getPropertyName()))
				get(OpenProject.class).setEnabled((Boolean) evt.getNewValue());
		}
	}

	/**
	 * Shows the name and path of the single selected bookmark project, and shows nothing
	 * otherwise.
	 */
	private class PreviewPanel extends SwitchPanel implements TreeSelectionListener {
		private StrKey pathKey;
		private WidgetNode widgetNode;

		public PreviewPanel() {
			StrKey nameKey = StrKey.builder(Project.KEY_NAME.getId(), Messages.getString("StartPage.name")).setFixed(true)
					.build();

			// The path does not come from the project file; valueChanged fills it in from the
			// node's file location.
			pathKey = StrKey.builder("path", Messages.getString("StartPage.path")).setFixed(true).build();

			widgetNode = new PanelWidgetNode().addKeys(nameKey).addKeys(pathKey);

			tree.addTreeSelectionListener(this);

			setBorder(new CompoundBorder(new SideBorder(14, SubstanceUI.COLOR_BORDER),
					new EmptyBorder(2, 2, 2, 2)));

			// A widget for an empty project is built only to measure its size; the panel reserves
			// that height plus 4 px, so it keeps its height whether or not a preview is shown.
			Component widget = WidgetFactory.getInstance().create(Project.createEmptyProject(), widgetNode);
			setPreferredSize(new Dimension(widget.getPreferredSize().width, widget.getPreferredSize().height + 4));

			// Starts with empty content until a tree selection arrives.
			setProject(null);
		}

		/**
		 * A null project sets null content, which clears the preview.
		 */
		private void setProject(Project project) {
			Component previewWidget = null;
			if (project != null)
				previewWidget = WidgetFactory.getInstance().create(project, widgetNode);

			set(previewWidget);
		}

		public void valueChanged(TreeSelectionEvent event) {
			Project previewProject = null;
			// A preview is built only when exactly one node is selected and it is a project; any
			// other selection clears it.
			if (tree.getSelectionCount() == 1) {
				ProjectNode node = (ProjectNode) tree.getSelectionPath().getLastPathComponent();
				if (node.isProject()) {
					File location = node.getFile();
					previewProject = Project.createProject(location);
					try {
						previewProject.loadProjectFile();
						previewProject.putValue(pathKey, location.getAbsolutePath());
					} catch (IOException e) {
						previewProject = null;
					}
				}
			}
			setProject(previewProject);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Each toggle is written to the RESTORE_SESSION setting at once.
		JCheckBox cb = (JCheckBox) e.getSource();
		Rflow.settings().putValue(Settings.RESTORE_SESSION, cb.isSelected());
	}

	private static class QuickProjectRenderer extends SubstanceDefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The superclass call applies the selection and focus styling; then the text is
			// replaced with the folder name followed by its formatted modification time in
			// parentheses.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			QuickProjectEntry entry = (QuickProjectEntry) value;
			setText(entry.location.getName() + " (" + entry.lastModeifedDate + ")");

			return this;
		}

	}

	/**
	 * Leftover-project entry whose modification time is read once at construction, so later
	 * changes on disk are not reflected in sorting or display.
	 */
	private static class QuickProjectEntry implements Comparable<QuickProjectEntry> {
		private File location;
		private long lastModified;
		String lastModeifedDate;

		public QuickProjectEntry(File location) {
			this.location = location;
			// File.lastModified returns 0 for a missing file, which sorts the entry last.
			lastModified = location.lastModified();
			lastModeifedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
		}

		@Override
		public int compareTo(QuickProjectEntry o) {
			// Reverse order by time: a newer entry compares as smaller, so the sort puts it first;
			// equal times compare as 0.
			if (lastModified > o.lastModified)
				return -1;
			if (lastModified < o.lastModified)
				return 1;
			return 0;
		}
	}

}
