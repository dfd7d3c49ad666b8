/*
 * Text field with an italic prompt and a clear button on its right edge, which empties the text
 * when clicked. Gaining focus selects all the text, so typing replaces the old text. The field
 * listens to its own button and focus events.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.common.component.CloseButton;
import com.cysalix.rflow.ui.util.SwingUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;

import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.prompt.BuddySupport;

@SuppressWarnings("serial")
public class JTextFieldEX extends JXTextField implements ActionListener, FocusListener {

	public JTextFieldEX() {
		init();
	}

	public JTextFieldEX(String text) {
		super(text);
		init();
	}

	private void init() {
		setPromptFontStyle(Font.ITALIC);
		SwingUtils.setDefaultTextComponentOption(this);
		JButton btnX = new CloseButton(16);
		// Not focusable, so clicking it keeps focus in the field; the default cursor replaces the
		// text cursor over it.
		btnX.setFocusable(false);
		btnX.setCursor(Cursor.getDefaultCursor());
		btnX.addActionListener(this);
		addGap(5, BuddySupport.Position.RIGHT);
		addBuddy(btnX, BuddySupport.Position.RIGHT);
		addGap(5, BuddySupport.Position.RIGHT);
		this.addFocusListener(this);

		setPromptBackround(Color.WHITE);
		setBackground(Color.WHITE);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		setText("");
	}

	@Override
	public void focusGained(FocusEvent e) {
		selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		// do nothing
	}
	
	public void clearText() {
		this.setText("");
	}
}
