/*
 * Status strip for a CodingTextArea showing the caret's line and column, the line-wrap state and
 * the insert/overtype mode. Clicking the wrap label toggles wrapping and stores it in the settings
 * under the text area's line-wrap key. Clicking the mode label flips the text area's text mode,
 * and the resulting property change updates the label. Caret events drive the position label,
 * while the settings and text-mode listeners are attached by DisplayableHandler only while the bar
 * is displayable.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

public class CodingStatusBar extends JPanel implements CaretListener {
	private static final Logger LOGGER = Logger.getLogger(CodingStatusBar.class.getName());

	private CodingTextArea textArea;
	/**
	 * Metrics of the text area's font taken at construction and passed to
	 * CodingUtility.getRowAndColumn for every position update.
	 */
	private FontMetrics fontMetrics;

	private JLabel position;
	private JLabel lineWrap;
	private JLabel overwrite;
	/**
	 * Current wrap state; the wrap label's click handler flips it.
	 */
	private boolean isLineWrap;

	public CodingStatusBar(CodingTextArea textArea) {
		this.textArea = textArea;
		fontMetrics = textArea.getFontMetrics(textArea.getFont());

		position = new JLabel();

		lineWrap = new JLabel();
		lineWrap.addMouseListener(new LineWrapMouseHandler());
		lineWrap.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		overwrite = new JLabel();
		overwrite.addMouseListener(new OverwriteMouseHandler());
		overwrite.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		setLayout(new MigLayout("insets 4, alignx right"));
		// Keeps at least 50 pixels for the position label.
		add(position, "wmin 50");
		add(new JSeparator(SwingConstants.VERTICAL), "growy");
		add(lineWrap);
		add(new JSeparator(SwingConstants.VERTICAL), "growy");
		add(overwrite);

		textArea.addCaretListener(this);
		addHierarchyListener(new DisplayableHandler());

		// Restores the wrap state stored for this text area's key; the constructor then sets the
		// mode label text and all fonts.
		setLineWrap(Rflow.settings().getValue(textArea.getLineWrapKey()));
		refreshOverwrite();
		refreshFont();
	}

	/**
	 * Row and column from getRowAndColumn are zero-based and shown one-based, so {0, 4} becomes
	 * 1:5. A bad offset is logged and leaves the previous text. The label stays empty until the
	 * first caret event.
	 */
	@Override
    public void caretUpdate(CaretEvent e) {
		int offset = textArea.getCaretPosition();
		try {
			int[] loc = CodingUtility.getRowAndColumn(textArea.getDocument(), fontMetrics, offset);
			position.setText((loc[0] + 1) + ":" + (loc[1] + 1));
		}
		catch(BadLocationException ex) {
			LOGGER.log(Level.SEVERE, "Failed to set position text.", ex);
		}
    }

	private class SettingsListener implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent e) {
			// Only the basic font size setting affects this bar.
			if(Settings.BASIC_FONT_SIZE.equals(e.getKey())) {
				refreshFont();
			}
		}
	}

	private class TextAreaPropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if(e.getPropertyName().equals("PROPERTY_TEXTMODE")) {
				refreshOverwrite();
			}
		}
	}

	private class LineWrapMouseHandler extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			if(UIUtility.isLeftMouseButton(e)) {
				setLineWrap(!isLineWrap);
			}
		}
	}

	private class OverwriteMouseHandler extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			if(UIUtility.isLeftMouseButton(e)) {
				// text mode 1 is overwrite, 0 is insert
				textArea.setTextMode(textArea.getTextMode() == 1 ? 0 : 1);
			}
		}
	}

	/**
	 * Attaches the settings and text-mode listeners on becoming displayable and detaches them when
	 * not, so the application settings hold no reference to a removed bar. The null checks keep
	 * repeated events from adding a second copy.
	 */
	private class DisplayableHandler extends DisplayableListener {
		private SettingsListener settingsListener;
		private TextAreaPropertyListener textAreaPropertyListener;

		@Override
		protected void didBecomeDisplayable(HierarchyEvent e) {
			if(settingsListener == null) {
				settingsListener = new SettingsListener();
				Rflow.settings().addEventHandler(settingsListener);
			}

			if(textAreaPropertyListener == null) {
				textAreaPropertyListener = new TextAreaPropertyListener();
				textArea.addPropertyChangeListener("PROPERTY_TEXTMODE", textAreaPropertyListener);
			}
		}

		@Override
		protected void didBecomeUndisplayable(HierarchyEvent e) {
			if(settingsListener != null) {
				Rflow.settings().removeEventHandler(settingsListener);
				settingsListener = null;
			}

			if(textAreaPropertyListener != null) {
				textArea.removePropertyChangeListener(textAreaPropertyListener);
				textAreaPropertyListener = null;
			}
		}
	}

	/**
	 * All three labels use the same SansSerif font, sized by the basic font size setting.
	 */
	private void refreshFont() {
		position.setFont(FontSupport.getFont("SansSerif", Settings.BASIC_FONT_SIZE));
		lineWrap.setFont(FontSupport.getFont("SansSerif", Settings.BASIC_FONT_SIZE));
		overwrite.setFont(FontSupport.getFont("SansSerif", Settings.BASIC_FONT_SIZE));
	}

	/**
	 * Keeps the flag, the label text, the text area's wrapping and the stored setting in step; the
	 * constructor also goes through it, writing the loaded value back.
	 */
	private void setLineWrap(boolean isLineWrap) {
		this.isLineWrap = isLineWrap;

		lineWrap.setText(isLineWrap ? Messages.getString("CodingTextArea.line_wrap_on")
				: Messages.getString("CodingTextArea.line_wrap_off"));
		textArea.setLineWrap(isLineWrap);
		Rflow.settings().putValue(textArea.getLineWrapKey(), isLineWrap);
	}

	/**
	 * Shows the overtype text for mode 1 and the insert text for any other mode.
	 */
	private void refreshOverwrite() {
		overwrite.setText(textArea.getTextMode() == 1
				? Messages.getString("CodingTextArea.overtype") : Messages.getString("CodingTextArea.insert"));
	}

}
