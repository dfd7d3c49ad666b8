/*
 * Wraps a dialog holding a label, an indeterminate progress bar and a cancel button. Pressing
 * cancel never closes anything itself: it only sets a flag on the outer monitor, which the running
 * work is expected to poll through isCanceled. Callers construct the monitor, open it, update the
 * label as work proceeds and finally call close. After close the inner dialog reference is null,
 * and open then does nothing. The canceled flag lives in the outer class and is shared with the
 * button listener created inside the inner dialog.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.resource.Messages;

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
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * 進捗管理を行うクラス.
 * 
 */
public class ProgressMonitor {

    /**
     * 進捗表示用Dialog.
     * 
     */
    private class ProgressDialog extends JDialog {

        /** ラベル */
        private JLabel label;
        /** プログレスバー */
        private JProgressBar progressBar;

        /**
         * @param owner
         *            親ウィンドウ
         * @param title
         *            タイトル
         */
        public ProgressDialog(Dialog owner, String title, boolean modal)
                throws HeadlessException {
            super(owner, title, modal);
            init();
        }

        /**
         * @param owner
         *            親ウィンドウ
         * @param title
         *            タイトル
         */
        public ProgressDialog(Frame owner, String title, boolean modal)
                throws HeadlessException {
            super(owner, title, modal);
            init();
        }

        /**
         * ダイアログを初期化する.
         */
        private void init() {
            // The window's close box is ignored, so the dialog only goes away through close; the
            // user's way out is the cancel button, which merely flags cancellation.
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            getContentPane().setLayout(new BorderLayout());

            label = new JLabel(" ");
            Box labelBox = Box.createHorizontalBox();
            labelBox.add(label);
            labelBox.add(Box.createHorizontalGlue());

            progressBar = new JProgressBar();
            // Indeterminate mode, because no amount of progress is ever reported here; only the
            // label text changes.
            progressBar.setIndeterminate(true);
            progressBar.setPreferredSize(new Dimension(200, 20));
            progressBar.setMaximumSize(progressBar.getPreferredSize());

            JButton cancelButton = new JButton(Messages
                    .getString("Button.cancel"));
            cancelButton.setPreferredSize(new Dimension(100, 20));
            cancelButton.setMaximumSize(cancelButton.getPreferredSize());
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Writes the outer monitor's flag and does nothing else, so the worker must
                    // notice isCanceled and call close itself.
                    canceled = true;
                }
            });
            Box buttonBox = Box.createHorizontalBox();
            buttonBox.add(Box.createHorizontalGlue());
            buttonBox.add(cancelButton);
            buttonBox.add(Box.createHorizontalGlue());

            Box mainBox = Box.createVerticalBox();
            mainBox.setBorder(new EmptyBorder(10, 10, 10, 10));
            mainBox.add(labelBox);
            mainBox.add(Box.createVerticalStrut(5));
            mainBox.add(progressBar);
            mainBox.add(Box.createVerticalStrut(10));
            mainBox.add(buttonBox);
            getContentPane().add(mainBox);
            pack();

            // The owner is set by the constructor, so the dialog is centred over the window passed
            // to the monitor.
            setLocationRelativeTo(getOwner());

            setResizable(false);
        }

        /**
         * ラベルのテキストを変更する.
         */
        public void setLabelText(String s) {
            label.setText(s);
        }

    }

    /** 進捗表示用ダイアログ */
    private ProgressDialog dialog;
    private boolean canceled;

    public ProgressMonitor(Dialog owner, String title, boolean modal)
            throws HeadlessException {
        dialog = new ProgressDialog(owner, title, modal);
    }

    public ProgressMonitor(Frame owner, String title, boolean modal)
            throws HeadlessException {
        dialog = new ProgressDialog(owner, title, modal);
    }

    /**
     * 進捗表示Dialogを開く.
     */
    public void open() {
        if (dialog != null) {
            // For a modal monitor this call blocks the calling thread until the dialog is
            // disposed, so close has to come from other code, such as a worker or an event
            // callback.
            dialog.setVisible(true);
        }
    }

    /** 進捗表示Dialogを閉じる */
    public void close() {
        // Disposing also releases a modal open that is still blocked; the reference is then
        // dropped, so a later open does nothing.
        dialog.dispose();
        dialog = null;
    }

    /** 進捗表示がキャンセルされたか */
    public boolean isCanceled() {
        // Once set true by the cancel button, the flag stays true, because nothing resets it.
        return canceled;
    }

    /**
     * ラベルのテキストを変更する.
     */
    public void setLabelText(String s) {
        dialog.setLabelText(s);
    }
}
