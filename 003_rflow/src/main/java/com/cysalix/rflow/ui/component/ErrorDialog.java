/*
 * A modal dialog that shows a message above the full stack trace of a throwable, in a scrollable
 * read-only text area. The constructor is private, so show is the only way in. show builds the
 * dialog, blocks until the user closes it and then disposes it.
 */
package com.cysalix.rflow.ui.component;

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
  /**
   * Shows an error dialog.
   */
  public static void show(Frame owner, String message, Throwable t) {
    ErrorDialog dialog = new ErrorDialog(owner, message, t);
    dialog.setVisible(true);
    // Runs only after the dialog closes, because setVisible(true) blocks for a modal dialog.
    dialog.dispose();
  }
  
  
  private ErrorDialog(Frame owner, String message, Throwable t) {
    // The second argument makes the dialog modal, which show relies on to block.
    super(owner, true);
    
    /**
     * set up frame
     */
    setTitle(Messages.getString("Error.title.error"));
    JLabel title = new JLabel(message);
    Box text = Box.createHorizontalBox(); {
      text.add(title);
      text.add(Box.createHorizontalGlue());
    }
    
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    // t must not be null, or this throws NullPointerException before anything is shown.
    t.printStackTrace(printWriter);
    printWriter.close();
    
    JTextArea stacktrace = new JTextArea(); {
      stacktrace.setText(stringWriter.toString());
      stacktrace.setEditable(false);
      // The scroll pane gets a fixed preferred size so long traces do not stretch the dialog; it
      // shows the rest.
      stacktrace.setMaximumSize(stacktrace.getPreferredSize());
    }
    
    Box box = Box.createVerticalBox(); {
      box.setBorder(new EmptyBorder(10, 10, 10, 10));
      box.add(text);
      box.add(Box.createVerticalStrut(10));
      JScrollPane scrollPane = new JScrollPane(stacktrace);
      // A fixed 400x100 viewport keeps the dialog small; longer traces scroll inside it.
      scrollPane.setPreferredSize(new Dimension(400, 100));
      box.add(scrollPane);
    }
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(box);
    pack();
    // Centres the dialog over the owner, or on the screen when the owner is null.
    setLocationRelativeTo(owner);
  }
}
