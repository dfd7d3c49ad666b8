/*
 * Shows a modal dialog with a text field, a "..." button that opens a directory-only JFileChooser,
 * and OK and Cancel buttons, then hands the chosen path back. chooseDirectory builds the dialog
 * and blocks in setVisible until a button disposes it. The OK listener stores the field's text in
 * the shared directory field, Cancel stores null, and chooseDirectory returns whatever was stored.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Constants;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DirectoryChooser {
    
    /**
     * Read by chooseDirectory after the modal dialog closes; it stays null unless OK was pressed,
     * so closing the window from its title bar also yields null.
     */
    private String directory = null;

    private JDialog dialog;

    private DirectoryChooser(Window parent, String title, String defaultValue) {
        // --- component setup
        if (parent instanceof Dialog)
            dialog = new JDialog((Dialog)parent, title, true);
        else
            dialog = new JDialog((Frame)parent, title, true);
        dialog.getContentPane().setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        int sp = 10;
        panel.setBorder(new EmptyBorder(sp, sp, sp, sp));
        // The field starts with the default value after Constants.replaceRSep2SystemSep; it is
        // final so the anonymous listeners can read it.
        final JTextField directoryInput = new JTextField(Constants.replaceRSep2SystemSep(defaultValue));
        JButton ref = new JButton("...");
        ref.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                // ディレクトリ選択専用にする
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // show chooser
                File dir = new File(directoryInput.getText());
                // The chooser opens in the typed directory only when that text names an existing
                // directory; otherwise it keeps JFileChooser's own starting folder.
                if (dir.isDirectory())
                    chooser.setCurrentDirectory(dir);
                int ret = chooser.showOpenDialog(dialog);
                // キャンセルが選択された場合、何もせずに終了する
                if (ret != JFileChooser.APPROVE_OPTION) return;
                File file = chooser.getSelectedFile();
                // replace source
                directoryInput.setText(file.getAbsolutePath());
            }
        });
        // create Box that includes input field and choose button
        Box inputBox = Box.createHorizontalBox();
        // The height cap of 20 pixels keeps the vertical BoxLayout from stretching this row when
        // the dialog grows taller.
        inputBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        inputBox.setPreferredSize(new Dimension(400, 20));
        inputBox.add(directoryInput);
        inputBox.add(ref);
        // the buttonPanel's actions
        ActionListener okAction = new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Whatever is in the field becomes the result, typed or picked, after passing
                // through Constants.replaceFileSeparator.
                directory = Constants.replaceFileSeparator(directoryInput.getText());
                dialog.dispose();
            }
        };
        ActionListener cancelAction = new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                directory = null;
                dialog.dispose();
            }
        };

        ButtonPanel buttonPanel = new ButtonPanel(okAction, cancelAction);

        // add components on panel
        panel.add(inputBox);
        panel.add(Box.createVerticalStrut(10));
        panel.add(buttonPanel);
        // add panel on content pane
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    /**
     * ディレクトリ選択ダイアログを表示する
     * @return 選択されたディレクトリ。キャンセル時はnullを返す。
     */
    public static String chooseDirectory(Window parent, String title, String defaultValue) {
        DirectoryChooser chooser 
            = new DirectoryChooser(parent, title, defaultValue);
        // The dialog is modal, so this returns only after OK, Cancel or the close button has ended
        // it.
        chooser.dialog.setVisible(true);
        // Disposing here also releases the window when only the title-bar close button hid it and
        // neither listener ran.
        chooser.dialog.dispose();
        return chooser.directory;
    }

}
