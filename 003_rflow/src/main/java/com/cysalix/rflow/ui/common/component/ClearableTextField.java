/*
 * SwingX text field with a small close-style button inside its right edge that empties the text.
 * It also selects all text whenever the field gains focus, so typing replaces the old value.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.util.UIUtility;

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

/**
 * テキストフィールド（クリアボタン・プロンプト付き）。
 */
public class ClearableTextField extends JXTextField implements ActionListener, FocusListener {

	public ClearableTextField() {
		super();
		init();
	}

	public ClearableTextField(String text) {
		super(text);
		init();
	}

	private void init() {
		setPromptFontStyle(Font.ITALIC);
		UIUtility.setDefaultTextComponentOption(this);
		// Not focusable, so clicking it leaves focus and the caret in the field.
		JButton btn = new CloseButton(16);
		btn.setFocusable(false);
		// Keeps the arrow cursor over the button instead of the field's text cursor.
		btn.setCursor(Cursor.getDefaultCursor());
		btn.addActionListener(this);
		// Gaps on both sides keep 5 px between the button, the text and the field's edge.
		addGap(5, BuddySupport.Position.RIGHT);
		addBuddy(btn, BuddySupport.Position.RIGHT);
		addGap(5, BuddySupport.Position.RIGHT);
		addFocusListener(this);
		setPromptBackround(Color.WHITE);
		setBackground(Color.WHITE);
	}

	public void actionPerformed(ActionEvent e) {
		setText("");
	}

	public void focusGained(FocusEvent e) {
		selectAll();
	}

	/**
	 * Left empty and required by FocusListener.
	 */
	public void focusLost(FocusEvent e) {
	}

	/**
	 * クリア。{@code setText("")}と同義。
	 */
	public void clearText() {
		this.setText("");
	}
}
