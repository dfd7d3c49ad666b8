/*
 * Provides a Swing console for an R session: a read-only, styled output transcript above a
 * one-line code editor with command history, plus a debug toolbar that appears while R is in
 * browse mode. Text reaches the transcript only through processAppend, which queues each insertion
 * on the event thread, maps its ElementType to a style and tags output, error and info paragraphs
 * so OutputPane.paintComponent can paint coloured backgrounds behind them. Prompts are never
 * inserted as text: a PROMPT append stores the string in the shared prompt field, the next append
 * copies it onto its run as the PROMPT attribute, and the painter draws it in the indent left
 * free. Submitted text first passes interpretSpecialCommand, which can open an object viewer or a
 * help page instead of echoing the command to R. init must run before any other method, because it
 * creates the panel, output and input components they use.
 */
package com.cysalix.rcommons.ui.console;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.console.BasicCommand;
import com.cysalix.rcommons.console.BrowseListener;
import com.cysalix.rcommons.console.Command;
import com.cysalix.rcommons.console.ElementType;
import com.cysalix.rcommons.console.RConsole;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.RCommonsUI;
import com.cysalix.rcommons.ui.common.UIUtility;
import com.cysalix.rcommons.ui.script.CodingTextArea;
import com.cysalix.rcommons.ui.script.RScriptUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.rosuda.JRI.Rengine;

/**
 * Abstract because subclasses must decide how command results are observed through
 * addCommandListener; it also registers itself as a BrowseListener to show and hide the debug bar.
 */
public abstract class RConsoleComponent extends RConsole implements BrowseListener {
	
	/**
	 * Background colours painted behind output, error and info paragraphs; input paragraphs keep a
	 * plain white background.
	 */
	private static final Color COLOR_OUTPUT = new Color(255, 250, 225);
	private static final Color COLOR_ERROR = new Color(255, 230, 230);
	private static final Color COLOR_INFO = new Color(230, 240, 255);
	
	/**
	 * SIMPLE_ATTR is the fallback for any element type not mapped in processAppend, and for output
	 * that arrives before the first prompt.
	 */
	private static final MutableAttributeSet SIMPLE_ATTR = new SimpleAttributeSet();
	private static final MutableAttributeSet INPUT_ATTR  = new SimpleAttributeSet();
	private static final MutableAttributeSet OUTPUT_ATTR = new SimpleAttributeSet();
	private static final MutableAttributeSet ERROR_ATTR  = new SimpleAttributeSet();
	private static final MutableAttributeSet INFO_ATTR   = new SimpleAttributeSet();

	static {
		StyleConstants.setForeground(INPUT_ATTR, Color.RED);
		// The NameAttribute values OUTPUT, ERROR and INFO are markers only; paintComponent reads
		// them back from a paragraph's first run to choose its background colour.
		OUTPUT_ATTR.addAttribute(StyleConstants.NameAttribute, "OUTPUT");
        StyleConstants.setForeground(OUTPUT_ATTR, new Color(0,0,128));
        OUTPUT_ATTR.addAttribute(StyleConstants.LeftIndent, 20f);
        ERROR_ATTR.addAttribute(StyleConstants.NameAttribute, "ERROR");
        INFO_ATTR.addAttribute(StyleConstants.NameAttribute, "INFO");
	}
	
	/**
	 * Upper bound on transcript length; past it processAppend drops whole leading lines, so the
	 * document may stay slightly over this limit until the next newline boundary.
	 */
	protected int max_char = 65000;
	/**
	 * Paragraph line spacing applied by createDefaultAttibuteSet; it stays 0 unless a subclass
	 * assigns it.
	 */
	protected float lineSpacing;

	/**
	 * Switches checked by interpretSpecialCommand; clearing both makes every submission go to R
	 * unchanged.
	 */
	protected boolean interpretObject = true;
	protected boolean interpretHelp = true;
	
	private JPanel panel;
	
	protected JTextPane output;
	protected CodingTextArea input; 
	private JScrollPane outputSp;
	
	private OutputActions outputActions = new OutputActions();

	private InputDocumentListener inputDocumentListener = new InputDocumentListener();

	/**
	 * Lexemes that, while browsing, are passed to R even when they could also name an object.
	 */
	private Set<String> browserCommands;

	/**
	 * False until the first prompt arrives; before that, OUTPUT text uses SIMPLE_ATTR and so gets
	 * neither an indent nor a background.
	 */
	private boolean anyPrompt = false;
	
	/**
	 * Called for every command that is user-visible, including browser commands, before it is
	 * passed to the receiver.
	 */
	protected abstract void addCommandListener(Command command);
	
	protected CodingTextArea createInputTextArea(){
		return RCommonsUI.get().createCodingTextArea(getR());
	}
	
	protected void openObject(RObject object){
		RCommonsUI.get().openObject(getR(), object, true);
	}
	
	protected void openHelp(String topic){
		RCommonsUI.get().openHelp(getR(), topic, true);
	}
	
	protected Font getConsoleFont(){
		return RCommonsUI.get().getCodeFont();
	}
	
	/**
	 * Initializes the panel
	 * @param con
	 */
	@Override
	public void init(RInterface con) {
		// Builds every Swing component; output, input and panel are null until this runs, so the
		// other methods depend on it having completed.
		super.init(con);
		
		addBrowseListener(this);

		output = new OutputPane();
		outputActions.installActions(output, false, 0);
		FontMetrics fm = output.getFontMetrics(output.getFont());
        int w = fm.charWidth('R');
        // Space reserved for a normal prompt, two widths of 'R'; with a 7-pixel 'R' this is 14
        // pixels, used both in the console-width calculation and as the left indent of
        // continuation paragraphs.
        normalPromptWidth = (float)2.*w;
		// The vertical scrollbar is always shown, so the visible width used in the resize
		// calculation does not jump when the scrollbar appears.
		outputSp = new JScrollPane(output, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		outputSp.setBorder(null);
		outputSp.getViewport().setBackground(Color.white);
		
		input = createInputTextArea();
		input.setSimplePopup(true);
		input.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));
		input.setHighlightCurrentLine(false);
		
		input.startAutoCompletionNotifier();
		
		InputActions inputActions = new InputActions();
		inputActions.installActions(input, false, 0);
		// Shift+Enter is bound explicitly to the same submit action as Enter.
		input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), inputActions.get(InputActions.SUBMIT_COMMAND));
		
		RTextScrollPane inputPane = new RTextScrollPane(input, false);
		inputPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));
		inputPane.setVerticalScrollBarPolicy(RTextScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		inputPane.setHorizontalScrollBarPolicy(RTextScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A fixed preferred and maximum size keeps the input strip short in the SOUTH slot,
		// leaving the remaining height to the transcript.
		inputPane.setPreferredSize(new Dimension(400,50));
		inputPane.setMaximumSize(new Dimension(400,50));
		
		panel = new JPanel(new BorderLayout());
		panel.add(outputSp, BorderLayout.CENTER);
		panel.add(inputPane, BorderLayout.SOUTH);
		
		panel.addComponentListener(new ComponentAdapter() {

			@Override
            public void componentResized(ComponentEvent e) {
				// Tells R how many characters fit per line, which is the visible width minus the
				// prompt space divided by a character width, less one. Example: 714 px visible, 14
				// px prompt, 7 px char gives 700/7 - 1 = 99. Results are clamped to the range 10
				// to 10000.
				int charWidth = output.getFontMetrics(output.getFont()).charWidth('R');
				int width = (output.getVisibleRect().width-(int)normalPromptWidth)/charWidth - 1;
				if (width < 10)
					width = 10;
				else if (width > 10000)
					width = 10000;
				getR().client().setConsoleWidth(width);
            }
		});
		
		browserCommands = new HashSet<String>();
		browserCommands.add("n");
		browserCommands.add("c");
		browserCommands.add("cont");
		browserCommands.add("Q");
		browserCommands.add("where");
			
	}
	
	/**
	 * Actions for the read-only transcript, shown through OutputPane's context menu and bound to
	 * the pane's keys by installActions.
	 */
	private class OutputActions extends Actions {

		static final String RUN = "RUN";
		static final String COPY = "COPY";
		static final String COPY_WITH_PROMPT = "COPY_WITH_PROMPT";

		OutputActions() {
			put(RUN, new Run());
			put(COPY, new Copy());
			put(COPY_WITH_PROMPT, new CopyWithPrompt());
		}

		private class Run extends LoggableAction {
			public Run() {
				putValue(NAME, Messages.getString("Action.run"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				// Re-runs the selected transcript text through submitCommand(String), so
				// special-command handling still applies and the input field is left untouched.
				String s = output.getSelectedText();
				if (s != null && !s.isEmpty())
					submitCommand(s);
			}
		}

		private class Copy extends LoggableAction {
			public Copy() {
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				String s = output.getSelectedText();
				if (s != null && !s.isEmpty())
					UIUtility.copyToClipboard(s);
			}
		}

		private class CopyWithPrompt extends LoggableAction {

			CopyWithPrompt() {
				putValue(NAME, Messages.getString("Action.copy_with_prompt"));
			}

			@Override
			public void action(ActionEvent e) {

				// With no selection the caret position is used, so the command copies the single
				// line under the caret.
				int start = output.getSelectionStart();
				int end = output.getSelectionEnd();

				if (start == end)
					start = end = output.getCaretPosition();

				Element root = output.getDocument().getDefaultRootElement();
				int firstLine = root.getElementIndex(start);
				int lastLine = root.getElementIndex(end);

				StringBuffer buffer = new StringBuffer();

				// Prompts are painted rather than stored, so each line whose first run carries a
				// PROMPT attribute gets that prompt prepended to rebuild the text as it appeared.
				// Each line's text includes its own trailing newline; a line that cannot be read
				// is skipped.
				for (int i = firstLine; i <= lastLine; i++) {
					Element line = root.getElement(i);
					Element first = line.getElement(0);
					String prompt = (String) first.getAttributes().getAttribute(PROMPT);
					if (prompt != null)
						buffer.append(prompt);
					try {
	                    buffer.append(output.getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset()));
                    } catch (BadLocationException e1) {
                    	// ignore
                    }
				}

				if (buffer.length() > 0)
					UIUtility.copyToClipboard(buffer.toString());
			}
		}
	}
	
	/**
	 * Returns null if init has not run.
	 */
	public Component getComponent() {
	    return panel;
    }
	public void requestFocusOnInput() {
		// Deferred with invokeLater so focus is requested after any pending layout or visibility
		// changes have been processed.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				input.requestFocusInWindow();
			}
		});
	}
	
	public boolean inputHasFocus(){
		return input.isFocusOwner();
	}
	
	/**
	 * Empties both the transcript and the input, but keeps a trailing "> " so the current prompt
	 * line survives. Example: "x\n> " has length 4, the last two characters match, and only the
	 * first two are removed.
	 */
	public void clearConsole() {
		try {
			Document outputDoc = output.getDocument();
			int len = outputDoc.getLength();
			if (len > 1 && outputDoc.getText(len - 2, 2).equals("> "))
				len -= 2;
			outputDoc.remove(0, len);
			input.getDocument().remove(0, input.getDocument().getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Deferred so the scrollbars reflect the latest text; it scrolls vertically to the end and
	 * horizontally back to the left edge.
	 */
	private void scrollToBottom(){
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JScrollBar vBar = outputSp.getVerticalScrollBar();
				vBar.setValue(vBar.getMaximum() - vBar.getVisibleAmount());
				JScrollBar hBar = outputSp.getHorizontalScrollBar();
				hBar.setValue(hBar.getMinimum());
			}
		});
	}
	

	public void passOutputCaptureCommand(){
	}

	private float normalPromptWidth;

	/**
	 * Paragraph attributes are applied with replace set to true in processAppend, so this set must
	 * carry font family, size and line spacing or those would be lost on each indented paragraph.
	 */
	protected SimpleAttributeSet createDefaultAttibuteSet() {
    	SimpleAttributeSet paraAttr = new SimpleAttributeSet();
        paraAttr.addAttribute(StyleConstants.FontFamily, output.getFont().getFamily());
        paraAttr.addAttribute(StyleConstants.FontSize, output.getFont().getSize());
        paraAttr.addAttribute(StyleConstants.LineSpacing, lineSpacing);
	    return paraAttr;
    }
	
	/**
	 * Per-token styles used when input is echoed as syntax-highlighted pieces; IDENTIFIER is left
	 * empty, so identifiers use the default text colour.
	 */
	private static final MutableAttributeSet COMMENT = new SimpleAttributeSet();
	private static final MutableAttributeSet RESERVED_WORD = new SimpleAttributeSet();
	private static final MutableAttributeSet FUNCTION = new SimpleAttributeSet();
	private static final MutableAttributeSet LITERAL_BOOLEAN = new SimpleAttributeSet();
	private static final MutableAttributeSet LITERAL_NUMBER_DECIMAL_INT = new SimpleAttributeSet();
	private static final MutableAttributeSet LITERAL_CHAR = new SimpleAttributeSet();
	private static final MutableAttributeSet IDENTIFIER = new SimpleAttributeSet();
	private static final MutableAttributeSet SEPARATOR = new SimpleAttributeSet();
	private static final MutableAttributeSet OPERATOR = new SimpleAttributeSet();
	private static final MutableAttributeSet ERROR_IDENTIFIER = new SimpleAttributeSet();


	static {
		StyleConstants.setForeground(COMMENT, new Color(0,128,0));
		StyleConstants.setForeground(RESERVED_WORD, Color.BLUE);
		StyleConstants.setBold(RESERVED_WORD, true);
		StyleConstants.setForeground(FUNCTION, new Color(173, 128, 0));
		StyleConstants.setForeground(LITERAL_BOOLEAN, new Color(100,0,200));
		StyleConstants.setForeground(LITERAL_NUMBER_DECIMAL_INT, new Color(100,0,200));
		StyleConstants.setForeground(LITERAL_CHAR, new Color(220,0,156));
		StyleConstants.setForeground(SEPARATOR, Color.RED);
		StyleConstants.setForeground(OPERATOR, new Color(128,64,64));
		StyleConstants.setForeground(ERROR_IDENTIFIER, new Color(148,148,0));
	}

	@Override
	protected void processAppend(String text, ElementType type) {

		SwingUtilities.invokeLater(new Runnable() {

			public void run() {

				// A prompt is not inserted; it only makes sure the transcript ends with a newline
				// so the prompt starts a fresh line, then waits in the prompt field and is
				// painted. On an empty document the read of the last character fails and the
				// newline step is skipped.
				if (type == ElementType.PROMPT) {
					Document d = output.getDocument();
					try {
						char last = d.getText(d.getLength()-1, 1).charAt(0);
						if (last != '\n')
							d.insertString(d.getLength(), "\n", OUTPUT_ATTR);
					} catch (BadLocationException e) {
						// ignore
					}
					anyPrompt = true;
					prompt = text;
					output.repaint();
					scrollToBottom();
					return;
				}

				// Maps the element type to a shared style; WHITESPACE reuses the input style, and
				// any type without a case keeps SIMPLE_ATTR.
				MutableAttributeSet attributeSet = SIMPLE_ATTR;
				switch (type) {
					case INPUT: attributeSet = INPUT_ATTR; break;
					case OUTPUT: if (anyPrompt) attributeSet = OUTPUT_ATTR; break;
					case ERROR: attributeSet = ERROR_ATTR; break;
					case INFO: attributeSet = INFO_ATTR; break;

					case COMMENT_EOL: attributeSet = COMMENT; break;
					case ERROR_IDENTIFIER: attributeSet = ERROR_IDENTIFIER; break;
					case FUNCTION: attributeSet = FUNCTION; break;
					case IDENTIFIER: attributeSet = IDENTIFIER; break;
					case LITERAL_BOOLEAN: attributeSet = LITERAL_BOOLEAN; break;
					case LITERAL_CHAR: attributeSet = LITERAL_CHAR; break;
					case LITERAL_NUMBER_DECIMAL_INT: attributeSet = LITERAL_NUMBER_DECIMAL_INT; break;
					case OPERATOR: attributeSet = OPERATOR; break;
					case RESERVED_WORD: attributeSet = RESERVED_WORD; break;
					case SEPARATOR: attributeSet = SEPARATOR; break;
					case WHITESPACE: attributeSet = INPUT_ATTR; break;
				}

				float promptWidth = 0;

				// A pending prompt is attached to a copy of the style so the shared static sets
				// are never modified; its pixel width becomes the first-line indent below.
				if (prompt != null) {
					attributeSet = (MutableAttributeSet)attributeSet.copyAttributes();
					attributeSet.addAttribute(PROMPT, prompt);
					FontMetrics fm = output.getFontMetrics(output.getFont());
					promptWidth = SwingUtilities.computeStringWidth(fm, prompt);
				}
				// Cleared here so only the first append after a prompt carries it; paintComponent
				// then stops drawing it as pending.
				prompt = null;

				Document document = output.getDocument();
				// The document length before this insert, because the end position counts an
				// implicit final newline; paragraphs starting at or after it were created by this
				// append.
				int endOffset = document.getEndPosition().getOffset()-1;
				try {
					document.insertString(document.getLength(), text, attributeSet);
				} catch (BadLocationException e) {
					RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
				
				// The prompted paragraph gets a first-line indent equal to the prompt width,
				// leaving room for the prompt that paintComponent draws at x = 3.
				if (promptWidth > 0) {
				    Element root = document.getDefaultRootElement();
				    Element lastElement = root.getElement(root.getElementCount() - 1);
					SimpleAttributeSet paraAttr = createDefaultAttibuteSet();
					paraAttr.addAttribute(StyleConstants.FirstLineIndent, promptWidth);
					output.getStyledDocument().setParagraphAttributes(lastElement.getStartOffset(), 0, paraAttr, true);
				} else if (!type.isInput()) {
					Element root = document.getDefaultRootElement();
					for (int i = root.getElementCount() - 1; i >= 0; i--) {
						Element element = root.getElement(i);
						if (element.getStartOffset() < endOffset)
							break;
						AttributeSet set = output.getStyledDocument().getParagraphElement(element.getStartOffset()).getAttributes();
						if (set.isDefined(StyleConstants.FirstLineIndent)) {
							SimpleAttributeSet paraAttr = createDefaultAttibuteSet();
							paraAttr.addAttribute(StyleConstants.LeftIndent, normalPromptWidth);
							output.getStyledDocument().setParagraphAttributes(element.getStartOffset(), 0, paraAttr, true);
						}
					}
				}
				
				// Trims from the first newline at or after the overflow amount. Example: length
				// 65100 with limit 65000 gives delChar 100, and everything up to and including the
				// next newline at or after offset 100 is removed. No newline means nothing is
				// trimmed.
				if (document.getLength() > max_char) {
					int delChar = document.getLength() - max_char;
					try {
						String s = document.getText(0, document.getLength());
						int index = s.indexOf("\n", delChar)+1;
						if (index > 0)
							document.remove(0, index);
					} catch (BadLocationException e) {
						RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				// Keeps the caret at the end so the transcript follows new text.
				output.setCaretPosition(document.getLength());
			}
		});
	}
	
	/**
	 * When the user edits a recalled history entry, the edited text becomes the scratch text and
	 * the position jumps back to the end. History actions detach this listener around their own
	 * setText calls, so recalling an entry does not trigger this reset.
	 */
	private class InputDocumentListener implements DocumentListener {

		private void updateHistoryState(DocumentEvent e) {
			if(histPos < commandHistory.size()) {
				try {
					historyScratch = e.getDocument().getText(0, e.getLength());
					histPos = commandHistory.size();
				} catch (BadLocationException e1) {}
			}
		}

		public void insertUpdate(DocumentEvent e) {
			updateHistoryState(e);
		}

		public void removeUpdate(DocumentEvent e) {
			updateHistoryState(e);
		}

		public void changedUpdate(DocumentEvent e) {}

	}

	/**
	 * Enter submits, and Up and Down walk commandHistory; histPos equal to the history size means
	 * the text being typed rather than a stored entry.
	 */
	private class InputActions extends Actions {

		private static final String SUBMIT_COMMAND = "SUBMIT_COMMAND";
		private static final String HISTORY_UP = "HISTORY_UP";
		private static final String HISTORY_DOWN = "HISTORY_DOWN";
		
		public InputActions() {
			put(SUBMIT_COMMAND, new SubmitCommand());
			put(HISTORY_UP, new HistoryUp());
			put(HISTORY_DOWN, new HistoryDown());
		}

		private class SubmitCommand extends LoggableAction {
			public SubmitCommand() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}
			@Override
			public void action(ActionEvent e) {
				submitCommand();
			}
		}
		
		/**
		 * Index size maps to the scratch text saved when browsing started, or the empty string if
		 * none was saved; smaller indexes return stored entries.
		 */
		private String getHistory(int histPos) {
			if (histPos == commandHistory.size())
				return historyScratch == null ? "" : historyScratch;
			else
				return (String) commandHistory.get(histPos);
		}

		private class HistoryUp extends LoggableAction {
			public HistoryUp() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
			}
			@Override
			public void action(ActionEvent e) {
				// Leaving the end position saves the current text as scratch. Example: with 3
				// entries at position 3, the text is saved and entry 2 shown; at position 0,
				// pressing again clamps to 0 and empties the input.
				if (histPos==commandHistory.size()) {
					String text = input.getText();
					historyScratch = text;
				}
				input.getDocument().removeDocumentListener(inputDocumentListener);
				if (--histPos < 0) {
					histPos = 0;
					input.setText("");
				} else {
					input.setText(getHistory(histPos));
				}
				input.getDocument().addDocumentListener(inputDocumentListener);
			}
		}

		private class HistoryDown extends LoggableAction {
			public HistoryDown() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
			}
			@Override
			public void action(ActionEvent e) {
				// At the end position it only clamps and leaves the text alone; otherwise it shows
				// the next entry, or the scratch text once the position reaches the size.
				if (++histPos > commandHistory.size()) {
					histPos = commandHistory.size();
				} else {
					input.getDocument().removeDocumentListener(inputDocumentListener);
					input.setText(getHistory(histPos));
					input.getDocument().addDocumentListener(inputDocumentListener);
				}
			}
		}
	}

	/**
	 * Transparent, with a fully transparent background colour, so the stripes and prompts painted
	 * in paintComponent before super.paintComponent stay visible under the text.
	 */
	private class OutputPane extends JTextPane implements MouseListener {

		private boolean cursorInSelection;
		
	    public OutputPane() {
	    	setOpaque(false);
	    	setBackground(new Color(255,255,255,0));
	    	setFont(getConsoleFont());
	    	setEditable(false);
	    	UIUtility.setTabs(this, 4);
	    	
	    	UIUtility.insertMouseListener(this, this);
	    }
	    
		@Override
		protected void paintComponent(Graphics g) {
			// Every paragraph's bounds are computed from its first and last character, but
			// backgrounds and prompts are drawn only for paragraphs that intersect the visible
			// area. The cost grows with the number of paragraphs, which max_char bounds.
			Document d = output.getDocument();
			Element e = d.getDefaultRootElement();
			Rectangle visibleRect = output.getVisibleRect();
			for (int i = 0; i < e.getElementCount(); i++) {
				Element child = e.getElement(i);
				try {
	                Rectangle rect = output.modelToView(child.getStartOffset());
					Rectangle rectEnd = output.modelToView(child.getEndOffset()-1);
					rect = rect.union(rectEnd);
					// A prompt that is still pending has no run to carry it yet, so it is drawn on
					// the last line, the empty line processAppend ensured after a newline.
					if (i == e.getElementCount()-1 && prompt != null) {
						g.setColor(Color.red);
						FontMetrics fm = output.getFontMetrics(output.getFont());
						g.drawString(prompt, 3, rect.y+fm.getAscent());
					}
					if (visibleRect.y <= rect.y + rect.height && visibleRect.y + visibleRect.height >= rect.y) {
	                    Element first = child.getElement(0);
						ElementType type = ElementType.INPUT;
						Color color = Color.white;
						if (first.getAttributes().containsAttribute(StyleConstants.NameAttribute, "OUTPUT")) {
							type = ElementType.OUTPUT;
							color = COLOR_OUTPUT;
						} else if (first.getAttributes().containsAttribute(StyleConstants.NameAttribute, "ERROR")) {
							type = ElementType.ERROR;
							color = COLOR_ERROR;
						} else if (first.getAttributes().containsAttribute(StyleConstants.NameAttribute, "INFO")) {
							type = ElementType.INFO;
							color = COLOR_INFO;
						}
						Color old = g.getColor();
						if (!type.isInput()) {
							g.setColor(color);
							// The fill starts 5 pixels left of the text and spans the full pane
							// width, so a tagged paragraph shows as a full-width band.
							g.fillRect(rect.x-5, rect.y, output.getWidth(), rect.height);
						} else {
							String p = (String) first.getAttributes().getAttribute(PROMPT);
							if (p != null) {
								g.setColor(Color.red);
								FontMetrics fm = output.getFontMetrics(output.getFont());
								g.drawString(p, 3, rect.y+fm.getAscent());
							}
						}
						g.setColor(old);
					}
                } catch (BadLocationException e1) {
                	// ignore
                }
			}
			super.paintComponent(g);
		}

		/**
		 * A right press with no selection moves the caret to the click so the context-menu actions
		 * target that line. Whether the press fell inside an existing selection is recorded for
		 * mouseClicked.
		 */
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)) {
				int pos = output.viewToModel(e.getPoint());
				if (pos >= 0 && output.getSelectionStart() == output.getSelectionEnd())
					output.setCaretPosition(pos);
			}
			int pos = output.viewToModel(e.getPoint());
			cursorInSelection = output.getSelectionStart() != output.getSelectionEnd() &&
				pos >= output.getSelectionStart() && pos <= output.getSelectionEnd();
		}
		
		public void mouseReleased(MouseEvent e) {
		}
		
		public void mouseExited(MouseEvent e) {
		}
		
		public void mouseEntered(MouseEvent e) {
		}
		
		/**
		 * A right click opens the menu. A left click that leaves no selection and did not start
		 * inside one selects the whole clicked line without its newline and consumes the event.
		 */
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)) {
				createPopup().show((Component) e.getSource(), e.getX(), e.getY());
			} else if (SwingUtilities.isLeftMouseButton(e)) {
				int pos = output.viewToModel(e.getPoint());
				if (pos >= 0 && !cursorInSelection && output.getSelectionStart() == output.getSelectionEnd()) {
					// select the clicked line
					Element root = output.getDocument().getDefaultRootElement();
					int index = root.getElementIndex(pos);
					Element line = root.getElement(index);
					int start = line.getStartOffset();
					int end = line.getEndOffset();
					try {
						String s = output.getText(end-1, 1);
						if (s.equals("\n"))
							end--;
						output.select(start, end);
						e.consume();
					} catch (BadLocationException e1) {
						// ignore
					}
				}
			}
		}

		/**
		 * The menu is rebuilt on each right click from the shared action instances, so their
		 * enabled state and names stay consistent.
		 */
		private JPopupMenu createPopup() {
			JPopupMenu popup = new JPopupMenu();
			popup.add(outputActions.get(OutputActions.RUN));
			popup.add(outputActions.get(OutputActions.COPY));
			popup.add(outputActions.get(OutputActions.COPY_WITH_PROMPT));
			return popup;
		}
	}
	
	private void submitCommand() {
		// Trims before submission and always clears the input, even when the text was handled as a
		// special command.
		submitCommand(input.getText().trim());
		input.setText("");
	}
	
	/**
	 * A handled special command is still sent to the receiver as "invisible()" with the original
	 * text as its third argument, without a listener and marked as not user input. All other text
	 * gets a listener and is marked as user input.
	 */
	private void submitCommand(String s) {
		if (interpretSpecialCommand(s)) {
			Command c = new BasicCommand("invisible()", false, s);
			passCommandToReceiver(c, false);
		} else {
			Command command = new BasicCommand(s);
			addCommandListener(command);
			passCommandToReceiver(command, true);
		}
	}
	
	/**
	 * The default ignores userInput; subclasses can override to treat typed and generated commands
	 * differently.
	 */
	protected void passCommandToReceiver(Command c, boolean userInput) {
		getReceiver().passCommand(c);
	}


	/**
	 * Recognises three forms among at most four collected tokens, skipping tokens of type 21 and
	 * stopping at type 0: a lone object name, "?" followed by a topic, and help(topic). Tokens of
	 * type 14 are evaluated with evalToString to get the topic. Example: "?mean" yields the tokens
	 * "?" and "mean", so the help page opens if isHelp("mean") is true. Continuation input never
	 * qualifies.
	 */
	private boolean interpretSpecialCommand(String s) {
		if (isContinue())
			return false;
		boolean object = interpretObject;
		boolean help = interpretHelp;
		if (!object && !help)
			return false;
		Token token = RScriptUtility.getTokenList(s);
		List<Token> tokens = new ArrayList<Token>();
		while (token != null && token.type != 0 && tokens.size() < 4) { // more than 4 tokens can't possibly be interpreted special commands
			if (token.type != 21)
				tokens.add(token);
			token = token.getNextToken();
		}

		// Special object
		if (object && tokens.size() == 1) {
			Token t = tokens.get(0);
			// While browsing, single words such as n or c reach R as debugger commands even if an
			// object has the same name.
			if (isBrowse() && browserCommands.contains(t.getLexeme()))
				return false;
			if (t.type == 20) {
				RObject rObj = getR().client().getObject(t.getLexeme());
				// Objects that are atomic vectors of length one are left to R to print; other
				// objects open in the viewer and the command is not echoed.
				if (rObj != null && !getR().client().isAtomicLengthOne(rObj.getFullName())) {
					openObject(rObj);
					input.requestFocusInWindow();
					return true;
				}
			}
		}
		if (help && tokens.size() == 2 && 
				tokens.get(0).type == 23 && tokens.get(0).getLexeme().equals("?") &&
				(tokens.get(1).type == 20 || tokens.get(1).type == 14)) {
			String topic = tokens.get(1).getLexeme();
			if (tokens.get(1).type == 14)
				topic = getR().client().evalToString(topic);
			// An unknown topic falls through and returns false, so R receives the text and reports
			// the problem itself.
			if (getR().client().isHelp(topic)) {
				openHelp(topic);
				input.requestFocusInWindow();
				return true;
			}
		}
		if (help && tokens.size() == 4 &&
				tokens.get(0).type == 8 && tokens.get(0).getLexeme().equals("help") &&
				tokens.get(1).type == 22 && tokens.get(1).getLexeme().equals("(") &&
				(tokens.get(2).type == 14 || tokens.get(2).type == 20) &&
				tokens.get(3).type == 22 && tokens.get(3).getLexeme().equals(")")) {
			String topic;
			if (tokens.get(2).type == 14)
				topic = getR().client().evalToString(tokens.get(2).getLexeme());
			else
				topic = tokens.get(2).getLexeme();
			if (topic != null && getR().client().isHelp(topic)) {
				openHelp(topic);
				input.requestFocusInWindow();
				return true;
			}
		}
		return false;
	}


	/** used by JRI **/
	@Override
	public String rChooseFile(Rengine re, int newFile) {
		// R's file prompt: a newFile of 0 shows an open dialog, anything else a save dialog.
		// Cancelling returns null; otherwise the absolute path is returned.
		File file = null;
		if (newFile == 0)
			file = UIUtility.chooseOpenFile(Messages.getString("Message.select"), new File(""), new FileFilter[0], panel);
		else
			file = UIUtility.chooseSaveFile(Messages.getString("Message.select"), new File(""), new FileFilter[0], panel);
		if (file == null)
			return null;
		return file.getAbsolutePath();
    }
	
	
	private DebugActions debugActions = new DebugActions();

	private JToolBar toolbar;
	private JToolBar errorToolBar;
	private JButton nButton;
	
	/**
	 * Debugger controls for the browse toolbar; DEBUG_START and DEBUG_START_ERROR have empty
	 * bodies, so running them performs no debugger step.
	 */
	private class DebugActions extends Actions {

		private static final String DEBUG_START = "DEBUG_START";
		private static final String DEBUG_START_ERROR = "DEBUG_START_ERROR";
		private static final String NEXT = "NEXT";
		private static final String CONTINUE = "CONTINUE";
		private static final String QUIT = "QUIT";

		public DebugActions() {
			put(DEBUG_START, new DebugStart());
			put(DEBUG_START_ERROR, new DebugStartError());
			put(NEXT, new NextAction());
			put(QUIT, new QuitAction());
			put(CONTINUE, new ContinueAction());
		}
		
		private class DebugStart extends LoggableAction {
			@Override
			public void action(ActionEvent e) {
				// do nothing
			}
		}
		
		private class DebugStartError extends LoggableAction {
			@Override
			public void action(ActionEvent e) {
				// do nothing
			}
		}
		
		private class NextAction extends LoggableAction {

			public NextAction() {
				// The label also shows the keyword R's browser expects.
				putValue(NAME, Messages.getString("Button.next")+"  ("+"n"+")");
				putValue(MNEMONIC_KEY, KeyEvent.VK_N);
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));
			}
			
			@Override
			public void action(ActionEvent e) {
				sendBrowseCommand("n");
			}
		}
		
		private class ContinueAction extends LoggableAction {
			
			public ContinueAction() {
				putValue(NAME, Messages.getString("Button.continue")+"  ("+"c"+")");
				putValue(MNEMONIC_KEY, KeyEvent.VK_C);
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
			}
			
			@Override
			public void action(ActionEvent e) {
				sendBrowseCommand("c");
			}
		}

		private class QuitAction extends LoggableAction {

			public QuitAction() {
				putValue(NAME, Messages.getString("Button.quit")+"  ("+"Q"+")");
				putValue(MNEMONIC_KEY, KeyEvent.VK_Q);
			}
			
			@Override
			public void action(ActionEvent e) {
				sendBrowseCommand("Q");
			}
		}
		
		/**
		 * Browser keywords are sent as ordinary commands with a listener but marked as not user
		 * input.
		 */
		private void sendBrowseCommand(String command) {
			Command c = new BasicCommand(command);
			addCommandListener(c);
			passCommandToReceiver(c, false);
		}
	}

	/**
	 * Acts only while a debug bar is attached to a parent, meaning R is browsing; with wait set,
	 * the caller blocks in waitForCommand until the Q command completes.
	 */
	public void quitBrowse(boolean wait) {
		if (toolbar != null && toolbar.getParent() != null || errorToolBar != null && errorToolBar.getParent() != null) {
			BasicCommand c = new BasicCommand("Q");
			this.addCommandListener(c);
			this.passCommandToReceiver(c, false);
			if (wait)
				c.waitForCommand();
		}
	}
	
	/**
	 * Attribute key under which a prompt is stored on the first run of a line; it is read by
	 * paintComponent and CopyWithPrompt.
	 */
	private static final String PROMPT = "PROMPT";
	/**
	 * Pending prompt, shared by processAppend and paintComponent; it is non-null only between a
	 * PROMPT append and the next append.
	 */
	private String prompt = null;
	
	@Override
	public void browseStateChanged(final int browse, final boolean isError) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				switch (browse) {
					case 0:
						if (toolbar != null || errorToolBar != null) {
							panel.remove(toolbar);
							panel.remove(errorToolBar);
							panel.revalidate();
						}
						break;
					case 1:
					case 2:
						// Both bars are created on the first browse, so nButton exists before the
						// focus request below.
						if (toolbar == null)
							toolbar = createBrowseBar(false);
						if (errorToolBar == null)
							errorToolBar = createBrowseBar(true);
						JToolBar bar = isError ? errorToolBar : toolbar;
						// The bar is added only if it is not already shown, so repeated
						// notifications do not add it twice or steal focus again.
						if (bar.getParent() == null) {
							debugActions.doAction(isError ? DebugActions.DEBUG_START_ERROR :DebugActions.DEBUG_START); 
							panel.add(bar, BorderLayout.NORTH);
							
							if (nButton.isVisible())
								nButton.requestFocusInWindow();
							panel.revalidate();
							scrollToBottom();
						}
						break;
				}
			}
		});
	}
    
    /**
     * The error variant offers one button that runs the CONTINUE action under the quit label; the
     * normal variant lays out Next, Continue and Quit in three equal cells and stores Next in
     * nButton.
     */
    private JToolBar createBrowseBar(boolean isError) {
    	JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.setFocusable(true);
		bar.add(new JLabel("  "+Messages.getString("Message.debug")+"  "));
		debugActions.installActions(bar, true, 1);
		if (isError) {
			JButton quit = new JButton(debugActions.get(DebugActions.CONTINUE));
			quit.setText(Messages.getString("Button.quit"));
			JPanel buttonPanel = new JPanel(new BorderLayout());
			buttonPanel.add(quit);
			UIUtility.setWidth(100, buttonPanel);
			bar.add(buttonPanel);
		} else {
			JPanel buttonPanel = new JPanel(new GridLayout(1,3,0,10));
			nButton = (JButton) buttonPanel.add(new JButton(debugActions.get(DebugActions.NEXT)));
			buttonPanel.add(new JButton(debugActions.get(DebugActions.CONTINUE)));
			buttonPanel.add(new JButton(debugActions.get(DebugActions.QUIT)));
			UIUtility.setWidth(300, buttonPanel);
			bar.add(buttonPanel);
			
			// A click on the bar background moves keyboard focus to the Next button.
			bar.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					nButton.requestFocusInWindow();
				}
			});
		}
	    return bar;
    }
}
