/*
 * Asks for one line of text in a modal dialog: getText builds it, blocks in setVisible until OK or
 * Cancel disposes it, and returns the field text or null. The field starts with the given text
 * selected, so typing replaces it. An UndoManager records field edits for Ctrl+Z and Ctrl+Y. Enter
 * moves focus to the button panel instead of confirming.
 */
package com.cysalix.rflow.tool;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.undo.UndoManager;

public class TextGetter{

    private String name;
    private JDialog dialog;

    private TextGetter(Window parent,String title,String label,String orginalName){

        // A JDialog needs a Dialog or Frame owner; any other parent, including null, takes the
        // Frame cast.
        if(parent instanceof Dialog){
            dialog=new JDialog((Dialog)parent, title, true);
        }else{
            dialog=new JDialog((Frame)parent, title, true);
        }

        dialog.setTitle(title);

        // A null starting text shows an empty field.
        if(orginalName==null){
            orginalName="";
        }
        JLabel nameLabel=new JLabel(label);

        final UndoManager undoManager=new UndoManager();


        final JTextField nameField=new RflowTextField(orginalName);
        nameField.selectAll();

        // Each edit to the field's document becomes an undoable step for the key handler below.
        nameField.getDocument().addUndoableEditListener(undoManager);
        Box nameBox=Box.createHorizontalBox();

        // Fixes the row's preferred size so the label and field share 200 pixels of width.
        nameBox.setPreferredSize(new Dimension(200, 20));
        nameBox.add(nameLabel);
        nameBox.add(Box.createHorizontalStrut(5));
        nameBox.add(nameField);

        ActionListener ok = new ActionListener(){
            public void actionPerformed(ActionEvent e){
                name = nameField.getText();
                dialog.dispose();
            }
        };

        ActionListener cancel = new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Cancel sets null; closing the window another way also leaves name null, since it
                // is only set by OK.
                name = null;
                dialog.dispose();
            }
        };

        final ButtonPanel buttonPanel=new ButtonPanel(ok,cancel);
        nameField.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e) {
                // Exact comparison, so Ctrl alone triggers undo and redo and combinations such as
                // Ctrl+Shift do not.
                if(e.getModifiers()==InputEvent.CTRL_MASK){

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_Z:
                        if(undoManager.canUndo()){
                            undoManager.undo();
                        }
                        break;
                    case KeyEvent.VK_Y:
                        if(undoManager.canRedo()){
                            undoManager.redo();
                        }
                        break;
                }
                }else{
                    switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        // Enter moves focus to the panel's first button instead of closing the
                        // dialog.
                        buttonPanel.getFirstButton().requestFocus();
                        break;
                    }

                }
            }
        });

        JPanel panel=new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        int sp=10;
        panel.setBorder(new EmptyBorder(sp,sp,sp,sp));
        panel.add(nameBox);
        panel.add(Box.createVerticalStrut(10));
        panel.add(buttonPanel);
        dialog.getContentPane().add(panel);

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }


    public static String getText(Window parent,String title,String label,String orginalName){
        TextGetter getter=new TextGetter(parent, title, label, orginalName);
        // Blocks here because the dialog is modal, until one of the buttons disposes it.
        getter.dialog.setVisible(true);
        getter.dialog.dispose();
        return getter.name;
    }
}
