/*
 * Shows R help pages as HTML in a read-only editor pane, with back and forward navigation through
 * the topics visited. setTopic cuts off any forward history, appends the topic and calls
 * refreshView. refreshView updates the tab and the enabled state of the actions, then runs a
 * background worker. The worker fetches HTML from r.client(), strips meta tags with Jsoup, and on
 * the event thread loads the result and applies font rules. A link without a URL becomes a new
 * topic; any other link opens in the desktop browser, or else through an R browseURL command.
 * Navigation comes from the toolbar buttons, Alt+Left/Right, or Backspace with no modifiers.
 */
package com.cysalix.rcommons.ui.view;

import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RUtility;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.ShapeIconFactory;
import com.cysalix.rcommons.ui.common.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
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

public class HelpView extends View implements HyperlinkListener, KeyListener {
    /**
     * Topics in visit order; historyPos is the index of the topic currently shown.
     */
    private LinkedList<String> history;
    private int historyPos;
    private String topic;
    protected JEditorPane editorPane;
    private RInterface r;

    public HelpView(RInterface r) {
        history = new LinkedList<>();
        // -1 means nothing visited yet, and the first setTopic makes it 0.
        historyPos = -1;
        topic = "";
        this.r = r;
        // Actions
        HelpViewActions actions = new HelpViewActions();
        actions.installActions(this, false);
        // EditorPane
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(this);
        HTMLEditorKit kit = new HTMLEditorKit();
        editorPane.setEditorKit(kit);
        editorPane.setDocument(kit.createDefaultDocument());
        UIUtility.insertKeyListener(editorPane, this);
        // Toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // Buttons are bound to the actions in the action map, so updateActionState enabling or
        // disabling an action also affects its button.
        JButton backButton = toolBar.add(getActionMap().get(HelpViewActions.BACK));
        JButton forwardButton = toolBar.add(getActionMap().get(HelpViewActions.FORWARD));
        backButton.setHideActionText(true);
        backButton.setIcon(ShapeIconFactory.create(1, 12, Color.BLACK));
        forwardButton.setHideActionText(true);
        forwardButton.setIcon(ShapeIconFactory.create(0, 12, Color.BLACK));
        // View
        setLayout(new BorderLayout());
        add(new JScrollPane(editorPane), BorderLayout.CENTER);
        add(toolBar, BorderLayout.NORTH);
    }

    public void setTopic(String topic) {
        this.topic = topic;
        // Drops every entry after the current position, so a new topic discards forward history.
        // For example, with history [a,b,c], position 0 and setTopic(d), c and b are removed and
        // the result is [a,d] at position 1. When empty, size-1 is -1, which equals historyPos, so
        // nothing is removed.
        while (historyPos != history.size() - 1) {
            history.removeLast();
        }
        history.add(topic);
        historyPos = history.size() - 1;
        refreshView();
    }

    protected int getFontSize() {
        return 12;
    }

    /**
     * Rules are derived from getFontSize. For 12 this gives body 12pt, h1 16.8pt, h2 to h4 14.4pt
     * and code 12.8pt. It is called from the worker's done after the new text is set.
     */
    protected void refreshFontSize() {
        HTMLDocument doc = (HTMLDocument) editorPane.getDocument();
        StyleSheet styleSheet = doc.getStyleSheet();
        styleSheet.addRule("body { font-size: " + getFontSize() + "pt }");
        styleSheet.addRule("h1 { font-size: " + (getFontSize() * 1.4) + "pt }");
        styleSheet.addRule("h2 { font-size: " + (getFontSize() * 1.2) + "pt }");
        styleSheet.addRule("h3 { font-size: " + (getFontSize() * 1.2) + "pt }");
        styleSheet.addRule("h4 { font-size: " + (getFontSize() * 1.2) + "pt }");
        styleSheet.addRule("code { font-size: " + (getFontSize() + 0.8) + "pt }");
    }

    @Override
    public boolean canRefreshView() {
        return true;
    }

    @Override
    public void refreshView() {
        updateTab();
        updateActionState();
        // Running through doBusyWork marks the tab busy until the worker finishes.
        doBusyWork(new ViewUpdateWorker());
    }

    private class ViewUpdateWorker extends SwingWorker<Void, Void> {
        private Document doc;

        @Override
        protected Void doInBackground() throws Exception {
            String html = r.client().getHtmlHelp(topic, true);
            // A null page leaves doc null, so done keeps whatever page was shown before.
            if (html == null) {
                return null;
            }
            doc = Jsoup.parse(html);
            enableHtml(doc);
            return null;
        }

        @Override
        protected void done() {
            // done runs on the Swing event thread, so the editor pane is only touched there.
            if (doc != null) {
                editorPane.setText(doc.outerHtml());
                // Scrolls back to the top of the newly loaded page.
                editorPane.setCaretPosition(0);
                refreshFontSize();
            }
        }
    }

    /**
     * Removes each meta element from the document head before the HTML reaches the editor pane;
     * other head elements are kept.
     */
    private void enableHtml(Document doc) {
        for (Element el : doc.head().children()) {
            if (el.tagName().equals("meta")) {
                el.remove();
            }
        }
    }

    @Override
    public Object getKey() {
        // The key includes the current topic, so it changes whenever the view navigates to another
        // topic.
        return getClass().getCanonicalName() + topic;
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public String getTitle() {
        if (topic.isEmpty()) {
            return "Help";
        }
        // For example, topic "mean" gives the title "? mean".
        return "? " + topic;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // A null URL means the href could not be turned into a URL, so the raw href from the
            // description is used as a topic path.
            if (e.getURL() == null) {
                // Internal help link: the last path segment is the topic
                String s = e.getDescription();
                int index = s.lastIndexOf('/');
                // For "../help/mean" the topic becomes "mean"; a trailing slash yields an empty
                // topic, which is titled "Help".
                if (index >= 0 && s.length() > index) {
                    s = s.substring(index + 1);
                    setTopic(s);
                }
            } else {
                // Any failure while browsing falls through to the R command below.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                        return;
                    } catch (Exception ex) {
                    }
                }
                String script = "browseURL(url = " + RUtility.quote(e.getURL().toString()) + ")";
                r.receiver().passCommand(script);
            }
        }
    }

    private void updateActionState() {
        getActionMap().get(HelpViewActions.BACK).setEnabled(canGoBack());
        getActionMap().get(HelpViewActions.FORWARD).setEnabled(canGoForward());
    }

    private boolean canGoBack() {
        // Going back needs an earlier entry, so the position must be above 0.
        return historyPos > 0 && history.size() > 1;
    }

    private boolean canGoForward() {
        // With three entries at position 1, both directions are possible.
        return historyPos < history.size() - 1 && history.size() > 1;
    }

    private void back() {
        if (canGoBack()) {
            // Only the position moves; history is kept so forward can return to the same topic.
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

    private class HelpViewActions extends Actions {
        /**
         * Keys into the view's action map, used by the constructor and by updateActionState.
         */
        private static final String BACK = "BACK";
        private static final String FORWARD = "FORWARD";

        public HelpViewActions() {
            super();
            put(BACK, new Back());
            put(FORWARD, new Forward());
        }

        private class Back extends LoggableAction {
            public Back() {
                putValue(NAME, "Back");
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                back();
            }
        }

        private class Forward extends LoggableAction {
            public Forward() {
                putValue(NAME, "Forward");
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                forward();
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Plain Backspace also goes back; consuming the event stops further handling of the key.
        if (e.getModifiersEx() == 0 && e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            back();
            e.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
