/*
 * Builds a panel that holds a message, an optional line with the throwable's own message, a toggle
 * button and, when expanded, the full stack trace with a copy button. The trace is rendered into a
 * read-only text area once, at construction. refreshDetail switches visibility and re-packs the
 * enclosing window, and actionPerformed routes both buttons' clicks. showErrorDialog wraps the
 * panel in an error-type JOptionPane.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * An error panel that can show detail error information if need.
 *
 */
public class ErrorPanel extends JPanel implements ActionListener {

    /**
     * Its label ends in >> or << to show whether clicking will expand or collapse the detail.
     */
    private JButton detailButton;

    private JButton copyButton;

    private JScrollPane stackTracePane;

    /**
     * Constructor
     * @param msg
     * @param throwable
     * @param showErrorMessage
     */
    public ErrorPanel(String msg, Throwable throwable, boolean showErrorMessage) {

        if (msg == null) {
            // A null message becomes an empty label instead of failing.
            msg = ""; //$NON-NLS-1$
        }

        JLabel label = new JLabel(msg);
        detailButton = new JButton();
        detailButton.addActionListener(this);

        copyButton = new JButton(Messages.getString("Action.copy")); //$NON-NLS-1$
        copyButton.addActionListener(this);

        StringWriter writer = new StringWriter();
        PrintWriter p = new PrintWriter(writer);
        try {
            // throwable must not be null, both here and for the optional message line.
            throwable.printStackTrace(p);
        } finally {
            if (p != null) {
                p.close();
            }
        }

        JTextArea text = new JTextArea();
        text.setText(writer.toString());
        text.setEditable(false);
        // Setting the caret to 0 keeps the view at the top of the trace, where the exception
        // itself is printed.
        text.setCaretPosition(0);

        stackTracePane = new JScrollPane(text);

        // setup layout
        setLayout(new MigLayout(
            new LC().insetsAll("10").fill().hideMode(2), //$NON-NLS-1$
            new AC(),
            new AC().gap().gap().gap().grow()));

        add(label, new CC().wrap());

        if (showErrorMessage) {
            add(new JLabel(Messages.getString("Error.error_message") +": "+throwable.getMessage()), new CC().gapTop("10").wrap());
        }

        add(detailButton, new CC().wrap());
        add(stackTracePane, new CC().grow().width("600").height("200").wrap()); //$NON-NLS-1$ //$NON-NLS-2$
        add(copyButton, new CC().alignX("right")); //$NON-NLS-1$

        // The panel starts collapsed.
        refreshDetail(false);
    }

    public static void showErrorDialog(final Component parent, final String title, final String msg, final Throwable throwable, boolean showErrorMessage) {

        String safeTitle = title;

        // A null title falls back to the generic error title.
        if (title == null) {
            safeTitle = Messages.getString("Error.title.error"); //$NON-NLS-1$
        }

        ErrorPanel errorPanel = new ErrorPanel(msg, throwable, showErrorMessage);

        JOptionPane op = new JOptionPane(errorPanel, JOptionPane.ERROR_MESSAGE);

        RflowOptionPane.showDialog(op, parent, safeTitle, true);
    }

    /**
     * エラーの詳細を表示するかどうか
     */
    private void refreshDetail(final boolean isShow) {

        if (isShow == false) {
            detailButton.setText(Messages.getString("Message.detail") + " >>"); //$NON-NLS-1$ //$NON-NLS-2$
            stackTracePane.setVisible(false);
            copyButton.setVisible(false);

        } else {
            detailButton.setText(Messages.getString("Message.detail") + " <<"); //$NON-NLS-1$ //$NON-NLS-2$
            stackTracePane.setVisible(true);
            copyButton.setVisible(true);
        }

        // 親ウィンドウのサイズを変更する。
        Window w = SwingUtilities.windowForComponent(stackTracePane);
        if (w != null) {
            w.pack();
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        if (e.getSource() == detailButton) {
            // The current visibility decides which way the toggle goes, so no extra flag is kept.
            refreshDetail(!stackTracePane.isVisible());
        } else if (e.getSource() == copyButton) {
            // The viewport's view is the text area made in the constructor, and this cast relies
            // on that.
            UIUtility.copyToClipboard(((JTextArea)stackTracePane.getViewport().getView()).getText());
        }
    }
}
