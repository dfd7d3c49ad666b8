/*
 * Provides an editor component for R scripts, built on RSyntaxTextArea. The static block registers
 * the "RSYNTAX" token maker and a curly-brace fold parser, and the constructor then applies that
 * style, installs auto-completion, the CodingActions key actions, a mouse handler for ctrl-click
 * navigation and a file-drop handler. Run actions collect script text, put the client's debug
 * command before lines listed by getBreakpoints(), and pass the result to the subclass's
 * runScript. Typing asks a NotifyDispatcher thread to wait for a 300 ms pause, after which a small
 * window shows up to three completions on the event thread. The field hoveredOverLinkOffset is
 * shared between the mouse handler and the token colour and underline overrides.
 */
package com.cysalix.rcommons.ui.script;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.script.RTokenMaker;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.RCommonsUI;
import com.cysalix.rcommons.ui.common.UIUtility;
import com.cysalix.rcommons.ui.object.RObjectFlavor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaHighlighter;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.folding.CurlyFoldParser;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.fife.ui.rtextarea.ConfigurableCaret;
import org.fife.ui.rtextarea.IconRowHeader;
import org.fife.ui.rtextarea.RTATextTransferHandler;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaUI;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * Subclasses supply the gutter error icon, the file-drop callback, script execution and the
 * breakpoint list. The rest of the editor behaviour is defined here and in the inner classes.
 */
public abstract class CodingTextArea extends RSyntaxTextArea {
	/** R interface */
	private RInterface r;
	/** Dialog for find and replace */
	private JDialog findAndReplaceDialog = null;
	/** Whether the context menu is simplified */
	private boolean simplePopup = false;
	/** If the find and replace feature enabled */
	private boolean findAndReplaceEnabled = false;
	/** AutoCompletion handler */
	private AutoCompletion ac;
	/** AutoCompletion notifier */
	private AutoCompletionNotifier notifier = new AutoCompletionNotifier();
	
	/**
	 * Constructor with r interface
	 * @param r r interface
	 */
	public CodingTextArea(RInterface r) {
		// Delegates with empty initial text.
		this(r, "");
	}
	
	/**
	 * Constructor with r interface with default script
	 * @param r r interface
	 * @param code default code
	 */
	public CodingTextArea(RInterface r, String code) {
		// Must be non-null, because the constructor itself calls r.client() to build the
		// completion provider.
		this.r = r;
		
		/** Set code and clear undo buffer */
		setText(code);
		setCaretPosition(0);
		// The initial text must not form an undo step back to an empty editor, so the undo history
		// is cleared after it is set.
		discardAllEdits();
		
		/** Set font */
		setFont(getCodeFont());
		
		/** Set the theme */
		setSyntaxEditingStyle("RSYNTAX");
		// Clears the foreground colour that the syntax scheme gives PREPROCESSOR tokens.
		getSyntaxScheme().getStyle(Token.PREPROCESSOR).foreground = null;
		
		/** Set etc options */
		setLineWrap(true);
		setMarkOccurrences(true);
		// Link behaviour is provided instead by MouseHandler and by the getForegroundForToken and
		// getUnderlineForToken overrides, all keyed on hoveredOverLinkOffset.
		setHyperlinksEnabled(false); // Use custom hyperlink
		
		/** Auto complete provider */
		CompletionProvider cp = new RCompletionProvider(r.client());
		
		/** Install AutoCompletion. */
		ac = new RAutoCompletion(cp) {
			@Override
			protected int refreshPopupWindow() {
				// Hides the small notifier window whenever the full completion popup refreshes, so
				// the two never show at the same time.
				notifier.hideNotifier();
				return super.refreshPopupWindow();
			}
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			protected void insertCompletion(Completion c) {
				// Prevents from creating notifier when RAutoCompletion.insertCompletion is called.
				notifier.setNotifierEnabled(false);
				try {
					super.insertCompletion(c);
				} finally {
					notifier.setNotifierEnabled(true);
				}
				
				// Only after a function completion is inserted is a new notifier requested, so
				// candidates for the new caret position are offered after the usual pause.
				if (c instanceof RCompletion) {
					RCompletion rc = (RCompletion)c;
					if (rc.isFunction()) {
						requestAutoCompletionNotifier();
					}
				}
			}
		};
		
		// The popup opens 200 ms after typing, which is shorter than the 300 ms NotifyDispatcher
		// wait, and its description window is 500 by 300 pixels. A single candidate is inserted
		// directly.
		ac.setAutoActivationEnabled(true);
		ac.setAutoActivationDelay(200);
		ac.setShowDescWindow(true);
		ac.setDescriptionWindowSize(500, 300);
		ac.setAutoCompleteSingleChoices(true);
		ac.install(this);
		
		/** Install coding actions */
		CodingActions actions = new CodingActions();
		// Registers the CodingActions entries on this component. Later code finds them by key
		// through getActionMap(), for example setFindAndReplaceEnabled and the popup menu, so this
		// has to happen during construction.
		actions.installActions(this, false, 0);
		
		/** Set key binding */
		setupKeyBindings();

		/** Set mouse listener */
        MouseHandler mouseHandler = new MouseHandler();
        // The same handler must get clicks and motion, because mouseClicked relies on the
        // isScanningForLinks flag and hoveredOverLinkOffset that mouseMoved sets.
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

		/** Set file drop handler */
        setTransferHandler(new FileTransferHandler());
	}
	
	private void setupKeyBindings() {
	}
	
	/**
	 * Returns error icon to be shown at script error
	 * @return error icon
	 */
	protected abstract Icon getErrorIcon();
	
	/**
	 * Returns code font
	 * @return code font
	 */
	protected Font getCodeFont() {
		// Overridable. The notifier's completion label also uses it for its font.
		return RCommonsUI.get().getCodeFont();
	}
	
	/**
	 * Open specified help
	 * @param topic help topic
	 */
	protected void openHelp(String topic) {
		// Both the F1 action and a ctrl-click on a help token end up here, so an override changes
		// both paths.
		RCommonsUI.get().openHelp(getR(), topic, true);
	}
	
	/**
	 * Open specified object
	 * @param object object name
	 */
	protected void openObject(String object) {
		// Looks up the named object through the R client and hands it to the UI layer. Reached
		// from the F2 action and from ctrl-clicks on identifiers.
		RObject rObject = getR().client().getObject(object);
		RCommonsUI.get().openObject(getR(), rObject, true);
	}
	
	/**
	 * Callback for file(s) dropped.
	 * @param files list of dropped file(s)
	 */
	protected abstract void fileDropped(List<File> files);
	
	/**
	 * Callback for execute script
	 * @param script script to run
	 */
	protected abstract void runScript(String script);
	
	/**
	 * Returns list of breakpoint lines. If not available, returns empty list.
	 * @return list of breakpoint lines
	 */
	protected abstract List<Integer> getBreakpoints();
	
	/**
	 * Returns R interface
	 * @return R interface
	 */
	protected RInterface getR() {
		return r;
	}
	
	/**
	 * Returns {@link AutoCompletion}.
	 * @return {@link AutoCompletion}
	 */
	protected AutoCompletion getAutoCompletion() {
		return ac;
	}
	
	@Override
	public RSyntaxDocument getDocument() {
		// The cast assumes the current document is an RSyntaxDocument. Any other document type
		// would fail here with ClassCastException.
		return (RSyntaxDocument)super.getDocument();
	}

	@Override
	protected RTextAreaUI createRTextAreaUI() {
		// Custom UI. Its editor kit supplies a CodingIconRowHeader with the subclass's error icon
		// as the gutter, and create() chooses the view type.
		return new RSyntaxTextAreaUI(this) {
			EditorKit kit = new RSyntaxTextAreaEditorKit() {
				@Override
				public IconRowHeader createIconRowHeader(RTextArea textArea) {
					return new CodingIconRowHeader((RSyntaxTextArea) textArea, getErrorIcon());
				}
			};
			
			@Override
			public View create(Element elem) {
				RTextArea c = getRTextArea();
				if (c instanceof RSyntaxTextArea) {
					RSyntaxTextArea area = (RSyntaxTextArea)c;
					View view;
					// Line wrap is switched on in the constructor, so the wrapped view is the
					// normal case. Calling setLineWrap(false) produces the plain RSyntaxView
					// instead.
					if (area.getLineWrap()) {
						view = new RWrappedSyntaxView(elem);
					}
					else {
						view = new RSyntaxView(elem);
					}
					return view;
				}
				// Reached only if the UI is attached to something that is not an RSyntaxTextArea.
				return null;
			}

			@Override
			public EditorKit getEditorKit(JTextComponent tc) {
				return kit;
			}
		};
	}
	
	/**
	 * Sets text as a single atomic edit
	 * @param t text to be set
	 */
	public void setText(String t) {
		// Wrapping the replacement in an atomic edit makes the removal and insertion done by
		// super.setText a single undo step.
		beginAtomicEdit();
		super.setText(t);
		endAtomicEdit();
	}
	
	/**
	 * Property name fired with the old and new text mode, for example insert versus overwrite.
	 */
	public final static String PROPERTY_TEXTMODE = "PROPERTY_TEXTMODE";
	
	@Override
	public void setTextMode(int mode) {
		// The old mode is read before super changes it, and the event is fired only when the mode
		// actually differs.
		int oldMode = getTextMode();
		super.setTextMode(mode);
		if (mode != oldMode)
			firePropertyChange(PROPERTY_TEXTMODE, oldMode, mode);
	}
	
	/**
	 * Paste content of the clipboard
	 */
	public void paste() {
		// R objects on the clipboard are handled first. Plain text falls through to the standard
		// paste.
		if (pasteRObject()) return;
		super.paste();
	}
	
	private boolean pasteRObject() {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (clip == null) return false;
		Transferable t = clip.getContents(null);
		if (t == null) return false;
		
		// Returning false for any other content lets paste() fall back to super.paste().
		if (!t.isDataFlavorSupported(RObjectFlavor.getInstance())) {
			return false;
		}
		
		List<RObject> objects;
		try {
			objects = (List<RObject>)t.getTransferData(RObjectFlavor.getInstance());
		} catch (Exception e) {
			return false;
		}
		
		// The objects are joined with ", " by RObjectPasteSpecial and then inserted like typed
		// text.
		RObjectPasteSpecial ps = new RObjectPasteSpecial(objects);
		String s = ps.joinWith(", ", "", false);
		pasteText(s);
		return true;
	}
	
	private void pasteText(String text) {
		// A null result, such as one returned by PasteSpecialView, inserts nothing.
		if (text == null) return;
		
		beginAtomicEdit();
		try {
			// Importing through the transfer handler puts the text where an ordinary paste would
			// go, replacing any selection. The atomic edit makes it one undo step.
			getTransferHandler().importData(new TransferHandler.TransferSupport(this, new StringSelection(text)));
		} finally {
			endAtomicEdit();
		}
	}
	
	/**
	 * Returns true if some text is selected.
	 * @return true if some text is selected, false otherwise
	 */
	public boolean isSelection() {
		// True only for a non-empty selection. A bare caret has equal start and end.
		return (getSelectionStart() != getSelectionEnd());
	}
	
	/**
	 * Sets whether popup is simplified
	 * @param simplePopup whether popup is simplified
	 */
	public void setSimplePopup(boolean simplePopup) {
		this.simplePopup = simplePopup;
	}
	
	/**
	 * Sets whether find and replace feature enabled
	 * @param findAndReplaceEnabled whether find and replace feature enabled
	 */
	public void setFindAndReplaceEnabled(boolean findAndReplaceEnabled) {
		this.findAndReplaceEnabled = findAndReplaceEnabled;
		// Relies on the "FIND_AND_REPLACE" entry that the constructor installed, so this is only
		// valid after construction.
		getActionMap().get("FIND_AND_REPLACE").setEnabled(findAndReplaceEnabled);
	}

	public JPopupMenu getPopupMenu() {
		// A fresh menu is built on every call, so it reflects the current simplePopup, editable
		// and folding state.
		return createPopupMenu();
	}
	
	/**
	 * Callback for configuration of popup menu
	 * @param popupMenu popup menu
	 */
	protected void configurePopupMenu(JPopupMenu popupMenu) {
		// by default, do nothing
	}

	/**
	 * Creates popup menu
	 * @return popup menu
	 */
	protected JPopupMenu createPopupMenu() {
		/** Create popup menu */
		JPopupMenu pop = new JPopupMenu();
		
		pop.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Just before showing, open-object and open-help are enabled only if something
				// resolves at the caret. Paste is enabled only if the clipboard holds text or an R
				// object.
				int pos = getCaretPosition();
				getActionMap().get("OPEN_OBJECT").setEnabled(getObjectAt(pos) != null);
				getActionMap().get("OPEN_HELP").setEnabled(getHelpTopicAt(pos) != null);
				
				try {
					Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
					boolean b = clip.isDataFlavorAvailable(DataFlavor.stringFlavor) || clip.isDataFlavorAvailable(RObjectFlavor.getInstance());
					getActionMap().get("PASTE_SPECIAL").setEnabled(b);
					getActionMap().get("paste-from-clipboard").setEnabled(b);
				} catch (Throwable t) {
					// clipboard may be inaccessible for some reason
					getActionMap().get("PASTE_SPECIAL").setEnabled(true);
					getActionMap().get("paste-from-clipboard").setEnabled(true);
					RCommons.LOGGER.log(Level.WARNING, t.getMessage(), t);
				}
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// The same actions also back keyboard shortcuts such as F1, F2 and Ctrl+V.
				// Re-enabling them when the menu closes keeps those keys working after the menu is
				// gone.
				reset();
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				reset();
			}
			
			private void reset() {
				getActionMap().get("OPEN_OBJECT").setEnabled(true);
				getActionMap().get("OPEN_HELP").setEnabled(true);
				getActionMap().get("PASTE_SPECIAL").setEnabled(true);
				getActionMap().get("paste-from-clipboard").setEnabled(true);
			}
		});
		
		JMenuItem toggleComment = new JMenuItem(getActionMap().get("RSTA.ToggleCommentAction"));
		toggleComment.setText(Messages.getString("Action.comment"));
		// Shows the menu key plus '/' as the shortcut for the library's comment-toggle action.
		toggleComment.setAccelerator(KeyStroke.getKeyStroke(new Character('/'), UIUtility.MENU_KEY_MASK));
		
		JMenu folding = new JMenu(Messages.getString("Action.folding"));
		JMenuItem collapseAll = new JMenuItem(getActionMap().get("RSTA.CollapseAllFoldsAction"));
		collapseAll.setText(Messages.getString("Action.collapse_all"));
		JMenuItem expandAll = new JMenuItem(getActionMap().get("RSTA.ExpandAllFoldsAction"));
		expandAll.setText(Messages.getString("Action.expand_all"));
		folding.add(collapseAll);
		folding.add(expandAll);
		
		JMenuItem undo = new JMenuItem(getActionMap().get("RTA.UndoAction"));
		undo.setText(Messages.getString("Action.undo"));
		undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, UIUtility.MENU_KEY_MASK));
		JMenuItem redo = new JMenuItem(getActionMap().get("RTA.RedoAction"));
		redo.setText(Messages.getString("Action.redo"));
		redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, UIUtility.MENU_KEY_MASK));
		
		JMenuItem cut = new JMenuItem(getActionMap().get(DefaultEditorKit.cutAction));
		cut.setText(Messages.getString("Action.cut"));
		cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, UIUtility.MENU_KEY_MASK));

		JMenuItem copy = new JMenuItem(getActionMap().get(DefaultEditorKit.copyAction));
		copy.setText(Messages.getString("Action.copy"));
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
		JMenuItem paste = new JMenuItem(getActionMap().get(DefaultEditorKit.pasteAction));
		paste.setText(Messages.getString("Action.paste"));
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK));
		
		JMenuItem selectAll = new JMenuItem(getActionMap().get(DefaultEditorKit.selectAllAction));
		selectAll.setText(Messages.getString("Action.select_all"));
		selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));
		
		if (!simplePopup) {
			pop.add(getActionMap().get(CodingActions.RUN));
			pop.add(getActionMap().get(CodingActions.RUN_ALL));
		}
		// A find action supplied by a subclass through getFindActionKey replaces the built-in
		// find-and-replace entry.
		Object findActionKey = getFindActionKey();
		if (findActionKey != null) {
			pop.add(getActionMap().get(findActionKey));
		}
		else if (findAndReplaceEnabled){
			pop.add(getActionMap().get(CodingActions.FIND_AND_REPLACE));
		}
		
		if (!simplePopup) {
			// Editing commands such as comment toggling, indentation, cut, paste and undo are
			// added only when the text is editable. Copy, help and select-all are always present.
			if (isEditable()) {
				pop.add(toggleComment);
				pop.add(getActionMap().get(CodingActions.CORRECT_INDENTATION));
			}
			if (isCodeFoldingEnabled()) {
				pop.add(folding);
			}
		}
		
		pop.addSeparator();

		pop.add(getActionMap().get(CodingActions.OPEN_HELP));
		pop.add(getActionMap().get(CodingActions.OPEN_OBJECT));
		
		if (!simplePopup && isEditable()) {
			pop.addSeparator();
			pop.add(undo);
			pop.add(redo);
		}
		
		pop.addSeparator();
		if (isEditable()) {
			pop.add(cut);
		}
		pop.add(copy);
		if (isEditable()) {
			pop.add(paste);
			pop.add(getActionMap().get(CodingActions.PASTE_SPECIAL));
		}
		
		pop.addSeparator();
		pop.add(selectAll);
		
		// Separators are added between every group whatever their contents, and the finished menu
		// is then passed to UIUtility.clearPopupSeparator.
		UIUtility.clearPopupSeparator(pop);
		
		return pop;
	}
	
	/**
	 * Hook for subclasses. A non-null key must name an action in this component's action map.
	 */
	protected Object getFindActionKey() {
		return null;
	}
	
	/**
	 * Sets the caret only if it is a {@link ConfigurableCaret}
	 * @param caret caret to be set
	 */
	public void setCaret(Caret caret) {
		// A caret that is not a ConfigurableCaret is ignored without error, and the current caret
		// stays in place.
		if (caret instanceof ConfigurableCaret)
			super.setCaret(caret);
	}
	
	/**
	 * Shows find and replace dialog
	 */
	public void showFindAndReplaceDialog() {
		if (!findAndReplaceEnabled) {
			return;
		}
		
		if (findAndReplaceDialog == null) {
			// The owner window is resolved when the dialog is first built. Later calls only make
			// the existing dialog visible again.
			findAndReplaceDialog = new JDialog(SwingUtilities.windowForComponent(this), Messages.getString("CodingTextArea.find_and_replace"));
			findAndReplaceDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			findAndReplaceDialog.getContentPane().add(new FindAndReplacePanel());
			findAndReplaceDialog.pack();
			findAndReplaceDialog.setLocationRelativeTo(SwingUtilities.windowForComponent(this));
		}
		findAndReplaceDialog.setVisible(true);
	}

	/**
	 * Code navigation
	 */
	private class MouseHandler extends MouseAdapter {
		/**
		 * Whether we're scanning for links (as opposed to normal mouse
		 * motion events).
		 */
		private boolean isScanningForLinks;

		private boolean canOpenHelp(Token t) {
			// Help can be opened only for FUNCTION tokens whose lexeme the R client reports as
			// having help.
			return (t != null && t.type == Token.FUNCTION && r.client().isHelp(t.getLexeme()));
		}
		
		private boolean canOpenObject(Token t) {
			// An object can be opened only for IDENTIFIER tokens naming something the R client
			// reports as existing.
			return (t != null && t.type == Token.IDENTIFIER && r.client().exists(t.getLexeme()));
		}

		public void mouseMoved(MouseEvent e) {
			int onMask = UIUtility.MENU_KEY_MASK;
			// Link scanning is active only while the menu key is held. Each move then resolves the
			// token under the pointer, which may ask the R client for help and existence.
			if ((e.getModifiers()&onMask) == onMask) {
				isScanningForLinks = true;
				int offset;
				Cursor cursor;
				Token t = viewToToken(e.getPoint());
				if (t!=null && (canOpenHelp(t) || canOpenObject(t))) {
					// The token's start offset marks the link. The paint overrides compare each
					// token's offset with it, and -1 means no link.
					offset = t.offset;
					cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				}
				else {
					offset = -1;
					cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
				}
				// Repaints only when the hovered link changes, so moving within the same token
				// does not redraw.
				if (hoveredOverLinkOffset!=offset) {
					hoveredOverLinkOffset = offset;
					repaint();
				}
				if (getCursor().getType()!=cursor.getType())
					setCursor(cursor);
			}
			else if (isScanningForLinks) {
				// The first move after the menu key is released clears the link state and restores
				// the text cursor.
				Cursor c = getCursor();
				isScanningForLinks = false;
				hoveredOverLinkOffset = -1;
				if (c!=null && c.getType()==Cursor.HAND_CURSOR) {
					setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
					repaint();
				}
			}
		}

		public void mouseClicked(MouseEvent e) {
			// A click acts only on a link already found by mouseMoved with the key held. A click
			// without a prior hover does nothing.
			if (SwingUtilities.isLeftMouseButton(e) && isScanningForLinks
					&& hoveredOverLinkOffset>-1) {
				Token t = modelToToken(hoveredOverLinkOffset);
				if (t!=null) {
					boolean help = false;
					switch (t.type) {
					case Token.FUNCTION:
						help = true;
						break;
					// An identifier that has help opens help even if it is also an object.
					// Otherwise the object is opened.
					case Token.IDENTIFIER:
						help = r.client().isHelp(t.getLexeme());
						break;
					}
					if (help) CodingTextArea.this.openHelp(t.getLexeme());
					else CodingTextArea.this.openObject(t.getLexeme());
				}
			}
		}

	}
	
	private class CodingActions extends Actions {
		/**
		 * These strings are the action-map keys. createPopupMenu and setFindAndReplaceEnabled
		 * refer to several of them directly.
		 */
		private static final String RUN         = "RUN";
		private static final String RUN_ALL     = "RUN_ALL";
		private static final String FIND_AND_REPLACE = "FIND_AND_REPLACE";
		private static final String OPEN_OBJECT = "OPEN_OBJECT";
		private static final String OPEN_HELP   = "OPEN_HELP";
		private static final String BACKSPACE = "BACKSPACE";
		private static final String ENTER = "ENTER";
		private static final String BEGIN_LINE = "BEGIN_LINE";
		private static final String END_LINE = "END_LINE";
		private static final String MOVE_UP = "MOVE_UP";
		private static final String MOVE_DOWN = "MOVE_DOWN";
		private static final String CORRECT_INDENTATION = "CORRECT_INDENTATION";
		private static final String PASTE_SPECIAL = "PASTE_SPECIAL";
		private static final String RUN_TO_LINE = "RUN_TO_LINE";
		private static final String RUN_FROM_LINE = "RUN_FROM_LINE";

		public CodingActions() {
			put(RUN, new Run());
			put(RUN_ALL, new RunAll());
			put(FIND_AND_REPLACE, new FindAndReplace());
			get(FIND_AND_REPLACE).setEnabled(false);
			put(OPEN_OBJECT, new OpenObject());
			put(OPEN_HELP, new OpenHelp());
			
			put(ENTER, new Enter());
			put(BEGIN_LINE, new BeginLine());
			put(END_LINE, new EndLine());
			put(MOVE_UP, new MoveLine(true));
			put(MOVE_DOWN, new MoveLine(false));
			put(CORRECT_INDENTATION, new CorrectIndentation());
			
			put(PASTE_SPECIAL, new PasteSpecialAction());
			
			put(RUN_TO_LINE, new RunToLine());
			put(RUN_FROM_LINE, new RunFromLine());
			
			// Opening and closing characters stored as consecutive pairs. Pair i sits at indices
			// 2*i and 2*i+1 and lines up with pairKeys[i], so "BRACE" stands for '[' and ']'.
			char[] pairs = new char[]{
					'(', ')',
					'"', '"',
					'\'', '\'',
					'`', '`',
					'[', ']',
			};
			String[] pairKeys = new String[]{
					"LEFT_PARENTHESIS",
					"QUOTE",
					"SINGLE_QUOTE",
					"BACKTICK",
					"BRACE",
			};
			// Only empty () and [] pairs are removed together by Backspace. Quotes and backticks
			// are deleted one character at a time.
			char[] setRemovePairs = new char[] {
					'(', ')',
					'[', ']',
			};
			
			put(BACKSPACE, new Backspace(setRemovePairs));
			for (int i=0; i<pairKeys.length; i++) {
				char mark = pairs[2*i];
				char closeMark = pairs[2*i+1];
				put(pairKeys[i], new PairMark(mark, closeMark));
				// Close actions are registered only when the two characters differ, which gives
				// CLOSE_LEFT_PARENTHESIS for ')' and CLOSE_BRACE for ']'.
				if (mark != closeMark)
					put("CLOSE_" + pairKeys[i], new PairMarkClose(closeMark));
			}
		}
		
		private void run(String script) {
			// A null script is ignored. An empty string is still passed on to runScript.
			if (script != null) {
				runScript(script);
			}
		}
		
		/**
		 * Builds the text between start and end, adding the client's debug command before each
		 * line listed in getBreakpoints. Breakpoints use 1-based numbers, so line index k matches
		 * breakpoint k+1.
		 */
		private void run(int start, int end) {
			CodingTextArea textArea = CodingTextArea.this;
			List<Integer> breakpoints = getBreakpoints();
			Element root = textArea.getDocument().getDefaultRootElement();
			int startLine = root.getElementIndex(start);
			Element startElement = root.getElement(startLine);
			boolean lineHeadStart = (startElement.getStartOffset() == start);
			StringBuilder sb = new StringBuilder();
			String script = "";
			try {
				script = textArea.getText(start, end-start);
			} catch (BadLocationException e) {
				// Offsets outside the document abort the run without running anything.
				return;
			}
			// split drops trailing empty strings, and every line gets "\n" appended again, so the
			// result always ends with a newline.
			String[] lines = script.split("\n");
			for (int i=0; i<lines.length; i++) {
				if (breakpoints.contains(startLine+i+1)) {
					if (i != 0 || lineHeadStart) {
						// debug command only available at line head
						sb.append(r.client().getDebugCommand());
						sb.append("\n");
					}
				}
				sb.append(lines[i]);
				sb.append("\n");
			}
			run(sb.toString());
		}

		private class Run extends LoggableAction {

			public Run() {
				putValue(NAME, Messages.getString("Action.run"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				List<Integer> breakpoints = getBreakpoints();
				int start = textArea.getSelectionStart();
				int end = textArea.getSelectionEnd();
				
				String selected = "";
				// With no selection, the caret's whole line is run, including its trailing
				// newline.
				if (start == end) {
					int pos = textArea.getCaretPosition();
					Element root = textArea.getDocument().getDefaultRootElement();
					int eIndex = root.getElementIndex(pos);
					if (eIndex >= 0) {
						Element lineElement = root.getElement(eIndex);
						try {
							selected = textArea.getText(lineElement.getStartOffset(), (lineElement.getEndOffset() - lineElement.getStartOffset()));
							if (breakpoints.contains(eIndex+1)) {
								// A breakpoint on that line puts the debug command before it. A
								// whole line always starts at its head, so no head check is needed
								// here.
								selected = r.client().getDebugCommand() + "\n" + selected;
							}
						} catch (BadLocationException e1) {}
					}
					run(selected);
				}
				else {
					run(start, end);
				}
			}
		}
		
		private class RunAll extends LoggableAction {
			
			public RunAll() {
				putValue(NAME, Messages.getString("Action.run_all"));
				int modifier = UIUtility.MENU_KEY_MASK|InputEvent.SHIFT_MASK;
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, modifier));
			}
			
			@Override
			public void action(ActionEvent e) {
				// The whole document, passed through the same breakpoint handling as a selection.
				run(0, getDocument().getLength());
			}
		}
		
		private class RunToLine extends LoggableAction {
			public RunToLine() {
				putValue(NAME, "Run to Current Line");
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				// Uses the line holding the selection end and runs from offset 0 through that
				// line's end offset, newline included.
				int pos = textArea.getSelectionEnd();
				Element root = textArea.getDocument().getDefaultRootElement();
				int eIndex = root.getElementIndex(pos);
				if (eIndex < 0) return;
				Element lineElement = root.getElement(eIndex);
				pos = lineElement.getEndOffset();
				run(0, pos);
			}
		}
		
		private class RunFromLine extends LoggableAction {
			public RunFromLine() {
				putValue(NAME, "Run from Current Line");
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				// Starts at the head of the line holding the selection start, so that line's
				// breakpoint can receive the debug command.
				int pos = textArea.getSelectionStart();
				Element root = textArea.getDocument().getDefaultRootElement();
				int eIndex = root.getElementIndex(pos);
				if (eIndex < 0) return;
				Element lineElement = root.getElement(eIndex);
				pos = lineElement.getStartOffset();
				Document d = textArea.getDocument();
				run(pos, d.getLength());
			}
		}

		private class FindAndReplace extends LoggableAction {
			
			public FindAndReplace() {
				putValue(NAME, Messages.getString("CodingTextArea.find_and_replace"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtility.MENU_KEY_MASK));
			}

			public void action(ActionEvent e) {
				showFindAndReplaceDialog();
			}
			
		}
		
		private class OpenObject extends LoggableAction {

			public OpenObject() {
				putValue(NAME, Messages.getString("Action.open_object"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			}

			public void action(ActionEvent e) {
				// F2 does nothing when no existing object is found at the caret or in the
				// selection.
				String obj = CodingTextArea.this.getObjectAt(CodingTextArea.this.getCaretPosition());
				if (obj == null) return;
				openObject(obj);
			}
		}

		private class OpenHelp extends LoggableAction {

			public OpenHelp() {
				putValue(NAME, Messages.getString("Action.open_help"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			}

			public void action(ActionEvent e) {
				// F1 does nothing when neither the selection nor the text around the caret names a
				// help topic.
				String topic = CodingTextArea.this.getHelpTopicAt(CodingTextArea.this.getCaretPosition());
				if (topic == null) return;
				openHelp(topic);
			}
		}

		/**
		 * on backspace <br>
		 * delete an pair marker if exists
		 */
		private class Backspace extends LoggableAction {
			private char[] pairs;
			
			public Backspace(char[] pairs) {
				this.pairs = pairs;
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				int pos = textArea.getCaretPosition();

				// Needs one character on each side of the caret. Example: with the caret between
				// "(" and ")", both are removed in one step.
				if (pos>0 && pos< textArea.getDocument().getLength()) {
					try {
						String s = textArea.getText(pos-1, 2);
						char first = s.charAt(0);
						char second = s.charAt(1);
						
						for (int i=0; i<pairs.length; i+=2) {
							if (first == pairs[i] && second == pairs[i+1]) {
								textArea.getDocument().remove(pos-1, 2);
								return;
							}
						}
					} catch (BadLocationException e1) {}
				}

				// Every other case, including a selection, falls back to the standard
				// delete-previous-character action.
				textArea.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(e);
			}
		}
		
		/**
		 * on enter
		 */
		private class Enter extends LoggableAction {
			public Enter() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				RSyntaxTextAreaHighlighter highlighter = (RSyntaxTextAreaHighlighter)textArea.getHighlighter();
				// Clears the mark-occurrences highlights before the standard line break is
				// inserted.
				highlighter.clearMarkOccurrencesHighlights();
				textArea.getActionMap().get(DefaultEditorKit.insertBreakAction).actionPerformed(e);
			}
		}

		/**
		 * on an opening mark such as ( or "
		 */
		private class PairMark extends LoggableAction {
			private char mark;
			private char closeMark;
			private boolean checkNextChar;
			
			public PairMark(char mark, char closeMark) {
				this.mark = mark;
				this.closeMark = closeMark;
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(mark));
				// '[' is always inserted with its partner. The other opening marks skip
				// auto-pairing when they are typed right before identifier text.
				checkNextChar = (mark != '[');
			}
			
			@Override
			public void action(ActionEvent e) {
				try {
					CodingTextArea textArea = CodingTextArea.this;
					int pos = textArea.getCaretPosition();
					// For quotes and backticks, with no selection, typing the mark in front of the
					// same mark just steps over it instead of inserting a new pair.
					if (mark == closeMark && !textArea.isSelection() && textArea.getDocument().getLength() != pos) {
						// same mark for open and close
						String s = textArea.getText(pos, 1);
						if (s.charAt(0) == closeMark) {
							textArea.setCaretPosition(pos+1);
							return;
						}
					}
					
					Action action = textArea.getActionMap().get(DefaultEditorKit.insertContentAction);
					if (textArea.isSelection()) {
						// With a selection, the character after the selection end decides whether
						// to pair. insertContentAction then replaces the selection with the typed
						// text.
						pos = textArea.getSelectionEnd();
					}
					if (checkNextChar && textArea.getDocument().getLength() > pos) {
						char nextChar = textArea.getText(pos, 1).charAt(0);
						// Example: typing '(' before "x" gives "(x", and typing it before "."
						// gives "(.". Typing it before a space or at the end gives "()".
						if (Character.isUnicodeIdentifierPart(nextChar) || nextChar == '.') {
							action.actionPerformed(new ActionEvent(e.getSource(), e.getID(), new String(new char[]{mark})));
							return;
						}
					}

					action.actionPerformed(new ActionEvent(e.getSource(), e.getID(), new String(new char[]{mark, closeMark})));
					// After a pair is inserted, the caret steps back one position so it sits
					// between the two marks.
					textArea.setCaretPosition(textArea.getCaretPosition() - 1);
				} catch (BadLocationException e1) {
					RCommons.LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
				}
			}
		}
		
		/**
		 * on ) or ]
		 */
		private class PairMarkClose extends LoggableAction {
			private char closeMark;
			
			public PairMarkClose(char closeMark) {
				this.closeMark = closeMark;
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(closeMark));
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				int pos = textArea.getCaretPosition();
				try {
					// With no selection, typing ')' or ']' in front of the same character moves
					// past it. This matches the pair that PairMark inserted.
					if (textArea.getDocument().getLength() != pos && !textArea.isSelection()) {
						String s = textArea.getText(pos, 1);
						if (s.charAt(0) == closeMark) {
							textArea.setCaretPosition(textArea.getCaretPosition()+1);
							return;
						}
					}
				} catch (BadLocationException e1) {}
				
				// Otherwise the typed character, taken from the original event's action command,
				// is inserted normally.
				textArea.getActionMap().get(DefaultEditorKit.insertContentAction).actionPerformed(e);
			}
		}
		
		/**
		 * Moves the caret to the beginning of the current line
		 */
		private class BeginLine extends LoggableAction {
			
			public BeginLine() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				Element lines = getDocument().getDefaultRootElement();
				int lineIndex = lines.getElementIndex(textArea.getCaretPosition());
				Element currentLineElement = lines.getElement(lineIndex);
				// Home always goes to column 0 of the current line, never to the first non-blank
				// character.
				textArea.setCaretPosition(currentLineElement.getStartOffset());
			}
		}
		
		private class EndLine extends LoggableAction {
			public EndLine() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
			}

			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				Element lines = getDocument().getDefaultRootElement();
				int lineIndex = lines.getElementIndex(textArea.getCaretPosition());
				Element currentLineElement = lines.getElement(lineIndex);
				// Each line element's end offset includes its newline, so subtracting one puts the
				// caret before the line break.
				textArea.setCaretPosition(currentLineElement.getEndOffset()-1);
			}
		}
		
		private class MoveLine extends LoggableAction {
			boolean up;
			
			public MoveLine(boolean up) {
				this.up = up;
				if (up)
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));
				else
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
			}
			
			@Override
			public void action(ActionEvent e) {
				CodingTextArea textArea = CodingTextArea.this;
				Document d = getDocument();
				
				Element lines = d.getDefaultRootElement();
				int startElementIndex = lines.getElementIndex(getSelectionStart());
				int endElementIndex = lines.getElementIndex(getSelectionEnd());
				// Moving up from the first line, or down when the selection reaches the last line,
				// does nothing.
				if (up && startElementIndex == 0) return;
				if (!up && endElementIndex >= lines.getElementCount()-1) return;

				int startOffset = lines.getElement(startElementIndex).getStartOffset();
				int endOffset = lines.getElement(endElementIndex).getEndOffset();
				// The last line's end offset goes one past the document length. The length is cut
				// by one there, and the removal takes the preceding newline instead, which only
				// happens when moving up.
				boolean last = (endElementIndex >= (lines.getElementCount()-1));
				int length = endOffset-startOffset;
				if (last) length--;
				
				textArea.beginAtomicEdit();
				try {
					String text = d.getText(startOffset, length);
					if (last) text += "\n";
					if (last)
						d.remove(startOffset-1, length+1);
					else
						d.remove(startOffset, length);
					
					// After removal, the line before the block is still at startElementIndex-1,
					// while startElementIndex now holds the line that followed the block, so a
					// downward move inserts after that line.
					int insertOffset = up ? lines.getElement(startElementIndex-1).getStartOffset() : lines.getElement(startElementIndex).getEndOffset();
					boolean insertToEnd = (insertOffset > d.getLength());
					// When the line below was the last line, its end offset passes the new length.
					// The block is then appended with a leading newline in place of a trailing
					// one. Example: "a\nb\nc" with the caret on b becomes "a\nc\nb", and "b" is
					// selected.
					if (insertToEnd) {
						insertOffset = d.getLength();
						if (text.endsWith("\n")) text = text.substring(0, text.length()-"\n".length());
						text = "\n" + text;
					}
					d.insertString(insertOffset, text, null);
					// Despite its name, this holds the selection's end offset. The trailing
					// newline is excluded, and the inserted leading newline is skipped when the
					// block went to the end.
					int selectionLength = insertOffset + text.length();
					if (text.charAt(text.length()-1) == '\n') selectionLength--;
					if (insertToEnd) insertOffset += "\n".length();
					textArea.select(insertOffset, selectionLength);
				} catch (BadLocationException e1) {
					RCommons.LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
				} finally {
					// The whole move is one atomic edit, so a single undo restores the original
					// order.
					textArea.endAtomicEdit();
				}
			}
		}

		/**
		 * Correct indentation
		 */
		private class CorrectIndentation extends LoggableAction {
			public CorrectIndentation() {
				putValue(NAME, Messages.getString("Action.correct_indentation"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				try {
					// Indentation rules are in RScriptUtility. A bad offset is logged and the
					// document may be left as the utility changed it.
					RScriptUtility.correctIndentation(CodingTextArea.this);
				} catch (BadLocationException e1) {
					RCommons.LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
				}
			}
		}
		
		private class PasteSpecialAction extends LoggableAction {
			public PasteSpecialAction() {
				putValue(NAME, Messages.getString("CodingTextArea.paste_special") + "...");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK|KeyEvent.SHIFT_DOWN_MASK));
			}
			
			@Override
			public void action(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				boolean isObject = clipboard.isDataFlavorAvailable(RObjectFlavor.getInstance());
				boolean isString = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
				if (!isObject && !isString) return;
				
				PasteSpecial ps = null;
				try {
					// R objects are preferred over text when the clipboard offers both.
					if (isObject) {
						List<RObject> data = (List<RObject>)clipboard.getData(RObjectFlavor.getInstance());
						ps = new RObjectPasteSpecial(data);
					}
					else {
						String data = (String)clipboard.getData(DataFlavor.stringFlavor);
						ps = new TextPasteSpecial(data);
					}
				} catch (Exception e1) {
					// If the clipboard cannot be read, no dialog is shown.
					return;
				}
				
				String result = PasteSpecialView.show(CodingTextArea.this, ps);
				// Whatever the dialog returns is inserted at the caret as one undo step, and null
				// inserts nothing.
				pasteText(result);
			}
		}
	}
	
	/**
	 * Find and replace panel
	 */
	private class FindAndReplacePanel extends JPanel implements ActionListener {
		/**
		 * Editable combo boxes that also act as search and replace history lists, maintained by
		 * updateSearchBox.
		 */
		JComboBox cbFind = new JComboBox(new DefaultComboBoxModel());
		JComboBox cbReplace = new JComboBox(new DefaultComboBoxModel());
		JRadioButton rbForward = new JRadioButton(Messages.getString("CodingTextArea.forward"), true);
		JRadioButton rbBackward = new JRadioButton(Messages.getString("CodingTextArea.backward"));
		JCheckBox chkCaseSensitive = new JCheckBox(Messages.getString("CodingTextArea.case_sensitive"));
		JCheckBox chkRegExp = new JCheckBox(Messages.getString("CodingTextArea.regular_expressions"));
		JLabel lStatus = new JLabel("");
		
		public FindAndReplacePanel() {
			final JLabel lFind = new JLabel(Messages.getString("CodingTextArea.find_word") + ":");
			lFind.setPreferredSize(new Dimension(80, 20));
			lFind.setMaximumSize(lFind.getPreferredSize());
			cbFind.setEditable(true);
			
			Box bFind = Box.createHorizontalBox();
			bFind.add(lFind);
			bFind.add(cbFind);
			
			JLabel lReplace = new JLabel(Messages.getString("CodingTextArea.replace_with") + ":");
			lReplace.setPreferredSize(new Dimension(80, 20));
			lReplace.setMaximumSize(lFind.getPreferredSize());
			cbReplace.setEditable(true);
			
			Box bReplace = Box.createHorizontalBox();
			bReplace.add(lReplace);
			bReplace.add(cbReplace);
			
			// Direction
			ButtonGroup bg = new ButtonGroup();
			bg.add(rbForward);
			bg.add(rbBackward);
			
			Box bDirection = Box.createHorizontalBox();
			bDirection.add(rbForward);
			bDirection.add(rbBackward);
			bDirection.add(Box.createHorizontalGlue());
			bDirection.setBorder(new TitledBorder(Messages.getString("CodingTextArea.direction")));
			
			// Options
			Box bOptions0 = Box.createVerticalBox();
			bOptions0.add(chkCaseSensitive);
			bOptions0.add(chkRegExp);
			
			Box bOptions = Box.createHorizontalBox();
			bOptions.add(bOptions0);
			bOptions.add(Box.createHorizontalGlue());
			bOptions.setBorder(new TitledBorder(Messages.getString("CodingTextArea.options")));
			
			// Buttons
			JButton btnFind = new JButton(Messages.getString("CodingTextArea.find"));
			JButton btnRepAndFind = new JButton(Messages.getString("CodingTextArea.replace_and_find"));
			JButton btnReplace = new JButton(Messages.getString("CodingTextArea.replace"));
			JButton btnRepAll = new JButton(Messages.getString("CodingTextArea.replace_all"));
			JButton btnClose = new JButton(Messages.getString("Button.close"));
			
			lStatus.setPreferredSize(new Dimension(120, 20));
			lStatus.setMaximumSize(lStatus.getPreferredSize());
			final Dimension btnSize = new Dimension(110, 20);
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
			
			btnFind.addActionListener(this);
			btnFind.setActionCommand("Find");
			btnRepAndFind.addActionListener(this);
			btnRepAndFind.setActionCommand("ReplaceAndFind");
			btnReplace.addActionListener(this);
			btnReplace.setActionCommand("Replace");
			btnRepAll.addActionListener(this);
			btnRepAll.setActionCommand("ReplaceAll");
			btnClose.addActionListener(this);
			btnClose.setActionCommand("Close");
			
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
			
			// Layout
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new EmptyBorder(10,10,10,10));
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
			
			// Editability is checked once, when the panel is built with the dialog. Later changes
			// to the editable state do not update these controls.
			if (!isEditable()) {
				UIUtility.setEnabled(false, bReplace);
				UIUtility.setEnabled(false, btnRepAndFind);
				UIUtility.setEnabled(false, btnReplace);
				UIUtility.setEnabled(false, btnRepAll);
			}
		}
		
		private void updateSearchBox(JComboBox box, String s) {
			DefaultComboBoxModel model = (DefaultComboBoxModel)box.getModel();
			int index = model.getIndexOf(s);
			// Keeps the history most recent first. An entry already at index 0 leaves the list as
			// it is, a later entry is moved to the top, and a new one is inserted at the top.
			if (index > 0) {
				model.removeElementAt(index);
			}
			if (index != 0) {
				model.insertElementAt(s, 0);
				// The list holds at most 20 entries. Adding a 21st drops the oldest, which is then
				// at index 20.
				if (model.getSize() > 20) {
					model.removeElementAt(20);
				}
				box.setSelectedIndex(0);
			}
		}
		
		public void actionPerformed(ActionEvent e) {
			final String s = e.getActionCommand();
			try {
				// A new SearchContext is built on every click from the current direction, case and
				// regex settings.
				SearchContext context = new SearchContext();
				context.setSearchForward(rbForward.isSelected());
				context.setMatchCase(chkCaseSensitive.isSelected());
				context.setRegularExpression(chkRegExp.isSelected());
				if (s.equals("Find")) {
					String text = cbFind.getSelectedItem().toString();
					if (text.length() == 0) {
						return;
					}
					updateSearchBox(cbFind, text);
					context.setSearchFor(text);
					boolean b = SearchEngine.find(CodingTextArea.this, context);
					// An empty status label means success. Otherwise it shows the not-found
					// message.
					lStatus.setText(b?"":Messages.getString("CodingTextArea.string_not_found"));
					return;
				}
				if (s.equals("ReplaceAndFind")) {
					String toFind = cbFind.getSelectedItem().toString();
					if (toFind.length() == 0) {
						return;
					}
					Object repalceObj = cbReplace.getSelectedItem();
					if (repalceObj == null) {
						// An empty replace box counts as replacing with the empty string.
						repalceObj = "";
					}
					String replaceWith = repalceObj.toString();
					updateSearchBox(cbFind, toFind);
					updateSearchBox(cbReplace, replaceWith);
					context.setSearchFor(toFind);
					context.setReplaceWith(replaceWith);
					boolean b = SearchEngine.replace(CodingTextArea.this, context);
					lStatus.setText(b?"":Messages.getString("CodingTextArea.string_not_found"));
					// After a successful replacement the next match is searched for, and the label
					// then shows that search's outcome.
					if (b) {
						b = SearchEngine.find(CodingTextArea.this, context);
						lStatus.setText(b?"":Messages.getString("CodingTextArea.string_not_found"));
					}
					return;
				}
				if (s.equals("Replace")) {
					String toFind = cbFind.getSelectedItem().toString();
					if (toFind.length() == 0) {
						return;
					}
					Object repalceObj = cbReplace.getSelectedItem();
					if (repalceObj == null) {
						repalceObj = "";
					}
					String replaceWith = repalceObj.toString();
					updateSearchBox(cbFind, toFind);
					updateSearchBox(cbReplace, replaceWith);
					context.setSearchFor(toFind);
					context.setReplaceWith(replaceWith);
					boolean b = SearchEngine.replace(CodingTextArea.this, context);
					lStatus.setText(b?"":Messages.getString("CodingTextArea.string_not_found"));
					return;
				}
				if (s.equals("ReplaceAll")) {
					String toFind = cbFind.getSelectedItem().toString();
					if (toFind.length() == 0) {
						return;
					}
					Object repalceObj = cbReplace.getSelectedItem();
					if (repalceObj == null)
						repalceObj = "";
					String replaceWith = repalceObj.toString();
					updateSearchBox(cbFind, toFind);
					updateSearchBox(cbReplace, replaceWith);
					context.setSearchFor(toFind);
					context.setReplaceWith(replaceWith);
					int b = SearchEngine.replaceAll(CodingTextArea.this, context);
					// replaceAll returns the number of replacements, and only a count above zero
					// counts as found.
					lStatus.setText((b>0)?"":Messages.getString("CodingTextArea.string_not_found"));
					return;
				}
				if (s.equals("Close")) {
					// Hides the dialog without disposing it, so the panel and its history survive.
					Window w = SwingUtilities.windowForComponent(this);
					if (w != null) {
						w.setVisible(false);
					}
					return;
				}
			}
			catch (PatternSyntaxException pse) {
				// Raised when regular expressions are on and the pattern does not compile.
				lStatus.setText(Messages.getString("CodingTextArea.invalid_pattern"));
			}
			catch (IndexOutOfBoundsException ioobe) {
				lStatus.setText(Messages.getString("CodingTextArea.search_failed"));
			}
		}
	}
	
	/**
	 * Handles file drop
	 */
	private class FileTransferHandler extends RTATextTransferHandler {
		@Override
		protected DataFlavor getImportFlavor(DataFlavor[] flavors, JTextComponent c) {
			// When the superclass finds no text flavour, a file-list flavour is accepted so that
			// dropped files are not refused.
			DataFlavor df = super.getImportFlavor(flavors, c);
			if (df == null) {
				for (DataFlavor dataFlavor : flavors) {
					if (dataFlavor.equals(DataFlavor.javaFileListFlavor))
						return dataFlavor; // return javaFileListFlavor to open its file(s)
				}
			}
			return df;
		}
		
		public boolean importData(JComponent c, Transferable t) {
			// Dropped file lists go to the subclass's fileDropped instead of being inserted as
			// text.
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<File> list;
				try {
					list = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
				} catch (Exception e) {
					// Returns true even when the file list cannot be read, so the drop counts as
					// handled and nothing is inserted.
					return true; // ignore error anyway
				}
				fileDropped(list);
				return true;
			}
			// All other content follows the library's normal text import.
			return super.importData(c, t);
		}
	}
	
	public void startAutoCompletionNotifier() {
		// One notifier object serves as focus, caret, input-method and key listener.
		// endAutoCompletionNotifier removes the same four.
		addFocusListener(notifier);
		addCaretListener(notifier);
		addInputMethodListener(notifier);
		addKeyListener(notifier);
	}
	
	public void endAutoCompletionNotifier() {
		removeFocusListener(notifier);
		removeCaretListener(notifier);
		removeInputMethodListener(notifier);
		removeKeyListener(notifier);
		// Also stops any pending dispatcher, so no notifier appears after notification is switched
		// off.
		hideAndKillNotifier();
	}
	
	public void hideAndKillNotifier() {
		notifier.hideNotifier();
		// notifyDispatcher is null until the first request starts a thread.
		if (notifyDispatcher != null) {
			notifyDispatcher.kill();
		}
	}
	
	private void requestAutoCompletionNotifier() {
		notifier.hideNotifier();
		// Debounce: a live dispatcher restarts its 300 ms wait. Once a dispatcher has fired or
		// been killed, a new thread is started.
		if (notifyDispatcher != null && notifyDispatcher.alive()) {
			notifyDispatcher.reset();
		}
		else {
			// start new thread
			notifyDispatcher = new NotifyDispatcher();
			notifyDispatcher.start();
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void showAutoCompletionNotifier() {
		// Runs on the event thread through invokeLater. It is skipped while the notifier is
		// disabled or input-method text is being composed.
		if (!notifier.isNotifierEnabled()) return;
		List completions = ac.getCompletionProvider().getCompletions(this);
		notifier.showNotifier(completions);
	}
	
	/**
	 * {@link AutoCompletion} notifier. Shows list of completions below current caret position.
	 */
	@SuppressWarnings("serial")
	private class AutoCompletionNotifier extends JWindow implements FocusListener, CaretListener, InputMethodListener, KeyListener {
		private final static String HIDE_NOTIFIER = "HIDE_NOTIFIER";
		
		/** label on which text is drawn */
		private JLabel completion;
		/** tip text */
		private JLabel tip;
		
		/** whether the notifier is enabled */
		private boolean enabled = true;
		/** inputmap for restoration */
		private Map<KeyStroke, Object> oldInputMap = new HashMap<KeyStroke, Object>();
		/** whether the text is converted */
		private boolean isComposedText;
		
		public AutoCompletionNotifier() {
			completion = new JLabel();
			completion.setFont(getCodeFont());
			tip = new JLabel();
			setTipText(false);
			tip.setFont(new Font(Font.DIALOG, Font.PLAIN, completion.getFont().getSize()));
			tip.setForeground(Color.GRAY);
			tip.setHorizontalTextPosition(SwingConstants.RIGHT);
			
			JPanel panel = new JPanel(new MigLayout("flowy, insets 0 5 0 5, gap 0 0, hidemode 2"));
			panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			panel.setBackground(Color.WHITE);
			completion.setForeground(new Color(65, 105, 225));
			panel.add(completion, "wmax 500");
			panel.add(tip);
			getContentPane().add(panel);
			
			// getActionMap resolves to the enclosing text area, because a window has no action
			// map. HIDE_NOTIFIER is therefore registered on the editor, where the Escape binding
			// below can reach it.
			getActionMap().put(HIDE_NOTIFIER, new HideNotifierAction());
		}
		
		private void setTipText(boolean singleChoice) {
			if (singleChoice) {
				// The "select" hint is shown when exactly one candidate matches text already
				// typed. Otherwise the hint suggests opening the full list.
				tip.setText(Messages.getString("CodingTextArea.autocomplete_notice_select"));
			}
			else {
				tip.setText(Messages.getString("CodingTextArea.autocomplete_notice_show_list"));
			}
		}

		@SuppressWarnings("rawtypes")
		public void showNotifier(List completions) {
			if (completions.isEmpty()) return;
			// Nothing is shown when there are no candidates or when the full completion popup is
			// already open.
			if (ac.isPopupVisible()) return;
			
			boolean isEmpty = StringUtils.isEmpty(ac.getCompletionProvider().getAlreadyEnteredText(CodingTextArea.this));
			
			// Joins up to three candidates with three spaces and adds "   ..." when there are
			// more. Example: a, b, c, d gives "a   b   c   ...".
			int count = 3;
			int len = Math.min(count, completions.size());
			StringBuilder text = new StringBuilder();
			for (int i=0; i<len; i++) {
				Completion c = (Completion)completions.get(i);
				text.append(c.getInputText());
				if (i != len-1) text.append("   ");
			}
			if (completions.size() > count)
				text.append("   ...");
			
			completion.setText(text.toString());
			setTipText((len == 1) && !isEmpty);
			
			tip.setVisible(true);
			pack();
			
			// temporarily overwrites inputmap
			InputMap im = getInputMap();
			KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
			oldInputMap.put(key, im.get(key));
			// Tab is mapped to the "AutoComplete" action key and Escape to HIDE_NOTIFIER while the
			// window is visible.
			im.put(key, "AutoComplete");
			
			key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			oldInputMap.put(key, im.get(key));
			im.put(key, HIDE_NOTIFIER);
			
			try {
				Rectangle rect = modelToView(getCaretPosition());
				Point p = rect.getLocation();
				SwingUtilities.convertPointToScreen(p, CodingTextArea.this);
				Rectangle screenBounds = UIUtility.getScreenBoundsForPoint(p.x, p.y, true);
				int x = p.x;
				// The window is placed below the caret line, and moved left if it would run past
				// the right edge of the screen.
				if ((x + getWidth() > screenBounds.x + screenBounds.width))
					x = screenBounds.x + screenBounds.width - getWidth();
				int y = p.y + rect.height;
				// On bottom overflow, the tip line is hidden and the window repacked first. If it
				// still does not fit, it is placed above the caret line.
				if (y + getHeight() > (screenBounds.y + screenBounds.height)) {
					tip.setVisible(false);
					pack();
					if (y + getHeight() > (screenBounds.y + screenBounds.height))
						y = p.y - getHeight();
				}
				setLocation(x, y);
				setVisible(true);
			} catch (BadLocationException e) {
			}
		}
		
		public void hideNotifier() {
			// Only a visible window restores bindings. Tab gets back its saved binding if one was
			// recorded.
			if (isVisible()) {
				InputMap im = getInputMap();
				KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
				Object oldActionKey = oldInputMap.get(key);
				if (oldActionKey != null)
					im.put(key, oldActionKey);
				
				key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
				// Escape is given back its earlier binding only in simple-popup mode. Otherwise it
				// stays bound to HIDE_NOTIFIER after the window closes.
				if (simplePopup && im.get(key).equals(HIDE_NOTIFIER)) {
					// restore esc key for a simple popup
					oldActionKey = oldInputMap.get(key);
					im.put(key, oldActionKey);
				}
				setVisible(false);
			}
		}
		
		public void setNotifierEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isNotifierEnabled() {
			// Composing input-method text blocks the notifier even when it is enabled.
			return enabled && !isComposedText;
		}
		
		private class HideNotifierAction extends LoggableAction {
			public void action(ActionEvent e) {
				hideNotifier();
			}
		}

		@Override
		public void caretUpdate(CaretEvent e) {
			// Any caret movement, including the one caused by typing, hides the window. A new one
			// appears only after the next pause.
			hideNotifier();
		}

		@Override
		public void focusGained(FocusEvent e) {
			// do nothing
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Losing focus both hides the window and stops the pending dispatcher.
			hideAndKillNotifier();
		}

		@Override
		public void inputMethodTextChanged(InputMethodEvent event) {
			// Text is being composed while the event carries text. When composition ends, a
			// notifier is requested.
			isComposedText = (event.getText() != null);
			if (!isComposedText && enabled) {
				requestAutoCompletionNotifier();
			}
		}

		@Override
		public void caretPositionChanged(InputMethodEvent event) {
			// do nothing
		}

		@Override
		public void keyTyped(KeyEvent e) {
			if (enabled) {
				// ignore modifiers (but shift)
				if ((e.getModifiersEx() | InputEvent.SHIFT_DOWN_MASK) != InputEvent.SHIFT_DOWN_MASK)
					return;
				
				char c = e.getKeyChar();
				// Control characters such as Enter and Tab do not trigger the notifier. Backspace,
				// character 8, still does.
				if (Character.getType(c) == Character.CONTROL && (c != KeyEvent.VK_BACK_SPACE)) 
					return;
				
				requestAutoCompletionNotifier();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// do nothing
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// do nothing
		}
	}
	
	// shows the notifier once typing has paused
	private NotifyDispatcher notifyDispatcher;
	/**
	 * Notifier debounce thread. It is a daemon so it never keeps the JVM running.
	 */
	private class NotifyDispatcher extends Thread {
		private boolean alive = true;
		private boolean waitAgain = false;
		
		public NotifyDispatcher() {
			setDaemon(true);
		}
		
		public synchronized void reset() {
			// Marks the current wait as interrupted by new typing and wakes the thread so the 300
			// ms count starts again.
			waitAgain = true;
			notifyAll();
		}
		
		public synchronized void kill() {
			// Setting waitAgain as well means the wake-up returns without showing the notifier.
			waitAgain = true;
			alive = false;
			notifyAll();
		}
		
		public synchronized boolean alive() {
			return alive;
		}
		
		public void run() {
			while (alive) doWait();
		}
		
		private synchronized void doWait() {
			try {
				// wait releases the lock, so reset or kill can run during the 300 ms. An interrupt
				// is treated like a timeout.
				wait(300);
			} catch (InterruptedException e) {
			}
			// A reset during the wait means typing continued, so the loop waits again. A full
			// quiet wait ends the thread and shows the notifier once.
			if (waitAgain) {
				waitAgain = false;
				return;
			}
			alive = false;
			
			// should not call GUI from non-GUI thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showAutoCompletionNotifier();
				}
			});
		}
	}
	
	//
	// code navigation
	//
	
	private int hoveredOverLinkOffset = -1;
	
	static {
		/** Syntax highlighting */
		// set RTokenMaker
	    AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory)TokenMakerFactory.getDefaultInstance();
	    // The mapping must exist before any constructor calls setSyntaxEditingStyle("RSYNTAX").
	    // The static block guarantees this.
	    atmf.putMapping("RSYNTAX", RTokenMaker.class.getCanonicalName());
	    TokenMakerFactory.setDefaultInstance(atmf);
	    
	    // set CurlyFoldParser
		FoldParserManager.get().addFoldParserMapping("RSYNTAX", new CurlyFoldParser(false, false));
	}
	
	/**
	 * Overridden to return the hyperlink foreground color if the mouse is
	 * hovering over this token.
	 */
	public Color getForegroundForToken(Token t) {
		// The token that starts at the hovered link offset is painted in the hyperlink colour. A
		// value of -1 matches no token.
		if (t.offset==hoveredOverLinkOffset) {
			return getHyperlinkForeground();
		}
		return super.getForegroundForToken(t);
	}

	/**
	 * Overridden to return true if the mouse is hovering over this token.
	 */
	public boolean getUnderlineForToken(Token t) {
		// The token that starts at the hovered link offset is underlined.
		if (t.offset==hoveredOverLinkOffset) {
			return true;
		}
		return super.getUnderlineForToken(t);
	}

	/**
	 * Returns current function from offset. If no corresponding value found, null is returned.
	 * @param offset offset in the document
	 * @return name of the current function, or null
	 */
	private String getFunction(int offset) {
		try {
			int line = getLineOfOffset(offset);
			Token t = getTokenListForLine(line);
			// RScriptUtility looks through the tokens of the offset's line for the function call
			// at that offset. If none is found, null is returned.
			RScriptUtility.CurrentFunctionInfo info = RScriptUtility.getCurrentFunction(t, offset);
			if (info == null)
				return null;
			return info.getFunction().getLexeme();
		} catch (BadLocationException e) {
		}
		return null;
	}

	/**
	 * Whitespace, operators and separators do not count as words, so they are never returned as
	 * navigation targets.
	 */
	private boolean isNonWordToken(Token t) {
		switch (t.type) {
		case Token.WHITESPACE:
		case Token.OPERATOR:
		case Token.SEPARATOR:
			return true;
		}
		return false;
	}
	
	public Token modelToWordToken(int offs) {
		if (offs >= 0) {
			try {
				int line = getLineOfOffset(offs);
				Token lastToken = null; // last head-side token
				Token t = getTokenListForLine(line);
				// Walks the line's tokens, remembering the last word token seen. If offs falls on
				// a non-word token, the word before it is returned, for example "foo" when the
				// caret is on the space in "foo bar".
				while (t != null && t.isPaintable()) {
					if (t.containsPosition(offs)) {
						// return if offs is at the beginning of word
						if (!isNonWordToken(t))
							return t;
						return lastToken;
					}
					if (!isNonWordToken(t))
						lastToken = t; // memoize
					t = t.getNextToken();
				}
				// return head side item
				return lastToken;
			} catch (BadLocationException ble) { // Should never happen
				ble.printStackTrace();
				return null;
			}
		}
		return null; // In case offs < 0.
	}
	
	private String getObjectAt(int off) {
		String obj;
		// A selection takes priority, and its whole text is checked as an object name.
		if (isSelection()) {
			obj = getSelectedText();
		}
		else {
			Token t = modelToWordToken(off);
			if (t == null)
				return null;
			// Only identifiers and function names qualify, and the R client must also report that
			// the name exists.
			if (t.type != Token.IDENTIFIER && t.type != Token.FUNCTION)
				return null;
			obj = t.getLexeme();
		}
		if (!r.client().exists(obj))
			return null;
		
		return obj;
	}
	
	private String getHelpTopicAt(int off) {
		String topic;
		if (isSelection()) {
			topic = getSelectedText();
		}
		else {
			// Inside a call, the called function's name is preferred over the word under the
			// caret. A topic is returned only if the R client reports help for it.
			topic = getFunction(off);
			if (topic == null) {
				Token t = modelToWordToken(off);
				if (t != null) {
					topic = t.getLexeme();
				}
			}
		}
		if (topic != null && r.client().isHelp(topic)) {
			return topic;
		}
		return null;
	}
}
