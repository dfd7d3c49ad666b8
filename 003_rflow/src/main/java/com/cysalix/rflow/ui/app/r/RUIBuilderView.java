/*
 * Provides an editor view for an R add-on UI definition: the model's widget tree fills the center,
 * and a toolbar holds save, save-as drop-down and test buttons. While displayable, the view
 * listens to model value changes and enables or disables those actions from the model's validation
 * state. Saving validates the model, picks or confirms a YAML file under the custom UI folder, and
 * writes it. It then pushes a rebuilt add-on operation to the operation manager and notifies
 * change handlers. The test action builds an operation from the current model and opens it as a
 * tab or a dialog, depending on a developer setting.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.CompoundValueError;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.OpPagesView;
import com.cysalix.rflow.node.ui.OpTabPagesView;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.FileFilterFactory;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.MyFileFilter;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileEditView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JToolBar;

import org.apache.commons.io.FileUtils;

public class RUIBuilderView extends FileEditView implements ValueChangeEventHandler {

	public RUIBuilderView() {
		this(new RAddonBuilderModel(null));
	}

	public RUIBuilderView(RAddonBuilderModel model) {
		super(model);
		setIcon(Icons.getOverlaidIcon(Icons.getIcon("16/brick.png"), "16/pencil.png", 10, 7, 6));
		
		// Registers the test action under TEST before loadContent or refreshActionState look it up
		// in the action map.
		getActionMap().put(TEST, new Test());
	}

	@Override
	public Object getKey() {
		final File file = getFileEdit().getFile();
		return (file == null) ? getFileEdit() : file;
	}
	
	@Override
	public RAddonBuilderModel getFileEdit() {
		return (RAddonBuilderModel)super.getFileEdit();
	}

	@Override
	protected void loadContent() {
		RAddonBuilderModel model = getFileEdit();
		
		// The factory result is cast to JComponent, so the widget created for this model must be a
		// Swing component.
		add((JComponent)WidgetFactory.getInstance().create(model), BorderLayout.CENTER);
		
		// Sets the initial enabled state now, because value-change events only arrive after
		// viewDidBecomeDisplayable registers this view as a handler.
		refreshActionState();
		
		final JToolBar toolBar = new JToolBar();
		toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.SAVE"), false));
		// Keeps the drop-down button so doSave can show it once the model is no longer new; for a
		// new model it starts hidden.
		dropDown = toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.SAVE_AS_DROP_DOWN"), false));
		dropDown.setVisible(!model.isNew());
		
		toolBar.add(UIUtility.createToolbarButton(getActionMap().get(TEST), false));
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);
	}
	
	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// Registration is paired with removal in viewDidBecomeUndisplayable, so a hidden view no
		// longer reacts to model changes.
		getFileEdit().addEventHandler(this);
	}
	
	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		getFileEdit().removeEventHandler(this);
	}

	@Override
	protected boolean doSave(boolean chooseFile) throws IOException {
		ValidationContext vc = getFileEdit().getValidationContext();
		
		// Saving is refused when validation reports an error and the context does not report
		// containing no error; at most 4 errors are combined into the IOException message.
		if (vc.isError() && !vc.containsNoError()) {
			CompoundValueError compound = new CompoundValueError(null, vc.getAllErrors(4));
			throw new IOException(compound.getMessage(true, true));
		}

		RAddonBuilderModel model = getFileEdit();
		File file = model.getFile();
		
		// A model with no file always goes through the chooser.
		if (file == null) chooseFile = true;
		
		// The custom UI folder is created on demand, because the chooser starts in it.
		File dir = UserFolder.getCustomUIDir();
		if (!dir.exists()) {
			FileUtils.forceMkdir(dir);
		}
		
		// Loops until a target is settled. A chooser cancel, or a cancelled external-edit check,
		// returns false without writing. Saving to the model's own file asks checkExternalEdit:
		// true proceeds, and false forces the chooser on the next pass. A different chosen file
		// proceeds at once.
		for (;;) {
			if (chooseFile) {
				JFileChooser fs = new JFileChooser(dir);
				fs.setDialogTitle(Messages.getString("Message.save"));
				MyFileFilter filter = FileFilterFactory.createYamlFileFilter();
				fs.addChoosableFileFilter(filter);
				fs.setFileFilter(filter);

				// Suggests a name built from the model title passed through toLegalFileName, with
				// ".yaml" appended, inside the custom UI folder.
				fs.setSelectedFile(new File(dir, FileUtility.toLegalFileName(model.getTitle()) + ".yaml"));
				file = UIUtility.chooseSaveFile(fs, this);
				if (file == null) {
					return false;
				}
			}
			
			if (!chooseFile || file.equals(model.getFile())) {
				Boolean ret = checkExternalEdit();
				if (ret == null) {	//canceled
					return false;
				} else if (ret) {
					break;
				}
			} else {	// a different file was chosen
				break;
			}
			chooseFile = true;	// file is saved by other application. save as in the next iteration.
		}
		
		// Writes through safeSave using the absolute path and the project temp directory; the
		// model's file is only updated after this returns without an exception.
		model.safeSave(WorkingDirectory.toAbsolutePath(file).toPath(), Rflow.project().getTempDir().toPath());
		model.setFile(file);
		
		// Rebuilds the add-on operation under the saved file's name so the operation manager holds
		// the saved definition.
		RAddonOpData data = model.getModelData(file.getName());
		OpManager.getInstance().updateAddonModel(new RAddonOp(data));
		
		// Handlers are notified only after the file and the registered operation are updated.
		changeEventSupport.dispatchEvent();
		dropDown.setVisible(!model.isNew());
		
		getFileEdit().dispatchFileEditEvent(3);
		return true;
	}
	
	private static final String TEST = "RUIBuilderView.TEST";
	
	/**
	 * Set in loadContent and used by doSave, so a save assumes the content has been loaded.
	 */
	private Component dropDown;
	
	private class Test extends LoggableAction {
		public Test() {
			putValue(Action.NAME, Messages.getString("Action.test"));
		}

		@Override
		public void action(ActionEvent e) {
			// Builds a throwaway operation from the current model, with an empty name, and loads
			// its resources before showing it.
			RAddonOpData data = getFileEdit().getModelData("");
			RAddonOp op = new RAddonOp(data);
			op.loadResource();
			
			// "tab", "left bottom tab" and any unknown value open a new tab in the main flow pane;
			// "dialog" opens a non-modal 700x700 dialog owned by the main frame.
			switch (Rflow.develSettings().getValue(DevelSettings.UINODE_WINDOW)) {
			case "tab":
			case "left bottom tab":
			default:
				Rflow.mainView().getDefaultFlowPane().openView(
						new TestPagesView(op), ViewOpenType.OPEN_NEW, true);
				break;
			case "dialog":
				TestPagesDView testView = new TestPagesDView(op);
				JDialog dialog = testView.createDialog(Rflow.mainFrame(), testView.getTitle(), false, new Dimension(700, 700));
				// The dialog only takes the view icon when it is an ImageIcon, since setIconImage
				// needs an Image.
				if (testView.getIcon() != null && testView.getIcon() instanceof ImageIcon) {
					dialog.setIconImage(((ImageIcon)testView.getIcon()).getImage());
				}
				dialog.setVisible(true);
				break;
			}
		}
	}
	
	
	/**
	 * Test tab view: the title gets the test label appended, and addEnabled returns false.
	 */
	private class TestPagesView extends OpTabPagesView {
		public TestPagesView(Operation op) {
			super(op, null);
		}
		
		@Override
		public String getTitle() {
			String s = super.getTitle();
			return s + " (" + Messages.getString("Action.test") + ")";
		}

		@Override
		protected boolean addEnabled() {
			return false;
		}
	}
	
	/**
	 * Dialog variant of the test view, with the same title suffix and addEnabled returning false.
	 */
	private class TestPagesDView extends OpPagesView {
		public TestPagesDView(Operation op) {
			super(op, null);
		}
		
		@Override
		public String getTitle() {
			String s = super.getTitle();
			return s + " (" + Messages.getString("Action.test") + ")";
		}

		@Override
		protected boolean addEnabled() {
			return false;
		}
	}

	/**
	 * Handlers registered here are notified after each successful save.
	 */
	private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);
	

	public void addChangeEventHandler(ChangeEventHandler handler) {
		changeEventSupport.addEventHandler(handler);
	}

	public void removeChangeEventHandler(ChangeEventHandler handler) {
		changeEventSupport.removeEventHandler(handler);
	}
	
	
	@Override
	public void valueChanged(ValueChangeEvent event) {
		refreshActionState();
	}
	
	/**
	 * SAVE, SAVE_AS, the save-as drop-down and TEST are all enabled only while validation reports
	 * no error.
	 */
	private void refreshActionState() {
		boolean isError = getFileEdit().getValidationContext().isError();
		getActionMap().get("FileEditView.SAVE").setEnabled(!isError);
		getActionMap().get("FileEditView.SAVE_AS").setEnabled(!isError);
		getActionMap().get("FileEditView.SAVE_AS_DROP_DOWN").setEnabled(!isError);
		getActionMap().get(TEST).setEnabled(!isError);
	}
}
