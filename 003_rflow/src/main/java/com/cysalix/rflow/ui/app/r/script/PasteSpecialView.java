/*
 * Offers a dialog for choosing how a PasteSpecial source is joined into text: a delimiter, a quote
 * character and, where supported, full object names. show puts the view in an OK/Cancel dialog
 * owned by the parent's window. It returns getResult's joined text on OK and null on cancel.
 * getResult reads the controls, turns escape spellings into real characters and passes them to the
 * source's joinWith. Two renderers label each choice with a localized description.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PasteSpecialView extends View {
	private PasteSpecial pasteSpecial;

	private JComboBox<String> joinWith;
	private JComboBox<String> quote;
	private JCheckBox fullName;

	public PasteSpecialView(final PasteSpecial pasteSpecial) {
		this.pasteSpecial = pasteSpecial;

		JLabel joinWithLabel = new JLabel(Messages.getString("View.paste_special.join_with"));
		// Joining needs at least two elements, so the label and the combo are disabled when the
		// count is 0 or 1.
		joinWithLabel.setEnabled(pasteSpecial.getElementCount() > 1);

		joinWith = new JComboBox<String>(new String[] { PasteSpecial.JOIN_COMMA, PasteSpecial.JOIN_PLUS, PasteSpecial.JOIN_NEWLINE });
		joinWith.setSelectedItem(PasteSpecial.JOIN_COMMA);
		joinWith.setRenderer(new JoinWithRenderer());
		joinWith.setEnabled(pasteSpecial.getElementCount() > 1);

		JLabel quoteLabel = new JLabel(Messages.getString("View.paste_special.quote"));

		// Three of the four quote constants are offered. The default is no quote, which is the
		// empty string.
		quote = new JComboBox<String>(new String[] { PasteSpecial.QUOTE_NONE, PasteSpecial.QUOTE_DOUBLE, PasteSpecial.QUOTE_BACKQUOTE});
		quote.setRenderer(new QuoteRenderer());
		quote.setSelectedItem(PasteSpecial.QUOTE_NONE);

		JLabel fullNameLabel = new JLabel(Messages.getString("View.paste_special.full_object_name"));
		fullNameLabel.setEnabled(pasteSpecial.isFullObjectNameSupported());

		fullName = new JCheckBox();
		fullName.setEnabled(pasteSpecial.isFullObjectNameSupported());

		setLayout(new MigLayout(""));
		add(joinWithLabel);
		// MigLayout's "w pref+10" makes the combo 10 pixels wider than its preferred width.
		add(joinWith, "w pref+10, wrap");
		add(quoteLabel);
		add(quote, "w pref+10, wrap");
		add(fullNameLabel);
		add(fullName, "wrap");
	}

	/**
	 * Turns the two-character spellings backslash-t and backslash-n into a tab and a newline. The
	 * regex matches one literal backslash followed by the letter, so JOIN_NEWLINE becomes a single
	 * newline, while comma and plus pass through unchanged.
	 */
	private String parseEscapse(String escape) {
		return escape.replaceAll("\\\\t", "\t").replaceAll("\\\\n", "\n");
	}

	public String getResult() {
		String joinWithStr = joinWith.getSelectedItem().toString();
		String quoteStr = quote.getSelectedItem().toString();
		// The selection state is read only when a checkbox exists; otherwise full names are off.
		boolean fullNameSel = fullName == null ? false : fullName.isSelected();

		joinWithStr = parseEscapse(joinWithStr);
		quoteStr = parseEscapse(quoteStr);

		return pasteSpecial.joinWith(joinWithStr, quoteStr, fullNameSel);
	}

	public static String show(Component parent, PasteSpecial pasteSpecial) {
		PasteSpecialView view = new PasteSpecialView(pasteSpecial);
		int ret = JOptionPane.showConfirmDialog(SwingUtilities.windowForComponent(parent), view, Messages.getString("View.paste_special.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(ret == JOptionPane.OK_OPTION) {
			return view.getResult();
		} else {
			return null;
		}
	}

	@SuppressWarnings("serial")
	private class JoinWithRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String desc = null;
			if(value.equals(PasteSpecial.JOIN_COMMA)) {
				desc = Messages.getString("View.paste_special.comma");
			} else if(value.equals(PasteSpecial.JOIN_PLUS)) {
				desc = Messages.getString("View.paste_special.plus");
			} else if(value.equals(PasteSpecial.JOIN_NEWLINE)) {
				desc = Messages.getString("View.paste_special.newline");
			}
			if(desc != null) {
				setText(getText() + " (" + desc + ")");
			}
			return this;
		}
	}

	@SuppressWarnings("serial")
	private class QuoteRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String desc = null;
			if(value.equals(PasteSpecial.QUOTE_NONE)) {
				desc = Messages.getString("View.paste_special.no_quote");
			} else if(value.equals(PasteSpecial.QUOTE_DOUBLE)) {
				desc = Messages.getString("View.paste_special.double_quote");
			} else if(value.equals(PasteSpecial.QUOTE_BACKQUOTE)) {
				desc = Messages.getString("View.paste_special.back_quote");
			}
			if(desc != null) {
				setText(getText() + " (" + desc + ")");
			}
			return this;
		}
	}
}
