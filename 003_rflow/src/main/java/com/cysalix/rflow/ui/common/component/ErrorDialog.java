/*
 * Shows a throwable's stack trace in a modal dialog. The given title becomes a label above a
 * read-only, scrolling text area, while the window title comes from the message bundle. show
 * builds the dialog, blocks until the user closes it, then disposes it.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 *
 * スロウされた例外のスタックトレースをダイアログで表示するクラス。
 *
 */
public class ErrorDialog extends JDialog {

    /**
     * スロウされた例外のスタックトレースをダイアログで表示する
     * @param title
     * @param t
     */
    public static void show(final Frame parent, final String title, final Throwable t) {
        ErrorDialog dialog = new ErrorDialog(parent, title, t);
        dialog.setVisible(true);
        // The dialog is modal, so setVisible returns only after it closes, and disposing then
        // releases its native resources.
        dialog.dispose();
    }

    /**
     * スロウされた例外のスタックトレースをダイヤログで表示する
     */
    @SuppressWarnings("nls")
    private ErrorDialog(final Frame parent, final String title, Throwable t) {

        super(parent, true);

        setTitle(Messages.getString("Error.title.error"));

        JLabel labelError = new JLabel(title);
        Box header = Box.createHorizontalBox();
        header.add(labelError);
        header.add(Box.createHorizontalGlue());

        StringWriter writer = new StringWriter();
        PrintWriter p = new PrintWriter(writer);
        // The trace is printed into a string buffer, so t must not be null.
        t.printStackTrace(p);
        p.close();

        JTextArea text = new JTextArea();
        text.setText(writer.toString());
        text.setEditable(false);
        // The fixed 400 by 100 preferred size of the scroll pane keeps a long trace from growing
        // the dialog; the scroll pane shows the rest.
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(400, 100));
        // Capping the maximum at the preferred size stops the vertical Box from stretching the
        // pane when the dialog is resized.
        scroll.setMaximumSize(scroll.getPreferredSize());

        Box box = Box.createVerticalBox();
        box.setBorder(new EmptyBorder(10,10,10,10));
        box.add(header);
        box.add(Box.createVerticalStrut(10));
        box.add(scroll);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(box);
        // pack sizes the dialog first, so centring on the parent uses its final size; a null
        // parent centres it on the screen.
        pack();

        // layout dialog location
        setLocationRelativeTo(parent);
    }
}
