/*
 * Provides a syntax-highlighting code editor built on RSyntaxTextArea, with a find-and-replace
 * dialog. A static block registers the RTokenMaker class under the style key "RSYNTAX" before any
 * instance exists; the constructor then selects that style, turns on occurrence marking and binds
 * the platform menu shortcut plus F to an action stored under "FindAndReplace". The popup menu and
 * the keystroke both reach that action, which lazily builds one dialog holding a
 * FindAndReplacePanel. The panel runs searches through SearchEngine against the enclosing text
 * area and keeps a short history of recent search and replacement strings.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.View;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.WrappedSyntaxView;
import org.fife.ui.rtextarea.ConfigurableCaret;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaUI;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * RSyntaxTextArea based on SearchEngine
 */
public class CodingTextArea extends RSyntaxTextArea {

	/**
	 * register the R token maker
	 */
	static {

		// The mapping ties the key used by setSyntaxEditingStyle to the RTokenMaker class name; a
		// static block guarantees it is in place before any constructor asks for that style.
		AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
		atmf.putMapping("RSYNTAX", RTokenMaker.class.getCanonicalName()); //$NON-NLS-1$
		TokenMakerFactory.setDefaultInstance(atmf);

	}

	/**
	 * Constructor
	 */
	public CodingTextArea() {
		this(""); //$NON-NLS-1$
	}

	/**
	 * Constructor
	 * @param code code to edit
	 */
	public CodingTextArea(String code) {
		super();
		setText(code);
		// Resetting the caret to 0 after setText shows the code from its first line instead of
		// leaving the caret after the inserted text.
		setCaretPosition(0);
		setSyntaxEditingStyle("RSYNTAX"); //$NON-NLS-1$
		getSyntaxScheme().styles[19].foreground = null; // use the default foreground for style 19

		setMarkOccurrences(true);

		SwingUtils.setTextComponentPopupMenu(this);
		SupportedInputFactory.setFunctionSupport(this);

		// The menu shortcut mask is Ctrl on most platforms and Command on macOS, so the binding
		// follows platform convention.
		int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		// shortcut + F
		Action findAndReplace = new AbstractAction(
				Messages.getString("CodingTextArea.find_and_replace")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				showFindAndReplaceDialog();
			}
		};
		// The keystroke is stored on the action as its accelerator and read back for the input
		// map, so the popup menu item shows the same key that triggers it.
		findAndReplace.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_F, mod));
		getActionMap().put("FindAndReplace", findAndReplace); //$NON-NLS-1$
		getInputMap().put((KeyStroke) findAndReplace.getValue(Action.ACCELERATOR_KEY), "FindAndReplace"); //$NON-NLS-1$

	}

	/**
	 * realized as a new function to support textwrap
	 */
	protected RTextAreaUI createRTextAreaUI() {

		// Each time the UI builds a view for an element it checks the current line-wrap flag:
		// wrapped text gets a WrappedSyntaxView, unwrapped text an RSyntaxView.
		return new RSyntaxTextAreaUI(this) {

			public View create(Element elem) {

				RTextArea c = getRTextArea();

				if (c instanceof RSyntaxTextArea) {

					RSyntaxTextArea area = (RSyntaxTextArea) c;

					Object o;
					if (area.getLineWrap()) {
						o = new WrappedSyntaxView(elem);
					} else {
						o = new RSyntaxView(elem);
					}

					return (View) o;

				}

				// A component that is not an RSyntaxTextArea gets no view.
				return null;

			}

		};

	}

	/**
	 * adds the Find&Replace item on top of the default popup menu
	 */
	@Override
	protected JPopupMenu createPopupMenu() {
		// The item goes in at index 0 and a separator at index 1, above the default entries; it
		// reuses the action registered under "FindAndReplace", and with it that action's label and
		// accelerator.
		JPopupMenu pop = super.createPopupMenu();
		JMenuItem find = new JMenuItem(getActionMap().get("FindAndReplace")); //$NON-NLS-1$
		pop.add(find, 0);
		pop.add(new JPopupMenu.Separator(), 1);
		return pop;
	}

	/**
	 * only configurable carets are accepted
	 */
	@Override
	public void setCaret(Caret caret) {
		// Any other caret type is silently ignored and the current caret stays installed.
		if (caret instanceof ConfigurableCaret) {
			super.setCaret(caret);
		}
	}

	/** find & replace dialog, lazy instantiated */
	private JDialog findAndReplaceDialog = null;

	/**
	 * pop up Find&Replace dialog
	 */
	public void showFindAndReplaceDialog() {

		// Built once and afterwards only hidden and shown again, so its panel, history and option
		// settings survive between openings; HIDE_ON_CLOSE keeps the window's close button from
		// disposing it.
		if (findAndReplaceDialog == null) {
			findAndReplaceDialog = new JDialog(SwingUtilities.windowForComponent(this),
					Messages.getString("CodingTextArea.find_and_replace")); //$NON-NLS-1$
			findAndReplaceDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			findAndReplaceDialog.getContentPane().add(new FindAndReplacePanel());
			findAndReplaceDialog.pack();
			findAndReplaceDialog.setLocationRelativeTo(this);
		}

		findAndReplaceDialog.setVisible(true);

	}

	/**
	 * TextField for finding/replacing
	 */
	class FindAndReplacePanel extends JPanel implements ActionListener {

		/**
		 * Editable combo boxes act as input fields and history lists; updateSearchBox relies on
		 * their model being a DefaultComboBoxModel.
		 */
		JComboBox cbFind           = new JComboBox(new DefaultComboBoxModel());
		JComboBox cbReplace        = new JComboBox(new DefaultComboBoxModel());

		/**
		 * One ButtonGroup holds both radio buttons, so exactly one direction is selected, forward
		 * by default.
		 */
		JRadioButton rbForward     = new JRadioButton(Messages.getString("CodingTextArea.forward"), true); //$NON-NLS-1$
		JRadioButton rbBackward    = new JRadioButton(Messages.getString("CodingTextArea.backward")); //$NON-NLS-1$

		JCheckBox chkCaseSensitive = new JCheckBox(Messages.getString("CodingTextArea.case_sensitive")); //$NON-NLS-1$
		JCheckBox chkRegExp        = new JCheckBox(Messages.getString("CodingTextArea.regular_expressions")); //$NON-NLS-1$

		JLabel lStatus             = new JLabel(""); //$NON-NLS-1$

		/**
		 * Constructor
		 */
		public FindAndReplacePanel() {

			JLabel lFind = new JLabel(Messages.getString("CodingTextArea.find_word") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
			lFind.setPreferredSize(new Dimension(80, 20));
			lFind.setMaximumSize(lFind.getPreferredSize());

			cbFind.setEditable(true);

			Box bFind = Box.createHorizontalBox();
			bFind.add(lFind);
			bFind.add(cbFind);

			JLabel lReplace = new JLabel(Messages.getString("CodingTextArea.replace_with") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
			lReplace.setPreferredSize(new Dimension(80, 20));
			lReplace.setMaximumSize(lFind.getPreferredSize());

			cbReplace.setEditable(true);

			Box bReplace = Box.createHorizontalBox();
			bReplace.add(lReplace);
			bReplace.add(cbReplace);

			ButtonGroup bg = new ButtonGroup();
			bg.add(rbForward);
			bg.add(rbBackward);

			Box bDirection = Box.createHorizontalBox();
			bDirection.add(rbForward);
			bDirection.add(rbBackward);
			bDirection.add(Box.createHorizontalGlue());
			bDirection.setBorder(new TitledBorder(Messages.getString("CodingTextArea.direction"))); //$NON-NLS-1$

			Box bOptions0 = Box.createVerticalBox();
			bOptions0.add(chkCaseSensitive);
			bOptions0.add(chkRegExp);
			Box bOptions = Box.createHorizontalBox();
			bOptions.add(bOptions0);
			bOptions.add(Box.createHorizontalGlue());
			bOptions.setBorder(new TitledBorder(Messages.getString("CodingTextArea.options"))); //$NON-NLS-1$

			JButton btnFind = new JButton(Messages.getString("CodingTextArea.find")); //$NON-NLS-1$
			JButton btnRepAndFind = new JButton(Messages.getString("CodingTextArea.replace_and_find")); //$NON-NLS-1$
			JButton btnReplace = new JButton(Messages.getString("CodingTextArea.replace")); //$NON-NLS-1$
			JButton btnRepAll = new JButton(Messages.getString("CodingTextArea.replace_all")); //$NON-NLS-1$
			JButton btnClose = new JButton(Messages.getString("Button.close")); //$NON-NLS-1$

			lStatus.setPreferredSize(new Dimension(120, 20));
			lStatus.setMaximumSize(lStatus.getPreferredSize());

			Dimension btnSize = new Dimension(110, 20);
			btnFind.setPreferredSize(btnSize);
			btnFind.setMaximumSize(btnSize);
			btnRepAndFind.setPreferredSize(btnSize);
			btnRepAndFind.setMaximumSize(btnSize);
			btnReplace.setPreferredSize(btnSize);
			btnReplace.setMaximumSize(btnSize);
			btnRepAll.setPreferredSize(btnSize);
			btnRepAll.setMaximumSize(btnSize);
			btnClose.setPreferredSize(new Dimension(80, 20));
			btnClose.setMaximumSize(btnClose.getPreferredSize());

			// All buttons share this panel as listener and are told apart only by the action
			// command strings that actionPerformed compares.
			btnFind.addActionListener(this);
			btnFind.setActionCommand("Find"); //$NON-NLS-1$
			btnRepAndFind.addActionListener(this);
			btnRepAndFind.setActionCommand("ReplaceAndFind"); //$NON-NLS-1$
			btnReplace.addActionListener(this);
			btnReplace.setActionCommand("Replace"); //$NON-NLS-1$
			btnRepAll.addActionListener(this);
			btnRepAll.setActionCommand("ReplaceAll"); //$NON-NLS-1$
			btnClose.addActionListener(this);
			btnClose.setActionCommand("Close"); //$NON-NLS-1$

			Box bButtonFirst = Box.createHorizontalBox();
			bButtonFirst.add(Box.createHorizontalGlue());
			bButtonFirst.add(btnFind);
			bButtonFirst.add(Box.createHorizontalStrut(3));
			bButtonFirst.add(btnRepAndFind);

			Box bButtonSecond = Box.createHorizontalBox();
			bButtonSecond.add(Box.createHorizontalGlue());
			bButtonSecond.add(btnReplace);
			bButtonSecond.add(Box.createHorizontalStrut(3));
			bButtonSecond.add(btnRepAll);

			Box bButtonThird = Box.createHorizontalBox();
			bButtonThird.add(lStatus);
			bButtonThird.add(Box.createHorizontalGlue());
			bButtonThird.add(btnClose);

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new EmptyBorder(10, 10, 10, 10));

			add(bFind);
			add(Box.createVerticalStrut(5));
			add(bReplace);
			add(bDirection);
			add(bOptions);
			add(Box.createVerticalStrut(5));
			add(bButtonFirst);
			add(Box.createVerticalStrut(5));
			add(bButtonSecond);
			add(Box.createVerticalStrut(5));
			add(bButtonThird);

		}

		/**
		 * update search box to keep records
		 * @param box
		 * @param s
		 */
		private void updateSearchBox(JComboBox box, String s) {
			// Keeps a most-recent-first history of at most 20 entries. Already at index 0: nothing
			// changes. Further down: moved to the top. Absent (index -1): inserted at the top and
			// whatever is pushed to index 20 is dropped. Example: history [a, b, c] and s = "c"
			// give index 2; removal leaves [a, b], insertion gives [c, a, b] and c becomes
			// selected.
			DefaultComboBoxModel model = (DefaultComboBoxModel)box.getModel();
			int index = model.getIndexOf(s);
			if (index > 0) {
				model.removeElementAt(index);
			}
			if (index != 0) {
				model.insertElementAt(s, 0);
				if (model.getSize() > 20) {
					model.removeElementAt(20);
				}
				box.setSelectedIndex(0);
			}
		}

		/**
		 * action
		 */
		public void actionPerformed(ActionEvent e) {

			// Dispatches on the action command. Each search button returns early when the find
			// text is empty, records the texts in the histories, then clears lStatus on success or
			// shows the not-found message. Whole-word matching is always passed as false;
			// direction, case sensitivity and regular-expression mode come from the controls.
			String s = e.getActionCommand();

			try {

				if (s.equals("Find")) { //$NON-NLS-1$

					String text = cbFind.getSelectedItem().toString();
					if (text.length() == 0) {
						return;
					}
					updateSearchBox(cbFind, text);
					boolean b = SearchEngine.find(CodingTextArea.this, text, rbForward.isSelected(),
							chkCaseSensitive.isSelected(), false, chkRegExp.isSelected());
					lStatus.setText(b ? "" : Messages.getString("CodingTextArea.string_not_found")); //$NON-NLS-1$ //$NON-NLS-2$
					return;

				} else if (s.equals("ReplaceAndFind")) { //$NON-NLS-1$

					String toFind = cbFind.getSelectedItem().toString();
					// An empty replacement box yields the empty string, so replacing deletes the
					// match, and the empty string still enters the replacement history.
					String replaceWith = cbReplace.getSelectedItem() == null ? "" : cbReplace.getSelectedItem().toString(); //$NON-NLS-1$
					if (toFind.length() == 0) {
						return;
					}
					updateSearchBox(cbFind, toFind);
					updateSearchBox(cbReplace, replaceWith);
					boolean b = SearchEngine.replace(CodingTextArea.this, toFind, replaceWith, rbForward.isSelected(),
							chkCaseSensitive.isSelected(), false, chkRegExp.isSelected());
					lStatus.setText(b ? "" : Messages.getString("CodingTextArea.string_not_found")); //$NON-NLS-1$ //$NON-NLS-2$
					// The follow-up find runs only after a successful replacement and selects the
					// next match, so repeated presses walk through the text one replacement at a
					// time.
					if ( b ) {
						b = SearchEngine.find(CodingTextArea.this, toFind, rbForward.isSelected(),
								chkCaseSensitive.isSelected(), false, chkRegExp.isSelected());
						lStatus.setText(b ? "" : Messages.getString("CodingTextArea.string_not_found")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return;

				} else if (s.equals("Replace")) { //$NON-NLS-1$

					String toFind = cbFind.getSelectedItem().toString();
					String replaceWith = cbReplace.getSelectedItem() == null ? "" : cbReplace.getSelectedItem().toString(); //$NON-NLS-1$
					if (toFind.length() == 0) {
						return;
					}
					updateSearchBox(cbFind, toFind);
					updateSearchBox(cbReplace, replaceWith);
					boolean b = SearchEngine.replace(CodingTextArea.this, toFind, replaceWith, rbForward.isSelected(),
							chkCaseSensitive.isSelected(), false, chkRegExp.isSelected());
					lStatus.setText(b ? "" : Messages.getString("CodingTextArea.string_not_found")); //$NON-NLS-1$ //$NON-NLS-2$
					return;

				} else if (s.equals("ReplaceAll")) { //$NON-NLS-1$

					String toFind = cbFind.getSelectedItem().toString();
					String replaceWith = cbReplace.getSelectedItem() == null ? "" : cbReplace.getSelectedItem().toString(); //$NON-NLS-1$
					if (toFind.length() == 0) {
						return;
					}
					updateSearchBox(cbFind, toFind);
					updateSearchBox(cbReplace, replaceWith);
					// replaceAll takes no direction and returns the number of replacements; zero
					// is reported as not found, while three matches give b = 3 and an empty
					// status.
					int b = SearchEngine.replaceAll(CodingTextArea.this, toFind, replaceWith,
							chkCaseSensitive.isSelected(), false, chkRegExp.isSelected());
					lStatus.setText(b > 0 ? "" : Messages.getString("CodingTextArea.string_not_found")); //$NON-NLS-1$ //$NON-NLS-2$
					return;

				} else if (s.equals("Close")) { //$NON-NLS-1$

					// Hidden rather than disposed, so showFindAndReplaceDialog can show the same
					// dialog again.
					Window w = SwingUtilities.windowForComponent(this);
					if (w != null) {
						w.setVisible(false);
					}

				}

			} catch(PatternSyntaxException e1) {
				// Raised when regular-expression mode is on and the find text is not a valid
				// pattern, such as an unclosed "(".
				lStatus.setText(Messages.getString("CodingTextArea.invalid_pattern")); //$NON-NLS-1$
			} catch(IndexOutOfBoundsException e1) {
				// Shown as a failed search instead of propagating, so the dialog stays usable.
				lStatus.setText(Messages.getString("CodingTextArea.search_failed")); //$NON-NLS-1$
			}

		}

	}

}
