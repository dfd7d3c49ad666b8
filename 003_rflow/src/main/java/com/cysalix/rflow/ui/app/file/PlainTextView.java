/*
 * Displays a text file read-only in a syntax-highlighting area with a search bar. refreshWork
 * decodes the file, keeps at most 1024 reads of up to 1024 characters, and records runs of
 * CRLF-terminated lines. It returns the text, a cut text ending in a notice, or null on an I/O
 * error or a NUL character. refreshWorkDone loads that text while keeping the scroll position,
 * passes on the CRLF runs and truncation flag, and applies the file's syntax and whitespace
 * values. The view listens to its TextFile and to global settings, and unloadFileView detaches
 * both listeners.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.ui.common.component.CodingUtility;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rtextarea.RTextScrollPane;

public class PlainTextView extends FileView implements ValueChangeEventHandler {
    private static final Logger LOGGER = Logger.getLogger(PlainTextView.class.getName());
    private PlainTextArea textPane;
    /**
     * Each entry is an inclusive {firstLine, lastLine} pair of zero-based line numbers ending in
     * CRLF; refreshWork rebuilds it and refreshWorkDone hands it to the text area.
     */
    private List<int[]> crlfRanges = new ArrayList();
    /**
     * Written by refreshWork after each chunk and copied by refreshWorkDone into the area's limit
     * flag, which makes the last line paint as the notice.
     */
    private boolean limitExceeded;
    private RTextScrollPane scrollPane;
    private PlainTextView.SettingsListener settingsListener;

    public static boolean isViewable(FileInfo entry) {
        return entry.isText();
    }

    public static String[] extensions() {
        return FileViewMap.EXT_ALL_ARRAY;
    }

    /**
     * May be null; every caller checks before use.
     */
    private TextFile getTextFile() {
        return TextFile.get(this.getFile());
    }

    public PlainTextView(FileExplorer view) {
        super(view);
        this.setTitle(Messages.getString("File.Text.title"));
    }

    protected void loadContent() {
        this.textPane = this.new PlainTextArea();
        CodingSearchBar bar = new CodingSearchBar(this.textPane);
        this.scrollPane = new RTextScrollPane(this.textPane, true);
        this.add(this.scrollPane);
        this.add(bar, "South");
        this.settingsListener = this.new SettingsListener();
        Rflow.settings().addEventHandler(this.settingsListener);
    }

    protected Object refreshWork() {
        File file = this.getFile();
        if (file == null) {
            return null;
        } else {
            TextFile textFile = this.getTextFile();
            if (textFile != null) {
                // Removing before adding keeps repeated refreshes from stacking registrations of
                // this view on the same TextFile.
                textFile.removeEventHandler(this);
                textFile.addEventHandler(this);
            }

            Charset encoding = textFile == null ? Charset.defaultCharset() : textFile.getEncoding();

            // Reads at most maxChunks buffers, records runs of consecutive CRLF-terminated lines,
            // and gives up on files containing a NUL character.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(FileUtility.createInputStream(file), encoding))) {
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[1024];
                // The limit counts reads, not characters, so at most 1024 × 1024 = 1,048,576
                // characters are kept.
                int maxChunks = 1024;
                int chunks = 0;
                int readCharCount = 0;
                int currentLine = 0;
                boolean foundCR = false;

                int len;

                // Cleared so ranges from the previously shown file do not carry over.
                crlfRanges.clear();

                while ((len = reader.read(buffer)) > -1) {
                    for (int i = 0; i < len; ++i) {
                        char c = buffer[i];
                        int[] currentRange;
                        if (c == '\n') {
                            if (foundCR) {
                                currentRange = this.crlfRanges.isEmpty() ? null : this.crlfRanges.get(this.crlfRanges.size() - 1);
                                if (currentRange != null && currentRange[1] + 1 == currentLine) {
                                    currentRange[1] = currentLine;
                                } else {
                                    this.crlfRanges.add(new int[]{currentLine, currentLine});
                                }
                            }

                            ++currentLine;
                            foundCR = false;
                        } else if (c == '\r') {
                            // A lone CR only arms the flag; any other character except LF clears
                            // it, so "\r x\n" does not count as CRLF.
                            foundCR = true;
                        } else if (c == 0) {
                            // A NUL character marks the content as non-text, and refreshWorkDone
                            // then shows an empty area.
                            return null;
                        } else {
                            foundCR = false;
                        }
                    }

                    builder.append(buffer, 0, len);
                    ++chunks;
                    // The limit is checked after appending, so the 1024th chunk is still kept
                    // before the loop stops.
                    boolean limitExceeded = chunks >= maxChunks;
                    this.limitExceeded = limitExceeded;
                    if (limitExceeded) {
                        break;
                    }
                }

                String result;
                if (this.limitExceeded) {
                    // Cut back to the last complete line before appending the notice.
                    int i;
                    // Scans back to the last newline; for "ab\ncd" i stops at 2, giving
                    // "ab\n(truncated)", and with no newline at all i is -1 and only the notice
                    // remains.
                    for (i = builder.length() - 1; i >= 0 && builder.charAt(i) != '\n'; --i) {
                    }

                    result = builder.substring(0, i + 1) + this.getLimitExceededMessage();
                    return result;
                }

                result = builder.toString();
                return result;
            } catch (IOException e) {
                // I/O errors yield null, shown as empty text.
                return null;
            }
        }
    }

    protected void refreshWorkDone(Object o) {
        // Without a file the area keeps its current content.
        if (this.getFile() == null) {
            return;
        }
        String text = o == null ? "" : (String)o;
        // The scrollbar value is saved before setText and restored after it; caret scrolling is
        // switched back on only in a later event-queue turn.
        int pos = this.scrollPane.getVerticalScrollBar().getValue();
        this.textPane.setStopCaretScroll(true);
        this.textPane.setText(text);
        this.textPane.setCrlfRanges(this.crlfRanges);
        this.textPane.limit = this.limitExceeded;
        this.scrollPane.getVerticalScrollBar().setValue(pos);
        SwingUtilities.invokeLater(() -> {
            this.textPane.setStopCaretScroll(false);
        });
        TextFile textFile = this.getTextFile();
        if (textFile != null) {
            // The TextFile's SYNTAX value picks the editing style; without a TextFile plain text
            // is used.
            this.textPane.setSyntaxEditingStyle(FileUIUtility.getSyntaxStyle(textFile.getValue(TextFile.SYNTAX)));
        } else {
            this.textPane.setSyntaxEditingStyle("text/plain");
        }

        if (textFile != null) {
            this.textPane.setWhitespacesVisible(textFile.getValue(TextFile.WHITESPACE).booleanValue(), "\n");
        }
    }

    /**
     * Both listeners registered in refreshWork and loadContent are removed here.
     */
    public void unloadFileView() {
        TextFile textFile = this.getTextFile();
        if (textFile != null) {
            textFile.removeEventHandler(this);
        }

        if (this.settingsListener != null) {
            Rflow.settings().removeEventHandler(this.settingsListener);
        }

    }

    /**
     * The global whitespace setting is pushed into the new file's TextFile before the base class
     * handles the change.
     */
    protected void fileChanged() {
        TextFile textFile = this.getTextFile();
        if (textFile != null) {
            textFile.putValue(TextFile.WHITESPACE, Rflow.settings().getValue(Settings.EDITOR_WHITESPACES));
        }

        super.fileChanged();
    }

    protected void viewDidBecomeDisplayable() {
        super.viewDidBecomeDisplayable();
        TextFile textFile = this.getTextFile();
        if (textFile != null) {
            textFile.putValue(TextFile.TYPE, "Plain Text");
        }

    }

    /**
     * The document uses this same string's length to locate the notice at the end of the last
     * line, so the two must match.
     */
    private String getLimitExceededMessage() {
        return "(truncated)";
    }

    /**
     * Whitespace toggles are copied back to the global setting so later files open the same way;
     * any change to the TextFile triggers a refresh.
     */
    public void valueChanged(ValueChangeEvent event) {
        if (TextFile.WHITESPACE.equals(event.getKey()) && this.getTextFile() != null) {
            Rflow.settings().putValue(Settings.EDITOR_WHITESPACES, this.getTextFile().getValue(TextFile.WHITESPACE));
        }

        this.refresh();
    }

    private class PlainTextArea extends CodingTextArea {
        /**
         * Mirrors limitExceeded; when true, the last document line is tokenized with the notice as
         * a separate token.
         */
        private boolean limit;

        public PlainTextArea() {
            SyntaxScheme scheme = CodingUtility.withOwnTokenTypes(new SyntaxScheme(true));
            // Token type 40 is styled gray, and the notice token is created with that type.
            scheme.setStyle(40, new Style(Color.GRAY));
            this.setSyntaxScheme(scheme);
            this.setHighlightCurrentLine(false);
            this.setHighlightCurrentLineOnFocus(true);
            this.setLineWrap(false);
            this.setFont(FontSupport.getCodeFont());
            this.setEditable(false);
            this.setUneditableBackgroundColor();
        }

        protected JPopupMenu createPopupMenu() {
            JPopupMenu menu = new JPopupMenu();
            // The menu reuses the area's own copy and select-all actions and only sets their
            // labels and accelerators.
            JMenuItem copy = new JMenuItem(this.getActionMap().get("copy-to-clipboard"));
            copy.setText(Messages.getString("Action.copy"));
            copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
            JMenuItem selectAll = new JMenuItem(this.getActionMap().get("select-all"));
            selectAll.setText(Messages.getString("Action.select_all"));
            selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));
            menu.add(copy);
            menu.add(selectAll);
            return menu;
        }

        protected Document createDefaultModel() {
            return new RSyntaxDocument("text/plain") {
                private TokenImpl messageToken = new TokenImpl();
                private final Segment s = new Segment();

                // On the last line of truncated text, the notice is painted as its own token.
                public Token getTokenListForLine(int line) {
                    // Only the last root element, that is the last line, gets special handling,
                    // and only when the text was truncated.
                    if (!PlainTextArea.this.limit || line != this.getDefaultRootElement().getElementCount() - 1) {
                        return super.getTokenListForLine(line);
                    } else {
                        Element ele = this.getDefaultRootElement().getElement(line);
                        int start = ele.getStartOffset();
                        String msg = PlainTextView.this.getLimitExceededMessage();
                        // The end offset includes the line's closing newline, hence the extra 1;
                        // with a line starting at 100 holding "xyz(truncated)", the end is 115,
                        // endPartial = 115 - 11 - 1 = 103, so "xyz" is tokenized and the notice
                        // starts at 103.
                        int endPartial = ele.getEndOffset() - msg.length() - 1;
                        // A line shorter than the notice is painted as the notice token alone.
                        if (endPartial - start < 0) {
                            this.messageToken.set(msg.toCharArray(), 0, msg.length() - 1, start, 40);
                            return this.messageToken;
                        } else {
                            try {
                                this.getText(start, endPartial - start, this.s);
                            } catch (BadLocationException e) {
                                PlainTextView.LOGGER.log(Level.WARNING, "Failed to retrieve text.", e);
                                return null;
                            }

                            // Starting from the previous line's last token type lets constructs
                            // spanning lines carry on into the cut part.
                            int initialTokenType = line == 0 ? 0 : this.getLastTokenTypeOnLine(line - 1);
                            this.messageToken.set(msg.toCharArray(), 0, msg.length() - 1, endPartial, 40);
                            // Only the text before the notice is run through the token maker for
                            // the document's syntax style.
                            Token tl0 = TokenMakerFactory.getDefaultInstance().getTokenMaker(this.getSyntaxStyle()).getTokenList(this.s, initialTokenType, start);
                            Token t = tl0.getLastPaintableToken();
                            // The notice is chained after the last paintable token; if the cut
                            // part yields none, the notice is returned alone.
                            if (t != null) {
                                ((TokenImpl) t).setNextToken(this.messageToken);
                                return tl0;
                            } else {
                                return this.messageToken;
                            }
                        }
                    }
                }
            };
        }
    }

    private class SettingsListener implements ValueChangeEventHandler {
        public void valueChanged(ValueChangeEvent event) {
            // Only code font family or size changes matter here; the null check guards against
            // events arriving before the text area exists.
            if ((Settings.CODE_FONT_FAMILY.equals(event.getKey()) || Settings.CODE_FONT_SIZE.equals(event.getKey())) && PlainTextView.this.textPane != null) {
                PlainTextView.this.textPane.setFont(FontSupport.getCodeFont());
            }

        }
    }
}
