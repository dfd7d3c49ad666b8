/*
 * Shows the views for one file in a closable View. refreshWork collects the FileView classes from
 * FileViewMap whose static isViewable(FileInfo) returns true. refreshWorkDone builds them, shows a
 * single view directly or several in a ViewSwitchPanel, loads them and then hands them the file.
 * Views are unloaded on each refresh and when the container becomes undisplayable, and loaded
 * again when it becomes displayable. The shown view class is recorded in the file's FileInfo.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.ui.common.util.ViewSwitchPanel;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileViewContainer extends View implements ChangeListener {
private static final Logger LOGGER = Logger.getLogger(FileViewContainer.class.getName());

	private File file;
	private List<FileView> views;

	public FileViewContainer(File file){
		// setFile calls refresh, so view selection already starts during construction.
		setFile(file);
		setClosable(true);
	}

	public void setFile(File file){
		this.file = file;
		refresh();
	}

	@Override
	public String getTitle() {
		return file == null ? "" : file.getName();
	}

	private static boolean isViewable(
			Class<? extends FileView> viewClass, FileInfo fileInfo){
		try {
			Method method = viewClass.getMethod("isViewable", FileInfo.class);
			// Any reflection failure, such as a missing static method, counts as not viewable.
			return (Boolean)method.invoke(null, fileInfo);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	@Override
	protected Object refreshWork() throws Exception {
		// A null file leaves this list empty, so the container ends up showing nothing.
		List<Class<?>> viewClasses = new ArrayList<>();

		if(file != null){
			FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file);
			List<Class<? extends FileView>> fileViewClasses =
				FileViewMap.getInstance().get(fileInfo);

			for (Class<? extends FileView> viewClass: fileViewClasses) {
				if (isViewable(viewClass, fileInfo) == false)
					continue;

				viewClasses.add(viewClass);
			}
		}
		return viewClasses;
	}

	@Override
	protected void refreshWorkDone(Object workDone) {
		FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file);

		// The old views are unloaded before the list is replaced.
		unloadViews();

		List<?> viewClasses = (List<?>)Utility.cast(workDone);
		views = new ArrayList<>(viewClasses.size());
		for (Object obj: viewClasses) {
			if (obj instanceof Class) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends FileView> viewClass =
						(Class<? extends FileView>)Utility.cast(obj);

					// A class needs a public no-arg constructor; if construction fails, it is
					// logged and skipped, so views can be shorter than the class list.
					views.add(viewClass.newInstance());
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}

		View head;

		if (views.isEmpty()) {
			head = null;
		}
		else if (views.size() == 1) {
			head = views.get(0);
			// With a single view there is no switch panel to report a change, so the selection is
			// recorded here.
			fileInfo.setLastViewSelection(head.getClass());
		}
		else {
			ViewSwitchPanel panel = new ViewSwitchPanel();
			Class<?> selection = null;

			// Separated-data text opens on DataTextView when it is among the views.
			if (fileInfo.isText()) {
 				String type = fileInfo.getTextInfo().getType();
 				if (type.equals("Separated Data")) {
 					selection = DataTextView.class;
 				}
			}
				
			for (FileView fileView: views) {
				panel.addView(fileView);
				if (fileView.getClass().equals(selection))
					panel.setSelectedIndex(panel.getViewCount() - 1);
			}

			// If no view matched the preferred class, the first view is selected.
			if (panel.getSelectedIndex() < 0)
				panel.setSelectedIndex(0);

			// The listener is added only after the initial selection, so that selection is not
			// recorded in FileInfo.
			panel.addChangeListener(this);
			head = panel;
		}

		// Each new view is loaded before setFile, so it sets up its handlers.
		for (FileView fileView: views) {
			fileView.loadFileView();
		}

		removeAll();
		if (head != null)
			add(head, BorderLayout.CENTER);
		revalidate();
		repaint();

		// The file goes to the views only after they are loaded and placed in the component tree.
		if (file != null) {
			for (FileView fileView: views) {
				fileView.setFile(file);
			}
		}
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		if (views != null) {
			for (FileView view: views) {
				// The same view instances are loaded again; they were unloaded when the container
				// became undisplayable.
				view.loadFileView();
			}
		}
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		unloadViews();
	}

	private void unloadViews() {
		if (views != null) {
			for (FileView view: views) {
				view.unloadFileView();
			}
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The only source is the panel registered in refreshWorkDone.
		ViewSwitchPanel panel = (ViewSwitchPanel)e.getSource();
		FileInfo info = FileInfos.getInstance().getFileInfo(file);
		info.setLastViewSelection(panel.getSelectedComponent().getClass());
	}
}
