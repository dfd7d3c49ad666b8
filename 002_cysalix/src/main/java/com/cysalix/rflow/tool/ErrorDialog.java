/*
 * Shows a modal dialog with a caller-supplied message above the full stack trace of a throwable.
 * The trace is printed into a StringWriter and placed in a read-only, scrollable text area. The
 * static show method builds the dialog, blocks while it is visible, then disposes it.
 */
package com.cysalix.rflow.tool;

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

public class ErrorDialog extends JDialog {

    public static void show(Frame parent, String message, Throwable e) {
        ErrorDialog dialog = new ErrorDialog(parent, message, e);
        dialog.setVisible(true);
        // Reached only after the user closes the dialog, because setVisible(true) on a modal
        // dialog blocks until then; dispose releases the window's native resources.
        dialog.dispose();
    }
    
    private ErrorDialog(Frame parent, String message, Throwable e) {
        super(parent, true);
        setTitle(Messages.getString("Error.title.error"));
        JLabel label = new JLabel(message);
        Box labelBox = Box.createHorizontalBox();
        labelBox.add(label);
        labelBox.add(Box.createHorizontalGlue());
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        // e must not be null; printStackTrace writes the whole trace, causes included, into sw.
        e.printStackTrace(writer);
        writer.close();
        JTextArea area = new JTextArea();
        area.setText(sw.toString());
        area.setEditable(false);
        // The fixed size of the scroll pane keeps long traces from enlarging the dialog.
        JScrollPane scrollPane = new JScrollPane(area);
        scrollPane.setPreferredSize(new Dimension(400, 100));
        area.setMaximumSize(area.getPreferredSize());
        Box box = Box.createVerticalBox();
        box.setBorder(new EmptyBorder(10, 10, 10, 10));
        box.add(labelBox);
        box.add(Box.createVerticalStrut(10));
        box.add(scrollPane);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(box);
        pack();
        setLocationRelativeTo(parent);
    }

}
