/*
 * Shows an R console transcript in a read-only styled text pane: prompts, echoed input, output,
 * errors, info messages and syntax-highlighted tokens. Callers feed text through append with an
 * ElementType. A PROMPT call only stores the prompt and passes it to the input component; the next
 * non-info append writes it in front of its text as a run tagged with the PROMPT name attribute.
 * Name attributes on the first run of each paragraph are read back by paintComponent to tint
 * backgrounds, by the caret's painter to leave prompts unhighlighted, and by the selection and
 * copy code to strip or keep prompts. Document size cap and line spacing come from application
 * settings and are re-read on change events; subclasses supply the command target and the input
 * component.
 */
package com.cysalix.rflow.ui.app.r.console;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.console.ElementType;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.View;

public abstract class RConsoleOutput extends JTextPane implements MouseListener,
		ValueChangeEventHandler {
	private static final Logger LOGGER = Logger.getLogger(RConsoleOutput.class.getName());

	/**
	 * Background colours that paintComponent fills behind whole paragraphs, chosen by the name
	 * attribute of the paragraph's first run.
	 */
	private static final Color COLOR_OUTPUT	= UIColor.OUTPUT_BACKGROUND;
	private static final Color COLOR_ERROR	= UIColor.ERROR_BACKGROUND;
	private static final Color COLOR_INFO	= UIColor.INFO_BACKGROUND;

	/**
	 * Values stored under StyleConstants.NameAttribute. paintComponent, getSelectionWithoutPrompt,
	 * CopyWithPrompt and the highlight painter compare against them to classify paragraphs.
	 */
	private static final String NAME_OUTPUT		= "OUTPUT";
	private static final String NAME_ERROR		= "ERROR";
	private static final String NAME_INFO		= "INFO";
	private static final String NAME_PROMPT		= "PROMPT";

	/**
	 * Fallback set for append. It is used for OUTPUT text before any prompt has appeared, and for
	 * element types that have no case in the switch.
	 */
	private static final MutableAttributeSet SIMPLE_ATTR	= new SimpleAttributeSet();
	private static final MutableAttributeSet INPUT_ATTR		= new SimpleAttributeSet();
	/**
	 * Only the prompt, output, error and info sets carry a name attribute. Token styles such as
	 * COMMENT carry only colour or weight, so highlighted input paragraphs are classified as input
	 * and get no background.
	 */
	private static final MutableAttributeSet PROMPT_ATTR;
	private static final MutableAttributeSet OUTPUT_ATTR;
	private static final MutableAttributeSet ERROR_ATTR;
	private static final MutableAttributeSet INFO_ATTR;
	private static final MutableAttributeSet COMMENT;
	private static final MutableAttributeSet RESERVED_WORD;
	private static final MutableAttributeSet FUNCTION;
	private static final MutableAttributeSet LITERAL_BOOLEAN;
	private static final MutableAttributeSet LITERAL_NUMBER_DECIMAL_INT;
	private static final MutableAttributeSet LITERAL_CHAR;
	private static final MutableAttributeSet IDENTIFIER;
	private static final MutableAttributeSet SEPARATOR;
	private static final MutableAttributeSet OPERATOR;
	private static final MutableAttributeSet ERROR_IDENTIFIER;

	static {
		StyleConstants.setForeground(INPUT_ATTR, Color.RED);

		PROMPT_ATTR = new SimpleAttributeSet();
		StyleConstants.setForeground(PROMPT_ATTR, Color.RED);
		PROMPT_ATTR.addAttribute(StyleConstants.NameAttribute, NAME_PROMPT);

		OUTPUT_ATTR = new SimpleAttributeSet();
		StyleConstants.setForeground(OUTPUT_ATTR, new Color(0, 0, 128));
		OUTPUT_ATTR.addAttribute(StyleConstants.NameAttribute, NAME_OUTPUT);

		ERROR_ATTR = new SimpleAttributeSet();
		ERROR_ATTR.addAttribute(StyleConstants.NameAttribute, NAME_ERROR);

		INFO_ATTR = new SimpleAttributeSet();
		INFO_ATTR.addAttribute(StyleConstants.NameAttribute, NAME_INFO);

		COMMENT = new SimpleAttributeSet();
		StyleConstants.setForeground(COMMENT, new Color(0, 128, 0));

		RESERVED_WORD = new SimpleAttributeSet();
		StyleConstants.setForeground(RESERVED_WORD, Color.BLUE);
		StyleConstants.setBold(RESERVED_WORD, true);

		FUNCTION = new SimpleAttributeSet();
		StyleConstants.setForeground(FUNCTION, new Color(173, 128, 0));

		LITERAL_BOOLEAN = new SimpleAttributeSet();
		StyleConstants.setForeground(LITERAL_BOOLEAN, new Color(100, 0, 200));

		LITERAL_NUMBER_DECIMAL_INT = new SimpleAttributeSet();
		StyleConstants.setForeground(LITERAL_NUMBER_DECIMAL_INT, new Color(100, 0, 200));

		LITERAL_CHAR = new SimpleAttributeSet();
		StyleConstants.setForeground(LITERAL_CHAR, new Color(220, 0, 156));

		IDENTIFIER = new SimpleAttributeSet();

		SEPARATOR = new SimpleAttributeSet();
		StyleConstants.setForeground(SEPARATOR, Color.RED);

		OPERATOR = new SimpleAttributeSet();
		StyleConstants.setForeground(OPERATOR, new Color(128, 64, 64));

		ERROR_IDENTIFIER = new SimpleAttributeSet();
		StyleConstants.setForeground(ERROR_IDENTIFIER, new Color(148, 148, 0));
	}

	/**
	 * Upper bound on document length. After each append, whole lines are trimmed from the start to
	 * get back under it. The constructor replaces the 65000 default with the setting.
	 */
	protected int			max_char		= 65000;
	/**
	 * Passed to paragraphs as StyleConstants.LineSpacing and also used by getPreferredSize to size
	 * the trailing empty line.
	 */
	protected float			lineSpacing;
	protected TabSet		tabSet;
	private String			prompt			= null;
	/**
	 * Becomes true at the first PROMPT append and returns to false only through init(true). Until
	 * then OUTPUT text uses the plain set and no paragraphs are indented.
	 */
	private boolean			anyPrompt		= false;
	/**
	 * Width of two 'R' glyphs in the code font, for example 16 pixels with an 8-pixel glyph. It is
	 * the left indent for non-input paragraphs and is subtracted in getConsoleWidth.
	 */
	private final float		normalPromptWidth;
	/**
	 * Set in mousePressed and read in mouseClicked, so a click inside an existing selection does
	 * not replace it with a line selection.
	 */
	private boolean			cursorInSelection;
	private OutputActions	actions			= new OutputActions();

	/**
	 * The pane is neither editable nor focusable, and each mouse press hands focus to the input
	 * component. Registering with settings lets valueChanged track later changes.
	 */
	public RConsoleOutput() {
		setOpaque(false);
		setFont(FontSupport.getCodeFont());
		setEditable(false);
		setFocusable(false);
		setCaret(new RConsoleOutputCaret());
		getCaret().setSelectionVisible(true);
		UIUtility.setTabs(this, getFont(), 4);
		UIUtility.insertMouseListener(this, this);
		actions.installActions(this, false, 0);

		// Measured after setFont so the width matches the code font actually in use.
		normalPromptWidth = getFontMetrics(getFont()).charWidth('R') * 2;
		max_char = Rflow.settings().getValue(Settings.CONSOLE_MAX_CHARS);
		lineSpacing = Rflow.settings().getValue(Settings.CONSOLE_LINE_SPACING).floatValue();
		Rflow.settings().addEventHandler(this);
	}

	/**
	 * Only a reset forgets that a prompt was seen; the stored prompt and the document text are
	 * left as they are.
	 */
	public void init(boolean reset) {
		if (reset) anyPrompt = false;
	}

	protected abstract void submitCommand(String cmd);

	protected abstract RConsoleInput getInput();

	/**
	 * When the text ends in a newline, the empty last line is left out of the height so no blank
	 * strip shows below the output. For example, line height 16, spacing 0.5 and bottom margin 2
	 * remove 16 + (8 + 2) = 26 pixels. An empty document is only as tall as its top inset.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		Document doc = getDocument();
		if (doc.getLength() == 0) return (new Dimension(size.width, getInsets().top));

		try {
			if (doc.getText(doc.getLength() - 1, 1).charAt(0) != '\n') return (size);

			int lineHeight = getFontMetrics(getFont()).getHeight();
			int lastLineHeight = (int) (lineHeight + (lineHeight * lineSpacing + getMargin().bottom));

			return (new Dimension(size.width, size.height - lastLineHeight));
		} catch (BadLocationException e) {
			return (size);
		}
	}

	/**
	 * Counts 'R'-width columns in the visible width after the prompt indent, minus one. For
	 * example, (400 - 16) / 8 - 1 = 47.
	 */
	public int getConsoleWidth() {
		int charWidth = getFontMetrics(getFont()).charWidth('R');
		return ((getVisibleRect().width - (int) normalPromptWidth) / charWidth) - 1;
	}

	/**
	 * Scrolls the parent to a zero-size rectangle at its preferred height, which is the bottom of
	 * the content. Nothing happens unless the parent is a JComponent.
	 */
	public void scrollToBottom() {
		Container p = getParent();
		if (p instanceof JComponent) {
			((JComponent) p).scrollRectToVisible(new Rectangle(0, getParent()
					.getPreferredSize().height, 0, 0));
		}
	}

	/**
	 * Rebuilds tabSet and merges the current font and line spacing into every paragraph with
	 * replace set to false, so existing indents and other paragraph attributes remain.
	 */
	public void updateStyles() {
		tabSet = UIUtility.createTabSet(this, getFont(), 6);
		Element root = getDocument().getDefaultRootElement();
		MutableAttributeSet paraAttr = createDefaultAttibuteSet();

		for (int i = 0; i < root.getElementCount(); i++) {
			Element p = root.getElement(i);
			getStyledDocument().setParagraphAttributes(p.getStartOffset(), 0, paraAttr, false);
		}
	}

	/**
	 * Removes all text; anyPrompt and any pending prompt are kept.
	 */
	public void clear() {
		try {
			getDocument().remove(0, getDocument().getLength());
		} catch (BadLocationException e) {}
	}

	/**
	 * Drops the pending prompt here and in the input component, so the next append writes no
	 * prompt.
	 */
	public void clearPrompt() {
		this.prompt = null;
		if (getInput() != null) getInput().setPrompt(null);
	}

	/**
	 * Only hides the highlight; the selection offsets stay, but hasSelection then reports false.
	 */
	public void clearSelection() {
		getCaret().setSelectionVisible(false);
	}

	public boolean hasSelection() {
		return (getCaret().isSelectionVisible() && getSelectionStart() != getSelectionEnd());
	}

	/**
	 * Submits the selected text, or the whole line at the caret, without prompts. An empty result
	 * submits nothing.
	 */
	public void run() {
		run(getSelectionWithoutPrompt());
	}

	private void run(final String selectedText) {
		if (selectedText != null && !selectedText.isEmpty()) {
			submitCommand(selectedText);
		}
	}

	private String getSelectionWithoutPrompt() {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start == end) {
			start = end = getCaretPosition();
		}

		Element root = getDocument().getDefaultRootElement();
		int startParaIndex = root.getElementIndex(start);
		int endParaIndex = root.getElementIndex(end);

		StringBuilder sb = new StringBuilder();

		boolean noSelection = (start == end);

		for (int i = startParaIndex; i <= endParaIndex; i++) {
			Element paragraph = root.getElement(i);
			Element firstAttr = paragraph.getElement(0);
			int st = paragraph.getStartOffset();
			int en = paragraph.getEndOffset();
			if (firstAttr.getAttributes().containsAttribute(StyleConstants.NameAttribute,
					RConsoleOutput.NAME_PROMPT)) {
				st = firstAttr.getEndOffset();
			}
			// Clipping to the selection applies only when a real selection exists; otherwise whole
			// paragraphs are kept.
			if (!noSelection && i == startParaIndex) {
				st = Math.max(st, start);
			}
			if (!noSelection && i == endParaIndex) {
				en = Math.min(en, end);
			}
			try {
				sb.append(getText(st, en - st));
			} catch (BadLocationException e) {}
		}
		return sb.toString();
	}

	/**
	 * Fills paragraph backgrounds before super.paintComponent draws the text over them;
	 * setOpaque(false) keeps the superclass from painting over the fills. Paragraphs whose
	 * first-to-last character bounds lie outside the visible rectangle are skipped.
	 */
	@Override
	protected void paintComponent(final Graphics g) {
		Element root = getDocument().getDefaultRootElement();
		Rectangle r;
		Rectangle visibleRect = getVisibleRect();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element p = root.getElement(i);

			try {
				int end = p.getEndOffset();
				r = modelToView(p.getStartOffset());
				Rectangle r1 = modelToView(end - 1);
				r = r.union(r1);
				if (visibleRect.y > r.y + r.height || visibleRect.y + visibleRect.height < r.y) {
					continue;
				}

				Element firstAttr = p.getElement(0);
				// Paragraphs with no recognised name, including prompt-led and token-styled ones,
				// stay typed as input and get no fill.
				ElementType pType = ElementType.INPUT;
				Color pColor = Color.WHITE;
				if (firstAttr.getAttributes().containsAttribute(StyleConstants.NameAttribute,
						RConsoleOutput.NAME_OUTPUT)) {
					pType = ElementType.OUTPUT;
					pColor = RConsoleOutput.COLOR_OUTPUT;
				}
				else if (firstAttr.getAttributes().containsAttribute(StyleConstants.NameAttribute,
						RConsoleOutput.NAME_ERROR)) {
					pType = ElementType.ERROR;
					pColor = RConsoleOutput.COLOR_ERROR;
				}
				else if (firstAttr.getAttributes().containsAttribute(StyleConstants.NameAttribute,
						RConsoleOutput.NAME_INFO)) {
					pType = ElementType.INFO;
					pColor = RConsoleOutput.COLOR_INFO;
				}

				// The graphics colour is restored so the superclass text painting is unaffected.
				Color savedColor = g.getColor();
				if (!pType.isInput()) {
					g.setColor(pColor);
					g.fillRect(r.x - 5, r.y, getWidth(), r.height);
				}
				g.setColor(savedColor);
			} catch (BadLocationException e) {}
		}
		super.paintComponent(g);
	}

	/**
	 * Append is the single entry point for transcript text; the element type selects the style,
	 * prompt handling, indentation and whether a pending prompt is consumed.
	 */
	public void append(final String str, ElementType elementType) {
		if (elementType == ElementType.PROMPT) {
			Document doc = getDocument();
			try {
				// Starts the prompt on a fresh line. On an empty document the read at offset -1
				// fails and is ignored, so no newline is added.
				if (doc.getText(doc.getLength() - 1, 1).charAt(0) != '\n') {
					doc.insertString(doc.getLength(), "\n", RConsoleOutput.OUTPUT_ATTR);
				}
			} catch (BadLocationException e) {}

			// The prompt is not written to the document here; it stays pending until the next
			// non-info append.
			this.anyPrompt = true;
			this.prompt = str;
			if (getInput() != null) {
				getInput().setPrompt(prompt);
			}

			repaint();
			scrollToBottom();
			return;
		}
		MutableAttributeSet attr = RConsoleOutput.SIMPLE_ATTR;
		switch (elementType) {
			case INPUT:		attr = RConsoleOutput.INPUT_ATTR; break;
			// OUTPUT text before the first prompt stays unnamed, so it gets neither a tint nor
			// output styling.
			case OUTPUT:	if (this.anyPrompt) attr = RConsoleOutput.OUTPUT_ATTR; break;
			case ERROR:		attr = RConsoleOutput.ERROR_ATTR; break;
			case INFO:		attr = RConsoleOutput.INFO_ATTR; break;
			case WHITESPACE:		attr = RConsoleOutput.INPUT_ATTR; break;
			case COMMENT_EOL:		attr = COMMENT; break;
			case RESERVED_WORD:		attr = RESERVED_WORD; break;
			case FUNCTION:			attr = FUNCTION; break;
			case LITERAL_BOOLEAN:	attr = LITERAL_BOOLEAN; break;
			case LITERAL_NUMBER_DECIMAL_INT:		attr = LITERAL_NUMBER_DECIMAL_INT; break;
			case LITERAL_CHAR:		attr = LITERAL_CHAR; break;
			case IDENTIFIER:		attr = IDENTIFIER; break;
			case SEPARATOR:			attr = SEPARATOR; break;
			case OPERATOR:			attr = OPERATOR; break;
			case ERROR_IDENTIFIER:	attr = ERROR_IDENTIFIER; break;
		}

		Document doc = getDocument();

		// A pending prompt is written before any non-info text. Info messages can therefore appear
		// while a prompt waits without using it up.
		if (this.prompt != null && !this.prompt.isEmpty() && elementType != ElementType.INFO) {
			// trailing spaces of the prompt become non-breaking spaces
			if (this.prompt.charAt(prompt.length() - 1) == ' ') {
				StringBuilder sb = new StringBuilder(this.prompt);
				sb.setCharAt(sb.length() - 1, '\u00a0');
				int j = sb.length() - 2;
				while (j >= 0 && sb.charAt(j) == ' ') {
					sb.setCharAt(j, '\u00a0');
					j--;
				}
				this.prompt = sb.toString();
			}

			try {
				doc.insertString(doc.getLength(), this.prompt, PROMPT_ATTR);
			} catch (BadLocationException e) {
				LOGGER.log(Level.SEVERE, "Failed to insert prompt", e);
			}

			// The prompt's paragraph gets a zero left indent, starting at doc.getLength() -
			// prompt.length(), which is where the prompt was just inserted.
			MutableAttributeSet promptAttr = createDefaultAttibuteSet();
			promptAttr.addAttribute(StyleConstants.LeftIndent, 0f);
			getStyledDocument().setParagraphAttributes(doc.getLength() - this.prompt.length(), 0,
					promptAttr, true);
		}

		if (elementType != ElementType.INFO) clearPrompt();

		// Equals the document length before the insertion; paragraphs ending after it were touched
		// by the new text.
		final int oldEndPos = doc.getEndPosition().getOffset() - 1;
		try {
			doc.insertString(doc.getLength(), str, attr);
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Failed to insert string", e);
		}

		// Walks paragraphs from the end and indents each one reached by the new non-input text by
		// the prompt width, stopping at the first paragraph that ends at or before the old end.
		if (!elementType.isInput() && this.anyPrompt) {
			Element root = doc.getDefaultRootElement();
			for (int i = root.getElementCount() - 1; i >= 0; i--) {
				Element p = root.getElement(i);
				if (p.getEndOffset() <= oldEndPos) break;

				MutableAttributeSet paraAttr = createDefaultAttibuteSet();
				paraAttr.addAttribute(StyleConstants.LeftIndent, normalPromptWidth);
				getStyledDocument().setParagraphAttributes(p.getStartOffset(), 0, paraAttr, true);

			}
		}

		// Removes text up to and including the first newline at or after the excess, so only whole
		// lines go. For example, length 65010 with cap 65000 gives delNow 10; if that newline is
		// at 42, 43 characters are removed. With no such newline nothing is removed this time.
		if (doc.getLength() > max_char) {
			int delNow = doc.getLength() - max_char;

			try {
				String t = doc.getText(0, doc.getLength());
				int x = t.indexOf("\n", delNow) + 1;
				if (x > 0) doc.remove(0, x);
			} catch (BadLocationException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		// Keeps the caret after the newest text, so caret-based actions with no selection act on
		// the last line.
		setCaretPosition(doc.getLength());
	}

	/**
	 * Reads the current font and lineSpacing on each call, so settings changes reach paragraphs
	 * restyled later.
	 */
	private SimpleAttributeSet createDefaultAttibuteSet() {
		SimpleAttributeSet defaultAttr = new SimpleAttributeSet();
		defaultAttr.addAttribute(StyleConstants.FontFamily, getFont().getFamily());
		defaultAttr.addAttribute(StyleConstants.FontSize, getFont().getSize());
		defaultAttr.addAttribute(StyleConstants.LineSpacing, lineSpacing);
		return defaultAttr;
	}

	/**
	 * Routes standard copy through the Copy action, so copied text leaves out prompts.
	 */
	@Override
	public void copy() {
		actions.doAction(OutputActions.COPY);
	}

	/**
	 * A right press with no selection moves the caret to the clicked point, so popup actions work
	 * on that line while an existing selection is kept. The press then shows this pane's
	 * selection, clears the input's selection and hands focus back to the input.
	 */
	@Override
	public void mousePressed(final MouseEvent e) {
		if (UIUtility.isRightMouseButton(e)) {

			int pos = viewToModel(e.getPoint());

			if (pos >= 0) if (getSelectionStart() == getSelectionEnd()) {
				setCaretPosition(pos);
			}
		}

		int pos = viewToModel(e.getPoint());
		cursorInSelection = getSelectionStart() != getSelectionEnd() && pos >= getSelectionStart()
				&& pos <= getSelectionEnd();

		getCaret().setSelectionVisible(true);

		RConsoleInput input = getInput();
		if (input != null) {
			input.clearSelection();
			input.requestFocusInWindow();
		}
	}

	/**
	 * A left click outside any selection, when nothing is selected, selects the clicked paragraph
	 * without its newline. For example, a paragraph at offsets 10 to 16 ending in "\n" selects 10
	 * to 15.
	 */
	@Override
	public void mouseClicked(final MouseEvent e) {
		if (UIUtility.isRightMouseButton(e)) {
			createPopup().show((Component) e.getSource(), e.getX(), e.getY());
		}
		else if (UIUtility.isLeftMouseButton(e)) {
			int pos = viewToModel(e.getPoint());
			if (pos >= 0) {
				if (!cursorInSelection) {
					if (getSelectionStart() == getSelectionEnd()) {
						Element root = getDocument().getDefaultRootElement();
						Element p = root.getElement(root.getElementIndex(pos));
						int s = p.getStartOffset();
						int en = p.getEndOffset();
						try {
							if (getText(en - 1, 1).equals("\n")) en--;
							select(s, en);
							e.consume();
						} catch (BadLocationException ex) {}
					}
				}
			}
		}
	}

	/**
	 * Builds a new menu on each right click, reusing the shared action instances.
	 */
	private JPopupMenu createPopup() {
		JPopupMenu pop = new JPopupMenu();
		pop.add(actions.get(OutputActions.RUN));
		pop.add(actions.get(OutputActions.COPY));
		pop.add(actions.get(OutputActions.COPY_WITH_PROMPT));
		pop.addSeparator();
		pop.add(actions.get(OutputActions.CLEAR_CONSOLE));
		return (pop);
	}

	@Override
	public void mouseReleased(final MouseEvent e) {}

	@Override
	public void mouseEntered(final MouseEvent e) {}

	@Override
	public void mouseExited(final MouseEvent e) {}

	/**
	 * A new cap takes effect at the next append; a spacing change restyles every paragraph at
	 * once.
	 */
	@Override
	public void valueChanged(ValueChangeEvent event) {
		if (Settings.CONSOLE_MAX_CHARS.equals(event.getKey())) {
			max_char = Rflow.settings().getValue(Settings.CONSOLE_MAX_CHARS);
		}
		else if (Settings.CONSOLE_LINE_SPACING.equals(event.getKey())) {
			lineSpacing = Rflow.settings().getValue(Settings.CONSOLE_LINE_SPACING).floatValue();
			updateStyles();
		}
	}

	/**
	 * Caret whose selection painter leaves prompt runs unhighlighted, so selections never appear
	 * to include prompts.
	 */
	private static class RConsoleOutputCaret extends DefaultCaret {
		@Override
		protected Highlighter.HighlightPainter getSelectionPainter() {
			// A null colour makes DefaultHighlightPainter fall back to the component's selection
			// colour.
			return new RConsoleOutputHighlightPainter(null);
		}

		private static class RConsoleOutputHighlightPainter extends
				DefaultHighlighter.DefaultHighlightPainter {
			/**
			 * Creates a new highlight painter.
			 *
			 * @param c the color for the highlight
			 */
			public RConsoleOutputHighlightPainter(final Color c) {
				super(c);
			}

			@Override
			public Shape paintLayer(final Graphics g, final int offs0, final int offs1,
					final Shape bounds, final JTextComponent c, final View view) {
				// Returning null paints nothing for prompt views.
				if (view.getElement().getAttributes().containsAttribute(
						StyleConstants.NameAttribute, RConsoleOutput.NAME_PROMPT)) {
					return (null);
				}

				return (super.paintLayer(g, offs0, offs1, bounds, c, view));
			}
		}
	}

	/**
	 * Holds the four popup actions by key. Run, Copy and ClearConsole have R, C and L accelerators
	 * with the menu key mask; CopyWithPrompt has none.
	 */
	private class OutputActions extends Actions {
		static final String	RUN					= "RUN";
		static final String	COPY				= "COPY";
		static final String	COPY_WITH_PROMPT	= "COPY_WITH_PROMPT";
		static final String	CLEAR_CONSOLE		= "CLEAR_CONSOLE";

		OutputActions() {
			put(RUN, new Run());
			put(COPY, new Copy());
			put(COPY_WITH_PROMPT, new CopyWithPrompt());
			put(CLEAR_CONSOLE, new ClearConsole());
		}

		private class Run extends LoggableAction {
			public Run() {
				putValue(Action.NAME, Messages.getString("Action.run"));
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(final ActionEvent e) {
				// getSelectionWithoutPrompt never returns null, so only emptiness needs checking
				// here.
				final String st = getSelectionWithoutPrompt();
				if (!st.isEmpty()) {
					RConsoleOutput.this.run(st);
				}
			}
		}

		private class Copy extends LoggableAction {
			public Copy() {
				putValue(Action.NAME, Messages.getString("Action.copy"));
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(final ActionEvent e) {
				String s = getSelectionWithoutPrompt();
				if (!s.isEmpty()) {
					UIUtility.copyToClipboard(s);
				}
			}
		}

		private class CopyWithPrompt extends LoggableAction {
			CopyWithPrompt() {
				putValue(Action.NAME, Messages.getString("Action.copy_with_prompt"));
			}

			@Override
			public void action(final ActionEvent e) {
				int start = getSelectionStart();
				int end = getSelectionEnd();
				if (start == end) {
					start = end = getCaretPosition();
				}

				Element root = getDocument().getDefaultRootElement();
				int startParaIndex = root.getElementIndex(start);
				int endParaIndex = root.getElementIndex(end);

				StringBuilder sb = new StringBuilder();

				for (int i = startParaIndex; i <= endParaIndex; i++) {
					Element paragraph = root.getElement(i);
					Element firstAttr = paragraph.getElement(0);
					int st = paragraph.getStartOffset();
					int end1 = paragraph.getEndOffset();

					try {
						if (firstAttr.getAttributes().containsAttribute(
								StyleConstants.NameAttribute, RConsoleOutput.NAME_PROMPT)) {

							// turn the prompt's trailing non-breaking spaces back into spaces
							String p = getText(firstAttr.getStartOffset(),
									firstAttr.getEndOffset() - firstAttr.getStartOffset());
							if (p.charAt(p.length() - 1) == '\u00a0') {
								StringBuilder sb1 = new StringBuilder(p);
								sb1.setCharAt(sb1.length() - 1, ' ');
								int j = sb1.length() - 2;
								while (j >= 0 && sb1.charAt(j) == '\u00a0') {
									sb1.setCharAt(j, ' ');
									j--;
								}
								p = sb1.toString();
							}
							sb.append(p);
							// Body text starts after the prompt run, so the prompt is not appended
							// twice.
							st = firstAttr.getEndOffset();
						}
					} catch (BadLocationException e1) {}
					try {
						sb.append(getText(st, end1 - st));
					} catch (BadLocationException ex) {}
				}

				// Nothing is placed on the clipboard when no text was gathered.
				if (sb.length() > 0) UIUtility.copyToClipboard(sb.toString());
			}
		}

		private class ClearConsole extends LoggableAction {
			public ClearConsole() {
				putValue(Action.NAME, Messages.getString("Action.clear_console"));
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_L, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(final ActionEvent e) {
				// Delegates to clear, so anyPrompt and any pending prompt survive clearing.
				RConsoleOutput.this.clear();
			}
		}
	}
}
