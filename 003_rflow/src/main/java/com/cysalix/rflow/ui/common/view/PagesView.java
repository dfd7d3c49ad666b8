/*
 * Runs a sequence of pages as a wizard with back, next/finish and cancel buttons, shown either as
 * a tab or in a JDialog. Visited pages sit on a stack whose top is the current page, shown in the
 * switch panel. Only that top page has this view as its event handler. Next either pushes the
 * linked page or, on the last page, closes with RESULT_OK; cancel closes with RESULT_CANCELED.
 * Either close can be vetoed by the page. On closing, the current page's closePage runs and a
 * PagesViewEvent goes to the registered handlers. After that, getResult reports how the flow
 * ended.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.SwitchViewPanel;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class PagesView extends View implements ActionListener, PageEventHandler {

    private static final Logger LOGGER = Logger.getLogger(PagesView.class.getName());

    /**
     * Navigation history: push on next, pop on back, so the stack size decides whether back is
     * visible.
     */
    private Deque<Page> pageStack = new ArrayDeque<>();

    private SwitchViewPanel switchPanel;

    protected JButton backButton;
    protected JButton nextButton;
    protected JButton cancelButton;

    private JDialog dialog;

    public static final int RESULT_NONE = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCELED = 2;

    /**
     * Stays RESULT_NONE until next on the last page or cancel gets past the page's veto.
     */
    protected int result = RESULT_NONE;

    protected static final String BACK = "BACK";
    protected static final String NEXT = "NEXT";
    protected static final String CANCEL = "CANCEL";

    private EventSupport<PagesViewEvent, PagesViewEventHandler> eventSupport = new EventSupport<>();

    protected PagesView() {
        this(null);
    }

    /**
     * The switch panel and buttons must exist before setPage, which fills the panel and refreshes
     * the buttons.
     */
    public PagesView(Page p) {
        setBorder(new EmptyBorder(10, 10, 10, 10));
        switchPanel = new SwitchViewPanel();
        setLayout(new BorderLayout());
        add(switchPanel, BorderLayout.CENTER);
        addButtons();

        // A view built with no page may supply one from buildInitialPage; if that also returns
        // null, the stack stays empty.
        if (p == null) {
            p = buildInitialPage();
        }
        if (p != null) {
            setPage(p);
        }
    }

    protected void addButtons() {
        add(createButtons(), BorderLayout.SOUTH);
    }

    protected Page buildInitialPage() {
        return null;
    }

    public int getResult() {
        return result;
    }

    public void goNext() {
        next();
    }

    protected Page getCurrentPage() {
        return pageStack.peek();
    }

    /**
     * Moving the handler from the old top to the new one keeps events from pages further down from
     * driving this view.
     */
    protected void setPage(Page p) {
        if (!pageStack.isEmpty()) {
            pageStack.peek().removePageEventHandler(this);
        }
        p.addPageEventHandler(this);
        pageStack.push(p);
        switchPanel.set(createContent(p));
        refreshButtons();
    }

    /**
     * Example: on the second of three pages, back is shown and next reads "next"; on the third,
     * next turns into the finish button with the tick icon. Null buttons are skipped, which lets
     * subclasses leave some out.
     */
    public void refreshButtons() {
        if (backButton != null) {
            backButton.setVisible(pageStack.size() > 1);
        }
        if (nextButton != null) {
            if (getCurrentPage().hasNextPage()) {
                nextButton.setText(getNextButtonTitle());
                nextButton.setIcon(getNextButtonIcon());
            } else {
                nextButton.setText(getFinishButtonTitle());
                nextButton.setIcon(getFinishButtonIcon());
            }
            nextButton.setEnabled(getCurrentPage().canGoNext());
        }
    }

    /**
     * Hook for wrapping a page before it goes into the switch panel.
     */
    protected Component createContent(Page p) {
        return p;
    }

    protected JButton createButton(String title, String iconName, String actionCommand) {
        JButton b = new JButton(title);
        b.setIcon(Icons.getIcon(iconName));
        b.setActionCommand(actionCommand);
        b.addActionListener(this);
        return b;
    }

    protected Component createButtons() {
        // The first column grows, which pushes the three buttons to the right edge.
        JPanel p = new JPanel(new MigLayout("insets 10 0 0 0, fill", "[grow][][]"));

        String buttonConstraints = "w 120";
        backButton = createBackButton();
        nextButton = createNextButton();
        cancelButton = createCancelButton();
        p.add(backButton, "alignx right, " + buttonConstraints);
        p.add(nextButton, buttonConstraints);
        p.add(cancelButton, buttonConstraints);

        return p;
    }

    protected JButton createBackButton() {
        return createButton(Messages.getString("Action.back"), "16/resultset_previous.png", BACK);
    }

    protected JButton createNextButton() {
        return createButton(getNextButtonTitle(), "16/resultset_next.png", NEXT);
    }

    protected JButton createCancelButton() {
        return createButton(Messages.getString("Button.cancel"), "16/cross.png", CANCEL);
    }

    protected String getNextButtonTitle() {
        return Messages.getString("Action.next");
    }

    protected String getFinishButtonTitle() {
        return Messages.getString("Button.ok") + " ";
    }

    protected Icon getNextButtonIcon() {
        return Icons.getIcon("16/resultset_next.png");
    }

    protected Icon getFinishButtonIcon() {
        return Icons.getIcon("16/tick.png");
    }

    @Override
    public Object getKey() {
        return this;
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the three commands set by createButton are handled; others are ignored.
        String cmd = e.getActionCommand();
        if (cmd == null) {
            return;
        }

        if (cmd.equals(BACK)) {
            back();
        } else if (cmd.equals(NEXT)) {
            next();
        } else if (cmd.equals(CANCEL)) {
            cancel();
        }
    }

    /**
     * STATE_CHANGED refreshes the buttons; NEXT_REQUESTED advances; NEXT_PRESSED, which this view
     * sends itself, is ignored here.
     */
    @Override
    public void onPageEvent(PageEvent e) {
        if (e.isStateChanged()) {
            refreshButtons();
        } else if (e.isNextRequested()) {
            // The page asked to advance
            next();
        }
    }

    /**
     * Pops the current page, then pops the previous one so that setPage can push it back on top
     * and show it. For a stack [C, B, A] with C on top, the result is [B, A]. This needs at least
     * two pages, which is when back is visible.
     */
    protected void back() {
        pageStack.pop().removePageEventHandler(this);
        setPage(pageStack.pop());
    }

    /**
     * NEXT_PRESSED goes out before hasNextPage and getNextPage are read, so the page can save its
     * input or change its link first.
     */
    protected void next() {
        // Let the page prepare for possible next
        getCurrentPage().dispatchPageEvent(PageEvent.NEXT_PRESSED);

        if (getCurrentPage().hasNextPage()) {
            try {
                setPage(getCurrentPage().getNextPage());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to load next page.", e);
                UIUtility.showErrorDialog(this, e);
            }
        } else {
            // A veto leaves the view open and result unchanged.
            if (!viewWillClose(RESULT_OK)) {
                return;
            }
            result = RESULT_OK;
            close();
        }
    }

    protected void cancel() {
        if (!viewWillClose(RESULT_CANCELED)) {
            return;
        }
        result = RESULT_CANCELED;
        close();
    }

    /**
     * Closing asks only the current page, not the earlier pages on the stack.
     */
    protected boolean viewWillClose(int result) {
        return getCurrentPage().viewWillClose(result);
    }

    /**
     * result is set before this runs, so closePage and the event handlers see the final value.
     */
    protected void close() {
        getCurrentPage().closePage(result);

        dispatchPagesViewEvent(new PagesViewEvent(this));
        if (dialog == null) {
            closeTab();
        } else {
            dialog.dispose();
            dialog = null;
        }
    }

    protected void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    /**
     * Does nothing until createDialog has built a dialog.
     */
    protected void showDialog() {
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }

    public void showDialog(Component parent, String title, boolean modal, Dimension dialogSize) {
        if (dialog != null) {
            dialog.setVisible(true);
            return;
        }

        createDialog(parent, title, modal, dialogSize);

        // Show dialog
        dialog.setVisible(true);
    }

    public JDialog createDialog(Component parent, String title, boolean modal, Dimension dialogSize) {
        Window w = (parent instanceof Window) ? (Window) parent : SwingUtilities.windowForComponent(parent);
        return createDialog(w, title, modal, dialogSize);
    }

    /**
     * Unlike OptionView, a zero in either dimension means "pack it". For example, (400, 0) packs,
     * then sets the width to 400 and keeps the packed height. (0, 0) keeps the packed size.
     */
    public JDialog createDialog(Window parent, String title, boolean modal, Dimension dialogSize) {
        if (dialog != null) {
            return dialog;
        }

        // Create dialog
        dialog = new JDialog(parent, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(this);
        if (dialogSize == null || dialogSize.width == 0 || dialogSize.height == 0) {
            // The height is variable depending on the contents, so pack dialog
            // initially...
            dialog.pack();
            if (dialogSize != null) {
                // ...and then use width or height (depending on whichever is specified),
                // and let pack control the unspecified dimension.
                if (dialogSize.getWidth() != 0) {
                    dialog.setSize(new Dimension(dialogSize.width, dialog.getSize().height));
                } else if (dialogSize.getHeight() != 0) {
                    dialog.setSize(new Dimension(dialog.getSize().width, dialogSize.height));
                }
            }
        } else {
            dialog.setSize(dialogSize);
        }
        dialog.setLocationRelativeTo(parent);

        return dialog;
    }

    public void addPagesViewEventHandler(PagesViewEventHandler handler) {
        eventSupport.addEventHandler(handler);
    }

    public void removePagesViewEventHandler(PagesViewEventHandler handler) {
        eventSupport.removeEventHandler(handler);
    }

    /**
     * Handlers hear about it once, in close, after the page's closePage.
     */
    public void dispatchPagesViewEvent(PagesViewEvent e) {
        eventSupport.dispatchEvent(e);
    }
}
