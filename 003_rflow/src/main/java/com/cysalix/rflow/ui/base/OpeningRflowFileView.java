package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;

import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Asks what to do with flow files from outside the current project: import them into a folder of
 * the project, or (a single file) open it in a new project at its folder.
 */
@SuppressWarnings("serial")
public class OpeningRflowFileView extends JPanel {
	public static final String IMPORT = "import";
	public static final String OPEN_IN_NEW_PROJECT = "open_in_new_project";

	/**
	 * Built once at class load, so its label uses the locale in effect at that time.
	 */
	private static final FileKey DESTINATION = FileKey.builder("destination", Messages.getString("Message.import_to"))
			.setMode(JFileChooser.DIRECTORIES_ONLY).setAbstractPathEnabled(false).build();

	private Destination values = new Destination();
	/**
	 * Import starts selected, so getType gives IMPORT unless the user picks the other button.
	 */
	private JRadioButton importButton = new JRadioButton(Messages.getString("Action.import"), true);
	private JRadioButton openButton = new JRadioButton(Messages.getString("Message.open") + " ("
			+ Messages.getString("Action.new_project") + ")");

	/**
	 * @param multiple several files: only the import is offered
	 */
	public OpeningRflowFileView(boolean multiple) {
		super(new MigLayout("insets 10, fillx"));
		// The default destination is the current project's folder.
		values.putValue(DESTINATION, Rflow.project().getLocation().getAbsolutePath());
		ButtonGroup group = new ButtonGroup();
		group.add(importButton);
		group.add(openButton);
		add(importButton, "wrap");
		add(WidgetFactory.getInstance().create(values), "gapleft 20, growx, wrap");
		// When the open button is not shown it cannot be selected, so getType always gives IMPORT.
		if (!multiple) {
			add(openButton, "wrap");
		}
	}

	public String getType() {
		return importButton.isSelected() ? IMPORT : OPEN_IN_NEW_PROJECT;
	}

	public File getImportDestinationDir() {
		// A relative path the user typed is resolved by WorkingDirectory.
		return WorkingDirectory.toAbsolutePath(new File(values.getValue(DESTINATION)));
	}

	private static class Destination extends ValueMap {
		Destination() {
			registerKeys(DESTINATION);
		}
	}
}
