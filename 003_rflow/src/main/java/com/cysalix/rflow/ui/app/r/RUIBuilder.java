/*
 * Deprecated dialog for building a custom R add-on UI from a form generated from an
 * RAddonBuilderModel. A Test button opens the current definition as a non-modal operation dialog.
 * When the dialog ends with RESULT_OK, the user picks a file under the custom UI folder. The model
 * data, named after that file, is written there as YAML after the parent directory is created, and
 * the resulting RAddonOp is added to OpManager's add-ons.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.OpPagesView;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.PagesViewEvent;
import com.cysalix.rflow.ui.common.view.PagesViewEventHandler;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

@Deprecated
public class RUIBuilder extends PagesView implements PagesViewEventHandler {

	private RAddonBuilderModel builderModel = new RAddonBuilderModel(null);

	private BuilderActions actions;
	private JButton testButton;

	public RUIBuilder() {
		// ModelDataからViewを生成する
		Component view = WidgetFactory.getInstance().create(builderModel);

		Page page = new Page();
		page.add(view);

		setPage(page);

		addPagesViewEventHandler(this);
	}

	@Override
	protected String getFinishButtonTitle() {
		return "Save as...   ";
	}

	@Override
	protected Icon getFinishButtonIcon() {
		return Icons.getIcon("16/diskette.png");
	}

	@Override
	protected JPanel createButtons() {
		actions = new BuilderActions();

		// Test is right-aligned in the growing first column, followed by the next and cancel
		// buttons, each 120 wide.
		JPanel buttonPanel = new JPanel(new MigLayout("fill", "[grow][][]"));

		String constraints = "w 120";
		nextButton = createNextButton();
		cancelButton = createCancelButton();
		testButton = new JButton(actions.get(BuilderActions.Test.class));

		buttonPanel.add(testButton, "alignx right, " + constraints);
		buttonPanel.add(nextButton, constraints);
		buttonPanel.add(cancelButton, constraints);

		return buttonPanel;
	}

	@Override
	public void pagesViewDone(PagesViewEvent e) {

		// Anything other than RESULT_OK (finish) ends without saving.
		if (e.getView().getResult() != PagesView.RESULT_OK) {
			return;
		}

		File path = UIUtility.chooseFile(this, UserFolder.getCustomUIDir(), 0, 0);
		// A null choice ends without saving anything.
		if (path == null) {
			return;
		}

		// An IOException from creating the directory or writing the YAML is only printed, and the
		// op is not added because addToAddon comes after the dump.
		try {
			RAddonOpData modelData = builderModel.getModelData(path.getName());
			FileUtils.forceMkdir(path.getParentFile());
			new YamlEx().dump(path, modelData.toYaml());

			OpManager.getInstance().addToAddon(new RAddonOp(modelData));

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private class BuilderActions extends Actions {
		public BuilderActions() {
			put(new Test());
		}

		private class Test extends LoggableAction {
			public Test() {
				putValue(NAME, "Test");
			}

			@Override
			public void action(ActionEvent e) {

				// Test uses an empty name and writes nothing; it opens an 800x600 dialog on the
				// main frame and uses the op's small icon as the window icon when that icon is an
				// ImageIcon.
				RAddonOpData modelData = builderModel.getModelData("");

				RAddonOp op = new RAddonOp(modelData);

				TestPagesView pagesView = new TestPagesView(op);
				JDialog view = pagesView.createDialog(Rflow.mainFrame(), pagesView.getTitle(), false, new Dimension(800, 600));

				if (op.getSmallIcon() instanceof ImageIcon) {
					view.setIconImage(((ImageIcon) op.getSmallIcon()).getImage());
				}
				view.setVisible(true);
			}
		}

		private class TestPagesView extends OpPagesView {
			public TestPagesView(Operation op) {
				// The test dialog works on a copy of the op and returns false from addEnabled.
				super(op.copy(), null);
			}

			@Override
			protected boolean addEnabled() {
				return false;
			}
		}
	}
}
