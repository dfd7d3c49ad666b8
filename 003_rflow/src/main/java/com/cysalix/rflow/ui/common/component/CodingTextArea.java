/*
 * A syntax-highlighting text editor built on RSyntaxTextArea, with extra paint layers,
 * focus-driven feature toggles, drag-and-drop of files as path text, and a line-comment toggle.
 * The constructor installs the focus listener, the custom transfer handler and the comment action
 * together with its key binding, so the instance is complete before any caller configures it.
 * paintComponent draws a placeholder over an empty document and a trailing description after the
 * last character, both on top of the highlighted text. Callers add Highlight objects to a lazily
 * created deque, and setCrlfRanges keeps its own subset of that deque. getAction lets a menu fetch
 * clipboard, undo, redo and find actions only when they apply.
 */
package com.cysalix.rflow.ui.common.component;

import java.io.Reader;
import java.io.IOException;
import org.apache.commons.io.IOUtils;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.feature.history.FlowNodeFlavor;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.ConfigurableCaret;
import org.fife.ui.rtextarea.RTATextTransferHandler;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaBase;
import org.fife.ui.rtextarea.RTextAreaUI;
import org.fife.ui.rtextarea.RecordableTextAction;

/**
 * Also answers menu action keys through getAction, returning null when the action does not apply
 * to the current state.
 */
public class CodingTextArea extends RSyntaxTextArea implements MenuActionProvider {
    private static final Logger LOGGER = Logger.getLogger(CodingTextArea.class.getName());

    public static final String PROPERTY_TEXTMODE = "PROPERTY_TEXTMODE";

    private static final Color CARET_TRACE_COLOR = new Color(50, 50, 50, 100);

    private boolean caretTrace;
    private boolean stopCaretScroll;
    private Color constantColor;
    /**
     * Created on the first addHighlight, so it is null until then; a concurrent deque's iterators
     * do not throw ConcurrentModificationException when highlights are added or removed during
     * iteration.
     */
    private Deque<Highlight> highlights;
    /**
     * The bands added by the last setCrlfRanges call, kept so the next call can take exactly those
     * out of highlights by identity.
     */
    private final List<Highlight> crlfHighlights = new ArrayList<>();
    private String emptyMessage;
    private Color emptyMessageColor = Color.GRAY;
    private String description;
    private Color descriptionColor = Color.GRAY;
    private FocusHandler focusHandler;
    private boolean keepEditingInTable;

    public CodingTextArea() {
        this(null);
    }

    @Override
    public void setSyntaxScheme(final SyntaxScheme scheme) {
        // The scheme passes through CodingUtility.withOwnTokenTypes before the superclass stores
        // it, so every scheme set on this area goes through that step.
        super.setSyntaxScheme(CodingUtility.withOwnTokenTypes(scheme));
    }

    public CodingTextArea(final String text) {
        setMinimumSize(new Dimension(0, 0));
        setMargin(new Insets(0, 2, 0, 0));

        // Initial text is loaded with the caret at the start and the undo history cleared, so the
        // first undo cannot remove the constructor's text; null or empty text skips all three
        // steps.
        if (text != null && !text.isEmpty()) {
            setText(text);
            setCaretPosition(0);
            discardAllEdits();
        }

        focusHandler = new FocusHandler();
        addFocusListener(focusHandler);

        setTransferHandler(createTransferHandler());

        setClearWhitespaceLinesEnabled(false);
        
        // The binding below names the key under which CodingActions registers ToggleComment, so
        // menu+shift+C runs that action.
        new CodingActions().installActions(this, false, 0);
        
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_AND_SHIFT_KEY_MASK), "RSTA.ToggleCommentAction");
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers and must not depend on them.
     */
    protected RTATextTransferHandler createTransferHandler() {
        return new CodingTransferHandler();
    }

    @Override
    public RSyntaxDocument getDocument() {
        // The cast throws ClassCastException if a document of another type has been installed.
        return (RSyntaxDocument) super.getDocument();
    }

    @Override
    protected RTextAreaUI createRTextAreaUI() {
        return new CodingTextAreaUI(this);
    }

    @Override
    protected RTextAreaBase.RTAMouseListener createMouseListener() {
        // Replaces the superclass listener; the returned object forwards hover and click to an
        // RSyntaxTextArea listener and handles the popup itself.
        return new CodingTextAreaMutableCaretEvent(this);
    }

    @Override
    public void setCaret(final Caret caret) {
        // Any caret that is not a ConfigurableCaret is ignored and the current caret stays in
        // place.
        if (caret instanceof ConfigurableCaret) {
            super.setCaret(caret);
        }
    }

    @Override
    public void setTextMode(final int textMode) {
        int oldTextMode = getTextMode();
        super.setTextMode(textMode);
        // The event is fired only on a real change, with the old and new modes as its values, so
        // listeners never see a no-op switch.
        if (textMode != oldTextMode) {
            firePropertyChange(PROPERTY_TEXTMODE, oldTextMode, textMode);
        }
    }

    @Override
    protected void processMouseEvent(final MouseEvent e) {
        super.processMouseEvent(UIUtility.setPopupTrigger(e));
    }

    @Override
    public boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed) {
        // Overriding with public access lets code outside the component subclass call the
        // key-binding dispatch directly.
        return super.processKeyBinding(ks, e, condition, pressed);
    }

    @Override 
    public Color getForegroundForToken(Token token) { 
        // Precedence is disabled colour, then the constant colour, then syntax colouring; a null
        // constant colour leaves normal highlighting in effect.
        if (!isEnabled()) { 
            return getDisabledTextColor(); 
        } 

        if (getConstantColor() != null) { 
            return getConstantColor(); 
        } 

        return super.getForegroundForToken(token); 
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        // Both overlays are painted after the superclass has drawn the text, caret and highlights,
        // so they appear on top.
        super.paintComponent(graphics);
        paintEmptyMessage(graphics);
        paintDescription(graphics);
    }

    private void paintEmptyMessage(final Graphics graphics) {
        // The placeholder shows only for a zero-length document with a non-empty message.
        if (getDocument().getLength() > 0 || StringUtils.isEmpty(emptyMessage)) {
            return;
        }

        final TextUI ui = getUI();

        final Rectangle rect;
        try {
            // The rectangle of offset 0 gives the left edge and top of the first line, which also
            // respects the margin.
            rect = ui.modelToView(this, 0, Position.Bias.Backward);
        } catch (final BadLocationException e) {
            LOGGER.log(Level.SEVERE, "Failed to get view bounds.", e);
            return;
        }

        final FontMetrics metrics = graphics.getFontMetrics();
        final Color oldColor = graphics.getColor();
        graphics.setColor(isEnabled() ? emptyMessageColor : getDisabledTextColor());

        // The baseline is the line top plus height minus descent; with a top of 2, a height of 16
        // and a descent of 4 the text is drawn at y = 14.
        UIUtility.drawString(graphics, emptyMessage, rect.x, rect.y + metrics.getHeight() - metrics.getDescent());

        graphics.setColor(oldColor);
    }

    private void paintDescription(final Graphics graphics) {
        if (description == null || description.isEmpty()) {
            return;
        }

        // The description is placed after the last character of the document, so it moves as text
        // is typed.
        int offset = getDocument().getLength();

        final TextUI ui = getUI();

        final Rectangle rect;
        final int gap;
        try {
            rect = ui.modelToView(this, offset, Position.Bias.Backward);
            // A 5-pixel gap separates the description from existing text; on an empty document it
            // starts right at the caret position.
            gap = offset == 0 ? 0 : 5;
        } catch (final BadLocationException e) {
            LOGGER.log(Level.SEVERE, "Unexpected BadLocationException.", e);
            return;
        }

        // With a caret rectangle at x = 120 and width 1, the description starts at x = 126.
        int x = rect.x + rect.width + gap;

        final Color oldColor = graphics.getColor();
        graphics.setColor(isEnabled() ? descriptionColor : getDisabledTextColor());

        UIUtility.drawStringCenterY(graphics, this, description, x);

        graphics.setColor(oldColor);
    }

    public void setCaretTrace(final boolean trace) {
        caretTrace = trace;
    }

    public boolean isCaretTrace() {
        return caretTrace;
    }

    public void setStopCaretScroll(final boolean stop) {
        stopCaretScroll = stop;
    }

    public boolean isStopCaretScroll() {
        return stopCaretScroll;
    }

    public void setConstantColor(final Color color) {
        constantColor = color;
    }

    public Color getConstantColor() {
        return constantColor;
    }

    public void setUneditableBackgroundColor() {
        setBackground(UIColor.UNEDITABLE_BACKGROUND);
    }

    public void setEmptyMessage(final String emptyMessage) {
        this.emptyMessage = emptyMessage;
        repaint();
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    public void setEmptyMessageColor(Color emptyMessageColor) {
        // A null colour falls back to gray, so painting never runs with a null colour.
        if (emptyMessageColor == null) {
            emptyMessageColor = Color.GRAY;
        }
        this.emptyMessageColor = emptyMessageColor;
        repaint();
    }

    public Color getEmptyMessageColor() {
        return emptyMessageColor;
    }

    public void setDescription(final String description) {
        this.description = description;
        // revalidate asks the layout to run again and repaint redraws the overlay at its new
        // place.
        revalidate();
        repaint();
    }

    public String getDescription() {
        return description;
    }

    public void setDescriptionColor(final Color descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public Color getDescriptionColor() {
        return descriptionColor;
    }

    public void setWhitespacesVisible(final boolean visible, final String newline) {
        // Whitespace and end-of-line markers are switched together; the document property sets the
        // separator that DefaultEditorKit writes in place of each newline when the text is saved
        // through it.
        setWhitespaceVisible(visible);
        setEOLMarkersVisible(visible);
        getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, newline);
    }

    public void setKeepEditingInTable(final boolean keepEditingInTable) {
        this.keepEditingInTable = keepEditingInTable;
    }

    public boolean isKeepEditingInTable() {
        return keepEditingInTable;
    }

    public void configureActiveCaret(final Caret caret) {
        // An editable area gets a caret blinking every 500 ms in black; a read-only one gets the
        // fixed trace caret instead.
        if (isEditable()) {
            caret.setBlinkRate(500);
            setCaretColor(Color.BLACK);
        } else {
            configureInactiveCaret(caret);
        }
    }

    public void configureInactiveCaret(final Caret caret) {
        // A blink rate of 0 keeps the caret steady, and the trace colour is a dark gray at about
        // 40 percent opacity (alpha 100 of 255).
        caret.setBlinkRate(0);
        setCaretColor(CARET_TRACE_COLOR);
    }

    public void setMarkOccurrenceAfterFocus(final boolean markOccurrenceAfterFocus) {
        // These three setters only change what the focus handler does on later focus events; the
        // current state of the editor is left as it is.
        focusHandler.markOccurrenceAfterFocus = markOccurrenceAfterFocus;
    }

    public void setBracketMatchingOnFocus(final boolean bracketMatching) {
        focusHandler.bracketMatching = bracketMatching;
    }

    public void setHighlightCurrentLineOnFocus(final boolean highlightCurrentLine) {
        focusHandler.highlightCurrentLine = highlightCurrentLine;
    }

    public void clearHighlights() {
        // Also drops any CRLF bands, since they live in the same deque.
        if (highlights != null) {
            highlights.clear();
        }
    }

    public void addHighlight(final Highlight highlight) {
        if (highlights == null) {
            highlights = new ConcurrentLinkedDeque<>();
        }
        highlights.add(highlight);
    }

    public Deque<Highlight> getHighlights() {
        return highlights;
    }

    /**
     * Marks the lines that end with CRLF, given as inclusive [first, last] line ranges, replacing
     * the marks of the previous call. The marks show only while EOL markers are visible.
     */
    public void setCrlfRanges(final List<int[]> crlfRanges) {
        if (highlights != null) {
            // removeAll compares with equals, which for these lambdas is identity, so only the
            // bands from the previous call are taken out.
            highlights.removeAll(crlfHighlights);
        }
        crlfHighlights.clear();
        // A null list throws NullPointerException here, after the old bands have already been
        // removed.
        for (final int[] range : crlfRanges) {
            // The inclusive last line is turned into an end one past it: the range [3, 5] becomes
            // a band from 3 to 6.
            final LineHighlight band = new LineHighlight(range[0], range[1] + 1, UIColor.INFO_BACKGROUND);
            crlfHighlights.add((g, textArea, bound) -> {
                // The check runs at every paint, so switching EOL markers on or off shows or hides
                // the bands without a new call here.
                if (textArea.getEOLMarkersVisible()) {
                    band.paint(g, textArea, bound);
                }
            });
        }
        crlfHighlights.forEach(this::addHighlight);
        repaint();
    }

    public boolean isSelection() {
        return getSelectionStart() != getSelectionEnd();
    }

    protected Object getFindActionKey() {
        return null;
    }

    public Action getFindAction() {
        // A find action registered by a search bar wins; otherwise the subclass key from
        // getFindActionKey is used, and the default null key yields no action.
        Action action = getActionMap().get("CodingSearchBar.FIND_ACTION");
        if (action != null) {
            return action;
        } else if (getFindActionKey() != null) {
            return getActionMap().get(getFindActionKey());
        }
        return null;
    }

    public Key<Boolean> getLineWrapKey() {
        return Settings.EDITOR_LINE_WRAP;
    }

    protected void fileDropped(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // Each file becomes its path in WorkingDirectory's abstract form, and an empty result is
        // replaced by the working directory's own path; two files give "a\nb".
        final String text = files.stream().map(e -> {
            File path = WorkingDirectory.toAbstractPath(e);
            if (path.getPath().isEmpty()) {
                path = WorkingDirectory.getWorkingDirectory();
            }
            return path.getPath();
        }).collect(Collectors.joining("\n"));
        try {
            // The paths go in at the caret without replacing a selection, and an invalid caret
            // offset silently inserts nothing.
            getDocument().insertString(getCaretPosition(), text, null);
        } catch (final BadLocationException e) {
        }
        // Focus is requested even when the insert failed, so the area becomes active after a drop.
        requestFocusInWindow();
    }

    @Override
    public Action getAction(final String actionKey) {
        // Each case returns the matching editor action only when its precondition holds, for
        // example copy needs a non-empty selection and cut also needs an editable area; unknown
        // keys fall through to null.
        switch (actionKey) {
            case "MENU_ACTION_COPY":
                if (isSelection()) {
                    return getActionMap().get("copy-to-clipboard");
                }
                break;
            case "MENU_ACTION_CUT":
                if (isSelection() && isEditable()) {
                    return getActionMap().get("cut-to-clipboard");
                }
                break;
            case "MENU_ACTION_PASTE":
                if (isEditable()) {
                    return getActionMap().get("paste-from-clipboard");
                }
                break;
            case "MENU_ACTION_UNDO":
                if (canUndo()) {
                    return getActionMap().get("RTA.UndoAction");
                }
                break;
            case "MENU_ACTION_REDO":
                if (canRedo()) {
                    return getActionMap().get("RTA.RedoAction");
                }
                break;
            case "MENU_ACTION_FIND":
                // Find skips the state checks and can still be null when no find action is
                // registered.
                return getFindAction();
        }
        return null;
    }

    /**
     * Mouse listener that keeps RSyntaxTextArea's hyperlink handling for moves and clicks while
     * taking over the popup menu.
     */
    protected class CodingTextAreaMutableCaretEvent extends RTextAreaMutableCaretEvent {
        // RSyntaxTextArea's own listener (not public) keeps handling the hyperlinks.
        private final RTextAreaBase.RTAMouseListener links = CodingTextArea.super.createMouseListener();

        protected CodingTextAreaMutableCaretEvent(final RTextArea textArea) {
            super(textArea);
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            links.mouseMoved(e);
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            links.mouseClicked(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            // Without a right-button release and a popup menu this method does nothing; when both
            // exist, the menu is configured, shown at the pointer and the event consumed so no
            // other handler reacts to it.
            JPopupMenu popupMenu = getPopupMenu();
            if (UIUtility.isRightMouseButton(e) && popupMenu != null) {
                configurePopupMenu(popupMenu);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
                e.consume();
            }
        }

    }

    /**
     * Turns selected features on while the area has focus; each toggle has effect only when the
     * matching setter was called with true.
     */
    private class FocusHandler implements FocusListener {
        private boolean markOccurrenceAfterFocus;
        private boolean bracketMatching;
        private boolean highlightCurrentLine;

        @Override
        public void focusGained(final FocusEvent e) {
            if (markOccurrenceAfterFocus) {
                // Mark occurrences is only ever switched on here; focusLost does not switch it
                // off, so it stays on after the first focus gain.
                setMarkOccurrences(true);
            }
            if (bracketMatching) {
                setBracketMatchingEnabled(true);
            }
            if (highlightCurrentLine) {
                setHighlightCurrentLine(true);
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if (bracketMatching) {
                setBracketMatchingEnabled(false);
            }
            if (highlightCurrentLine) {
                setHighlightCurrentLine(false);
            }
        }
    }

    /**
     * Transfer handler that adds file drops to the standard text transfer behaviour.
     */
    protected class CodingTransferHandler extends RTATextTransferHandler {
        @Override
        protected void handleReaderImport(final Reader in, final JTextComponent c) throws IOException {
            // The whole reader is read into one string and inserted in place of the selection;
            // subclasses can change the insert through replaceSelection.
            replaceSelection(c, IOUtils.toString(in));
        }

        protected void replaceSelection(final JTextComponent comp, final String str) {
            comp.replaceSelection(str);
        }

        @Override
        public boolean canImport(final TransferHandler.TransferSupport support) {
            // Drops of flow nodes, file lists and R objects are forced to COPY so the source is
            // never moved, while super still decides whether the import is accepted.
            if (support.isDataFlavorSupported(FlowNodeFlavor.getInstance())
                    || support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || support.isDataFlavorSupported(RObjectFlavor.getInstance())) {
                support.setDropAction(TransferHandler.COPY);
            }
            return super.canImport(support);
        }

        @Override
        protected DataFlavor getImportFlavor(final DataFlavor[] flavors, final JTextComponent c) {
            // When super finds no text flavor, a file-list flavor is returned so file drops still
            // reach importData.
            DataFlavor flavor = super.getImportFlavor(flavors, c);
            if (flavor == null) {
                for (DataFlavor df : flavors) {
                    if (df.equals(DataFlavor.javaFileListFlavor)) {
                        return df;
                    }
                }
            }
            return flavor;
        }

        @Override
        public boolean importData(final JComponent comp, final Transferable t) {

            // File lists take priority over any other flavor the transfer also offers, and the
            // drop reports success even when no file list could be read.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<File> files = Flavors.getFiles(t);

                if (files == null) {
                    return true;
                }

                fileDropped(files);
                return true;
            }

            return super.importData(comp, t);
        }
    }
    
    /**
     * Action set that adds the comment toggle under the key the constructor binds to menu+shift+C.
     */
    private class CodingActions extends Actions {

        public CodingActions() {
            super();
            put("RSTA.ToggleCommentAction", new ToggleComment());
        }

        private class ToggleComment extends RecordableTextAction {

            public ToggleComment() {
                super("RSTA.ToggleCommentAction");
            }

            @Override
            public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {

                // A read-only or disabled area gives error feedback and leaves the text unchanged.
                if (!textArea.isEditable() || !textArea.isEnabled()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                    return;
                }

                RSyntaxDocument doc = (RSyntaxDocument) textArea.getDocument();
                Element map = doc.getDefaultRootElement();
                Caret c = textArea.getCaret();
                int dot = c.getDot();
                int mark = c.getMark();
                // The affected lines run from the line of the caret to the line of the mark, in
                // either direction.
                int line1 = map.getElementIndex(dot);
                int line2 = map.getElementIndex(mark);
                int start = Math.min(line1, line2);
                int end = Math.max(line1, line2);
                int indentSize = 0;
                Token t = doc.getTokenListForLine(start);
                // Delimiters come from the language of the first token on the first line, or
                // language 0 if that line has no tokens; null means the language has no line
                // comment.
                String[] startAndEnd = doc.getLineCommentStartAndEnd(t == null ? 0 : t.getLanguageIndex());
                if (startAndEnd == null) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                    return;
                }

                // Cater for user selecting to, but not including, the final
                // line in a line-block.
                if (start != end) {
                    Element elem = map.getElement(end);
                    int lastSelectedOffs = Math.max(dot, mark);
                    if (lastSelectedOffs == elem.getStartOffset()) {
                        end--;
                    }
                }

                // The atomic edit makes the whole toggle a single undo step, and the finally block
                // closes it even after an exception.
                textArea.beginAtomicEdit();
                try {

                    // Determine how far in to the line any uncommented lines
                    // need to be indented for their commented counterparts to
                    // line up.
                    for (int i = start; i <= end; i++) {
                        Element elem = map.getElement(i);
                        int startOffs = elem.getStartOffset();
                        // The length ends one before the element end, so the line's newline is not
                        // part of the text.
                        String text = doc.getText(startOffs, elem.getEndOffset() - startOffs - 1);
                        String firstChars = RSyntaxUtilities.getLeadingWhitespace(text);
                        if (i == start) {
                            indentSize = firstChars.length();
                        } else {
                            // The shared indent is the smallest leading whitespace in the range;
                            // lines indented 4 and 8 give 4, and any empty line makes it 0.
                            indentSize = Math.min(indentSize, firstChars.length());
                        }
                    }

                    boolean doAdd = getDoAdd(doc, map, start, end, startAndEnd, indentSize);
                    for (int i = start; i <= end; i++) {
                        Element elem = map.getElement(i);
                        handleToggleComment(elem, doc, startAndEnd, doAdd, indentSize);
                    }

                } catch (BadLocationException ble) {
                    LOGGER.log(Level.WARNING, "Failed to toggle comment.", ble);
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                } finally {
                    textArea.endAtomicEdit();
                }
            }
            
            /**
             * Returns true if any line long enough for the indent does not start with the start
             * delimiter after the indent, or does not end with a non-null end delimiter; only a
             * range where every such line is already commented gets false and is uncommented.
             */
            private boolean getDoAdd(Document doc, Element map,
                    int start, int end, String[] startAndEnd, int indentSize) throws BadLocationException {

                boolean doAdd = false;
                String start2 = startAndEnd[0];
                String end2 = startAndEnd[1];
                for (int i = start; i <= end; i++) {
                    Element elem = map.getElement(i);
                    int startOffs = elem.getStartOffset();
                    String text = doc.getText(startOffs, elem.getEndOffset() - startOffs - 1);
                    if (text.length() < indentSize) {
                        continue;
                    }
                    text = text.substring(indentSize);
                    if (!text.startsWith(start2) || (end2 != null && !text.endsWith(end2))) {
                        doAdd = true;
                        break;
                    }
                }
                return doAdd;
            }

            private void handleToggleComment(Element elem, Document doc, String[] delims,
                    boolean insert, int indentSize) throws BadLocationException {
                int startOffs = elem.getStartOffset();
                int endOffs = elem.getEndOffset() - 1;
                String text = doc.getText(startOffs, endOffs - startOffs);
                if (insert) {
                    String str = delims[0] + " ";
                    // Adds the start delimiter and one space at the shared indent, so "    x" with
                    // "#" becomes "    # x".
                    doc.insertString(startOffs + indentSize, str, null);
                    if (delims[1] != null) {
                        // The line has grown by the inserted start text, so the end delimiter goes
                        // at the old end plus that length.
                        doc.insertString(endOffs + str.length(), delims[1], null);
                    }
                } else {
                    // Remove the comment start and (optional) end delimiters.
                    int count = delims[0].length();
                    // Also remove the single space following the start delimiter, if any.
                    if (text.length() > indentSize + count && text.charAt(indentSize + count) == ' ') {
                        count++;
                    }
                    // Removes the start delimiter and its trailing space; for "    # x" with "#"
                    // the count is 2 and the line becomes "    x".
                    doc.remove(startOffs + indentSize, count);
                    if (delims[1] != null) {
                        int endLen = delims[1].length();
                        // The line has already shrunk by count characters, so the end delimiter is
                        // found that much earlier than the old line end.
                        doc.remove(endOffs - count - endLen, endLen);
                    }
                }
            }

            @Override
            public String getMacroID() {
                // The macro ID matches the action name, so recorded macros replay this same
                // action.
                return "RSTA.ToggleCommentAction";
            }
        }
    }
}
