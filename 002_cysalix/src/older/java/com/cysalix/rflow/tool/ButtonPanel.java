package com.cysalix.rflow.tool;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.resource.Messages;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * this special JPanel has its own JButtons
 */
public class ButtonPanel extends JPanel {

	private JButton[] buttons;

	/**
	 * Constructor, use default button size
	 * @param okAction ok button action
	 * @param cancelAction cancel button action
	 */
	public ButtonPanel(ActionListener okAction, ActionListener cancelAction) {
		this(okAction, cancelAction, Prefs.BUTTON_SIZE);
	}

	/**
	 * Constructor
	 * @param okAction ok button action
	 * @param cancelAction cancel button action
	 * @param buttonSize button size
	 */
	public ButtonPanel(ActionListener okAction, ActionListener cancelAction,
			Dimension buttonSize) {
		// OK is always the first button and Cancel the second, separated by 50 pixels.
		this(new ActionListener[] { okAction, cancelAction }, new String[] {
				Messages.getString("Button.ok"), Messages.getString("Button.cancel") }, buttonSize, 50); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Constructor
	 * @param listeners listener for each button
	 * @param labels label for each button
	 * @param buttonSize button size
	 * @param space horizontal space between each button
	 * @throws RuntimeException if listeners.length != labels.length
	 */
	public ButtonPanel(ActionListener[] listeners, String[] labels,
			Dimension buttonSize, int space) {

		// Checked before anything is added, so a mismatch leaves the panel empty.
		if (listeners.length != labels.length) {
			throw new RuntimeException("listeners.length != labels.length"); //$NON-NLS-1$
		}

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		this.buttons = new JButton[listeners.length];
		for (int i = 0; i < buttons.length; i++) {

			JButton b = createButton(labels[i], buttonSize);
			b.addActionListener(listeners[i]);

			add(b);
			buttons[i] = b;

			// Struts go only between buttons, so n buttons get n-1 gaps; 3 buttons give 2 gaps.
			if (i != buttons.length - 1) {
				add(Box.createHorizontalStrut(space));
			}

		}

	}

	/**
	 * Returns the buttons
	 * @return the buttons
	 */
	public JButton[] getButtons() {
		// The internal array itself is returned, so changes to its elements affect this panel.
		return buttons;
	}

	/**
	 * Returns the first button
	 * @return the first button
	 */
	public JButton getFirstButton() {
		// Throws ArrayIndexOutOfBoundsException if the panel was built with empty arrays.
		return buttons[0];
	}

	/**
	 * Create a new button with its size
	 * @param title title
	 * @param buttonSize size (width, height)
	 * @return a button
	 */
	JButton createButton(String title, Dimension buttonSize) {
		JButton button = new JButton(title);
		button.setPreferredSize(buttonSize);
		// The maximum size stops BoxLayout from stretching the button past buttonSize.
		button.setMaximumSize(buttonSize);
		return button;
	}

}
