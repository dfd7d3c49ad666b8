/*
 * Shows web pages as HTML in a read-only JEditorPane, with a back and forward history, a toolbar
 * and a right-click menu. setUrl, clicked links, the toolbar buttons, the Alt+Left/Right keys and
 * Backspace all change which history entry is current and then call refreshPage. refreshPage marks
 * the tab busy and asks the pane to load the page. The pane's "page" event, or a failed load,
 * leads to refreshPageDone, which clears the busy mark and sets the title and icon from the loaded
 * HTML. The actions go into the view's action map in the constructor and are later looked up there
 * by class.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Objects;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@Deprecated
@SuppressWarnings("serial")
public class BrowserView extends View implements HyperlinkListener, KeyListener, PropertyChangeListener {

	private static final Logger LOGGER = Logger.getLogger(BrowserView.class.getName());

	/**
	 * URLs in the order they were visited; historyPos indexes the entry being shown, and -1 means
	 * nothing has been shown yet.
	 */
	private LinkedList<String> history = new LinkedList<String>();

	// INVARIANT: -1<=historyPos<history.size
	private int historyPos = -1;

	/**
	 * URL that refreshPage loads; it is null until setUrl is first called.
	 */
	private String url;

	private JEditorPane editorPane;

	public BrowserView() {
		setTitle("Browser");
		setClosable(true);

		BrowserViewActions bva = new BrowserViewActions();
		// Must run before the toolbar is built, because the buttons fetch the Back and Forward
		// actions from the action map this call fills.
		bva.installActions(this, false);

		editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(this);
		// With FALSE, the HTML's own styles, not the component's font and foreground, decide how
		// text looks.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.FALSE);
		HTMLEditorKit kit = new HTMLEditorKit();
		editorPane.setEditorKit(kit);
		// Starts the pane with an HTML document made by the same kit, so pages are parsed as HTML.
		editorPane.setDocument(kit.createDefaultDocument());
		editorPane.setBackground(Color.WHITE);
		editorPane.putClientProperty("substancelaf.colorizationFactor", 1);
		// The "page" property changes when a page has loaded, which is how propertyChange learns
		// that a load is done.
		editorPane.addPropertyChangeListener("page", this);
		editorPane.addMouseListener(new MouseHandler());
		// Sends key presses in the pane to keyPressed, which is where Backspace navigation
		// happens.
		UIUtility.insertKeyListener(editorPane, this);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton back = toolBar.add(getActionMap().get(BrowserViewActions.Back.class));
		JButton forward = toolBar.add(getActionMap().get(BrowserViewActions.Forward.class));
		back.setHideActionText(true);
		forward.setHideActionText(true);

		setLayout(new BorderLayout());
		add(new JScrollPane(editorPane), BorderLayout.CENTER);
		add(toolBar, BorderLayout.NORTH);
	}

	/**
	 * Setting the same URL again reloads the page but leaves history alone. Example: with history
	 * [A,B,C] and historyPos 0, setUrl(D) removes C and then B, leaving [A,D] with historyPos 1.
	 */
	public void setUrl(String url) {
		if (!Objects.equals(this.url, url)) {
			this.url = url;

			// Drops the forward entries past the current one; when historyPos is -1 and the list
			// is empty, size-1 is also -1, so nothing is removed.
			while (historyPos != history.size() - 1) {
				history.removeLast();
			}

			history.add(url);
			historyPos = history.size() - 1;

			updateActionState();
		}

		refreshPage();
	}

	@Override
	public boolean canRefreshView() {
		return true;
	}

	@Override
	public void refreshView() {
		refreshPage();
	}

	@Override
	public Object getKey() {
		return this;
	}

	private void updateTitle() {
		// Jsoup's title() gives an empty string when the page has no title element.
		Document document = Jsoup.parse(editorPane.getText());
		setTitle(document.title());

		// パスが'127'から始まってるとき＝ホストが127のとき、ヘルプをロードしてるとみなす。
		boolean isHelp = false;
		try {
			// A null or malformed url throws MalformedURLException, which leaves isHelp false and
			// gives the globe icon.
			String host = new URL(url).getHost();
			if (host != null && host.startsWith("127")) {
				isHelp = true;
			}
		} catch (MalformedURLException e) {
			// Do nothing.
		}

		setIcon(isHelp ? Icons.getIcon("16/help.png") : Icons.getIcon("16/globe_model.png"));

		updateTab();
	}

	/**
	 * Called after every move through history so the buttons and menu items show only the moves
	 * that are possible.
	 */
	private void updateActionState() {
		getActionMap().get(BrowserViewActions.Back.class).setEnabled(canGoBack());
		getActionMap().get(BrowserViewActions.Forward.class).setEnabled(canGoForward());
	}

	private boolean canGoBack() {
		return historyPos > 0 && history.size() > 1;
	}

	private boolean canGoForward() {
		return historyPos < history.size() - 1 && history.size() > 1;
	}

	/**
	 * Moves the pointer without changing the list, so forward() can return to the entries that
	 * were left.
	 */
	private void back() {
		if (canGoBack()) {
			historyPos--;
			url = history.get(historyPos);
			updateActionState();

			refreshPage();
		}
	}

	private void forward() {
		if (canGoForward()) {
			historyPos++;
			url = history.get(historyPos);
			updateActionState();

			refreshPage();
		}
	}

	/**
	 * The busy mark set here is cleared only by refreshPageDone, which runs on the "page" event or
	 * straight away from the catch block.
	 */
	private void refreshPage() {
		updateTabBusy(true);
		try {
			// Clears the loaded page so the pane reloads the same URL and fires the "page" event.
			editorPane.getDocument().putProperty(javax.swing.text.Document.StreamDescriptionProperty, null);
			editorPane.setPage(url);
		} catch (Exception ex) {
			LOGGER.warning("Invalid URL");
			// On a bad URL or I/O failure no "page" event will come, so the load is finished here
			// to keep the tab from staying busy.
			refreshPageDone();
		}
	}

	private void refreshPageDone() {
		updateTabBusy(false);
		updateTitle();
	}

	/**
	 * Holds the view's actions; the constructor, the popup menu and updateActionState look each
	 * one up by its class.
	 */
	private class BrowserViewActions extends Actions {

		public BrowserViewActions() {
			put(new Back());
			put(new Forward());
			put(new Copy());
		}

		@SuppressWarnings("unused")
		private class Back extends LoggableAction {
			public Back() {
				putValue(NAME, "Back");
				// Alt+Left goes back; Alt+Right, set up in Forward, goes forward.
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
				putValue(SMALL_ICON, Icons.getIcon("16/resultset_previous.png"));
			}

			@Override
			public void action(ActionEvent arg0) {
				back();
			}
		}

		@SuppressWarnings("unused")
		private class Forward extends LoggableAction {
			public Forward() {
				putValue(NAME, "Forward");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
				putValue(SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
			}

			@Override
			public void action(ActionEvent arg0) {
				forward();
			}
		}

		@SuppressWarnings("unused")
		private class Copy extends DefaultEditorKit.CopyAction {
			public Copy() {
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
			}
		}
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			// Only a right-button release opens the menu; other buttons fall through to the pane's
			// normal handling.
			if (!UIUtility.isRightMouseButton(e)) {
				return;
			}

			// isSelected is true when no text is selected, so Copy and its separator appear only
			// when there is a selection.
			boolean isSelected = editorPane.getSelectedText() == null;

			JPopupMenu menu = new JPopupMenu();
			menu.add(getActionMap().get(BrowserViewActions.Back.class));
			menu.add(getActionMap().get(BrowserViewActions.Forward.class));
			if (!isSelected) {
				menu.addSeparator();
				menu.add(getActionMap().get(BrowserViewActions.Copy.class));
			}

			// The point is relative to the source component, which is also the menu's invoker.
			menu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
		}
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// getURL is null when a link can't be turned into a URL; such links and hover events are
		// ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
			if (UIUtility.isMenuKeyDown(e.getInputEvent())) {
				// With the menu key held, the link opens through the main view instead of
				// replacing this page.
				Rflow.mainView().openBrowser(e.getURL().toString(), true, true);
			} else {
				setUrl(e.getURL().toString());
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Only a plain Backspace goes back; it is consumed so no other listener on the pane
		// handles it.
		if (e.getModifiersEx() == 0 && e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			back();
			e.consume();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only "page" events finish a load; the check also screens out any other property changes
		// that reach this listener.
		if ("page".equals(evt.getPropertyName())) {
			refreshPageDone();
		}
	}
}
