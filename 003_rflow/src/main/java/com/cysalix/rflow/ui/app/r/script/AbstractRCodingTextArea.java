/*
 * Provides an R script editor built on RSyntaxTextArea, with R highlighting and brace folding
 * registered once when the class loads. The constructor installs R code completion, the key
 * actions in CodingActions and a mouse handler that turns help topics and existing R objects into
 * Ctrl-clickable links. The run actions collect the current line, the selection or the whole
 * document and insert the R client's debug command before each breakpoint line. They then pass the
 * result to the subclass's runScript. Help, object and existence lookups all go through the
 * RInterface held in r. Typed keys feed a debounce thread (NotifyDispatcher) that shows a small
 * completion notifier window on the event thread after a quiet pause.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.script.RTokenMaker;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;
import com.cysalix.rflow.ui.app.r.object.RObjectViewer;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.table.TableDataFlavor;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.folding.CurlyFoldParser;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.fife.ui.rtextarea.RTATextTransferHandler;

/**
 * Coding text area for R.
 *
 * <pre>
 * ・Code is highlighted
 * ・Code completion
 * ・Automatic handling of opening and closing brackets and quotes
 * ・<TAB> triggers code completion (can be turned off in the settings)
 * ・F1 opens help
 * ・F2 opens the object
 * ・<Home> moves to the head of the line, not the head of the text
 * ・Alt + Up moves the selected lines up
 * ・Alt + Down moves the selected lines down
 * ・CTRL + <MOUSE_CLICK> follows a link (help or object)
 * ・Context menu
 * ・Drag and drop of files
 * ・Special paste (Ctrl + Shift + V)
 * </pre>
 */
public abstract class AbstractRCodingTextArea extends CodingTextArea {

    private static final Logger LOGGER =
            Logger.getLogger(AbstractRCodingTextArea.class.getName());

    /**
     * Key names under which the run actions are stored in this area's ActionMap; the context menu
     * looks them up again by these names, so both places must use the same strings.
     */
    public static final String RUN = "CodingTextArea.RUN";
    public static final String RUN_ALL = "CodingTextArea.RUN_ALL";

    static {
        // Register the R token maker and its fold parser
        AbstractTokenMakerFactory factory =
                (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
        // The key "RSYNTAX" must be the same string passed to setSyntaxEditingStyle and to the
        // fold parser mapping below. Because this block is static, the mapping exists before any
        // instance sets its style.
        factory.putMapping("RSYNTAX", RTokenMaker.class.getCanonicalName());
        TokenMakerFactory.setDefaultInstance(factory);
        // Folding for this style is driven by curly braces, which feeds the collapse/expand items
        // of the context menu.
        FoldParserManager.get().addFoldParserMapping("RSYNTAX", new CurlyFoldParser(false, false));
    }

    /**
     * The R session behind this editor, used for help and object existence checks, object
     * fetching, the query queue and the debug command inserted at breakpoints.
     */
    private RInterface r;
    // A simple popup omits the run, edit and folding items
    private boolean simplePopup = false;
    /**
     * The completion engine installed on this area; the Tab action, the key handlers and the
     * notifier all consult it to see whether its popup is showing.
     */
    private AutoCompletion ac;
    /**
     * Null until startAutoCompletionNotifier runs and again after endAutoCompletionNotifier, so
     * callers in the completion subclass check it before use.
     */
    private AutoCompletionNotifier notifier;
    /**
     * Start offset of the token drawn as a hyperlink, or -1 for none; the two token paint
     * overrides compare each token's offset against it.
     */
    private int hoveredOverLinkOffset = -1;
    /**
     * The debounce runnable currently counting down to show the notifier; it is reused while alive
     * and replaced once it has fired or been killed.
     */
    private NotifyDispatcher notifyDispatcher;

    /**
     * Starts with an empty document.
     */
    public AbstractRCodingTextArea(RInterface r) {
        this(r, "");
    }

    /**
     * Order matters here: the syntax style must be set before the scheme styles are copied, and
     * completion must be installed before the key actions so that Tab and the other bindings can
     * reach ac.
     */
    public AbstractRCodingTextArea(RInterface r, String content) {
        super(content);

        this.r = r;

        //set the coloring mode
        setSyntaxEditingStyle("RSYNTAX");

        // Reuse existing styles for token types 15 and 36
        getSyntaxScheme().setStyle(15, getSyntaxScheme().getStyle(20));
        getSyntaxScheme().setStyle(36, getSyntaxScheme().getStyle(10));


        // The same provider is later cast back from ac.getCompletionProvider() in
        // showAutoCompletionNotifier, so it must stay an RCompletionProvider.
        final RCompletionProvider provider = new RCompletionProvider();
        // The anonymous subclass links the completion popup to the notifier window, so both are
        // never shown at once, and brings the notifier back after a function name is inserted.
        ac = new RAutoCompletion(provider) {

            // Hide the notifier whenever the completion popup is refreshed
            @Override
            protected int refreshPopupWindow() {
                if (notifier != null) {
                    notifier.hideNotifier();
                }
                // Hiding the notifier first keeps the small notifier window from lying on top of
                // the refreshed popup.
                return super.refreshPopupWindow();
            }

            @Override
            protected void insertCompletion(Completion c, boolean typedParamListStartChar) {
                // The notifier is switched off while the completion text is inserted, so the key
                // and input-method events caused by the insertion do not ask for a notifier
                // themselves.
                if (notifier != null) {
                    notifier.setNotifierEnabled(false);
                }
                try {
                    super.insertCompletion(c, typedParamListStartChar);
                } finally {
                    // Runs in finally so that a failing insertion cannot leave the notifier
                    // disabled for good.
                    if (notifier != null) {
                        notifier.setNotifierEnabled(true);
                    }
                }
                //If the completion is a function and the notifier exists, then show the notifier
                if (notifier != null && c instanceof RCompletion
                        && ((RCompletion) c).isFunction()) {
                    // This goes through the debounce thread, so the notifier appears only after
                    // the 300 ms quiet period and not at once.
                    requestAutoCompletionNotifier();
                }
            }
        };
        ac.setAutoActivationEnabled(true);
        // Auto-activation waits this long after typing before the completion popup opens on its
        // own.
        ac.setAutoActivationDelay(200); //200 milliseconds delay
        ac.setShowDescWindow(true);
        ac.setDescriptionWindowSize(500, 300);
        // With this off, a single matching completion is still shown in the popup and not inserted
        // at once.
        ac.setAutoCompleteSingleChoices(false);
        // Installing binds the completion engine's keys and listeners to this text area.
        ac.install(this);

        // Puts every action built in CodingActions, together with its accelerator, into this
        // area's action and input maps.
        new CodingActions().installActions(this, false, 0);

        // One handler receives both clicks and moves, so the scanning flag set during moves is
        // seen by the click that follows.
        MouseHandler handler = new MouseHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    @Override
    protected RTATextTransferHandler createTransferHandler() {
        // Routes paste, drop and pasteText through RCodingTransferHandler, which re-indents
        // multi-line or line-start insertions.
        return new RCodingTransferHandler();
    }

    @Override
    protected void processInputMethodEvent(InputMethodEvent e) {
        // Ignore input method text that consists of a single non-breaking space
        AttributedCharacterIterator ci = e.getText();
        // ci.first() reads the only character and ci.next() returning DONE proves there is no
        // second one, so only a one-character composition is matched.
        if (ci != null && ci.first() == 0xa0 && ci.next() == CharacterIterator.DONE) {
            e.consume();
        }
        // On Linux, Alt + / triggers completion, so a lone '/' is ignored
        if (Platform.isLinux() && ci != null && ci.first() == '/' && ci.next() == CharacterIterator.DONE) {
            // The '/' of the Linux Alt + / shortcut arrives here as input-method text, so a lone
            // '/' is dropped in the same way as the non-breaking space.
            e.consume();
        }
        // The event is passed on even when consumed; the notifier's inputMethodTextChanged checks
        // isConsumed and ignores it, so filtered input does not request a notifier.
        super.processInputMethodEvent(e);
    }

    @Override
    protected void processComponentKeyEvent(KeyEvent e) {
        // On macOS only Option + Space is handled; the Linux branch below is reached only on other
        // platforms.
        if (Platform.isMac()) {
            // On macOS Option + Space triggers completion and the key is consumed.
            if (e.isAltDown() && e.getKeyCode() == KeyEvent.VK_SPACE) {
                // The key is consumed even when auto-completion is disabled, so Option + Space
                // never types a space.
                if (getAutoCompletion().isAutoCompleteEnabled()) {
                    getAutoCompletion().doCompletion();
                }
                e.consume();
            }
        }
        //On Linux, Alt + / triggers completion
        else if (Platform.isLinux() && e.isAltDown() && e.getID() == KeyEvent.KEY_TYPED
                && e.getKeyChar() == '/') {
            // As on macOS, completion runs only when enabled, but the '/' is consumed either way
            // so Alt + / never inserts text.
            if (getAutoCompletion().isAutoCompleteEnabled()) {
                getAutoCompletion().doCompletion();
            }
            e.consume();
        }
        // Consumed events still go to the superclass, which is expected to ignore them.
        super.processComponentKeyEvent(e);
    }

    /**
     * Queues the lookup on R's query queue and does not evaluate it on the caller's thread. The
     * help call gets topic and package arguments, and a null namespace becomes an empty package
     * argument. The call is wrapped in print(...) and evaluated silently when R is idle.
     */
    protected void openHelp(final String topic, final String ns) {
		//QueryQueue = R's query queue
        getR().queryQueue().addQuery(new Runnable() {
            @Override
            public void run() {
                String cmd = RUtility.function("help",
                        "topic", RUtility.quote(topic),
                        "package", ns == null ? "" : RUtility.quote(ns)
                );
				//client() = Returns a client to R
                getR().client().silentIdleEval("print(" + cmd + ")");
            }
        });
    }

    protected void openObject(final String name) {
        // The object is fetched synchronously from the R client before the viewer opens, so this
        // blocks the caller until R answers.
        RObject object = getR().client().getObject(name);
        // Each call opens a new view in the default object pane.
        Rflow.mainView().openViewAtDefaultObjectPane(new RObjectViewer(r, object), ViewOpenType.OPEN_NEW, true);
    }

    /**
     * Inserts R code naming the dropped files at the caret: one file becomes a single quoted path,
     * and any other count becomes a c(...) vector of quoted paths. Two files a and b give c(<a>,
     * <b>), and an empty list reaches the else branch and gives c().
     */
    @Override
    protected void fileDropped(List<File> files) {
        String text = "";

        if (files.size() == 1) {
            // Paths are first converted relative to the working directory; a path that comes back
            // empty is replaced by the working directory itself.
            File f = WorkingDirectory.toAbstractPath(files.get(0));
            if (f.getPath().isEmpty()) {
                f = WorkingDirectory.getWorkingDirectory();
            }
            text = RUtility.quotedPath(f.getPath());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("c(");
            for (int i = 0; i < files.size(); i++) {
                File f = WorkingDirectory.toAbstractPath(files.get(i));
                if (f.getPath().isEmpty()) {
                    f = WorkingDirectory.getWorkingDirectory();
                }
                sb.append(RUtility.quotedPath(f.getPath()));
                // A separator goes after every path except the last, so three files yield exactly
                // two ", " separators.
                if (i != files.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            text = sb.toString();
        }

        try {
            // A bad location is ignored, so the drop may insert nothing, but focus still returns
            // to the editor.
            getDocument().insertString(getCaretPosition(), text, null);
        } catch (BadLocationException e) {
        }

        // Focus is requested so the user can go on typing after dropping from another window.
        requestFocusInWindow();
    }

    /**
     * Receives code with every line ending turned into "\n" and the debug command already inserted
     * before breakpoint lines; an empty string can arrive when the current line could not be read.
     */
    protected abstract void runScript(String script);

    /**
     * Breakpoints are one-based line numbers: the run methods test document element index + 1
     * against this list.
     */
    protected abstract List<Integer> getBreakpoints();

    /**
     * Subclasses and inner classes reach the R session through this getter.
     */
    protected RInterface getR() {
        return r;
    }

    public AutoCompletion getAutoCompletion() {
        return ac;
    }

    @Override
    public RSyntaxDocument getDocument() {
        return super.getDocument();
    }

    @Override
    public void setText(String text) {
        // Wrapping the replacement in an atomic edit makes the remove-and-insert of setText a
        // single undo step.
        beginAtomicEdit();
        super.setText(text);
        endAtomicEdit();
    }

    @Override
    public void paste() {
        // R objects on the clipboard are pasted as names; only when that path declines does the
        // plain text paste run.
        if (pasteRObject()) {
            return;
        }

        super.paste();
    }

    /**
     * Returns true only when it inserted something. False lets paste() fall back to the normal
     * clipboard paste, and that happens when the clipboard is missing, holds no R object flavor or
     * yields a null object list.
     */
    private boolean pasteRObject() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        if (clipboard == null) {
            return false;
        }

        // Passing null as requestor is allowed by the AWT clipboard API.
        Transferable contents = clipboard.getContents(null);

        if (contents != null
                && contents.isDataFlavorSupported(RObjectFlavor.getInstance())) {
            List<RObject> objects = RObjectFlavor.get(contents);
            if (objects == null) {
                return false;
            }

            RObjectPasteSpecial pasteSpecial = new RObjectPasteSpecial(objects);
            // Objects are joined with ", " with an empty prefix, and whether full paths are used
            // comes from the clipboard contents themselves.
            pasteText(pasteSpecial.joinWith(", ", "", RObjectFlavor.isFullPath(contents)));
            return true;

        } else {
            return false;
        }
    }

    /**
     * Inserts through the transfer handler and not directly into the document, so the re-indenting
     * in RCodingTransferHandler applies. The atomic edit makes the paste and any re-indent one
     * undo step, and null text does nothing.
     */
    private void pasteText(String text) {
        if (text == null) {
            return;
        }

        beginAtomicEdit();
        try {
            getTransferHandler().importData(
                    new TransferHandler.TransferSupport(this, new StringSelection(text))
            );
        } finally {
            endAtomicEdit();
        }
    }

    /**
     * Removes the marked occurrences; the highlighter's own clear is not public, so marking is
     * turned off and on again, and the next caret move marks anew.
     */
    public void clearMarkOccurrencesHighlights() {
        // When marking is already off there is nothing to clear, so nothing is toggled.
        if (getMarkOccurrences()) {
            setMarkOccurrences(false);
            setMarkOccurrences(true);
        }
    }

    /**
     * Takes effect only for popups built after this call, because CodingPopup reads the flag in
     * its constructor.
     */
    public void setSimplePopup(boolean simplePopup) {
        this.simplePopup = simplePopup;
    }

    public JPopupMenu getPopupMenu() {
        // A new CodingPopup is built on each call, so it reflects the current simplePopup,
        // editable and folding state.
        return createPopupMenu();
    }

    protected void configurePopupMenu(JPopupMenu menu) {
    }

    protected JPopupMenu createPopupMenu() {
        return new CodingPopup();
    }

    @Override
    public Color getForegroundForToken(Token token) {
        // Only the token starting exactly at hoveredOverLinkOffset is drawn in the link color;
        // with the offset at -1 no token can match.
        if (token.getOffset() == hoveredOverLinkOffset) {
            return getHyperlinkForeground();
        }
        return super.getForegroundForToken(token);
    }

    @Override
    public boolean getUnderlineForToken(Token token) {
        // The underline follows the same offset rule as the color, so the link token is both
        // colored and underlined.
        if (token.getOffset() == hoveredOverLinkOffset) {
            return true;
        }
        return super.getUnderlineForToken(token);
    }

    //Returns the function at the offset
    private String getFunction(int offset) {
        try {
            // Only the tokens of the offset's own line are searched, so a call whose opening
            // parenthesis is on an earlier line is not found.
            RScriptUtility.CurrentFunctionInfo cfi = RScriptUtility.getCurrentFunction(
                    getTokenListForLine(getLineOfOffset(offset)),
                    offset
            );
            // A null result means no enclosing function call was found around the offset.
            if (cfi == null) {
                return null;
            }
            return cfi.getFunction().getLexeme();
        } catch (BadLocationException e) {
            return null;
        }
    }

    private boolean isNonWordToken(Token token) {
        // Token types 21, 22 and 23 are skipped when looking for a word; every other type counts
        // as a word.
        switch (token.getType()) {
            case 21:
            case 22:
            case 23:
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns the word token at the given offset, or the nearest preceding word token on the line.
     * @param offs the position in the model
     * @return the word token
     */
    public Token modelToWordToken(int offs) {
        // A negative offset, such as 0 - 1 from getPackagePrefix on the first token of the
        // document, yields null without touching the document.
        if (offs < 0) {
            return null;
        }

        try {
            int line = getLineOfOffset(offs);
            Token lastWordToken = null;
            // Walks only paintable tokens of the offset's line, remembering the most recent word
            // token seen before the offset.
            for (Token t = getTokenListForLine(line); t != null && t.isPaintable(); t = t.getNextToken()) {
                if (t.containsPosition(offs)) {
                    // When the offset falls inside a non-word token, the word before it on the
                    // same line is returned. With the caret just inside the "(" of "foo(x", the
                    // token found is "(", so "foo" comes back; if no word precedes it, the result
                    // is null.
                    if (isNonWordToken(t)) {
                        t = lastWordToken;
                    }
                    return t;
                } else if (!isNonWordToken(t)) {
                    lastWordToken = t;
                }
            }

            // Reached when no paintable token contains the offset, such as past the end of the
            // line text, so the last word on the line is returned.
            return lastWordToken;
        } catch (BadLocationException e) {
            LOGGER.log(Level.WARNING, "Failed to get token from offset.", e);
            return null;
        }
    }

    /**
     * Returns the namespace prefix with its operator, such as "stats::" for the token "median" in
     * "stats::median", or null. It finds the word token ending just before this token and requires
     * its next token to be exactly "::" or ":::".
     */
    private String getPackagePrefix(Token token) {
        // Searching at offset - 1 finds the token ending just before this one; since the operator
        // itself is a non-word token, modelToWordToken returns the package name before it.
        Token prev = modelToWordToken(token.getOffset() - 1);
        if (prev == null) {
            return null;
        }

        Token operator = prev.getNextToken();
        if (operator == null) {
            return null;
        }

        String opLex = operator.getLexeme();
        // Any other token between the package name and the name, or none at all, means there is no
        // prefix.
        if (opLex == null || !(opLex.equals("::") || opLex.equals(":::"))) {
            return null;
        }

        // The package name and the operator are adjacent in the same text array, so a single span
        // covering both lengths gives, for example, "stats" + "::" = "stats::".
        return new String(
                prev.getTextArray(),
                prev.getTextOffset(),
                prev.length() + operator.length()
        );
    }

    /**
     * Splits a possibly qualified name into {name, namespace, operator}. "pkg:::f" gives index 3,
     * len 3, namespace "pkg", name "f" and operator ":::". A plain "f" comes back as {"f", null,
     * null}.
     */
    private String[] toNameAndNameSpace(String str) {
        int index = str.indexOf("::");
        String name = str;
        String ns = null;
        String ope = null;
        if (index >= 0) {
            int len = 2;
            // The length check keeps charAt inside the string when "::" ends the text, as in
            // "pkg::", which then gives an empty name.
            if (str.length() > index + 2 && str.charAt(index + 2) == ':') {
                len = 3;
            }
            ns = str.substring(0, index);
            name = str.substring(index + len);
            ope = str.substring(index, index + len);
        }
        return new String[]{ name, ns, ope };
    }

    /**
     * Returns the object name at the offset only when R reports that it exists. A selection is
     * used as is; otherwise the word token must be of type 20, 15 or 8, and any namespace prefix
     * is added in front. Each call asks R, and mouse moves reach here through canOpenObject.
     */
    private String getObjectAt(int offset) {
        String text;

        if (isSelection()) {

            text = getSelectedText();

        } else {
            Token token = modelToWordToken(offset);
            if (token == null) {
                return null;
            }

            // Tokens of any other type are never treated as objects, even when R has an object of
            // that name.
            if (token.getType() == 20 || token.getType() == 15
                    || token.getType() == 8) {
                text = token.getLexeme();
                String ns = getPackagePrefix(token);
                if (ns != null) {
                    text = ns + text;
                }
            } else {
                return null;
            }
        }

		//toNameAndNameSpace() = splits into name, namespace and operator
        String[] nameAndNs = toNameAndNameSpace(text);
        // Existence is checked with the name and namespace split out, but the full text, prefix
        // included, is returned for opening.
        if (r.client().exists(nameAndNs[0], nameAndNs[1])) {
            return text;
        } else {
            return null;
        }
    }

    /**
     * Returns {name, namespace, operator} for a topic R has help for, or null. A selection is used
     * as is; otherwise the enclosing function wins over the word under the caret, so with the
     * caret on x in mean(x) the topic is "mean".
     */
    private String[] getHelpTopicAt(int offset) {
		// get the help topic (function or object) at position
        String text;

        if (isSelection()) {
            text = getSelectedText();
        } else {
            text = getFunction(offset);
            if (text == null) {
                Token token = modelToWordToken(offset);
                // Unlike getObjectAt, any word token type is accepted here, since R's help check
                // decides.
                if (token != null) {
                    text = token.getLexeme();
                    String ns = getPackagePrefix(token);
                    if (ns != null) {
                        text = ns + text;
                    }

                }
            }
        }

        // Null when there is no selection, no enclosing function and no word token on the line.
        if (text == null) {
            return null;
        }

        String[] nameAndNs = toNameAndNameSpace(text);
        // The split array itself is returned, so callers get the operator in element 2 for
        // building labels.
        if (r.client().isHelp(nameAndNs[0], nameAndNs[1])) {
            return nameAndNs;
        } else {
            return null;
        }
    }

    /**
     * Uses the editor kit's tab action when the action map has one, and otherwise falls back to
     * inserting a literal tab character at the caret.
     */
    protected void insertTab() {
        Action a = getActionMap().get(DefaultEditorKit.insertTabAction);
        if (a == null) {
            insert("\t", getCaretPosition());
        } else {
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    @Override
    public Key<Boolean> getLineWrapKey() {
        // The line wrap setting for this editor is stored under the R editor key.
        return Settings.R_EDITOR_LINE_WRAP;
    }

    @Override
    public boolean getCloseCurlyBraces() {
        // Automatic closing braces need both the base setting and the R parens-and-quotes setting
        // to be on.
        return super.getCloseCurlyBraces()
                && Rflow.settings().getValue(Settings.R_CODE_PARENS_AND_QUOTES);
    }

    /**
     * Handles Ctrl-style link hovering and clicking: while the menu modifier is held, the token
     * under the mouse is checked for help or object targets and drawn as a link.
     */
    private class MouseHandler extends MouseAdapter {

        /**
         * True while moves are seen with the modifier held; the first move without it clears the
         * link state once, and a click only follows a link while this is set.
         */
        private boolean isScanningForLinks;

        /**
         * Only tokens of type 8 can be help links, and R must report help for the split name.
         */
        private boolean canOpenHelp(Token token) {
            if (token.getType() != 8) {
                return false;
            }
            String[] nameAndNs = toNameAndNameSpace(token.getLexeme());
            return r.client().isHelp(nameAndNs[0], nameAndNs[1]);
        }

        /**
         * Passes the offset just past the token's end; modelToWordToken resolves it back to this
         * token when the next token is a non-word token or the line ends there.
         */
        private boolean canOpenObject(Token token) {
            if (token.getType() != 20 && token.getType() != 15) {
                return false;
            }
            return getObjectAt(token.getOffset() + token.length()) != null;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Every bit of the menu key mask must be held; with extra modifiers also down the
            // check still passes.
            int mask = UIUtility.MENU_KEY_MASK;
            if ((e.getModifiers() & mask) == mask) {
                isScanningForLinks = true;
                Token token = viewToToken(e.getPoint());
                int offset;
                Cursor cursor;
                // Each hover with the modifier held may ask R twice, once for help and once for
                // existence.
                if (token != null && (canOpenHelp(token) || canOpenObject(token))) {
                    offset = token.getOffset();
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                } else {
                    offset = -1;
                    cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
                }
                // Repainting only when the offset changes avoids a repaint on every mouse move
                // over the same token.
                if (hoveredOverLinkOffset != offset) {
                    hoveredOverLinkOffset = offset;
                    repaint();
                }
                if (getCursor().getType() != cursor.getType()) {
                    setCursor(cursor);
                }
            } else if (isScanningForLinks) {
                Cursor cursor = getCursor();
                isScanningForLinks = false;
                hoveredOverLinkOffset = -1;
                if (cursor != null && cursor.getType() == Cursor.HAND_CURSOR) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                    repaint();
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A click only follows a link when the modifier was held on the last move and a link
            // token was found there.
            if (UIUtility.isLeftMouseButton(e) && isScanningForLinks
                    && hoveredOverLinkOffset > -1) {
                // The stored offset is the token's start, so modelToToken gets that same token
                // back.
                Token token = modelToToken(hoveredOverLinkOffset);
                if (token == null) {
                    return;
                }
                String[] nameAndNs = toNameAndNameSpace(token.getLexeme());
                // Help takes priority for type 8 tokens; other tokens, or type 8 names without
                // help, fall through to the object lookup.
                if (token.getType() == 8 && r.client().isHelp(nameAndNs[0], nameAndNs[1])) {
                    openHelp(nameAndNs[0], nameAndNs[1]);
                } else {
                    String objectName = getObjectAt(token.getOffset());
                    if (objectName != null) {
                        openObject(objectName);
                    }
                }
            }
        }
    }

    /**
     * Builds every key action of the editor and stores it under a name in the Actions map; that
     * map is installed into the area in the constructor, and the popup later finds several actions
     * by these names.
     */
    private class CodingActions extends Actions {

        /**
         * Names under which actions are stored; OPEN_OBJECT, OPEN_HELP, CORRECT_INDENTATION and
         * PASTE_SPECIAL are also looked up by CodingPopup.
         */
        private static final String TAB = "TAB";
        private static final String OPEN_OBJECT = "OPEN_OBJECT";
        private static final String OPEN_HELP = "OPEN_HELP";
        private static final String BACKSPACE = "BACKSPACE";
        private static final String ENTER = "ENTER";
        private static final String BEGIN_LINE = "BEGIN_LINE";
        private static final String END_LINE = "END_LINE";
        private static final String MOVE_UP = "MOVE_UP";
        private static final String MOVE_DOWN = "MOVE_DOWN";
        private static final String CORRECT_INDENTATION = "CORRECT_INDENTATION";
        private static final String PASTE_SPECIAL = "PASTE_SPECIAL";

        public CodingActions() {
            put(RUN, new Run());
            // Stored without an explicit name, so the popup cannot look it up; it is reached only
            // through its accelerator.
            put(new RunToNextLine());
            put(RUN_ALL, new RunAll());
            put(TAB, new Tab());
            put(OPEN_OBJECT, new OpenObject());
            put(OPEN_HELP, new OpenHelp());
            put(ENTER, new Enter());
            put(BEGIN_LINE, new BeginLine());
            put(END_LINE, new EndLine());
            put(MOVE_UP, new MoveLine(true));
            put(MOVE_DOWN, new MoveLine(false));
            put(CORRECT_INDENTATION, new CorrectIndentation());
            put(PASTE_SPECIAL, new PasteSpecialAction());

            // A flat array holding each open mark at index 2i and its close mark at 2i+1, matching
            // pairMarkNames[i]; six names need exactly twelve characters.
            char[] pairMarks = { 
                '(', ')',
                '"', '"',
                '\'', '\'',
                '`', '`',
                '[', ']',
                '{', '}',
            };

            String[] pairMarkNames = {
                "LEFT_PARENTHESIS",
                "QUOTE",
                "SINGLE_QUOTE",
                "BACKTICK",
                "BRACE",
                "CURLY_BRACE",
            };

            // Every pair gets an opening action, and only pairs whose marks differ also get a
            // CLOSE_ action. For i = 4 that is '[' and ']', giving "BRACE" and "CLOSE_BRACE"; the
            // quotes and the backtick get no close action because their opening action already
            // handles stepping over.
            for (int i = 0; i < pairMarkNames.length; i++) {
                char open = pairMarks[i * 2];
                char close = pairMarks[i * 2 + 1];
                put(pairMarkNames[i], new PairMark(open, close));
                if (open != close) {
                    put("CLOSE_" + pairMarkNames[i], new PairMarkClose(open, close));
                }
            }

            // Only empty () and [] pairs are deleted together by Backspace; braces and quotes are
            // deleted one character at a time.
            char[] pairs = { '(', ')', '[', ']' };
            put(BACKSPACE, new Backspace(pairs));

            // Alt + minus inserts an R assignment arrow; with skipBlank the leading space is
            // dropped after a space, so "x " becomes "x <- ".
            put("ASSIGN",
                    new Insert(" <- ", true, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK)));
            put("PIPE",
                    new Insert(" %>% ", true, KeyStroke.getKeyStroke(KeyEvent.VK_M, UIUtility.MENU_AND_SHIFT_KEY_MASK)));
        }

        /**
         * Turns every line ending into "\n" before passing the script on. "\r\n" must be replaced
         * before "\r", or each Windows line ending would become two newlines. A null script runs
         * nothing.
         */
        private void run(String script) {
            if (script != null) {
                script = script.replaceAll("\r\n", "\n")
                        .replaceAll("\r", "\n");
                runScript(script);
            }
        }

        /**
         * Runs the text between two offsets, inserting the debug command on its own line before
         * each line that has a breakpoint.
         */
        private void run(int startOffset, int endOffset) {
            AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
            List<Integer> breakpoints =
                    AbstractRCodingTextArea.this.getBreakpoints();

            Element elem = area.getDocument().getDefaultRootElement();

            int startLine = elem.getElementIndex(startOffset);
            // True when the range begins exactly at the start of its first line, which decides
            // whether that first line may receive a breakpoint.
            boolean startOfLine = elem.getElement(startLine).getStartOffset() == startOffset;

            StringBuilder buff = new StringBuilder();

            String text = "";
            try {
                // If the range cannot be read, nothing is run at all.
                text = area.getText(startOffset, endOffset - startOffset);
            } catch (BadLocationException e) {
                return;
            }
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                // startLine is a zero-based element index, so line i of the range is document line
                // startLine + i + 1; a range starting at index 4 checks breakpoint 7 for i = 2.
                if (breakpoints.contains(startLine + i + 1)) {
                    // The debug command goes before the first line only when the range starts at
                    // its beginning, so a selection starting mid-line runs that fragment without
                    // the command.
                    if (i != 0 || startOfLine) {
                        buff.append(AbstractRCodingTextArea.this.r.client().getDebugCommand());
                        buff.append("\n");
                    }
                }
                buff.append(lines[i]);
                // Every line gets a trailing newline, including the last.
                buff.append("\n");
            }

            run(buff.toString());
        }

        /**
         * Runs the selection, or the caret's line when nothing is selected.
         */
        private class Run extends LoggableAction {

            public Run() {
                putValue(NAME, Messages.getString("Action.run_selection"));
                putValue(SMALL_ICON, Icons.getIcon("16/bullet_arrow_right.png"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
				//Get breakpoints
                List<Integer> breakpoints = AbstractRCodingTextArea.this.getBreakpoints();

                int startOffset = area.getSelectionStart();
                int endOffset = area.getSelectionEnd();

                // Without a selection the caret's whole line is taken, including its newline,
                // because an element's end offset is one past the line break.
                if (startOffset == endOffset) {
                    int offset = area.getCaretPosition();
                    Element elem = area.getDocument().getDefaultRootElement();
                    int index = elem.getElementIndex(offset);

                    String script = ""; // Script is the code
                    if (index >= 0) {
                        Element data = elem.getElement(index);
                        try {
                            script = area.getText(
                                    data.getStartOffset(),
                                    data.getEndOffset() - data.getStartOffset()
                            );

                            //Prepend the debug command if the line has a breakpoint
                            if (breakpoints.contains(index + 1)) {
                                // The debug command comes first, on its own line, the same way
                                // run(int, int) inserts it.
                                script = AbstractRCodingTextArea.this.r.client().getDebugCommand()
                                        + "\n" + script;
                            }
                        } catch (BadLocationException ex) {
                        }
                    }

                    // When reading the line fails the script stays empty and an empty string is
                    // still passed on to runScript.
                    run(script);
                } else {
                    run(startOffset, endOffset);
                }
            }
        }

        /**
         * Runs the current line or the selection like Run; after a single line it also moves the
         * caret to the next line that has content, so repeated presses step through a script.
         */
        private class RunToNextLine extends LoggableAction {

            public RunToNextLine() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, UIUtility.MENU_KEY_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                //Get breakpoints
                List<Integer> breakpoints = AbstractRCodingTextArea.this.getBreakpoints();

                int startOffset = area.getSelectionStart(); //Get the start
                int endOffset = area.getSelectionEnd(); //Get the end

                if (startOffset == endOffset) {
                    int offset = area.getCaretPosition();
                    Element elem = area.getDocument().getDefaultRootElement();
                    int index = elem.getElementIndex(offset);

                    String script = "";
                    if (index >= 0) {
                        Element data = elem.getElement(index);
                        try {
                            script = area.getText(
                                    data.getStartOffset(),
                                    data.getEndOffset() - data.getStartOffset()
                            );

                            if (breakpoints.contains(index + 1)) {
                                script = AbstractRCodingTextArea.this.r.client().getDebugCommand()
                                        + "\n" + script;
                            }
                        } catch (BadLocationException ex) {
                        }
                    }

                    run(script);

                    // index now names the line after the one just run; nextIndex keeps it for the
                    // fallback at the end.
                    index += 1;
                    int nextIndex = index;

                    // After the last line there is nowhere to move, so a newline is appended to
                    // the document end.
                    if (index == elem.getElementCount()) {
                        try {
                            getDocument().insertString(getDocument().getLength(), "\n", null);
                        } catch (BadLocationException ex) {
                            LOGGER.log(Level.WARNING, "Failed to insert a new line.", ex);
                        }
                    } else {
                        while (index < elem.getElementCount()) {
                            Token token = getTokenListForLine(index);
                            // Leading whitespace tokens are skipped, but the last token is kept
                            // even when it is whitespace.
                            while (token.isWhitespace()) {
                                if (token.getNextToken() != null) {
                                    token = token.getNextToken();
                                } else {
                                    break;
                                }
                            }
                            // The caret goes to the first line whose first non-whitespace token
                            // has a type other than 0, placed at that token.
                            if (token.getType() != 0) {
                                setCaretPosition(token.getOffset());
                                return;
                            }
                            index += 1;
                        }

                        // When every following line fails that test, the caret goes to the start
                        // of the line right after the one that ran.
                        setCaretPosition(elem.getElement(nextIndex).getStartOffset());
                    }

                } else {

                    // With a selection nothing is moved; the range runs like Run and the selection
                    // stays.
                    run(startOffset, endOffset);
                }
            }
        }

        private class RunAll extends LoggableAction {

            public RunAll() {
                putValue(NAME, Messages.getString("Action.run"));
                putValue(SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_AND_SHIFT_KEY_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                // Runs the whole document through the same breakpoint logic; offset 0 is always a
                // line start, so the first line can get the debug command too.
                run(0, getDocument().getLength());
            }
        }

        private class Tab extends LoggableAction {

            public Tab() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            }

            @Override
            public void action(ActionEvent e) {
                // With tab completion off in the development settings, Tab only inserts a tab.
                if (!Rflow.develSettings().getValue(DevelSettings.KEY_TAB_COMPLETION)) {

                    insertTab();
                    return;
                }

                String textBefore = stringBeforeCaret();

                // Despite its name, the flag is set by any character before the caret on the line
                // other than a space or tab, including punctuation.
                boolean hasAlphaNum = false;
                if (!ac.isPopupVisible()) {
                    for (int i = 0; i < textBefore.length(); i++) {
                        char c = textBefore.charAt(i);
                        if (c != ' ' && c != '\t') {
                            hasAlphaNum = true;
                            break;
                        }
                    }
                } else {
                    // When the completion popup is open, Tab closes its child windows and the flag
                    // stays false, so a tab is inserted as well.
                    ac.hideChildWindows();
                }

                // "    x|" triggers completion, while "    |" inserts a tab.
                if (hasAlphaNum) {
                    ac.doCompletion();
                } else {
                    insertTab();
                }

            }

            /**
             * Returns the text from the start of the caret's line up to the caret, or "" when it
             * cannot be read.
             */
            private String stringBeforeCaret() {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                RSyntaxDocument doc = area.getDocument();
                int offset = area.getCaretPosition();
                Element elem = doc.getDefaultRootElement();
                int index = elem.getElementIndex(offset);
                int startOffset = elem.getElement(index).getStartOffset();

				// The number of characters up to the cursor
                int length = offset - startOffset;

                try {
                    return doc.getText(startOffset, length);
                } catch (BadLocationException ex) {
                    return "";
                }

            }
        }

        private class OpenObject extends LoggableAction {

            public OpenObject() {
                putValue(NAME, Messages.getString("Action.open_object"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            }

            @Override
            public void action(ActionEvent e) {
                // Does nothing unless R reports that an object exists for the selection or the
                // token at the caret.
                String objectName = getObjectAt(getCaretPosition());
                if (objectName == null) {
                    return;
                }

                openObject(objectName);
            }
        }

        private class OpenHelp extends LoggableAction {

            public OpenHelp() {
                putValue(NAME, Messages.getString("Action.open_help"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            }

            @Override
            public void action(ActionEvent e) {
                // Does nothing unless R has help for the topic found at the caret.
                String[] helpNames = getHelpTopicAt(getCaretPosition());
                if (helpNames == null) {
                    return;
                }

                openHelp(helpNames[0], helpNames[1]);
            }
        }

        /**
         * Deletes both characters of an empty bracket pair when the caret sits between them; in
         * every other case it falls back to the editor kit's delete-previous action.
         */
        private class Backspace extends AbstractAction {

            private char[] pairs;

            public Backspace(char[] pairs) {
                this.pairs = pairs;
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                boolean parensAndQuotes =
                        Rflow.settings().getValue(Settings.R_CODE_PARENS_AND_QUOTES);
                // With the parens-and-quotes setting off, Backspace is always a plain backspace.
                if (!parensAndQuotes) {
					// Plain backspace
                    area.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(e);
                    return;
                }

                int offset = area.getCaretPosition(); 
                int docLength = area.getDocument().getLength(); //docLength = document length
                // At the document start there is no character before the caret, and at its end
                // none after it, so the pair test needs offset inside (0, length).
                if (offset <= 0 || offset >= docLength) {
                    area.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(e);
                    return;
                }
                try {
                    // Reads one character before and one after the caret; "(|)" gives "()".
                    String str = area.getText(offset - 1, 2);

                    // A short read falls back to a plain backspace after logging both the length
                    // seen earlier and the current one.
                    if (str.length() != 2) {
                        LOGGER.warning(
                                "Unexpected length: pos=" + offset
                                + " length=" + str.length()
                                + " docLength=" + docLength
                                + " docLengthNow=" + area.getDocument().getLength()
                        );
                        area.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(e);
                        return;
                    }

                    // Remove an empty pair around the caret at once
                    char open = str.charAt(0);
                    char close = str.charAt(1);
                    for (int i = 0; i < pairs.length; i += 2) {
                        // The pairs array is read two at a time, so only an exact open/close match
                        // in the same slot removes both characters.
                        if (open == pairs[i] && close == pairs[i + 1]) {
                            area.getDocument().remove(offset - 1, 2);
                            return;
                        }
                    }
                    area.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(e);
                } catch (BadLocationException ex) {
                    area.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(e);
                }
            }
        }

        /**
         * Clears marked occurrences before inserting a line break, then delegates to the editor
         * kit's insert-break action.
         */
        private class Enter extends AbstractAction {

            public Enter() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                area.clearMarkOccurrencesHighlights();
                // insert-break Inserts a break in content.
                area.getActionMap().get(DefaultEditorKit.insertBreakAction).actionPerformed(e);
            }
        }

        /**
         * Handles typing an opening mark. It may step over an existing quote, replaces any
         * selection, and inserts either the mark alone or the mark with its closer, leaving the
         * caret between them.
         */
        private class PairMark extends AbstractAction {

            private char mark;
            private char closeMark;

            public PairMark(char mark, char closeMark) {
                this.mark = mark;
                this.closeMark = closeMark;
                // A keystroke built from a character is a typed-key stroke, so this fires on the
                // typed character itself.
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(mark));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                boolean parensAndQuotes =
                        Rflow.settings().getValue(Settings.R_CODE_PARENS_AND_QUOTES);
                // With the setting off, the typed character is inserted as usual.
                if (!parensAndQuotes) {
                    area.getActionMap().get(DefaultEditorKit.insertContentAction).actionPerformed(e);
                    return;
                }

                try {
                    RSyntaxDocument doc = area.getDocument();
                    int pos = area.getCaretPosition();
                    Action a = area.getActionMap().get(DefaultEditorKit.insertContentAction);

                    // For quotes and backticks, typing the mark right before the same mark moves
                    // the caret past it; typing " with "abc|" leaves the caret after the closing
                    // quote.
                    if (mark == closeMark) {
                        if (!area.isSelection() && doc.getLength() != pos
                                && doc.charAt(pos) == closeMark) {
                            area.setCaretPosition(pos + 1);
                            return;
                        }
                    }

                    // A selection is deleted before the marks go in, so it is replaced and not
                    // wrapped.
                    if (area.isSelection()) {
                        int start = area.getSelectionStart();
                        doc.remove(start, area.getSelectionEnd() - start);
                        area.setCaretPosition(start);
                    }

                    if (shouldInsertOpeningMarkOnly()) {
                        a.actionPerformed(new ActionEvent(e.getSource(), e.getID(),
                                Character.toString(mark))
                        );
                    } else {
                        // The insert-content action inserts the event's command string, so passing
                        // both characters inserts the pair in one step.
                        a.actionPerformed(new ActionEvent(e.getSource(), e.getID(),
                                new String(new char[]{mark, closeMark}))
                        );
						// Place the caret between the marks
                        area.setCaretPosition(area.getCaretPosition() - 1);
                    }

                } catch (BadLocationException ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }

            /**
             * Decides whether only the opening mark should be typed. It checks in order: a brace
             * on a blank line prefix, the next character, bracket balance for pairs whose marks
             * differ, and the previous character or an open literal for quotes.
             */
            private boolean shouldInsertOpeningMarkOnly() throws BadLocationException {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                RSyntaxDocument doc = area.getDocument();
                int pos = area.getCaretPosition();

                if (mark == '{') {
                    int lineStart = area.getLineStartOffsetOfCurrentLine();
                    String str = doc.getText(lineStart, pos - lineStart);
                    // When only whitespace precedes the caret on the line, a '{' is typed alone,
                    // as in "    {".
                    if (str.length() == RSyntaxUtilities.getLeadingWhitespace(str).length()) {
                        return true;
                    }
                }

                if (mark != '[') {
                    // For any mark except '[', a following identifier character, '.', '(' or quote
                    // means the mark opens in front of existing text; typing ( before x gives
                    // "(x".
                    if (doc.getLength() > pos) {
						// get the character from the position
                        char c = doc.charAt(pos);
                        if (Character.isUnicodeIdentifierPart(c)
                                || c == '.' || c == '(' || c == '"' 
                                || c == '\'' || c == '`') {
                            return true;
                        }
                    }
                }

                if (mark != closeMark) {
					// Count the run of opening marks just before the caret
                    int n = 0; 
                    // The loop ends with n one larger than the run of marks just before the caret;
                    // "((|" preceded by a letter gives n = 3, and the loop also stops at the
                    // document start.
                    while (pos - ++n >= 0) { 
                        if (doc.charAt(pos - n) != mark) {
                            break;
                        }
                    }
					// Temporarily insert the mark to test whether it would be matched
                    doc.insertString(pos - (n - 1), String.valueOf(mark), null); 
                    // The mark is inserted temporarily at the start of that run, pos - (n - 1),
                    // and matched forward to a close mark.
                    int matchPos = RScriptUtility.getMatchingBracketPosition(area, pos - (n - 1), mark, closeMark);
                    // The temporary mark is removed again before any decision, so the document
                    // text is unchanged when this method returns.
                    doc.remove(pos - (n - 1), 1);
                    if (matchPos >= 0) {
                        // When the inserted mark finds a close mark and the reverse search from
                        // the same position finds no matching open mark, only the opening mark is
                        // typed.
                        if (RScriptUtility.getMatchingBracketPosition(area, pos - (n - 1), closeMark, mark) < 0) {
                            return true;
                        }
                    }
                }

                if (mark == closeMark) {
                    if (pos > 0) {
                        char c = doc.charAt(pos - 1);
                        // After an identifier character, a closing bracket, a quote or a
                        // backslash, a quote is typed alone; "don" followed by ' stays "don'".
                        if (Character.isUnicodeIdentifierPart(c)
                                || c == '.' || c == ')' || c == '}' || c == ']'
                                || c == '"' || c == '\'' || c == '`' || c == '\\') {
                            return true;
                        }

                        int line = area.getLineOfOffset(pos);
                        // At the very start of a line the previous line is checked, since the
                        // caret's own line has no text before it yet.
                        if (area.getLineStartOffset(line) == pos) {
                            --line;
                        }
						// Check whether the line ends inside a matching literal
                        if (line >= 0) {
                            int lastStyle = doc.getLastTokenTypeOnLine(line);
                            // When the line ends in a token of type 13, 14 or 15 paired with this
                            // mark, only the single mark is typed.
                            if ((lastStyle == 13 && mark == '"')
                                    || (lastStyle == 14 && mark == '\'')
                                    || (lastStyle == 15 && mark == '`')) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        }

        /**
         * Handles typing a closing bracket when the same bracket is already right after the caret,
         * stepping over it when the text is already balanced.
         */
        private class PairMarkClose extends AbstractAction {

            private char mark;
            private char closeMark;

            public PairMarkClose(char mark, char closeMark) {
                this.mark = mark;
                this.closeMark = closeMark;
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(closeMark));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                boolean parensAndQuotes =
                        Rflow.settings().getValue(Settings.R_CODE_PARENS_AND_QUOTES);
                if (!parensAndQuotes) {
                    area.getActionMap().get(DefaultEditorKit.insertContentAction).actionPerformed(e);
                    return;
                }

                RSyntaxDocument doc = area.getDocument();
                int pos = area.getCaretPosition();

                try {
                    if (area.getDocument().getLength() != pos 
							// if there is no selection
                            && !area.isSelection()
                            && doc.charAt(pos) == closeMark) {
                        // The loop leaves n one larger than the run of close marks after the
                        // caret, stopping at the document end.
                        int n = 0;
                        while (pos + ++n < doc.getLength()) {
                            if (doc.charAt(pos + n) != closeMark) {
                                break;
                            }
                        }
                        // A spare close mark is inserted temporarily just past that run to see
                        // whether it would still find an opening partner.
                        doc.insertString(pos + (n - 1) + 1, String.valueOf(closeMark), null);
                        int matchPos = RScriptUtility.getMatchingBracketPosition(area, pos + (n - 1) + 1, closeMark, mark);
                        doc.remove(pos + (n - 1) + 1, 1);
                        // No partner means the existing closers are all matched, so the caret
                        // steps over one. For "f(x|)" typing ')' gives "f(x))" for the test; the
                        // extra ')' has no match, so the caret moves past the existing ')'.
                        if (matchPos < 0) {
                            area.setCaretPosition(area.getCaretPosition() + 1);
                            return;
                        }
                    }
                } catch (BadLocationException ex) {
                }

                // Any other case, including a failed document access, inserts the typed character
                // normally.
                area.getActionMap().get(DefaultEditorKit.insertContentAction).actionPerformed(e);
            }
        }

        private class BeginLine extends AbstractAction {

            public BeginLine() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                Element element = getDocument().getDefaultRootElement();

                int offset = area.getCaretPosition();
                int index = element.getElementIndex(offset);
                int lineStartOffset = element.getElement(index).getStartOffset();
                // Home goes to the line's first offset, before any indentation.
                area.setCaretPosition(lineStartOffset);
            }
        }

        private class EndLine extends AbstractAction {

            public EndLine() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                Element element = getDocument().getDefaultRootElement();

                int offset = area.getCaretPosition();
                int index = element.getElementIndex(offset);
                int lineEndOffset = element.getElement(index).getEndOffset();
                // The end offset is one past the line break, so subtracting 1 places the caret
                // before the newline, or at the document end on the last line.
                area.setCaretPosition(lineEndOffset - 1);
            }
        }

        /**
         * Moves the lines covered by the selection one line up or down as a single undo step and
         * reselects them in their new place.
         */
        private class MoveLine extends AbstractAction {

            boolean up;

            public MoveLine(boolean up) {
                this.up = up;
                if (up) {
                    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));
                } else {
                    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
                }
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;
                Document doc = area.getDocument();

                Element root = doc.getDefaultRootElement();
                int startLine = root.getElementIndex(getSelectionStart());
                int endLine = root.getElementIndex(getSelectionEnd());

                // The first line cannot move up and the last line cannot move down; both cases
                // return without changing anything.
                if (up && startLine == 0) {
                    return;
                }
                if (!up && endLine >= root.getElementCount() - 1) {
                    return;
                }

                int start = root.getElement(startLine).getStartOffset();
                int end = root.getElement(endLine).getEndOffset();
                // Only an upward move can get here with this flag true, since a downward move from
                // the last line has already returned.
                boolean isEndOfDoc = endLine >= root.getElementCount() - 1;
                // The last line's element ends one past the document length, so one character is
                // dropped from the length to stay inside the text.
                int len = (end - start) - (isEndOfDoc ? 1 : 0);
                area.beginAtomicEdit();
                try {
                    String text = doc.getText(start, len);
                    if (isEndOfDoc) {
                        // The moved text gets a trailing newline so it can be inserted before
                        // another line.
                        text += "\n";
                    }

                    if (isEndOfDoc) {
                        // For the last line, the newline before it is removed too; startLine is
                        // above 0 here, so start - 1 is valid.
                        doc.remove(start - 1, len + 1);
                    } else {
                        doc.remove(start, len);
                    }

                    int insertPoint;
                    if (up) {
                        // Insert points are computed after the removal; moving down, the line now
                        // at startLine is the old next line, and its end is the target.
                        insertPoint = root.getElement(startLine - 1).getStartOffset();
                    } else {
                        insertPoint = root.getElement(startLine).getEndOffset();
                    }

                    // When the old next line was the last one, its end lies past the document, so
                    // the text goes at the end with the newline moved to the front. For "a\nb\nc",
                    // moving "b" down removes "b\n", leaving "a\nc", and inserts "\nb" at 3,
                    // giving "a\nc\nb".
                    boolean endLineAdded = insertPoint > doc.getLength();
                    if (endLineAdded) {
                        insertPoint = doc.getLength();
                        if (text.endsWith("\n")) {
                            text = text.substring(0, text.length() - "\n".length());
                        }
                        text = "\n" + text;
                    }

                    doc.insertString(insertPoint, text, null);

                    // The selection end leaves out a trailing newline; in the example above newEnd
                    // is 3 + 2 = 5.
                    int newEnd = insertPoint + text.length();
                    if (text.charAt(text.length() - 1) == '\n') {
                        --newEnd;
                    }

                    if (endLineAdded) {
                        // Skips the leading newline so the selection starts at the moved line; in
                        // the example this selects offsets 4 to 5, which is "b".
                        insertPoint += "\n".length();
                    }

                    area.select(insertPoint, newEnd);
                } catch (BadLocationException ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                } finally {
                    // Ends the atomic edit in finally so a failed move does not leave undo
                    // grouping open.
                    area.endAtomicEdit();
                }
            }
        }

        private class CorrectIndentation extends LoggableAction {

            public CorrectIndentation() {
                putValue(NAME, Messages.getString("Action.correct_indentation"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_I, UIUtility.MENU_KEY_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                try {
                    // Re-indents the area using RScriptUtility's rules; a bad location is only
                    // logged.
                    RScriptUtility.correctIndentation(AbstractRCodingTextArea.this);
                } catch (BadLocationException ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }

        /**
         * Opens the paste-special dialog for whatever the clipboard holds, preferring R objects,
         * then table data, then plain text, and pastes the dialog's result.
         */
        private class PasteSpecialAction extends LoggableAction {

            public PasteSpecialAction() {
                putValue(NAME, Messages.getStringWithDots("CodingTextArea.paste_special"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK | KeyEvent.SHIFT_DOWN_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

                boolean rFlavor = clipboard.isDataFlavorAvailable(RObjectFlavor.getInstance());
                boolean tableFlavor = clipboard.isDataFlavorAvailable(TableDataFlavor.getInstance());
                boolean textFlavor = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);

                // With none of the three flavors present, nothing happens.
                if (!rFlavor && !tableFlavor && !textFlavor) {
                    return;
                }

                PasteSpecial pasteSpecial = null;
                try {
                    if (rFlavor) {
                        List<RObject> data = Utility.cast(clipboard.getData(RObjectFlavor.getInstance()));
                        pasteSpecial = new RObjectPasteSpecial(data);
                    } else if (tableFlavor) {
                        List<List<String>> data = Utility.cast(clipboard.getData(TableDataFlavor.getInstance()));
                        pasteSpecial = new TableDataPasteSpecial(data);
                    } else {
                        String data = (String) clipboard.getData(DataFlavor.stringFlavor);
                        pasteSpecial = new TextPasteSpecial(data);
                    }
                } catch (Exception ex) {
                    return;
                }

                // The flag is set only while the dialog is open and is cleared in finally, even
                // when the dialog fails.
                setKeepEditingInTable(true);
                try {
                    String newContents = PasteSpecialView.show(AbstractRCodingTextArea.this, pasteSpecial);
                    // A null result is ignored by pasteText, so nothing is inserted.
                    pasteText(newContents);
                } finally {
                    setKeepEditingInTable(false);
                }
            }
        }

        /**
         * Inserts a fixed string at the caret through the insert-content action, so it behaves
         * like typing it.
         */
        private class Insert extends LoggableAction {

            private String str;
            boolean skipBlank;

            public Insert(String str, boolean skipBlank, KeyStroke keyStroke) {
                this.str = str;
                this.skipBlank = skipBlank;
                putValue(ACCELERATOR_KEY, keyStroke);
            }

            @Override
            public void action(ActionEvent e) {
                AbstractRCodingTextArea area = AbstractRCodingTextArea.this;

                String insertion = str;

                // Removes the first character of the string when a space comes before the caret;
                // this assumes the string starts with a space, as both registered strings do.
                if (skipBlank) {
                    int pos = area.getCaretPosition();
                    RSyntaxDocument doc = area.getDocument();
                    try {
                        if (pos > 0 && pos - 1 < doc.getLength()
                                && doc.charAt(pos - 1) == ' ') {
                            // " <- " after "x " becomes "<- ", giving "x <- ".
                            insertion = insertion.substring(1);
                        }
                    } catch (Exception ex) {
                    }
                }

                area.getActionMap().get(DefaultEditorKit.insertContentAction)
                        .actionPerformed(new ActionEvent(e.getSource(), e.getID(), insertion));
            }
        }

    }

    /**
     * The editor's context menu. Its items are fixed at construction from simplePopup, editability
     * and folding, and the help, object and paste items are updated each time it opens.
     */
    private class CodingPopup extends JPopupMenu implements PopupMenuListener {

        public CodingPopup() {
            addPopupMenuListener(this);

            ActionMap amap = AbstractRCodingTextArea.this.getActionMap();

            // The comment, folding, undo and redo items reuse actions RSyntaxTextArea stores under
            // these names; only their text and accelerators are set here.
            JMenuItem comment = new JMenuItem(amap.get("RSTA.ToggleCommentAction"));
            comment.setText(Messages.getString("Action.comment"));
            comment.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_AND_SHIFT_KEY_MASK));

            JMenu folding = new JMenu(Messages.getString("Action.folding"));
            JMenuItem collapseAll = new JMenuItem(amap.get("RSTA.CollapseAllFoldsAction"));
            collapseAll.setText(Messages.getString("Action.collapse_all"));

            JMenuItem expandAll = new JMenuItem(amap.get("RSTA.ExpandAllFoldsAction"));
            expandAll.setText(Messages.getString("Action.expand_all"));

            folding.add(collapseAll);
            folding.add(expandAll);

            JMenuItem undo = new JMenuItem(amap.get("RTA.UndoAction"));
            undo.setText(Messages.getString("Action.undo"));
            undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, UIUtility.MENU_KEY_MASK));

            JMenuItem redo = new JMenuItem(amap.get("RTA.RedoAction"));
            redo.setText(Messages.getString("Action.redo"));
            redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, UIUtility.MENU_KEY_MASK));

            JMenuItem cut = new JMenuItem(amap.get(DefaultEditorKit.cutAction));
            cut.setText(Messages.getString("Action.cut"));
            cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, UIUtility.MENU_KEY_MASK));

            JMenuItem copy = new JMenuItem(amap.get(DefaultEditorKit.copyAction));
            copy.setText(Messages.getString("Action.copy"));
            copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));

            JMenuItem paste = new JMenuItem(amap.get(DefaultEditorKit.pasteAction));
            paste.setText(Messages.getString("Action.paste"));
            paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK));

            JMenuItem selectAll = new JMenuItem(amap.get(DefaultEditorKit.selectAllAction));
            selectAll.setText(Messages.getString("Action.select_all"));
            selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));

            // A simple popup leaves out the run items, comment, indentation, folding and
            // undo/redo, but keeps find, help, object and clipboard items.
            if (!simplePopup) {
                add(amap.get(RUN));
                add(amap.get(RUN_ALL));
            }

            // Find is added only when the area provides a find action.
            Action find = getFindAction();
            if (find != null) {
                add(find);
            }

            if (!simplePopup) {
                if (isEditable()) {
                    add(comment);
                    add(amap.get(CodingActions.CORRECT_INDENTATION));
                }
                if (isCodeFoldingEnabled()) {
                    add(folding);
                }
            }

            addSeparator();

            add(amap.get(CodingActions.OPEN_HELP));
            add(amap.get(CodingActions.OPEN_OBJECT));

            if (!simplePopup && isEditable()) {
                addSeparator();
                add(undo);
                add(redo);
            }

            addSeparator();

            // A read-only area gets copy and select all but no cut or paste items.
            if (isEditable()) {
                add(cut);
            }
            add(copy);
            if (isEditable()) {
                add(paste);
                add(amap.get(CodingActions.PASTE_SPECIAL));
            }

            addSeparator();

            add(selectAll);

            UIUtility.clearPopupSeparator(this);
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            ActionMap amap = AbstractRCodingTextArea.this.getActionMap();

            // Update labels for open_object and open_help

            int caretPosition = getCaretPosition();

            String objectName = getObjectAt(caretPosition);
            String openObjectLabel = Messages.getString("Action.open_object");
            if (objectName != null) {
                openObjectLabel += " (" + objectName + ")";
            }
            amap.get(CodingActions.OPEN_OBJECT).setEnabled(objectName != null);
            amap.get(CodingActions.OPEN_OBJECT).putValue(AbstractAction.NAME, openObjectLabel);

            String[] helpNames = getHelpTopicAt(caretPosition);
            StringBuilder openHelpLabel =
                    new StringBuilder(Messages.getString("Action.open_help"));
            if (helpNames != null) {
                openHelpLabel.append(" (");
                if (helpNames[1] != null) {
                    // Element 2 is the operator, so a qualified topic shows as "stats::median" in
                    // the label; without a namespace only the name is shown.
                    openHelpLabel.append(helpNames[1]).append(helpNames[2]);
                }
                openHelpLabel.append(helpNames[0]).append(")");
            }
            amap.get(CodingActions.OPEN_HELP).setEnabled(helpNames != null);
            amap.get(CodingActions.OPEN_HELP).putValue(AbstractAction.NAME, openHelpLabel.toString());

            // Update paste state

            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				//if the following flavors are supported 
                boolean canPaste = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
                        || clipboard.isDataFlavorAvailable(RObjectFlavor.getInstance());
                amap.get(CodingActions.PASTE_SPECIAL).setEnabled(canPaste);
                amap.get(DefaultEditorKit.pasteAction).setEnabled(canPaste);
            } catch (Throwable t) {
                // If the clipboard cannot be queried, both paste items stay enabled and are not
                // blocked.
                LOGGER.log(Level.WARNING, "Failed to get clipboard state.", t);
                amap.get(CodingActions.PASTE_SPECIAL).setEnabled(true);
                amap.get(DefaultEditorKit.pasteAction).setEnabled(true);
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            reset();
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            reset();
        }

        /**
         * The popup items are the same Action objects bound to F1, F2 and the paste keys, so
         * states disabled for the menu are switched back on when it closes; otherwise the
         * shortcuts would stay disabled.
         */
        private void reset() {
            ActionMap amap = AbstractRCodingTextArea.this.getActionMap();
			//Reset to specific states
            amap.get(CodingActions.OPEN_OBJECT).setEnabled(true);
            amap.get(CodingActions.OPEN_HELP).setEnabled(true);
            amap.get(CodingActions.PASTE_SPECIAL).setEnabled(true);
            amap.get(DefaultEditorKit.pasteAction).setEnabled(true);
        }
    }

    /**
     * Creates a new notifier and hooks it to focus, caret, input-method and key events; calling it
     * twice without endAutoCompletionNotifier leaves the first notifier's listeners attached.
     */
    public void startAutoCompletionNotifier() {
        notifier = new AutoCompletionNotifier();
        addFocusListener(notifier);
        addCaretListener(notifier);
        addInputMethodListener(notifier);
        addKeyListener(notifier);
    }

    /**
     * Detaches the listeners, hides the window and stops the dispatcher, then drops the notifier
     * so later requests see null.
     */
    public void endAutoCompletionNotifier() {
        removeFocusListener(notifier);
        removeCaretListener(notifier);
        removeInputMethodListener(notifier);
        removeKeyListener(notifier);

        hideAndKillNotifier();

        notifier = null;
    }

    /**
     * Hides the notifier and kills the debounce thread so a pending countdown cannot show it
     * later.
     */
    public void hideAndKillNotifier() {
        if (notifier != null) {
            notifier.hideNotifier();
        }
        if (notifyDispatcher != null) {
            notifyDispatcher.kill();
        }
    }

    /**
     * Each request hides the current notifier and restarts the 300 ms countdown. A live dispatcher
     * is reset; otherwise a new one starts on a pooled thread, so a burst of keys shows one
     * notifier after the last key.
     */
    private void requestAutoCompletionNotifier() {
        if (notifier != null) {
            notifier.hideNotifier();
        }
        if (notifyDispatcher != null && notifyDispatcher.alive()) {
            notifyDispatcher.reset();
        } else {
            notifyDispatcher = new NotifyDispatcher();
            ThreadUtility.execute(notifyDispatcher);
        }
    }

    /**
     * Runs on the event thread through invokeLater from the dispatcher. It shows nothing while the
     * notifier is disabled or input-method text is still being composed.
     */
    private void showAutoCompletionNotifier() {
        if (!notifier.isNotifierEnabled()) {
            return;
        }

        RCompletionProvider provider = (RCompletionProvider) ac.getCompletionProvider();
        // Asks the provider for completions at the caret with false as the second argument, then
        // hands them to the window.
        notifier.showNotifier(provider.getCompletions(this, false));
    }

    /**
     * A borderless window under the caret listing up to three completions plus a shortcut tip. It
     * also acts as the listener that requests, hides or stops the notifier as the user types,
     * moves or leaves the editor.
     */
    private class AutoCompletionNotifier extends JWindow
            implements FocusListener, CaretListener, InputMethodListener, KeyListener {

        /**
         * Action key under which Escape is bound while the notifier shows.
         */
        private static final String HIDE_NOTIFIER = "HIDE_NOTIFIER";

        private JLabel completion;
        private JLabel tip;
        private boolean enabled = true;
        /**
         * Holds the Escape binding that was in place before the notifier took over the key.
         */
        private Map<KeyStroke, Object> oldInputMap = new HashMap<KeyStroke, Object>(); //oldInputMap=old input map

        public AutoCompletionNotifier() {
            completion = new JLabel();

            completion.setFont(AbstractRCodingTextArea.this.getFont());

            tip = new JLabel();
            setTipText(false);
            // The tip uses the plain Dialog font at the same size as the completion label's editor
            // font.
            tip.setFont(new Font("Dialog" , Font.PLAIN, completion.getFont().getSize()));
            tip.setForeground(Color.GRAY);
            tip.setHorizontalTextPosition(JLabel.RIGHT);

            JPanel panel =
                    new JPanel(new MigLayout("flowy, insets 0 5 0 5, gap 0 0, hidemode 2"));
            panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

            panel.setBackground(Color.WHITE);

            completion.setForeground(new Color(0x41, 0x69, 0xE1));
            // Completion text is limited to 500 pixels of width.
            panel.add(completion, "wmax 500");

            panel.add(tip);

            getContentPane().add(panel);

            // Puts the hide action into the area's action map under HIDE_NOTIFIER, so the Escape
            // binding set in showNotifier can reach it.
            AbstractRCodingTextArea.this.getActionMap().put(HIDE_NOTIFIER, new HideNotifierAction());
        }

        private void setTipText(boolean onlyOne) {
            String format =
                    (onlyOne
                    ? Messages.getString("CodingTextArea.autocomplete_notice_select")
                    : Messages.getString("CodingTextArea.autocomplete_notice_show_list")
            );

            // The shortcut named in the tip follows the platform; the macOS and Linux keys match
            // the completion triggers in processComponentKeyEvent.
            String shortcut = "Ctrl + Space";
            if (Platform.isMac()) {
                shortcut = "Option + Space";
            } else if (Platform.isLinux()) {
                shortcut = "Alt + /";
            }

            // The platform shortcut is filled into the message's format pattern.
            tip.setText(MessageFormat.format(format, shortcut));
        }

        public void showNotifier(List<Completion> completions) {
            // Nothing shows for an empty list or while the completion popup is open.
            if (completions.isEmpty()) {
                return;
            }

            if (ac.isPopupVisible()) {
                return;
            }

            String text =
                    ac.getCompletionProvider().getAlreadyEnteredText(AbstractRCodingTextArea.this);
            // Empty means nothing has been typed yet for the completion prefix.
            boolean empty = StringUtils.isEmpty(text);

            int MAX_COMPLETION_NUM = 3;

            // At most three input texts are shown, separated by three spaces. Five completions a
            // to e give "a   b   c   ...", and two give "a   b".
            int n = Math.min(MAX_COMPLETION_NUM, completions.size());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(completions.get(i).getInputText());
                if (i != n - 1) {
                    sb.append("   ");
                }
            }
            if (completions.size() > MAX_COMPLETION_NUM) {
                sb.append("   ...");
            }
            completion.setText(sb.toString());
            // The select tip is used only when exactly one completion remains and something has
            // been typed; otherwise the show-list tip is used.
            setTipText(n == 1 && !empty);
            tip.setVisible(true);
            pack();

            InputMap inputMap = AbstractRCodingTextArea.this.getInputMap();
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            // Stores the current Escape binding, then rebinds Escape to hide the notifier.
            oldInputMap.put(ks, inputMap.get(ks));
            inputMap.put(ks, HIDE_NOTIFIER);

            try {
                // The caret rectangle is converted to screen coordinates so the window can be
                // placed under the caret line.
                Rectangle rect = modelToView(getCaretPosition());
                Point p = rect.getLocation();
                SwingUtilities.convertPointToScreen(p, AbstractRCodingTextArea.this);

                Rectangle screenBounds = UIUtility.getScreenBoundsForPoint(p.x, p.y, true);

                int x = p.x;
                // When the window would run past the right screen edge, it is shifted left to end
                // at that edge.
                if (x + getWidth() > screenBounds.x + screenBounds.width) {
                    x = screenBounds.x + screenBounds.width - getWidth();
                }

                int y = p.y + rect.height;

                // When there is no room below, the tip is hidden and the window repacked; if it
                // still does not fit, it is placed above the caret.
                if (y + getHeight() > screenBounds.y + screenBounds.height) {
                    tip.setVisible(false);
                    pack();

                    if (y + getHeight() > screenBounds.y + screenBounds.height) {
                        y = p.y - getHeight();
                    }
                }

                setLocation(x, y);
                setVisible(true);
            } catch (BadLocationException ex) {
            }
        }

        /**
         * Nothing happens when the window is hidden; the Escape binding is given back only in the
         * simple-popup case and only while it still points at HIDE_NOTIFIER.
         */
        public void hideNotifier() {
            if (isVisible()) {
                InputMap inputMap = AbstractRCodingTextArea.this.getInputMap();
                KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                if (simplePopup && inputMap.get(ks).equals(HIDE_NOTIFIER)) {
                    inputMap.put(ks, oldInputMap.get(ks));
                }
                setVisible(false);
            }
        }

        public void setNotifierEnabled(boolean enabled) {
            // The completion subclass clears this flag around insertCompletion so keys typed
            // meanwhile request nothing.
            this.enabled = enabled;
        }

        public boolean isNotifierEnabled() {
            // The flag is not enough on its own: while an input method holds composed text, the
            // committed length is less than the document length and no notifier shows.
            return enabled
                    && (AbstractRCodingTextArea.this.getInputMethodRequests().getCommittedTextLength()
                    == getDocument().getLength());
        }

        private class HideNotifierAction extends LoggableAction {

            @Override
            public void action(ActionEvent e) {
                hideNotifier();
            }
        }

        @Override
        public void caretUpdate(CaretEvent e) {
            // Any caret move hides the notifier; typing moves the caret too, but keyTyped then
            // requests a new one.
            hideNotifier();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Leaving the editor both hides the window and stops a pending countdown.
            hideAndKillNotifier();
        }

        @Override
        public void inputMethodTextChanged(InputMethodEvent e) {
            // Input the editor consumed, such as a lone non-breaking space or the Linux '/',
            // requests nothing.
            if (e.isConsumed()) {
                return;
            }

            if (isNotifierEnabled()) {
                requestAutoCompletionNotifier();
            }
        }

        @Override
        public void caretPositionChanged(InputMethodEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (!enabled) {
                return;
            }

            // Only plain or shifted keys request the notifier
            int modifiers = e.getModifiersEx();
            // OR-ing in Shift and comparing with Shift accepts only no modifiers or Shift alone;
            // Ctrl+A has the control bit set and is ignored.
            int modifiersEx = modifiers | KeyEvent.SHIFT_DOWN_MASK;
            if (modifiersEx != KeyEvent.SHIFT_DOWN_MASK) {
                return;
            }

            char ch = e.getKeyChar();
            // Ignore control characters other than backspace
            if (Character.getType(ch) == Character.CONTROL
                    && ch != '\b') {
                return;
            }
            // Each accepted key restarts the debounce, so the notifier only shows after typing
            // pauses.
            requestAutoCompletionNotifier();
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

    }

    /**
     * Debounce thread: it waits 300 ms and shows the notifier once no reset came in that time,
     * then ends. reset and kill wake it early; waitAgain tells whether to loop again.
     */
    private class NotifyDispatcher implements Runnable {

        /**
         * Both flags are guarded by this object's monitor in reset, kill, alive and doWait.
         */
        private boolean alive = true;
        private boolean waitAgain = false;

        public NotifyDispatcher() {
        }

        /**
         * Makes the current wait count as interrupted by input, so doWait loops and starts a fresh
         * 300 ms wait.
         */
        public synchronized void reset() {
            waitAgain = true;
            notifyAll();
        }

        public synchronized void kill() {
            // waitAgain is also set so that the wait woken by notifyAll does not go on to show the
            // notifier.
            waitAgain = true;
            alive = false;
            notifyAll();
        }

        public synchronized boolean alive() {
            return alive;
        }

        @Override
        public void run() {
            // Each pass is one wait; the loop ends after the notifier is scheduled or after kill.
            while (alive) {
                doWait();
            }
        }

        /**
         * Waits up to 300 ms or until notified. Keys at 0, 100 and 250 ms each reset the wait, so
         * the notifier shows about 300 ms after the last one, unless a spurious wakeup ends a wait
         * early.
         */
        private synchronized void doWait() {
            try {
				// Wait in milliseconds
                this.wait(300);
            } catch (InterruptedException e) {
            }

            if (waitAgain) {
                waitAgain = false;
            } else {
                // The dispatcher marks itself dead before scheduling, so the next request starts a
                // new dispatcher and does not reset this one.
                alive = false;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showAutoCompletionNotifier();
                    }
                });
            }
        }
    }

    /**
     * Transfer handler for paste, drop and pasteText that re-indents inserted code when it spans
     * lines or starts a line.
     */
    protected class RCodingTransferHandler extends CodingTransferHandler {

        protected RCodingTransferHandler() {
            super();
        }

        @Override
        protected void replaceSelection(JTextComponent comp, String str) {
            int lf = str.indexOf('\n');
            // Only a newline before the last character counts: "a\nb" spans lines, while "x <-
            // 1\n" with just a trailing newline does not.
            boolean hasLF = (lf >= 0 && lf < str.length() - 1);

            int selStart = comp.getSelectionStart();

            // Single-line text is re-indented too when only spaces and tabs come before the
            // insertion point on its line, so a line pasted at the start of a line gets its
            // indentation corrected.
            if (!hasLF) {
                Document doc = comp.getDocument();
                Element rootElement = doc.getDefaultRootElement();
                int index = rootElement.getElementIndex(selStart);
                Element element = rootElement.getElement(index);

                boolean leadingKeywordsOnly = true;
                try {
                    String str2 = doc.getText(element.getStartOffset(), selStart - element.getStartOffset());
                    for (int i = str2.length() - 1; i >= 0; i--) {
                        char c = str2.charAt(i);
                        if (c != ' ' && c != '\t') {
                            leadingKeywordsOnly = false;
                            break;
                        }
                    }
                } catch (BadLocationException e) {
                    // Not expected here, but logged just in case
                    LOGGER.log(Level.WARNING, "Failed to get the leading text.", e);
                }

                if (leadingKeywordsOnly) {
                    hasLF = true;
                }
            }

            super.replaceSelection(comp, str);

            if (hasLF) {
                try {
                    // The inserted range, from selStart for str.length() characters, is selected
                    // so correctIndentation works on it; the caret then goes to the end of the
                    // selection.
                    comp.select(selStart, selStart + str.length());
                    RScriptUtility.correctIndentation((RSyntaxTextArea) comp);
                    comp.setCaretPosition(comp.getSelectionEnd());
                } catch (Exception ex) {
                    // Not expected here, but logged just in case
                    LOGGER.log(Level.WARNING, "Failed to correct indentation.", ex);
                }
            }
        }
    }
}
