/*
 * Provides a find/replace toolbar attached to a CodingTextArea. Typing in the search field or
 * toggling an option hands a request to highlightRefresher, whose RefreshHighlight runs on the
 * event thread. It rebuilds the SearchContext and the result list through
 * SearchUtility.searchRScript and then calls refreshHighlight. That pushes the results to a
 * SearchParser and to the mark-all highlights and updates which actions are enabled. Edits made
 * directly in the text area only mark the results as stale, so the next Enter in a field searches
 * again instead of moving. Caret moves just re-check the enabled actions.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchParser;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.CloseButton;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.util.DelayedExecutor;
import com.cysalix.rflow.ui.common.util.DisplayableListener;
import com.cysalix.rflow.ui.common.util.JTextFieldEx;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.feature.search.RegexHelp;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.ui.util.SwingUtils;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.collections.CollectionUtils;
import org.fife.ui.rsyntaxtextarea.DocumentRange;

@SuppressWarnings("serial")
public class CodingSearchBar extends JToolBar
        implements ItemListener, DocumentListener, CaretListener {

    private static final Logger LOGGER =
            Logger.getLogger(CodingSearchBar.class.getName());

    /**
     * Key under which the Find action is registered, while the other actions are registered and
     * looked up by their class.
     */
    public static final String FIND_ACTION = "CodingSearchBar.FIND_ACTION";

    // components
    private CodingTextArea textArea;
    /**
     * Its document changes drive every new search; its text is the keyword, and an empty text
     * means no active search.
     */
    private JTextFieldEx searchField;
    /**
     * Exists only when the text area was editable at construction and stays null otherwise, as do
     * the replace buttons.
     */
    private JTextFieldEx replaceField;
    private JCheckBox wholeWord;
    private JCheckBox matchCase;
    private JCheckBox regex;

    /**
     * Receives refresh requests from search-field edits, option toggles and Enter, and runs
     * RefreshHighlight, constructed with a delay value of 250.
     */
    private DelayedExecutor highlightRefresher;

    /**
     * Initialized with the field so the constructor can install its key bindings on both fields
     * and the text area.
     */
    private CodingActions actions = new CodingActions();
    // contexts
    private SearchContext context;
    /**
     * Null while no keyword is set, and possibly empty when the keyword matched nothing; every
     * FindAction checks for both cases.
     */
    private List<TextSearchResult> searchResults;
    /**
     * Created and added to the text area on the first non-empty refresh, then reused by replacing
     * its results and forcing a reparse.
     */
    private SearchParser parser;

    private boolean adjusting;
    /**
     * Set by edits in the text area after results were computed and cleared by refreshHighlight,
     * so Enter knows whether to search again.
     */
    private boolean needRefresh;

    /**
     * Whether the text area is editable is read only here, so the replace field and replace
     * buttons are added or omitted once for the bar's lifetime.
     */
    public CodingSearchBar(final CodingTextArea textArea) {
        this.textArea = textArea;
        textArea.setMarkAllHighlightColor(new Color(193, 236, 250));
        setFloatable(false);
        // Starts hidden, and the Find action shows it.
        setVisible(false);
        searchField = new JTextFieldEx();
        // A fixed width of 200 with the maximum equal to the preferred size stops the toolbar from
        // stretching the field.
        searchField.setPreferredSize(
                new Dimension(200, searchField.getPreferredSize().height));
        searchField.setMaximumSize(searchField.getPreferredSize());
        SearchDocumentListener listener = new SearchDocumentListener();
        searchField.getDocument().addDocumentListener(listener);
        searchField.setEmptyMessage(
                Messages.getString("View.FindReplace.find_prompt"));
        searchField.setClearButtonEnabled(true);
        // The field gets Enter and Escape handling plus the bar's action shortcuts, so F3 and
        // Shift+F3 also work while the field has focus.
        new FindFieldActions().installActions(searchField, false, 0);
        actions.installActions(searchField, false, 0);

        if (textArea.isEditable()) {
            replaceField = new JTextFieldEx();
            // Reuses the search field's height so both fields line up.
            replaceField.setPreferredSize(
                    new Dimension(200, searchField.getPreferredSize().height));
            replaceField.setMaximumSize(replaceField.getPreferredSize());
            replaceField.setEmptyMessage(
                    Messages.getString("Action.replace"));
            replaceField.setClearButtonEnabled(true);
            new FindFieldActions().installActions(replaceField, false, 0);
            actions.installActions(replaceField, false, 0);
        }

        wholeWord = new JCheckBox(
                Messages.getString("View.FindReplace.whole_word"));
        wholeWord.addItemListener(this);
        matchCase = new JCheckBox(
                Messages.getString("View.FindReplace.match_case"));
        matchCase.addItemListener(this);
        regex = new JCheckBox(
                Messages.getString("View.FindReplace.regex"));
        regex.addItemListener(this);

        // assemble
        // put close button into the toolbar
        CloseButton close = new CloseButton(14, Color.LIGHT_GRAY, Color.GRAY);
        // The close button and the action buttons below are not focusable, so clicking them leaves
        // focus in the field or the text area.
        close.setFocusable(false);
        close.addActionListener(actions.get(CodingActions.CloseFind.class));
        close.setToolTipText(Messages.getString("Action.close"));
        add(close);
        add(Box.createHorizontalStrut(10));

        add(searchField);
        if (textArea.isEditable()) {
            add(replaceField);
        }

        add(actions.get(CodingActions.FirstMatch.class)).setFocusable(false);
        add(actions.get(CodingActions.Previous.class)).setFocusable(false);
        add(actions.get(CodingActions.Next.class)).setFocusable(false);
        if (textArea.isEditable()) {
            add(actions.get(CodingActions.ReplaceAndFind.class))
                    .setFocusable(false);
            add(actions.get(CodingActions.ReplaceAll.class))
                    .setFocusable(false);
        }

        add(wholeWord);
        add(matchCase);
        add(regex);
        add(new RegexHelp());

        // register the shortcuts already for the text area
        actions.installActions(textArea, false, 0);

        // highlight refresher
        highlightRefresher =
                new DelayedExecutor(new RefreshHighlight(), 250L);

        // clear the highlights once the text area is no longer displayable
        textArea.addHierarchyListener(new TextAreaDisplayableListener());
    }

    /**
     * Publishes the current searchResults. It empties the parser, clears the old highlights, then
     * either stops there when there is no search or hands the results to the parser and marks
     * every enabled result. Finally it updates the action states and listens to the text area
     * again.
     */
    private void refreshHighlight() {
        needRefresh = false;
        // stop listening text/caret changes during refreshing
        textArea.getDocument().removeDocumentListener(this);
        textArea.removeCaretListener(CodingSearchBar.this);
        // notify the change to parser
        if (parser != null) {
            // The parser is emptied first so no old results remain reported when the method
            // returns early below.
            parser.setSearchResults(new TextSearchResult[0]);
        }
        // clear all the old highlights
        textArea.clearMarkAllHighlights();
        if (searchResults == null) {
            return;
        }
        // notify the change to parser
        if (parser == null) {
            // The first refresh with results creates the parser and attaches it; later refreshes
            // swap in the new array and ask the text area to reparse.
            parser = new SearchParser(
                    searchResults.toArray(
                            new TextSearchResult[searchResults.size()]));
            textArea.addParser(parser);
        }
        else {
            parser.setSearchResults(
                    searchResults.toArray(
                            new TextSearchResult[searchResults.size()]));
            textArea.forceReparsing(parser);
        }
        // add new highlights
        List<DocumentRange> ranges = new ArrayList<DocumentRange>();
        for (TextSearchResult result : searchResults) {
            // Disabled results still reach the parser but get no mark-all highlight.
            if (!result.isEnabled()) {
                continue;
            }
            TextSearchResult r = result;
            int start = r.getOffset();
            // Example: a result at offset 10 with length 4 becomes a range from 10 to 14.
            ranges.add(new DocumentRange(start, start + r.getLength()));
        }
        textArea.markAll(ranges);
        actions.refreshState();
        // resume listening
        textArea.getDocument().addDocumentListener(CodingSearchBar.this);
        textArea.addCaretListener(CodingSearchBar.this);
    }

    // --- various actions related to the find/replace box --- //
    private class CodingActions extends Actions {
        /**
         * Find goes in under FIND_ACTION and the rest under their classes, which is how get and
         * doAction find them elsewhere in this file.
         */
        public CodingActions() {
            put(FIND_ACTION, new Find());
            put(new CloseFind());
            put(new Next());
            put(new Previous());
            put(new FirstMatch());
            put(new ReplaceAndFind());
            put(new ReplaceAll());
        }

        private class Find extends LoggableAction {
            public Find() {
                putValue(NAME, Messages.getString("Action.find"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,
                        UIUtility.MENU_KEY_MASK));
                SwingUtils.setShortDescription(this);
            }

            /**
             * Shows the bar and focuses the search field, and copies a non-empty selection into
             * it; that text change starts a new search through the search field's document
             * listener.
             */
            public void action(ActionEvent event) {
                CodingSearchBar.this.setVisible(true);
                CodingSearchBar.this.searchField.requestFocusInWindow();
                String s = textArea.getSelectedText();
                if (s != null && !s.isEmpty()) {
                    searchField.setText(s);
                }
            }
        }

        private class CloseFind extends LoggableAction {
            public CloseFind() {
                putValue(NAME, Messages.getString("Action.close"));
            }

            /**
             * Hides the bar and hands focus back to the text area. Clearing the search field
             * triggers a refresh with an empty keyword, which nulls the context and results and
             * empties the parser.
             */
            public void action(ActionEvent event) {
                CodingSearchBar.this.setVisible(false);
                textArea.requestFocusInWindow();
                // this method doesn't affect the search results indeed
                textArea.clearMarkAllHighlights();
                textArea.getDocument().removeDocumentListener(
                        CodingSearchBar.this);
                textArea.removeCaretListener(CodingSearchBar.this);
                searchField.setText("");
                // the replace field only exists for editable text areas
                if (replaceField != null) {
                    replaceField.setText("");
                }
            }
        }

        private abstract class FindAction extends LoggableAction {
            /**
             * Does nothing while there is no result or no context, so the subclasses can assume
             * both exist.
             */
            public void action(ActionEvent event) {
                if (searchResults == null || searchResults.isEmpty()) {
                    return;
                }
                if (context == null) {
                    return;
                }
                find(context);
            }

            protected abstract void find(SearchContext context);
        }

        private class Next extends FindAction {
            public Next() {
                putValue(NAME, Messages.getString("Action.next_match"));
                putValue(SMALL_ICON,
                        Icons.getIcon("16/resultset_next.png"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                        0));
                SwingUtils.setShortDescription(this);
            }

            protected void find(SearchContext context) {
                // true searches forward from the caret, and Previous passes false for the opposite
                // direction.
                SearchUtility.find(textArea, context, true, searchResults);
            }
        }

        private class Previous extends FindAction {
            public Previous() {
                putValue(NAME, Messages.getString("Action.previous_match"));
                putValue(SMALL_ICON,
                        Icons.getIcon("16/resultset_previous.png"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                        InputEvent.SHIFT_DOWN_MASK));
                SwingUtils.setShortDescription(this);
            }

            protected void find(SearchContext context) {
                SearchUtility.find(textArea, context, false, searchResults);
            }
        }

        private class FirstMatch extends FindAction {
            public FirstMatch() {
                putValue(NAME, Messages.getString("Action.first_match"));
                putValue(SMALL_ICON,
                        Icons.getIcon("16/resultset_first.png"));
                SwingUtils.setShortDescription(this);
            }

            protected void find(SearchContext context) {
                SearchUtility.find(textArea, context, true, searchResults, -1);
            }
        }

        private class ReplaceAndFind extends FindAction {
            public ReplaceAndFind() {
                putValue(NAME, Messages.getString("Action.replace_and_find"));
                SwingUtils.setShortDescription(this);
            }

            protected void find(SearchContext context) {
                // Only a successful replace moves on to the next match. Either way
                // refreshHighlight then republishes the result list and clears the needRefresh
                // flag set by the replacement's own document event.
                if (SearchUtility.replace(textArea, context,
                        replaceField.getText(), searchResults)) {
                    // found next after replace
                    SearchUtility.find(textArea, context, true, searchResults);
                }
                refreshHighlight();
            }
        }

        private class ReplaceAll extends FindAction {
            public ReplaceAll() {
                putValue(NAME, Messages.getString("Action.replace_all"));
                SwingUtils.setShortDescription(this);
            }

            protected void find(SearchContext context) {
                // Like ReplaceAndFind, the refresh that follows clears needRefresh, so the edits
                // made by the replace do not force a new search on the next Enter.
                SearchUtility.replaceAll(textArea, context,
                        replaceField.getText(), searchResults);
                refreshHighlight();
            }
        }

        /**
         * CollectionUtils.isEmpty treats null as empty, so with no search every action here is
         * disabled. Otherwise FirstMatch and ReplaceAll are enabled, Next and Previous only if a
         * match lies in that direction, and ReplaceAndFind only if SearchUtility.canReplace
         * agrees.
         */
        private void refreshState() {
            boolean found = !CollectionUtils.isEmpty(searchResults);
            get(Next.class)
                    .setEnabled(found && SearchUtility.isNext(textArea, context,
                            true, searchResults));
            get(Previous.class)
                    .setEnabled(found && SearchUtility.isNext(textArea, context,
                            false, searchResults));
            get(FirstMatch.class)
                    .setEnabled(found);
            boolean canReplace = found
                    && SearchUtility.canReplace(
                    textArea, context, searchResults);
            get(ReplaceAndFind.class)
                    .setEnabled(canReplace);
            get(ReplaceAll.class)
                    .setEnabled(found);
        }
    }

    /**
     * Key bindings for the search and replace fields only: Enter either searches again or steps to
     * the next match, and Escape closes the bar.
     */
    private class FindFieldActions extends Actions {
        public FindFieldActions() {
            put(new Enter());
            put(new CloseFind());
        }

        private class Enter extends LoggableAction {
            public Enter() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            }

            public void action(ActionEvent event) {
                // After the text area was edited, the stored offsets were computed for the old
                // text, so Enter triggers a fresh search instead of jumping to a match.
                if (needRefresh) {
                    highlightRefresher.requestAction();
                }
                else {
                    actions.doAction(CodingActions.Next.class);
                }
            }
        }

        private class CloseFind extends LoggableAction {
            public CloseFind() {
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            }

            public void action(ActionEvent event) {
                // Delegates to the bar's own CloseFind, so the button and the Escape key share one
                // close path.
                actions.doAction(CodingActions.CloseFind.class);
            }
        }
    }

    private class SearchDocumentListener extends DocumentAdapter {
        @Override
        public void documentUpdate(DocumentEvent e) {
            // Any edit in the search field, including clearing it on close, schedules a new
            // search.
            highlightRefresher.requestAction();
        }
    }

    // -- post the actual highlight refreshing onto EDT later --//
    private class RefreshHighlight implements Runnable {
        @Override
        public void run() {
            // Posting to the event thread keeps every Swing and document access on it, whatever
            // thread the executor uses to call run.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Resetting first means an empty keyword leaves no context and no results,
                    // which disables the find actions and clears the highlights.
                    context = null;
                    searchResults = null;
                    String keyword = searchField.getText();
                    if (keyword.isEmpty()) {
                        refreshHighlight();
                        return;
                    }
                    // The context takes the checkbox states at the moment the search runs, not
                    // when it was requested.
                    context = new SearchContext(keyword,
                            wholeWord.isSelected(), matchCase.isSelected(),
                            regex.isSelected());
                    searchResults = SearchUtility.searchRScript(context,
                            textArea.getDocument());
                    refreshHighlight();
                }
            });
        }
    }

    private class TextAreaDisplayableListener extends DisplayableListener {
        @Override
        protected void didBecomeUndisplayable(HierarchyEvent e) {
            // Runs once: the listener removes itself together with the bar's document and caret
            // listeners, so a discarded text area keeps no link back to the bar.
            textArea.clearMarkAllHighlights();
            textArea.getDocument().removeDocumentListener(
                    CodingSearchBar.this);
            textArea.removeHierarchyListener(this);
            textArea.removeCaretListener(CodingSearchBar.this);
        }
    }

    // --- various listeners --- //
    @Override
    public void itemStateChanged(ItemEvent event) {
        // Toggling whole word, match case or regex re-runs the whole search with the new options.
        highlightRefresher.requestAction();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        documentChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        documentChanged();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        documentChanged();
    }

    private void documentChanged() {
        if (!adjusting) {
            // Edits only mark the results as stale instead of searching again on every keystroke,
            // and the flag is ignored while adjusting is set.
            needRefresh = true;
        }
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        // Caret moves never search again; they only re-check which actions apply from the new
        // position.
        actions.refreshState();
    }
}
