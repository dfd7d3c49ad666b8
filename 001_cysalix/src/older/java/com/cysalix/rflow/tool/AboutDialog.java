package com.cysalix.rflow.tool;

import com.cysalix.rflow.ImageResource;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * "該当バージョンについて"ダイアログ
 */
public class AboutDialog extends JDialog {

    public AboutDialog(Dialog owner) throws HeadlessException {
        super(owner);
        init();
    }

    public AboutDialog(Frame owner) throws HeadlessException {
        super(owner);
        init();
    }

    private void init() {
        setTitle("R AnalyticFlowについて");
        // Not resizable, so the window keeps the size pack computes.
        setResizable(false);
        JLabel label = new JLabel(ImageResource.SPLASH);
        // Text starting with <html> is rendered as HTML by JLabel, so <br> breaks lines and <b>
        // sets the first line in bold.
        JLabel version = new JLabel(
                "<html>" +
                "<b>R AnalyticFlow version 0.2.0 (Preview Edition)</b><br>" +
                "<br>" +
                "Copyright (c) 2007, Example Labs Ltd. and other licensors. All rights reserved.<br>" +
                "R AnalyticFlow and the R AnalyticFlow logos are trademarks of Example Labs Ltd.<br>" +
                "See license.txt for detailed conditions about the programs and other trademarks.</html>",
                SwingConstants.LEFT);
        version.setBorder(new EmptyBorder(10,15,0,0));
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Equal maximum and preferred sizes stop the box layout from widening the button across
        // the row.
        ok.setMaximumSize(new Dimension(100, 22));
        ok.setPreferredSize(new Dimension(100, 22));
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setBorder(new EmptyBorder(10,10,10,10));
        // Glue on both sides shares the spare width equally, which centres the button.
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(ok);
        buttonBox.add(Box.createHorizontalGlue());

        Box box = Box.createVerticalBox();
        box.add(label);
        box.add(Box.createVerticalStrut(5));
        box.add(version);
        box.add(Box.createVerticalStrut(5));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(box, BorderLayout.CENTER);
        getContentPane().add(buttonBox, BorderLayout.SOUTH);

        pack();
    }

}
