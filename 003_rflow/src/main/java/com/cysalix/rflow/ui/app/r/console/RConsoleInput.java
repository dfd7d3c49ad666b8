package com.cysalix.rflow.ui.app.r.console;

import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;
import javax.swing.text.Segment;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

public class RConsoleInput extends RCodingTextArea {

    private static final Logger LOGGER = Logger.getLogger(RConsoleInput.class.getName());
    private RConsole console;
    private RConsoleOutput output;
    private String prompt = null;
    private int promptLineCount = 0;

    /**
     * this component handles the user input of the R console.
     * 
     * @param console the console that processes user input
     * @param output the console text output
     */
    public RConsoleInput(RConsole console, RConsoleOutput output) {
        super();
        this.console = console;
        this.output = output;
        
        setSimplePopup(true);
        // add some padding and spacing
        setBorder(BorderFactory.createEmptyBorder(0, 3, 20, 3));
        startAutoCompletionNotifier();
        
        // customize settings
        setMarkOccurrences(false);
        setMarkOccurrenceAfterFocus(false);
        // Together with the document filter below, this keeps both the caret and edits out of the
        // prompt region.
        setNavigationFilter(new PromptNavigationFilter());
        getDocument().setDocumentFilter(new PromptDocumentFilter());
        this.setHighlightCurrentLine(false);
        
        Handler handler = new Handler();
        this.addMouseListener(handler);
        getDocument().addDocumentListener(handler);
        
        // remove the page up key binding
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), null);
    }
    
    public RConsoleOutput getOutput() {
        return output;
    }
    
    @Override
    protected Document createDefaultModel() {
        return new RSyntaxDocument("text/plain") {
            
            // this token class is in charge of serving prompt
            private TokenImpl prompt = new TokenImpl();
            private final Segment s = new Segment();
            
            @Override
            public Token getTokenListForLine(int line) {
                // Lines below promptLineCount start with prompt text, which becomes a separate
                // token ahead of the R tokens so the prompt is not tokenized as code.
                if (RConsoleInput.this.prompt != null    // have a prompt 
                        && RConsoleInput.this.prompt.length() > 0     // is a valid prompt 
                        && line < promptLineCount) {    // line is within prompt scope
                    
                    // 1) locate the prompt              
                    // get the prompt corresponding to the target line
                    String prompt = RConsoleInput.this.prompt;
                    // For a multi-line prompt each document line carries its own prompt segment; a
                    // trailing newline makes split drop the empty last piece, so such a line falls
                    // back to normal tokenizing.
                    if (promptLineCount > 1) {
                        String[] promptLines = RConsoleInput.this.prompt.split("\n");
                        if (line < promptLines.length) {
                            prompt = promptLines[line];
                        } else {    // leave the job to super class
                            return super.getTokenListForLine(line);
                        }
                    }
                    
                    Element elem = this.getDefaultRootElement().getElement(line);
                    // document offset where the prompt part ends
                    final int pInputSlipPoint = elem.getStartOffset() + prompt.length();
                    // end of the target line
                    final int pLineEnd = elem.getEndOffset() - 1;
                    // 2) use the prompt in your token list.
                    this.prompt.set(prompt.toCharArray(), 0, prompt.length() - 1, 
                            elem.getStartOffset(), 40);
                    
                    // Zero is allowed: the remaining text is tokenized even when it is empty, so
                    // the line still gets an end-of-line token.
                    if (pLineEnd - pInputSlipPoint >= 0) {  // have some text in that line
                        
                        // 3) Use an existing TokenMaker to finish the job
                        try {
                            this.getText(pInputSlipPoint, pLineEnd - pInputSlipPoint, s);
                        } catch (BadLocationException e) {
                            LOGGER.log(Level.WARNING, "Failed to retrieve text.", e);
                            // Returning null leaves the line with no token list.
                            return null;
                        }
                                        
                        int precedingToken = Token.NULL;
                        // The first line has no previous document line, so a continued statement
                        // takes its starting token state from the console's last input instead.
                        if (line == 0) {
                            if (RConsoleInput.this.console.isContinue()) {
                                // continue from the last token of the console's previous input
                                precedingToken = RConsoleInput.this.console.getLastToken();
                            }
                        } else {
                            precedingToken = getLastTokenTypeOnLine(line - 1);
                        } 
                        
                        Token nextToken = TokenMakerFactory.getDefaultInstance().getTokenMaker(this.getSyntaxStyle()).getTokenList(s, precedingToken, pInputSlipPoint);
                        this.prompt.setNextToken(nextToken);
                    } else {
                        // return only the prompt 
                        // without considering any text
                        this.prompt.setNextToken(new TokenImpl());
                    }
                    // 4) Return the prompt
                    return this.prompt;
                } else {
                    // no prompt, call super
                    return super.getTokenListForLine(line);
                }
            }
            
        };
    }
    
    
    @Override
    public String getText() {
        if (prompt != null) {
            try {
                RSyntaxDocument doc = getDocument();
                // Returns only the user input after the prompt, so callers never see prompt
                // characters.
                return doc.getText(prompt.length(), doc.getLength() - prompt.length());
            } catch (BadLocationException e) {
                LOGGER.log(Level.WARNING, "Invalid console input state: " 
                        + "document length " + getDocument().getLength() 
                        + ", prompt length " + prompt.length(), e);
                return "";
            }
        } else {
            return super.getText();
        }
    }
    
    @Override
    public String getText(int offs, int len) throws BadLocationException {
        if (prompt != null) {
            // need to correct offset
            int distrude = prompt.length() - offs;
            if (distrude > 0) {
                String usable = len - distrude <= 0 ? "" : super.getText(prompt.length(), len - distrude);
                return StringUtils.leftPad(usable, len);
            }
        }
        return super.getText(offs, len);
    }
    
    @Override
    public void setText(String t) {
        if (prompt != null) {
            try {
                RSyntaxDocument doc = getDocument();
                // Replacing from prompt.length() keeps the prompt and swaps all user text at once;
                // a failure leaves the document as it was.
                doc.replace(prompt.length(), doc.getLength() - prompt.length(), t, null);
            } catch (BadLocationException e) {
                // ignored
            }
        } else {
            super.setText(t);
        }
    }
    
    /**
     * set up prompt for this console input.
     * a prompt starting position starts at offset 0
     * and spans to the length of that prompt.
     * this component cannot have 2 prompts at the same time. 
     * 
     * An existing prompt is replaced by the new one.
     * 
     * @param prompt the content of the prompt
     */
    public void setPrompt(String prompt) {
        try {
            if (this.prompt == null) {
                // The document filter allows this insert at offset 0 only because no prompt is set
                // yet.
                getDocument().insertString(0, prompt, null);
            } else {
                int length = this.prompt.length();
                // The prompt is cleared before replacing so that PromptDocumentFilter, which
                // rejects edits below prompt.length(), lets the replace at offset 0 through.
                this.prompt = null;
                getDocument().replace(0, length, prompt, null);
            }
        } catch (BadLocationException e) {
            LOGGER.log(Level.WARNING, "Set prompt of R Console Input Failed.", e);
        }
        // Assigned even when the document update failed, so the stored prompt can disagree with
        // the document; getText and clear then rely on the document being at least prompt.length()
        // long.
        this.prompt = prompt;
        // A prompt with k newlines spans k + 1 document lines, e.g. "a\nb> " gives 2; syntax
        // highlighting treats those leading lines as prompt lines.
        promptLineCount = prompt == null ? 0 : StringUtils.countMatches(prompt, "\n") + 1;
        // notify syntax highlighter to re-render
        getDocument().setSyntaxStyle(getSyntaxEditingStyle());
    }
    
    /**
     * clear the content in this console.
     */
    public void clear() {
        try {
            int start = 0;
            int length = getDocument().getLength();
            // if there is prompt
            if (prompt != null) {
                // then do not clear prompt
                start = prompt.length();
                length -= prompt.length();
                // A document shorter than the prompt means the two are out of sync; the method
                // returns without removing anything instead of removing with a negative length.
                if (length < 0) { // error if document length shorter than prompt
                    return;
                }
            }
            getDocument().remove(start, length);
        } catch (BadLocationException e) {
            LOGGER.log(Level.WARNING, "Clear R Console Input Failed.", e);
        }
    }
    
    /**
     * clear any code or content selection within the console input area.
     */
    public void clearSelection() {
        // clear selection
        this.setStopCaretScroll(true);
        // Setting the dot to its own position collapses the selection without moving the caret.
        this.getCaret().setDot(this.getCaret().getDot());
        final RConsoleInput that = this;
        // and re-enable caret scrolling later
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                that.setStopCaretScroll(false);
            }
        });
    }

    /**
     * triggers the run action of this console input.
     */
    public void run() {
        // Reuses the area's registered run action; it must be bound under this key, otherwise get
        // returns null.
        getActionMap().get("CodingTextArea.RUN").actionPerformed(
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    }
    
    /**
     * a navigation filter in charge of not 
     * letting the caret go into the prompt part.
     */
    private class PromptNavigationFilter extends NavigationFilter {
        @Override
        public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
            if (prompt != null && dot < prompt.length()) {
                fb.setDot(prompt.length(), bias);
            } else {
                fb.setDot(dot, bias);
            }
        }
        @Override
        public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
            if (prompt != null && dot < prompt.length()) {
                fb.moveDot(prompt.length(), bias);
            } else {
                fb.moveDot(dot, bias);
            }
        }
    }
    
    /**
     * Edits that start inside the prompt are dropped silently, which keeps the prompt text intact;
     * only the start offset is checked.
     */
    private class PromptDocumentFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string,
                AttributeSet attr) throws BadLocationException {
            if (prompt == null || offset >= prompt.length()) {
                fb.insertString(offset, string, attr);
            }
        }
        
        @Override
        public void replace(FilterBypass fb, int offset, int length, String string,
                AttributeSet attrs) throws BadLocationException {
            if (prompt == null || offset >= prompt.length()) {
                fb.replace(offset, length, string, attrs);
            }
        }
        
        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (prompt == null || offset >= prompt.length()) {
                fb.remove(offset, length);
            }
        }
    }
    
    /**
     * an event handler for this console input.
     */
    private class Handler implements MouseListener, DocumentListener {
        // clear the output area selection when some interesting event comes.
        private void clearOutputSelection() {
            getOutput().clearSelection();
        }
        // is a document listener
        public void insertUpdate(DocumentEvent e) {
            clearOutputSelection();
        }
        public void removeUpdate(DocumentEvent e) {
            clearOutputSelection();
        }
        public void changedUpdate(DocumentEvent e) {
            clearOutputSelection();
        }
        // is a mouse listener
        public void mouseClicked(MouseEvent e) {
        }
        public void mousePressed(MouseEvent e) {
            clearOutputSelection();
        }
        public void mouseReleased(MouseEvent e) {
        }
        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {
        }
        
    }
    
}
