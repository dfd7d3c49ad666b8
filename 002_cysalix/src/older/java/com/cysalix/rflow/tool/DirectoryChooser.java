/*
 * Asks the user for an existing directory through a modal dialog with a path text field, a browse
 * button and OK/Cancel buttons. chooseDirectory builds the chooser, blocks while the dialog is
 * shown, then returns the directory field. The OK listener sets that field only when the typed
 * path exists and is a directory; the cancel listener clears it. The field starts null, so closing
 * the window without using either button also yields null.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Constants;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.FileChooserUtility;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DirectoryChooser {
    
    private JDialog dialog;
    private File directory = null;
    
    /**
     * parent must be a Dialog or a Frame; any other Window fails the Frame cast.
     */
    private DirectoryChooser(final Window parent, String title, File defaultValue) {
        if(parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, title, true);
        } else {
            dialog = new JDialog((Frame)parent, title, true);
        }
        
        dialog.getContentPane().setLayout(new BorderLayout());
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        int sp = 10;
        panel.setBorder(new EmptyBorder(sp, sp, sp, sp));
        
        String defaultText = "";
        // With no default the field starts with the empty string; otherwise the absolute path is
        // passed through replaceFileSepR2System before it is shown.
        if(defaultValue != null) defaultText = defaultValue.getAbsolutePath();
        final JTextField directoryInput = new RflowTextField(
                Constants.replaceFileSepR2System(defaultText));
        
        JButton ref = new JButton("...");
        ref.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Opens the chooser at whatever is currently typed; a null return means
                        // nothing was picked, so the text stays as it was.
                        File file = FileChooserUtility.chooseDir(dialog, new File(directoryInput.getText()));
                        if(file == null) return;
                        directoryInput.setText(file.getAbsolutePath());
                    }
        });
        
        Box inputBox = Box.createHorizontalBox();
        // The row may widen without limit but its height stays 20, so the box layout stretches it
        // horizontally only.
        inputBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        inputBox.setPreferredSize(new Dimension(400, 20));
        inputBox.add(directoryInput);
        inputBox.add(ref);
        
        ActionListener okAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File d = new File(directoryInput.getText());
                // For an invalid path the error box is shown and the dialog stays open with
                // directory unchanged, so the user can correct the text and try again.
                if(!d.exists() || !d.isDirectory()) {
                    JOptionPane.showMessageDialog(parent,
                            Messages.getString("Error.invalid_workingdir"),
                            Messages.getString("Error.title.error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                directory = d;
                dialog.dispose();
            }
        };
        
        ActionListener cancelAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                directory = null;
                dialog.dispose();
            }
        };
        
        final ButtonPanel buttonPanel = new ButtonPanel(okAction, cancelAction);
        
        panel.add(inputBox);
        panel.add(Box.createVerticalStrut(10));
        panel.add(buttonPanel);
        
        directoryInput.addKeyListener(new KeyAdapter() {
           @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter only moves focus to the first button of the panel; it does not run the
                    // OK action by itself.
                    buttonPanel.getFirstButton().requestFocus();
                }
            } 
        });
        
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    public static File chooseDirectory(Window parent, String title, File defaultValue) {
        DirectoryChooser chooser = new DirectoryChooser(parent, title, defaultValue);
        chooser.dialog.setVisible(true);
        // Usually already disposed by a button listener; disposing again does no harm and also
        // covers a window closed from its frame.
        chooser.dialog.dispose();
        return chooser.directory;
    }
    
}
