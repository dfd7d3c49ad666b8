/*
 * Shows R HTML help pages for a topic in a read-only editor pane, with back and forward navigation
 * like a browser. Each topic change goes through refreshView, which updates the tab and the
 * Back/Forward enabled state and then passes a SwingWorker to doBusyWork. The worker fetches the
 * page from the R client off the event thread, strips meta tags with Jsoup, and installs the HTML
 * and font rules when done. The history list and historyPos are shared by setTopic, back and
 * forward, and setTopic drops any forward entries before appending. Relative links become new
 * topics; absolute ones open in the desktop browser or through an R browseURL command.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.common.util.ShapeIconFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@Deprecated
public class HelpView extends View implements HyperlinkListener, KeyListener {
	/**
	 * Visited topics in visit order; historyPos indexes the entry shown and is -1 only while the
	 * list is empty.
	 */
	private LinkedList<String> history = new LinkedList<String>();
	private int historyPos = -1;

	/**
	 * Topic whose page is shown or being loaded; the empty string gives the title "Help", and the
	 * background worker reads this field when it runs.
	 */
	private String topic = ""; // cache data
	private JEditorPane editorPane;
	
	private RInterface r;

	
	public HelpView(RInterface r) {
		this.r = r;
		setClosable(true);
		// Actions must be installed before the tool bar below looks up BACK and FORWARD in the
		// action map.
		new HelpViewActions().installActions(this, false);

		// --------------------------------------------
		// Components
		// --------------------------------------------
		editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(this);
		// With this false the pane does not apply the component's own font and colours, so text
		// size comes from the stylesheet rules added in refreshFontSize.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,
				Boolean.FALSE);

		HTMLEditorKit editorKit = new HTMLEditorKit();
		editorPane.setEditorKit(editorKit);

		HTMLDocument document = (HTMLDocument) editorKit
				.createDefaultDocument();
		editorPane.setDocument(document);

		UIUtility.insertKeyListener(editorPane, this); // register for backspace key

		
		
		// --------------------------------------------
		// Tool Bar
		// --------------------------------------------
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton back = toolBar.add(getActionMap().get(
				HelpViewActions.BACK));
		JButton forward = toolBar.add(getActionMap().get(
				HelpViewActions.FORWARD));
		back.setHideActionText(true);
		back.setIcon(ShapeIconFactory.create(1, 12,
				Color.BLACK));
		forward.setHideActionText(true);
		forward.setIcon(ShapeIconFactory.create(0,
				12, Color.BLACK));

		
		
		
		// --------------------------------------------
		// Layout
		// --------------------------------------------
		setLayout(new BorderLayout());
		add(new JScrollPane(editorPane), BorderLayout.CENTER);
		add(toolBar, BorderLayout.NORTH);
	}

	
	

	
	
	
	
	
	/* ----------------------------------------------------------------- *
	 * Setters/Getter
	 * ----------------------------------------------------------------- */

	public void setTopic(String topic) {
		this.topic = topic;

		// clear the tail of history
		while (historyPos != history.size() - 1) {
			history.removeLast();
		}
		// add new one
		history.add(topic);
		historyPos = history.size() - 1;

		refreshView(); // do update
	}

	protected int getFontSize() {
		return 12;
	}

	protected void refreshFontSize() {
		// Rules go into the stylesheet of the pane's current document, so this runs after the page
		// text is set in done.
		StyleSheet css = ((HTMLDocument) editorPane.getDocument())
				.getStyleSheet();
		css.addRule("body { font-size: " + getFontSize() + "pt }");
		// Heading and code sizes derive from the base: with 12 pt, h1 is about 16.8 pt, h2 to h4
		// about 14.4 pt and code 12.8 pt.
		css.addRule("h1 { font-size: " + getFontSize() * 1.4 + "pt }");
		css.addRule("h2 { font-size: " + getFontSize() * 1.2 + "pt }");
		css.addRule("h3 { font-size: " + getFontSize() * 1.2 + "pt }");
		css.addRule("h4 { font-size: " + getFontSize() * 1.2 + "pt }");
		css.addRule("code { font-size: " + (getFontSize() + 0.8) + "pt }");
	}

	/* ----------------------------------------------------------------- *
	 * View Update
	 * ----------------------------------------------------------------- */

	@Override
	public boolean canRefreshView() {
		return true;
	}

	// will load help data is asynchronized
	@Override
	public void refreshView() {
		// Tab and button state change at once; the page itself arrives later through the worker.
		updateTab();
		updateActionState();
		doBusyWork(new ViewUpdateWorker());
	}

	/**
	 * A new worker is made for each refresh; doc stays null when R returns no help, so done leaves
	 * the previous page in place.
	 */
	private class ViewUpdateWorker extends SwingWorker<Void, Void> {
		private Document doc;

		@Override
		protected Void doInBackground() throws Exception {
			// Runs off the event thread and reads topic at run time, not when the worker was
			// created.
			String html = r.client().getHtmlHelp(topic, true);
			if (html == null) {
				/* no document */
			} else {
				doc = Jsoup.parse(html);
				enableHtml(doc); // drop meta tags from head
			}
			return null;
		}

		@Override
		protected void done() {
			if (doc != null) {
				// done runs on the event thread, so the pane is only touched here; the caret goes
				// to 0 so the new page shows from its top.
				editorPane.setText(doc.outerHtml());
				editorPane.setCaretPosition(0);
				refreshFontSize();
			}
		}
	}

	/**
	 * Removes each meta element directly under head and leaves the rest of the parsed document as
	 * it is.
	 */
	private void enableHtml(Document doc) {
		for (Iterator<Element> it = doc.head().children().iterator(); it
				.hasNext();) {
			Element element = it.next();
			if (element.tagName().equals("meta")) {
				element.remove();
			}
		}
	}

	/* ----------------------------------------------------------------- *
	 * Override methods
	 * ----------------------------------------------------------------- */

	@Override
	public Object getKey() {
		// Appending the topic gives each topic its own key, so views for different topics are told
		// apart.
		return this.getClass().getCanonicalName() + topic;
	}

	@Override
	public String getTitle() {
		if (topic.isEmpty()) {
			return "Help";
		} else {
			return "? " + topic;
		}
	}

	/* ----------------------------------------------------------------- *
	 * Event listeners
	 * ----------------------------------------------------------------- */

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// Without a resolved URL the link's description text is used as a path.
			if (event.getURL() == null) {
				// relative link: the last path segment is the next topic
				String description = event.getDescription();
				// Example: the description "a/b/c" gives the topic "c"; a description without '/'
				// is ignored.
				final int index = description.lastIndexOf('/');
				if (index >= 0 && description.length() > index) {
					setTopic(description.substring(index + 1));
				}
			} else {
				// The desktop browser is tried first; when it is unavailable or browse throws,
				// control falls through to the R command below.
				if (Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(event.getURL().toURI());
						return;
					} catch (Exception e) {
					}
				}
				
				// The URL is quoted with RUtility.quote and sent to the session receiver as an R
				// command.
				String command = "browseURL(url = " + RUtility.quote(event.getURL().toString()) +  ")";
				
				// feed to Rsession
				r.receiver().passCommand(command);
			}
		}
	}

	/* ----------------------------------------------------------------- *
	 * Actions
	 * ----------------------------------------------------------------- */

	private class HelpViewActions extends Actions {
		/**
		 * Keys into the view's action map, read by the tool bar and by updateActionState.
		 */
		private static final String BACK = "BACK";
		private static final String FORWARD = "FORWARD";

		public HelpViewActions() {
			put(BACK, new Back());
			put(FORWARD, new Forward());
		}

		private class Back extends LoggableAction {
			public Back() {
				putValue(NAME, "Back");
				// Alt+Left and Alt+Right; plain Backspace in the pane also goes back through
				// keyPressed.
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 
						InputEvent.ALT_DOWN_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				back();
			}
		}

		private class Forward extends LoggableAction {
			public Forward() {
				putValue(NAME, "Forward");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 
						InputEvent.ALT_DOWN_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				forward();
			}
		}
	}

	/* ----------------------------------------------------------------- *
	 * Actions
	 * ----------------------------------------------------------------- */

	private void updateActionState() {
		// Keeps the buttons in step with historyPos; runs on every refreshView, including those
		// from back and forward.
		getActionMap().get(HelpViewActions.BACK).setEnabled(canGoBack());
		getActionMap().get(HelpViewActions.FORWARD)
				.setEnabled(canGoForward());
	}

	private boolean canGoBack() {
		return historyPos > 0 && history.size() > 1;
	}

	private boolean canGoForward() {
		return historyPos < history.size() - 1 && history.size() > 1;
	}

	/**
	 * back and forward only move historyPos and reload; unlike setTopic they leave the history
	 * list unchanged.
	 */
	private void back() {
		if (canGoBack()) {
			topic = history.get(--historyPos);
			refreshView();
		}
	}

	private void forward() {
		if (canGoForward()) {
			topic = history.get(++historyPos);
			refreshView();
		}
	}

	/* ----------------------------------------------------------------- *
	 * implements KeyListener
	 * ----------------------------------------------------------------- */

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Only Backspace with no modifier held goes back; consuming the event keeps the pane from
		// handling it further.
		if (e.getModifiersEx() == 0) {
			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				back();
				e.consume();
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
