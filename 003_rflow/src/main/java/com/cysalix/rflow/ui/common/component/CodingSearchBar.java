/*
 * Find/replace bar for a CodingTextArea. Edits to the search field and toggles of the three option
 * boxes request a search through highlightRefresher. RefreshHighlight then builds a SearchContext
 * on the Swing event thread, collects matches with SearchUtility.searchRScript and marks them in
 * the text area. The nested actions read the shared context and searchResults fields, so
 * navigation and replace act on the last completed search. While matches are shown, the bar
 * listens to the text area: edits flag the results as stale so Enter searches again, and caret
 * moves recompute which actions are enabled.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.feature.search.RegexHelp;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.collections.CollectionUtils;
import org.fife.ui.rsyntaxtextarea.DocumentRange;

public class CodingSearchBar extends JPanel implements ItemListener, DocumentListener, CaretListener {

	/**
	 * Key under which CodingActions registers its Find action; the other actions are put without
	 * an explicit key and fetched by class.
	 */
	public static final String FIND_ACTION = "CodingSearchBar.FIND_ACTION";

	private CodingTextArea textArea;
	private JTextFieldEx searchField;
	private JTextFieldEx replaceField;
	private JCheckBox wholeWord;
	private JCheckBox matchCase;
	private JCheckBox regex;
	/**
	 * Runs RefreshHighlight and is built with a 250 value; every new search is started through
	 * requestAction on this executor rather than by searching directly.
	 */
	private DelayedExecutor highlightRefresher;

	private CodingActions actions = new CodingActions();
	/**
	 * Settings of the last search, or null while the search field is empty; FindAction does
	 * nothing while it is null.
	 */
	private SearchContext context;
	/**
	 * Matches of the last search over the text area's document, or null; only entries whose
	 * isEnabled is true are highlighted.
	 */
	private List<TextSearchResult> searchResults;
	private boolean adjusting;
	/**
	 * Set when the text area's document changes while matches are shown, so the stored offsets may
	 * no longer fit the text; Enter then re-runs the search instead of jumping, and
	 * refreshHighlight clears the flag.
	 */
	private boolean needRefresh;

	public CodingSearchBar(CodingTextArea textArea) {
		this.textArea = textArea;
		textArea.setMarkAllHighlightColor(UIColor.MARK_ALL);

		searchField = new JTextFieldEx();
		// Fixed 200-pixel width at the field's natural height; the maximum size equals it so the
		// toolbar layout cannot stretch the field.
		searchField.setPreferredSize(new Dimension(200, searchField.getPreferredSize().height));
		searchField.setMaximumSize(searchField.getPreferredSize());
		searchField.getDocument().addDocumentListener(new SearchDocumentListener());
		searchField.setEmptyMessage(Messages.getString("View.FindReplace.find_prompt"));
		searchField.setClearButtonEnabled(true);

		// Mode 0 is WHEN_FOCUSED, so these Enter and Escape bindings act only while this field has
		// focus, alongside the shared bindings such as F3.
		new FindFieldActions().installActions(searchField, false, 0/*WHEN_FOCUSED*/);
		actions.installActions(searchField, false, 0/*WHEN_FOCUSED*/);

		// Replace controls are built only for an editable area; otherwise replaceField stays null,
		// which CloseFind checks before clearing it.
		if(textArea.isEditable()) {
			replaceField = new JTextFieldEx();
			replaceField.setPreferredSize(new Dimension(200, searchField.getPreferredSize().height));
			replaceField.setMaximumSize(replaceField.getPreferredSize());
			replaceField.setEmptyMessage(Messages.getString("Action.replace"));
			replaceField.setClearButtonEnabled(true);

			new FindFieldActions().installActions(replaceField, false, 0/*WHEN_FOCUSED*/);
			actions.installActions(replaceField, false, 0/*WHEN_FOCUSED*/);
		}

		wholeWord = new JCheckBox(Messages.getString("View.FindReplace.whole_word"));
		wholeWord.addItemListener(this);

		matchCase = new JCheckBox(Messages.getString("View.FindReplace.match_case"));
		matchCase.addItemListener(this);

		regex = new JCheckBox(Messages.getString("View.FindReplace.regex"));
		regex.addItemListener(this);

		CloseButton button = new CloseButton(14, Color.LIGHT_GRAY, Color.GRAY);
		button.setFocusable(false);
		button.addActionListener(actions.get(CodingActions.CloseFind.class));
		button.setToolTipText(Messages.getString("Action.close"));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(button);
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));

		JToolBar bar = new JToolBar();
		bar.setLayout(new FloatLayout(FlowLayout.LEFT, 2));
		bar.setFloatable(false);
		bar.add(searchField);
		if(textArea.isEditable()) {
			bar.add(replaceField);
		}
		// Toolbar buttons are not focusable, so clicking them leaves focus, and with it the
		// WHEN_FOCUSED key bindings, in the field or text area.
		bar.add(actions.get(CodingActions.FirstMatch.class)).setFocusable(false);
		bar.add(actions.get(CodingActions.Previous.class)).setFocusable(false);
		bar.add(actions.get(CodingActions.Next.class)).setFocusable(false);
		if(textArea.isEditable()) {
			bar.add(actions.get(CodingActions.ReplaceAndFind.class)).setFocusable(false);
			bar.add(actions.get(CodingActions.ReplaceAll.class)).setFocusable(false);
		}
		bar.add(wholeWord);
		bar.add(matchCase);
		bar.add(regex);
		bar.add(new RegexHelp());

		setLayout(new BorderLayout());
		add(bar, BorderLayout.CENTER);
		add(panel, BorderLayout.EAST);

		// Hidden until the Find action shows it.
		setVisible(false);

		// Binding the same actions on the text area lets the find accelerator and F3 work while
		// editing, not only inside the search field.
		actions.installActions(textArea, false, 0/*WHEN_FOCUSED*/);

		highlightRefresher = new DelayedExecutor(new RefreshHighlight(), 250);
		// Drops highlights and this bar's listeners once the text area leaves a displayable
		// hierarchy.
		textArea.addHierarchyListener(new TextAreaDisplayableListener());
	}

	/**
	 * Replaces the mark-all highlights with the enabled results and refreshes action states. Both
	 * listeners are removed first and re-added only when at least one range is marked, so repeated
	 * refreshes never register them twice and an area without matches sends no document or caret
	 * events here.
	 */
	private void refreshHighlight() {
		needRefresh = false;

		textArea.getDocument().removeDocumentListener(this);
		textArea.removeCaretListener(this);

		List<DocumentRange> array = new ArrayList<DocumentRange>();
		if(searchResults != null) {
			for(TextSearchResult result : searchResults) {
				if(!result.isEnabled()) {
					continue;
				}

				int begin = result.getOffset();
				// A match at offset 10 with length 3 becomes DocumentRange(10, 13).
				int end = begin + result.getLength();

				array.add(new DocumentRange(begin, end));
			}
		}

		textArea.clearMarkAllHighlights();
		textArea.markAll(array);

		actions.refreshState();

		if(!array.isEmpty()) {
			textArea.getDocument().addDocumentListener(this);
			textArea.addCaretListener(this);
		}
	}

	/**
	 * Any edit of the search field's text requests a new search.
	 */
	private class SearchDocumentListener extends DocumentAdapter {
		@Override
		public void documentUpdate(DocumentEvent e) {
			highlightRefresher.requestAction();
		}
	}

	private class RefreshHighlight implements Runnable {
		@Override
		public void run() {
			// The work is posted to the Swing event thread because it reads the field and check
			// boxes and changes the text area's highlights.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Cleared first so that an empty query leaves no stale context or results,
					// keeping FindAction inert.
					context = null;
					searchResults = null;

					String text = searchField.getText();
					// An empty query skips searching; refreshHighlight then just removes the old
					// highlights and disables the match actions.
					if(text.isEmpty()) {
						refreshHighlight();
						return;
					}

					context = new SearchContext(text, wholeWord.isSelected(), matchCase.isSelected(), regex.isSelected());
					searchResults = SearchUtility.searchRScript(context, textArea.getDocument());

					refreshHighlight();
				}
			});
		}
	}

	/**
	 * A change to any of the three option boxes requests a new search with the new settings.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		highlightRefresher.requestAction();
	}

	/**
	 * Actions shared by the toolbar buttons, the search and replace fields and the text area
	 * itself; all of them work on the enclosing bar's context and searchResults.
	 */
	private class CodingActions extends Actions {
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
				putValue(Action.NAME, Messages.getString("Action.find"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtility.MENU_KEY_MASK));

				UIUtility.setShortDescription(this);
			}

			@Override
			public void action(ActionEvent e) {
				// Shows and focuses the bar; a non-empty selection becomes the query, and that
				// change of field text then requests a search through SearchDocumentListener.
				CodingSearchBar.this.setVisible(true);
				searchField.requestFocusInWindow();

				String selected = textArea.getSelectedText();
				if(selected != null && !selected.isEmpty()) {
					searchField.setText(selected);
				}
			}
		}

		private class CloseFind extends LoggableAction {
			public CloseFind() {
				putValue(Action.NAME, Messages.getString("Action.close"));
			}

			@Override
			public void action(ActionEvent e) {
				// Hides the bar and removes highlights and listeners at once; clearing the search
				// field afterwards requests a search with empty text, which also resets context
				// and searchResults.
				CodingSearchBar.this.setVisible(false);
				textArea.requestFocusInWindow();
				textArea.clearMarkAllHighlights();
				textArea.getDocument().removeDocumentListener(CodingSearchBar.this);
				textArea.removeCaretListener(CodingSearchBar.this);

				searchField.setText("");
				if(replaceField != null) {
					replaceField.setText("");
				}
			}
		}

		/**
		 * Base of the navigation and replace actions: it does nothing until a search has produced
		 * at least one match and a context, so subclasses can rely on both being set.
		 */
		private abstract class FindAction extends LoggableAction {
			@Override
			public void action(ActionEvent e) {
				if(CollectionUtils.isEmpty(searchResults) || context == null) {
					return;
				}

				find(context);
			}

			protected abstract void find(SearchContext context);
		}

		private class Next extends FindAction {
			public Next() {
				putValue(Action.NAME, Messages.getString("Action.next_match"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));

				UIUtility.setShortDescription(this);
			}

			@Override
			protected void find(SearchContext context) {
				SearchUtility.find(textArea, context, true, searchResults);
			}
		}

		private class Previous extends FindAction {
			public Previous() {
				putValue(Action.NAME, Messages.getString("Action.previous_match"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_previous.png"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK));

				UIUtility.setShortDescription(this);
			}

			@Override
			protected void find(SearchContext context) {
				SearchUtility.find(textArea, context, false, searchResults);
			}
		}

		private class FirstMatch extends FindAction {
			public FirstMatch() {
				putValue(Action.NAME, Messages.getString("Action.first_match"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_first.png"));

				UIUtility.setShortDescription(this);
			}

			@Override
			protected void find(SearchContext context) {
				// Same forward search as Next with an extra -1 argument; this action has no
				// accelerator.
				SearchUtility.find(textArea, context, true, searchResults, -1);
			}
		}

		private class ReplaceAndFind extends FindAction {
			public ReplaceAndFind() {
	            putValue(Action.NAME, Messages.getString("Action.replace_and_find"));

	            UIUtility.setShortDescription(this);
            }

			@Override
            protected void find(SearchContext context) {
	            // The next match is looked up only when the replacement succeeded; highlights and
	            // action states are redrawn from searchResults either way.
	            if(SearchUtility.replace(textArea, context, replaceField.getText(), searchResults)) {
	            	SearchUtility.find(textArea, context, true, searchResults);
	            }

	            refreshHighlight();
			}
		}

		private class ReplaceAll extends FindAction {
			public ReplaceAll() {
	            putValue(Action.NAME, Messages.getString("Action.replace_all"));

	            UIUtility.setShortDescription(this);
            }

			@Override
            protected void find(SearchContext context) {
				// Replaces using the current results, then redraws highlights from searchResults
				// and updates action states.
				SearchUtility.replaceAll(textArea, context, replaceField.getText(), searchResults);
	            refreshHighlight();
			}
		}

		/**
		 * Next and Previous need a match on their side of the caret according to
		 * SearchUtility.isNext. FirstMatch and ReplaceAll need only some result, while
		 * ReplaceAndFind also needs SearchUtility.canReplace. With no results, all five are
		 * disabled.
		 */
		private void refreshState() {
			boolean hasResults = !CollectionUtils.isEmpty(searchResults);

			get(Next.class).setEnabled(hasResults && SearchUtility.isNext(textArea, context, true, searchResults));
			get(Previous.class).setEnabled(hasResults && SearchUtility.isNext(textArea, context, false, searchResults));
			get(FirstMatch.class).setEnabled(hasResults);
			boolean canReplace = hasResults && SearchUtility.canReplace(textArea, context, searchResults);
			get(ReplaceAndFind.class).setEnabled(canReplace);
			get(ReplaceAll.class).setEnabled(hasResults);
		}
	}

	/**
	 * Enter and Escape bindings, installed only on the search and replace fields.
	 */
	private class FindFieldActions extends Actions {
		public FindFieldActions() {
			put(new Enter());
			put(new CloseFind());
		}

		private class Enter extends LoggableAction {
			public Enter() {
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}

			@Override
			public void action(ActionEvent e) {
				// After edits to the text the stored offsets may be stale, so Enter first re-runs
				// the search; once the results are fresh it moves to the next match.
				if(needRefresh) {
					highlightRefresher.requestAction();
				}
				else {
					actions.doAction(CodingActions.Next.class);
				}
			}
		}

		private class CloseFind extends LoggableAction {
			public CloseFind() {
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}

			@Override
			public void action(ActionEvent e) {
				// Escape forwards to the bar's own CloseFind so that both close paths behave the
				// same.
				actions.doAction(CodingActions.CloseFind.class);
			}
		}
	}

	/**
	 * Removes itself on the first undisplayable event, so this cleanup runs once per text area.
	 */
	private class TextAreaDisplayableListener extends DisplayableListener {
		@Override
        protected void didBecomeUndisplayable(HierarchyEvent e) {
			textArea.clearMarkAllHighlights();
			textArea.getDocument().removeDocumentListener(CodingSearchBar.this);

			textArea.removeHierarchyListener(this);

			textArea.removeCaretListener(CodingSearchBar.this);
		}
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

	/**
	 * Only flags the results as stale; no new search runs until Enter or another trigger requests
	 * one.
	 */
	private void documentChanged() {
		if(!adjusting) {
			needRefresh = true;
		}
	}

	/**
	 * Attached only while matches are shown, so the Next and Previous states follow the caret's
	 * position relative to the matches.
	 */
	@Override
	public void caretUpdate(CaretEvent e) {
		actions.refreshState();
	}

}
