/*
 * Shows a modal dialog with a message, a vertical group of radio buttons built from the given
 * labels, and an OK/Cancel panel, then returns which option was chosen. The constructor builds and
 * lays out everything. showOptionDialog makes the dialog visible, which blocks until the dialog is
 * disposed, and then reads selected. The OK listener sets selected to the index of the checked
 * button before disposing, while Cancel and the window's close button leave it null.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class OptionDialog {
	private JDialog dialog;
	/**
	 * The order matches buttonLabels, so an index into this array is the value handed back to the
	 * caller.
	 */
	private JRadioButton[] buttons;
	// 0 〜 (n-1)
	private Integer selected = null;

	private OptionDialog(Window parent, String title, String message, String[] buttonLabels) {
		if (parent instanceof Dialog) {
			dialog = new JDialog((Dialog)parent, title, true);
		}else {
			dialog = new JDialog((Frame)parent, title, true);
		}
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		int borderSize = 10;
		panel.setBorder(new EmptyBorder(borderSize, borderSize, borderSize, borderSize));
		JTextArea textArea = new JTextArea(message);
		textArea.setEditable(false);
		textArea.setOpaque(false);
		Box options = Box.createVerticalBox();
		options.setBorder(new EmptyBorder(borderSize, borderSize, borderSize, borderSize));
		buttons = SwingUtils.createRadioButtons(buttonLabels);
		for (JRadioButton button : buttons) {
			options.add(button);
		}
		// The first option starts checked, so buttonLabels must hold at least one label for index
		// 0 to exist.
		buttons[0].setSelected(true);

		ActionListener okListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The loop keeps the last checked index. For example, with three labels and the
				// third one checked, selected becomes 2.
				for (int i=0; i<buttons.length; i++) {
					if (buttons[i].isSelected()) {
						selected = i;
					}
				}
				dialog.dispose();
			}
		};
		ActionListener cancelListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selected = null;
				dialog.dispose();
			}
		};
		ButtonPanel buttonPanel = new ButtonPanel(okListener, cancelListener);

		panel.add(textArea);
		panel.add(SwingUtils.createGluedHorizontalBox(options));
		panel.add(buttonPanel);

		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public static Integer showOptionDialog(Window parent, String title, String message, String[] buttonLabels) {
		OptionDialog dialog = new OptionDialog(parent, title, message, buttonLabels);
		// setVisible blocks here because the dialog is modal, and it returns once a listener or
		// the close button has disposed it.
		dialog.dialog.setVisible(true);
		dialog.dialog.dispose();
		return dialog.selected;
	}
}
