/*
 * Edits a FlowSetting in a modal dialog whose option panels implement UpdateSetting, each writing
 * its controls back into a settings object. showSettingDialog blocks while the dialog is open. On
 * OK it returns a clone of the original with every registered panel applied. On cancel, or when
 * the window is closed any other way, it returns null. The object passed in is not changed here;
 * edits land only on the clone. The only panel registered is the grid layout panel.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.flow.FlowSetting;
import com.cysalix.rflow.resource.Messages;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class FlowSettingDialog {

	/**
	 * Thrown by a panel's update to reject a value; update turns it into an error message box.
	 */
	private static class InvalidOptionException extends Exception {
		InvalidOptionException(String message) {
			super(message);
		}
	}

	/**
	 * Contract for option panels: copy the current state of their controls into the given setting.
	 */
	private static interface UpdateSetting {
		public void update(FlowSetting setting) throws InvalidOptionException;
	}
	
	private static class LayoutOptionPanel extends JPanel implements UpdateSetting {
		
		private JCheckBox useGrid;
		private JSpinner gridDistance;

		LayoutOptionPanel(FlowSetting setting) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new TitledBorder(Messages.getString("Setting.grid")));
			useGrid = new JCheckBox(Messages
					.getString("Setting.use_grid"), 
					(Boolean)setting.getProperty(FlowSetting.Key.USE_GRID));
			Box useGridBox = Box.createHorizontalBox();
			useGridBox.add(useGrid);
			useGridBox.add(Box.createHorizontalGlue());
			JLabel gridDistLabel = new JLabel(Messages
					.getString("Setting.grid_distance"));
			// GRID_DISTANCE must hold an Integer; a missing value fails unboxing, and another type
			// fails the cast.
			int value = (Integer)setting
					.getProperty(FlowSetting.Key.GRID_DISTANCE);
			// The spinner allows 0 to 500 in steps of 1; a stored value outside that range makes
			// SpinnerNumberModel throw IllegalArgumentException.
			gridDistance = new JSpinner(new SpinnerNumberModel(value, 0, 500, 1));
			gridDistance.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
			Box gridDistBox = Box.createHorizontalBox();
			gridDistBox.add(gridDistLabel);
			gridDistBox.add(Box.createHorizontalStrut(10));
			gridDistBox.add(gridDistance);
			gridDistBox.add(Box.createHorizontalGlue());

			add(useGridBox);
			add(Box.createVerticalStrut(5));
			add(gridDistBox);
		}
		
		@Override
		public void update(FlowSetting settings)
				throws InvalidOptionException {
			// No check here can throw InvalidOptionException, since the spinner model already
			// keeps the distance within 0..500.
			settings.setProperty(FlowSetting.Key.USE_GRID, Boolean.valueOf(useGrid.isSelected()));
			settings.setProperty(FlowSetting.Key.GRID_DISTANCE, (Integer) gridDistance
					.getValue());
		}

	}

	private JDialog dialog;
	private FlowSetting setting = null;
	private List<UpdateSetting> updateSettings = new ArrayList<UpdateSetting>();
	
	private FlowSettingDialog(Window parent, final FlowSetting setting) {
		if (parent instanceof Dialog) {
			dialog = new JDialog((Dialog) parent, true);
		} else {
			dialog = new JDialog((Frame) parent, true);
		}
		
		dialog.setTitle(Messages.getString("Action.file_option"));
	
		LayoutOptionPanel layoutOptionPanel = new LayoutOptionPanel(setting);
		updateSettings.add(layoutOptionPanel);
				
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cloning before update leaves the caller's original untouched, so only the
				// returned copy carries the edits.
				FlowSettingDialog.this.setting = (FlowSetting)setting.clone();
				update(FlowSettingDialog.this.setting);
				dialog.dispose();
			}
		};

		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FlowSettingDialog.this.setting = null;
				dialog.dispose();
			}
		};
		ButtonPanel buttonPanel = new ButtonPanel(ok, cancel);

		Box mainBox = Box.createVerticalBox();
		mainBox.add(layoutOptionPanel);
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(buttonPanel);
		mainBox.setBorder(new EmptyBorder(10, 10, 10, 10));

		dialog.getContentPane().add(mainBox);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setResizable(false);
	}
		
	/**
	 * Applies panels in the order they were added. The first InvalidOptionException stops the
	 * loop, shows its message and returns false, so later panels are not applied.
	 */
	private boolean update(FlowSetting setting) {
		try {
			for(UpdateSetting us : updateSettings) {
				us.update(setting);
			}
			return true;
		} catch (InvalidOptionException e) {
			JOptionPane.showMessageDialog(dialog.getParent(),
					e.getMessage(),
					Messages.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	
	public FlowSetting getSetting() {
		return setting;
	}

	public static FlowSetting showSettingDialog(Window parent, FlowSetting orginal) {
		FlowSettingDialog sd = new FlowSettingDialog(parent, orginal);
		sd.dialog.setVisible(true);
		sd.dialog.dispose();
		// Non-null only when OK was pressed during this showing.
		return sd.getSetting();
	}

}
