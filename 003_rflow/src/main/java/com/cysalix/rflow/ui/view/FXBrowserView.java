/*
 * Embeds a JavaFX WebView inside a Swing view and adds a back/forward/history toolbar, an in-page
 * find bar, link handling and context menus. WebView work runs on the JavaFX thread through
 * Platform.runLater, and Swing components are changed on the Swing thread through
 * SwingUtilities.invokeLater. The two threads hand work to each other as they go. When a page
 * finishes loading, the load listener attaches DOM listeners, injects jQuery, a highlight script
 * and styles, and then re-applies the current search term. Find-bar edits and checkbox toggles
 * re-run highlight(), and Next/Previous step a JavaScript index through the highlighted matches.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.base.RflowUI;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.CloseButton;
import com.cysalix.rflow.ui.common.component.DocumentAdapter;
import com.cysalix.rflow.ui.common.component.JTextFieldEx;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.ShapeIconFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Acts as a settings listener for font scale, as the item listener for both find checkboxes, and
 * as a menu action provider for the find action.
 */
public class FXBrowserView extends View implements ValueChangeEventHandler, ItemListener, MenuActionProvider {

	private static final Logger LOGGER = Logger.getLogger(FXBrowserView.class.getName());

	private WebView view;
	private WebEngine engine;
	private JFXPanel jfxPanel;
	private JToolBar toolBar;
	private JToolBar searchBar;
	private JTextFieldEx findField;
	private JCheckBox matchCase;
	private JCheckBox wholeWord;
	/**
	 * Holds every toolbar and find action, keyed by class, so any code can fetch or run one
	 * through get or doAction with the class.
	 */
	private BrowserViewActions actions = new BrowserViewActions();
	/**
	 * Holds up to ten recent unique page URLs, oldest first, filled by HistoryListChangeListener
	 * and shown by the History action.
	 */
	private List<HistoryEntry> history = new ArrayList<HistoryEntry>();

	public FXBrowserView() {
		setTitle(Messages.getString("View.Browser.title"));
		setIcon(Icons.getIcon("16/globe_model.png"));
		setClosable(true);

		jfxPanel = new JFXPanel();
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// The History, Back and Forward buttons are added in this order, showing only their icon
		// with the action name as tooltip; they are not focusable, so clicking them leaves
		// keyboard focus on the page.
		for (Object actionClass : new Object[] { BrowserViewActions.History.class, BrowserViewActions.Back.class, BrowserViewActions.Forward.class }) {
			Action action = actions.get(actionClass);
			JButton button = toolBar.add(action);
			button.setHideActionText(true);
			button.setToolTipText((String) action.getValue(Action.NAME));
			button.setFocusable(false);
		}
		// Runs after the default buttons are added, so subclasses can append their own items after
		// them.
		configureToolBar(toolBar);

		searchBar = new JToolBar();
		searchBar.setFloatable(false);
		// Stays hidden until the Find action shows it.
		searchBar.setVisible(false);
		findField = new JTextFieldEx();
		findField.setPreferredSize(new Dimension(200, findField.getPreferredSize().height));
		findField.setMaximumSize(findField.getPreferredSize());
		findField.getDocument().addDocumentListener(new SearchDocumentListener());
		findField.setEmptyMessage(Messages.getString("View.FindReplace.find_prompt"));
		findField.setClearButtonEnabled(true);
		FindFieldActions findFieldActions = new FindFieldActions();
		// Enter and Escape are bound only while the find field has focus; they are mapped to Next
		// and CloseFind.
		findFieldActions.installActions(findField, false, JComponent.WHEN_FOCUSED);

		CloseButton closeButton = new CloseButton(14, Color.LIGHT_GRAY, Color.GRAY);
		closeButton.setFocusable(false);
		closeButton.addActionListener(actions.get(BrowserViewActions.CloseFind.class));
		closeButton.setToolTipText(Messages.getString("Action.close"));

		matchCase = new JCheckBox(Messages.getString("View.FindReplace.match_case"));
		matchCase.addItemListener(this);

		wholeWord = new JCheckBox(Messages.getString("View.FindReplace.whole_word"));
		wholeWord.addItemListener(this);
		searchBar.add(closeButton);
		searchBar.add(Box.createHorizontalStrut(10));
		searchBar.add(findField);
		searchBar.add(actions.get(BrowserViewActions.Previous.class));
		searchBar.add(actions.get(BrowserViewActions.Next.class));
		searchBar.add(wholeWord);
		searchBar.add(matchCase);

		// パネル配置
		add(jfxPanel, BorderLayout.CENTER);
		add(toolBar, BorderLayout.NORTH);
		add(searchBar, BorderLayout.SOUTH);

		// Queues the WebView setup on the JavaFX thread, so engine and view stay null until that
		// task runs. Tasks queued later, such as load, run after it.
		createScene();

		// Ancestor-of-focused binding lets the accelerators, such as Ctrl+F, F3 and Alt+Left, work
		// wherever focus is inside this view.
		actions.installActions(this, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}
	/**
	 * Hook for subclasses; the default adds nothing.
	 */
	protected void configureToolBar(JToolBar toolBar) { }

	private void createScene() {
		// Makes sure the JavaFX runtime is ready before runLater is used.
		RflowUI.initFx();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				view = new WebView();
				// The built-in menu is turned off because handleContextMenu shows its own menus on
				// mouseup.
				view.setContextMenuEnabled(false);
				engine = view.getEngine();
				engine.setJavaScriptEnabled(true);
				engine.getLoadWorker().stateProperty().addListener(new FXWorkerStateChangeListener());
				engine.titleProperty().addListener(new TitleChangeListener());
				engine.getHistory().currentIndexProperty().addListener(new HistoryChangeListener());
				engine.getHistory().getEntries().addListener(new HistoryListChangeListener());
				BorderPane root = new BorderPane();
				Scene scene = new Scene(root);
				root.setCenter(view);
				jfxPanel.setScene(scene);
			}
		});
	}

	/**
	 * Must run on the JavaFX thread because it calls the engine directly. A non-string result or
	 * an empty selection both become null, so callers only test for null.
	 */
	protected String getSelectedText() {
		Object selection = engine.executeScript("window.getSelection().toString();");
		String selectedText = null;
		if (selection instanceof String) {
			selectedText = (String) selection;
			if (selectedText.isEmpty()) {
				selectedText = null;
			}
		}
		return selectedText;
	}

	/**
	 * Uses currentTarget, the anchor the click listener was attached to, so a click on text nested
	 * inside the link still counts. It returns true only when the link opened in a new tab.
	 */
	protected boolean handleLinkClick(MouseEvent event) {
		if (!(event.getCurrentTarget() instanceof HTMLAnchorElement)) {
			return false;
		}
		MouseEvent mEvent = event;
		String href = ((HTMLAnchorElement) event.getCurrentTarget()).getHref();
		boolean isMac = com.cysalix.rflow.core.util.Platform.isMac();
		// 新しいタブで開く
		if ((!isMac && mEvent.getCtrlKey()) || (isMac && mEvent.getMetaKey()) || // Ctrl / Command + Left Click
			(mEvent.getButton() == 1)) { // Middle Click
			openLinkInNewTab(href);
			// Stops the WebView from also following the link in the current view.
			event.preventDefault();
			return true;
		}
		return false;
	}

	/**
	 * Uses target, the innermost element clicked, so only a direct hit on an anchor gives the link
	 * menu. Any other element, including a child inside a link, gets the general menu with the
	 * current selection.
	 */
	protected void handleContextMenu(MouseEvent event) {
		EventTarget hTarget = event.getTarget();
		ContextMenu menu = null;
		if (hTarget instanceof HTMLAnchorElement) {
			HTMLAnchorElement anchor = (HTMLAnchorElement) hTarget;
			menu = createLinkContextMenu(anchor);
		} else if (hTarget instanceof Element) {
			menu = createContextMenu(getSelectedText());
		}
		if (menu != null) {
			// Shows the menu at the screen coordinates of the mouse event, owned by the WebView
			// node.
			menu.show(view, event.getScreenX(), event.getScreenY());
		}
	}

	/**
	 * Find is always offered. Copy appears only when the selection is non-null, and it copies the
	 * text captured when the menu was built. The accelerators here only label the items.
	 */
	protected ContextMenu createContextMenu(final String selection) {
		ContextMenu menu = new ContextMenu();
		MenuItem item;
		item = new MenuItem(Messages.getString("Action.find"));
		item.setAccelerator(new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN));
		item.setOnAction((event) -> {
			// The actions are Swing objects, so the menu handler hands the call to the Swing
			// thread.
			SwingUtilities.invokeLater(() -> actions.doAction(BrowserViewActions.Find.class));
		});
		menu.getItems().add(item);

		if (selection != null) {
			item = new MenuItem(Messages.getString("Action.copy"));
			item.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
			item.setOnAction((event) -> copy(selection));
			menu.getItems().add(item);
		}

		return menu;
	}

	protected ContextMenu createLinkContextMenu(final HTMLAnchorElement anchor) {
		ContextMenu menu = new ContextMenu();
		MenuItem item;

		item = new MenuItem(Messages.getString("Action.open_link_new_tab"));
		item.setOnAction((event) -> openLinkInNewTab(anchor.getHref()));
		menu.getItems().add(item);

		item = new MenuItem(Messages.getString("Action.copy_link"));
		item.setOnAction((event) -> {
			// The anchor's href is read and copied on the Swing thread.
			SwingUtilities.invokeLater(() -> UIUtility.copyToClipboard(anchor.getHref()));
		});
		menu.getItems().add(item);

		return menu;
	}

	/**
	 * Creates the new view through the no-argument constructor of the runtime class, so a subclass
	 * opens links in a view of its own type. Any reflection failure becomes a RuntimeException.
	 */
	protected FXBrowserView newInstance() {
		try {
			return (FXBrowserView) getClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Failed to copy : default constructor is required.");
		}
	}

	/**
	 * On the Swing thread, builds a fresh view and queues the load, which runs after that view's
	 * own scene setup. It then opens the view as a new view in the main window's default flow
	 * pane.
	 */
	protected void openLinkInNewTab(final String url) {
		SwingUtilities.invokeLater(() -> {
			FXBrowserView newView = newInstance();
			newView.load(url);
			Rflow.mainView().getDefaultFlowPane().openView(newView, ViewOpenType.OPEN_NEW, true);
		});
	}

	@Override
	public Object getKey() {
		return this;
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		// Applies the current font scale first, then listens for later changes;
		// viewDidBecomeUndisplayable undoes the subscription.
		refreshFontScale();
		Rflow.settings().addEventHandler(this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		Rflow.settings().removeEventHandler(this);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Stops any page load still running once the view is no longer shown.
				engine.getLoadWorker().cancel();
			}
		});
	}

	public void setToolBarVisible(boolean visible) {
		toolBar.setVisible(visible);
	}

	/**
	 * Returns null until the scene setup task has run on the JavaFX thread.
	 */
	public WebEngine getEngine() {
		return engine;
	}

	/**
	 * Calls the engine directly, so it needs the same thread and setup as getEngine.
	 */
	public String getCurrentUrl() {
		return engine.getLocation();
	}

	/**
	 * Queued on the JavaFX thread, so it is safe to call from Swing code right after construction.
	 */
	public void load(final String url) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				engine.load(url);
			}
		});
	}

	public void reload() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				engine.reload();
			}
		});
	}

	public void loadContent(final String content) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				engine.loadContent(content);
			}
		});
	}

	/**
	 * Title changes arrive on the JavaFX thread; this hands them to the Swing thread, which sets
	 * the view title and refreshes its tab.
	 */
	private void updateTitle(final String title, final String url) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setTitle(createTitle(title, url, false));
				updateTab();
			}
		});
	}

	/**
	 * Hook for subclasses. isHistory is false for the view title and true for history menu
	 * entries. The default returns the page title and ignores the URL.
	 */
	protected String createTitle(String title, String url, boolean isHistory) {
		return title;
	}

	/**
	 * Moves one step in the engine's history. The Back and Forward actions are disabled at either
	 * end by updateState, which keeps the step within range.
	 */
	private void go(final boolean forward) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				WebHistory wHis = engine.getHistory();
				if (forward) {
					wHis.go(1);
				} else {
					wHis.go(-1);
				}
			}
		});
	}

	private void refreshFontScale() {
		// The setting is read on the calling thread, and only the float value is handed to the
		// JavaFX thread.
		final float fontScale = Rflow.settings().getValue(Settings.HELP_FONT_SCALE).floatValue();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				view.setFontScale(fontScale);
			}
		});
	}

	/**
	 * Steps the JavaScript findIndex, clamps it to the highlighted matches, marks that match
	 * hselected and scrolls it 100 pixels below the top. With three matches and findIndex at -1
	 * after highlight(), Next gives 0, 1, 2, then stays at 2; Previous from 0 goes to -1 and is
	 * clamped back to 0.
	 */
	private void find(final boolean forward) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				StringBuilder b = new StringBuilder();
				if (forward) {
					b.append("findIndex += 1;");
				} else {
					b.append("findIndex -= 1;");
				}
				b.append("findIndex = Math.min(Math.max(0, findIndex), $('.highlight').size()-1);");
				b.append("$('.highlight').removeClass('hselected');");
				b.append("var target = $('.highlight').eq(findIndex);");
				// No match means offset() is undefined, so nothing is marked or scrolled.
				b.append("if (target.offset() !== undefined) {");
				b.append("target.addClass('hselected');");
				b.append("$('html, body').animate({ scrollTop: target.offset().top-100 }, 0);");
				b.append("}");
				engine.executeScript(b.toString());
			}
		});
	}

	private void copy(final String selection) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Clipboard clipboard = Clipboard.getSystemClipboard();
				ClipboardContent content = new ClipboardContent();
				content.putString(selection);
				clipboard.setContent(content);
			}
		});
	}

	/**
	 * Reads the find text and checkbox states on the calling thread, then highlights on the JavaFX
	 * thread. It needs jQuery and the highlight plugin injected by the load listener.
	 */
	private void highlight() {
		String keyword = null;
		try {
			keyword = findField.getDocument().getText(0, findField.getDocument().getLength());
		} catch (BadLocationException e) { }
		if (keyword == null) {
			keyword = "";
		}
		final String f_keyword = keyword;
		// Builds an object literal such as { caseSensitive: true, wordsOnly: false } from the two
		// checkboxes.
		final String options = " { caseSensitive: "+ matchCase.isSelected() +", wordsOnly: "+ wholeWord.isSelected() +" }";
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Resets the match index, so the next Next lands on the first match, index 0.
				engine.executeScript("var findIndex = -1;");
				if (f_keyword.isEmpty()) {
					// An empty keyword only clears existing highlights.
					engine.executeScript("$('body').unhighlight();");
				} else {
					// escape for the single-quoted JavaScript string literal
					String escaped = f_keyword.replace("\\", "\\\\").replace("'", "\\'");
					engine.executeScript("$('body').unhighlight().highlight('"+ escaped +"', "+ options +");");
				}
			}
		});
	}

	@Override
	public void valueChanged(ValueChangeEvent event) {
		// Only the help font scale key is handled; other settings changes are ignored.
		if (Settings.HELP_FONT_SCALE.equals(event.getKey())) {
			refreshFontScale();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Either checkbox changing re-runs the search with the new options.
		highlight();
	}

	@Override
	public Action getAction(String key) {
		// Only this key is mapped; any other key returns null.
		if ("MENU_ACTION_FIND".equals(key)) {
			return actions.get(BrowserViewActions.Find.class);
		}
		return null;
	}

	/**
	 * Serves as both the load-state listener and the DOM listener it attaches, so handleEvent
	 * receives clicks on links and mouseups on the body.
	 */
	private class FXWorkerStateChangeListener implements ChangeListener<Worker.State>, EventListener {
		@Override
		public void changed(ObservableValue<? extends Worker.State> observable,
				Worker.State oldValue, Worker.State newValue) {
			switch (newValue) {
			case SUCCEEDED :
				// link event登録
				NodeList nodes = FXBrowserView.this.engine.getDocument().getElementsByTagName("a");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element item = (Element) nodes.item(i);
					if (item instanceof EventTarget) {
						EventTarget et = (EventTarget) item;
						et.addEventListener("click", this, false);
					}
				}
				// contextmenu event登録
				NodeList body = FXBrowserView.this.engine.getDocument().getElementsByTagName("body");
				// The mouseup listener goes on the first body element, and only if one exists.
				if (body.getLength() > 0) {
					Element item = (Element) body.item(0);
					if (item instanceof EventTarget) {
						EventTarget et = (EventTarget) item;
						et.addEventListener("mouseup", this, false);
					}
				}
				// add script
				try {
					// Both scripts share one try block, so if the jQuery file fails to load, the
					// highlight script is skipped as well and the error is logged.
					addScriptElement(FXBrowserView.this.engine.getDocument(), Utility.getPathStr("ext/jquery-2.1.3.min.js"));
					addScriptElement(FXBrowserView.this.engine.getDocument(), Utility.getPathStr("ext/jquery.highlight.js"));
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Failed to load .js file.", e);
				}
				// Defines the classes used by the highlight plugin and by find: yellow for every
				// match, cyan for the selected one.
				addStyleElement(FXBrowserView.this.engine.getDocument(), ".highlight { background-color: yellow; } .hselected { background-color: cyan; }");
				// highlight keyword
				highlight();
				break;
			default :
				break;
			}
		}
		@Override
		public void handleEvent(org.w3c.dom.events.Event ev) {
			// Events that are not mouse events are ignored.
			if (!(ev instanceof MouseEvent)) return;

			MouseEvent event = (MouseEvent) ev;
			if (event.getType().equals("click")) {
				handleLinkClick(event);
			} else if (event.getType().equals("mouseup")) {
				boolean isMac = com.cysalix.rflow.core.util.Platform.isMac();
				// DOM button 2 is the right button; on macOS a Control-click also opens the menu.
				if ((!isMac && event.getButton() == 2)	|| // Right Click
					(isMac && event.getCtrlKey())) {       // Control + Left Click
					handleContextMenu(event);
				}
			}
		}
		/**
		 * Adds a script element with the file's full contents to the end of the body; with no body
		 * it does nothing. An IOException goes to the caller.
		 */
		private void addScriptElement(Document document, String path) throws IOException {
			NodeList list = document.getElementsByTagName("body");
			if (list != null && list.getLength() > 0) {
				Element script = document.createElement("script");
				script.setAttribute("type", "text/javascript");
				script.setTextContent(FileUtils.readFileToString(new File(path)));
				list.item(0).appendChild(script);
			}
		}
		/**
		 * Adds an inline style element to the end of the body, and only if a body exists.
		 */
		private void addStyleElement(Document document, String style) {
			NodeList list = document.getElementsByTagName("body");
			if (list != null && list.getLength() > 0) {
				Element styleElement = document.createElement("style");
				styleElement.setAttribute("type", "text/css");
				styleElement.setTextContent(style);
				list.item(0).appendChild(styleElement);
			}
		}
	}

	private class HistoryListChangeListener implements ListChangeListener<WebHistory.Entry> {
		@Override
		public void onChanged(ListChangeListener.Change<? extends WebHistory.Entry> c) {
			// Each added engine entry is removed, then appended, so a revisited URL moves to the
			// newest end. The list is then trimmed from the oldest end; an eleventh distinct URL
			// drops the first one.
			while (c.next()) {
				if (c.wasAdded()) {
					for (WebHistory.Entry entry : c.getAddedSubList()) {
						HistoryEntry he = new HistoryEntry(entry.getUrl(), entry.titleProperty());
						history.remove(he);
						history.add(he);
					}
					while (history.size() > 10)
						history.remove(0);
				}
			}
		}
	}

	private class HistoryChangeListener implements ChangeListener<Number> {
		@Override
		public void changed(ObservableValue<? extends Number> observable,
				Number oldValue, Number newValue) {
			// This history is the engine's WebHistory, not the recent-URL list field of the same
			// name.
			WebHistory history = engine.getHistory();
			int currentIndex = history.getCurrentIndex();
			boolean canGoBack = (currentIndex > 0);
			// For example, three entries at index 2 allow back but not forward, and index 0 allows
			// forward only.
			boolean canGoForward = (currentIndex < history.getEntries().size() - 1);
			int historySize = history.getEntries().size();

			// History stays enabled while the engine has at least one entry.
			actions.updateState(canGoBack, canGoForward, historySize);
		}
	}

	private class TitleChangeListener implements ChangeListener<String> {
		@Override
		public void changed(ObservableValue<? extends String> observable,
				String oldValue, String newValue) {
			// Reads the title and location from the engine rather than from newValue, so the
			// location passed along is the current one.
			FXBrowserView.this.updateTitle(engine.getTitle(), engine.getLocation());
		}
	}

	/**
	 * Keeps the engine entry's title property rather than a copy, so getTitle returns whatever
	 * title the page set after the entry was added.
	 */
	private static class HistoryEntry {
		private String url;
		private ReadOnlyObjectProperty<String> title;
		public HistoryEntry(String url, ReadOnlyObjectProperty<String> title) {
			this.url = url;
			this.title = title;
		}
		public String getUrl() {
			return url;
		}
		public String getTitle() {
			return title.getValue();
		}
		/**
		 * Equality and hash use only the URL, which lets the list removal find and drop an earlier
		 * entry for the same page.
		 */
		@Override
		public int hashCode() {
			return url.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof HistoryEntry)) return false;
			HistoryEntry other = (HistoryEntry) o;
			return url.equals(other.url);
		}
	}

	private class SearchDocumentListener extends DocumentAdapter {
		@Override
		public void documentUpdate(DocumentEvent e) {
			highlight();
		}
	}

	private class FindFieldActions extends Actions {
		public FindFieldActions() {
			this.put(new Enter());
			this.put(new CloseFind());
		}
		/**
		 * Enter in the find field jumps to the next match.
		 */
		private class Enter extends LoggableAction {
			public Enter() {
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}
			@Override
			public void action(ActionEvent e) {
				actions.doAction(BrowserViewActions.Next.class);
			}
		}
		/**
		 * Escape in the find field runs the view-level CloseFind action.
		 */
		private class CloseFind extends LoggableAction {
			public CloseFind() {
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}
			@Override
			public void action(ActionEvent e) {
				actions.doAction(BrowserViewActions.CloseFind.class);
			}
		}
	}

	private class BrowserViewActions extends Actions {
		public BrowserViewActions() {
			this.put(new Back());
			this.put(new Forward());
			this.put(new Copy());
			this.put(new History());
			this.put(new Find());
			this.put(new CloseFind());
			this.put(new Next());
			this.put(new Previous());
		}
		/**
		 * May be called from the JavaFX history listener, so the enabled states are set on the
		 * Swing thread.
		 */
		private void updateState(final boolean canGoBack, final boolean canGoForward, final int historySize) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					get(Back.class).setEnabled(canGoBack);
					get(Forward.class).setEnabled(canGoForward);
					get(History.class).setEnabled(historySize > 0);
				}
			});
		}
		private class Back extends LoggableAction {
			public Back() {
				putValue(AbstractAction.NAME, Messages.getString("Action.back"));
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK));
				putValue(AbstractAction.SMALL_ICON, Icons.getIcon("16/resultset_previous.png"));
				// Starts disabled until the history listener reports an earlier entry.
				setEnabled(false);
			}
			@Override
			public void action(ActionEvent e) {
				go(false);
			}
		}
		private class Forward extends LoggableAction {
			public Forward() {
				putValue(AbstractAction.NAME, Messages.getString("Action.forward"));
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
				putValue(AbstractAction.SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
				setEnabled(false);
			}
			@Override
			public void action(ActionEvent e) {
				go(true);
			}
		}
		private class History extends LoggableAction {
			public History() {
				putValue(AbstractAction.NAME, Messages.getString("Action.history"));
				putValue(AbstractAction.SMALL_ICON, Icons.getIcon("16/clock_history_frame.png"));
				setEnabled(false);
			}
			@Override
			public void action(ActionEvent e) {
				// Each entry is inserted at index 0, so the newest URL appears at the top of the
				// menu.
				JPopupMenu menu = new JPopupMenu();
				for (HistoryEntry entry : history) {
					menu.insert(new OpenHistory(entry.getTitle(), entry.getUrl()), 0);
				}
				Component comp = (Component) e.getSource();
				// The source is the toolbar button, so the menu opens just below it.
				menu.show(comp, 0, comp.getHeight());
			}
		}
		private class OpenHistory extends LoggableAction {
			private String url;
			public OpenHistory(String title, String url) {
				this.url = url;
				// The label comes from createTitle with isHistory true, so subclasses can show the
				// URL as well.
				putValue(AbstractAction.NAME, createTitle(title, url, true));
			}
			@Override
			public void action(ActionEvent e) {
				load(url);
			}
		}
		/**
		 * Only the name and accelerator are set here; the copy behavior is inherited from the
		 * Swing editor kit action.
		 */
		private class Copy extends DefaultEditorKit.CopyAction {
			public Copy() {
				putValue(AbstractAction.NAME, Messages.getString("Action.copy"));
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
			}
		}
		private class Find extends LoggableAction {
			public Find() {
				putValue(AbstractAction.NAME, Messages.getString("Action.find"));
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtility.MENU_KEY_MASK));
			}
			@Override
			public void action(ActionEvent e) {
				// Shows the bar and focuses the field. It then reads the page selection on the
				// JavaFX thread and puts non-empty text into the field on the Swing thread, which
				// triggers a highlight through the document listener.
				searchBar.setVisible(true);
				findField.requestFocusInWindow();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						Object selectedText = engine.executeScript("window.getSelection().toString();");
						if (selectedText instanceof String) {
							String selectedTextStr = (String) selectedText;
							if (selectedTextStr.isEmpty()) {
								return;
							}
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									findField.setText(selectedTextStr);
								}
							});
						}
					}
				});
			}
		}
		private class CloseFind extends LoggableAction {
			public CloseFind() {
				putValue(AbstractAction.NAME, Messages.getString("Action.close"));
			}
			@Override
			public void action(ActionEvent e) {
				// Hides the bar and returns focus to the page; highlights already on the page are
				// left in place.
				searchBar.setVisible(false);
				jfxPanel.requestFocusInWindow();
			}
		}
		private class Next extends LoggableAction {
			public Next() {
				putValue(AbstractAction.NAME, Messages.getString("Action.next_match"));
				putValue(AbstractAction.SMALL_ICON, ShapeIconFactory.create(0, 10, Color.DARK_GRAY));
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
				UIUtility.setShortDescription(this);
			}
			@Override
			public void action(ActionEvent e) {
				// F3 moves to the next match; Shift+F3 in Previous moves back.
				find(true);
			}
		}
		private class Previous extends LoggableAction {
			public Previous() {
				putValue(AbstractAction.NAME, Messages.getString("Action.previous_match"));
				putValue(AbstractAction.SMALL_ICON, ShapeIconFactory.create(1, 10, Color.DARK_GRAY));
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK));
				UIUtility.setShortDescription(this);
			}
			@Override
			public void action(ActionEvent e) {
				find(false);
			}
		}
	}
}
