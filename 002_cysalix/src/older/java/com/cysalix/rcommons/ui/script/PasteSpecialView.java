package com.cysalix.rcommons.ui.script;

import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.view.SimpleView;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

/**
 * Displays a dialog for paste special of variables.
 */
public class PasteSpecialView extends SimpleView {

	/** Handler for actual paste operations */
	private PasteSpecial pasteSpecial;
	
	/** What to use to concat elements */
	private JComboBox joinWith;
	
	/** The type of quote to surround elements */
	private JComboBox quote;
	
	/** Indicates if the full object name should be included */
	private JCheckBox fullName;
	
	/**
	 * Construct the paste special view.
	 * 
	 * @param pasteSpecial The handler for paste special options.
	 */
	public PasteSpecialView(PasteSpecial pasteSpecial) {
		this.pasteSpecial = pasteSpecial;
		
		//concat element label
		JLabel joinWithLabel = new JLabel(Messages.getString("View.paste_special.join_with"));
		// Join options only apply when there is more than one element, so they are disabled
		// otherwise.
		joinWithLabel.setEnabled(pasteSpecial.getElementCount() > 1);
		
		//concat element combbox
		joinWith = new JComboBox(new String[]{PasteSpecial.JOIN_COMMA, PasteSpecial.JOIN_PLUS, PasteSpecial.JOIN_NEWLINE});
		joinWith.setSelectedItem(PasteSpecial.JOIN_COMMA);
		joinWith.setRenderer(new JoinWithRenderer());
		joinWith.setEnabled(pasteSpecial.getElementCount() > 1);
		
		//quote label
		JLabel quoteLabel = new JLabel(Messages.getString("View.paste_special.quote"));
		
		//quote combobox
		quote = new JComboBox(new String[]{PasteSpecial.QUOTE_NONE, PasteSpecial.QUOTE_DOUBLE, PasteSpecial.QUOTE_BACKQUOTE});
		quote.setRenderer(new QuoteRenderer());
		quote.setSelectedItem(PasteSpecial.QUOTE_NONE);
		
		//full object name label
		JLabel fullNameLabel = new JLabel(Messages.getString("View.paste_special.full_object_name"));
		fullNameLabel.setEnabled(pasteSpecial.isFullObjectNameSupported());
		
		//full object name checkbox
		fullName = new JCheckBox();
		fullName.setEnabled(pasteSpecial.isFullObjectNameSupported());
		
		//layout
		setLayout(new MigLayout(""));
		add(joinWithLabel);
		// Widens each combo box by ten pixels beyond its preferred size.
		add(joinWith, "w pref+10, wrap");
		add(quoteLabel);
		add(quote, "w pref+10, wrap");
		add(fullNameLabel);
		add(fullName, "wrap");
	}
	
	/**
	 * Converts the escape sequences used in the combo boxes.
	 * 
	 * @param s The sequence to evaluate.
	 * @return The parsed replacement.
	 */
	private String parseEscapse(String s) {
		// Regex and Java escaping together match a literal backslash followed by t or n and
		// replace it with the real control character, so "\\n" from the combo box becomes a
		// newline.
		s = s.replaceAll("\\\\t", "\t");
		s = s.replaceAll("\\\\n", "\n");
		
		return s;
	}
	
	/**
	 * Returns the paste special string.
	 * 
	 * @return The paste special string.
	 */
	public String getResult() {
		
		// The stored display strings are converted here, so the paste handler always receives real
		// separator and quote characters.
		String sep = parseEscapse(joinWith.getSelectedItem().toString());
		String qt = parseEscapse(quote.getSelectedItem().toString());
		boolean useFullName = fullName == null ? false : fullName.isSelected(); 
		
		return pasteSpecial.joinWith(sep, qt, useFullName);
	}
	
	/**
	 * Renderer for the concat element options.
	 */
	private class JoinWithRenderer extends DefaultListCellRenderer {
		
		public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
			
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			String description = null;
			
			// The shown value is left as it is, and a localized description is appended in
			// parentheses; the empty no-quote value then shows only its description.
			if (value.equals(PasteSpecial.JOIN_COMMA)) {
				description = Messages.getString("View.paste_special.comma");
			} else if (value.equals(PasteSpecial.JOIN_PLUS)) {
				description = Messages.getString("View.paste_special.plus");
			} else if (value.equals(PasteSpecial.JOIN_NEWLINE)) {
				description = Messages.getString("View.paste_special.newline");
			}
			
			if (description != null) {
				setText(getText() + " (" + description + ")");
			}
			
			return this;
		}
	}
	
	/**
	 * Represents the quote options.
	 */
	private class QuoteRenderer extends DefaultListCellRenderer {
		
		public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
			
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			String description = null; 
			
			if (value.equals(PasteSpecial.QUOTE_NONE)) {
				description = Messages.getString("View.paste_special.no_quote");
			} else if (value.equals(PasteSpecial.QUOTE_DOUBLE)) {
				description = Messages.getString("View.paste_special.double_quote");
			} else if (value.equals(PasteSpecial.QUOTE_BACKQUOTE)) {
				description = Messages.getString("View.paste_special.back_quote");
			}
			
			if (description != null) {
				setText(getText() + " (" + description + ")");
			}
			
			return this;
		}
	}
	
	/**
	 * Show the paste special dialog.
	 * 
	 * @param parent The parent component to place the dialog relative to.
	 * @param pasteSpecial The paste special handler.
	 * @return The paste special string.
	 */
	public static String show(Component parent, PasteSpecial pasteSpecial) {
		PasteSpecialView d = new PasteSpecialView(pasteSpecial);
		
		int ret = JOptionPane.showConfirmDialog(parent, d, Messages.getString("View.paste_special.title"), 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		
		// Cancelling or closing the dialog returns null rather than a result.
		if (ret != JOptionPane.OK_OPTION) {
			return null;
		}
		
		return d.getResult();
	}
}
