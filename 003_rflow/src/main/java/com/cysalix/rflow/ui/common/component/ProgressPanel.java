/*
 * Runs a SwingWorker and shows a progress dialog only if the work is still running after 500 ms.
 * The panel inside the dialog listens to the worker's property changes: progress moves the bar, a
 * DONE state closes the dialog and the message property sets the label, while its Cancel button
 * cancels the worker. runWithDialogHandleError wraps this, waits for the result and turns a
 * failure into an error dialog.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 *
 * 작업의 진행 상황을 표시하는 패널.
 *
 */
public class ProgressPanel extends JPanel implements ActionListener, PropertyChangeListener {
    /**
     * Property name a worker can fire with firePropertyChange to set the label text.
     */
    public static final String MESSAGE = "message";

    private JLabel label;
    private JProgressBar progressBar;
    private JButton cancel;
    private SwingWorker<?, ?> worker;
    private JDialog dialog;

    public ProgressPanel(SwingWorker<?, ?> worker, BoundedRangeModel progressModel) {
        this.worker = worker;
        // A single space keeps the label's height until a message arrives.
        label = new JLabel(" ");
        progressBar = new JProgressBar();
        // Without a model the bar only animates; with one it shows the model's value as a
        // percentage.
        if (progressModel == null) {
            progressBar.setIndeterminate(true);
        }
        else {
            progressBar.setModel(progressModel);
            progressBar.setStringPainted(true);
        }
        cancel = new JButton(Messages.getString("Button.cancel"), Icons.getIcon("16/stop.png"));
        cancel.addActionListener(this);

        setLayout(new MigLayout(new LC().fill().insetsAll("10")));
        add(label, new CC().width("min:400:400").wrap());
        add(progressBar, new CC().alignX("center").growX().wrap());
        add(cancel, new CC().alignX("center"));
    }

    public static boolean runWithDialogHandleError(Component parent, String title, SwingWorker<?, ?> worker, boolean showOnlyNow, BoundedRangeModel rangeModel) {
        Cursor old = parent.getCursor();
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // On the event dispatch thread the dialog is forced modal, so runWithDialog returns
            // only once the worker is done or cancelled; on other threads the get call below
            // blocks instead.
            runWithDialog(parent, title, worker, showOnlyNow || SwingUtilities.isEventDispatchThread(), rangeModel);
            // Checked first because get on a cancelled worker throws CancellationException.
            if (worker.isCancelled()) {
                return false;
            }
            // 예외 발생시 여기에서 ExecutionException 발생.
            worker.get();
        }
        catch (Exception e) {
            // Unwraps the worker's own exception from ExecutionException so the error dialog shows
            // the real cause.
            Throwable t = e;
            if (e instanceof ExecutionException) {
                t = e.getCause();
            }
            UIUtility.showErrorDialog(parent, t);
            return false;
        }
        finally {
            parent.setCursor(old);
        }
        return true;
    }

    public static void runWithDialog(final Component parent, final String title, final SwingWorker<?, ?> worker, final boolean showOnlyNow, final BoundedRangeModel rangeModel) {
        worker.execute();
        if (showOnlyNow) {
            // start the progress dialog, but only after a delay so do not bother
            // popping one if the load finishes quickly
            try {
                // Waits up to 500 ms; a timeout or a failure of the worker is ignored here and
                // left to the caller, and showDialog skips the dialog if the worker has already
                // finished.
                worker.get(500L, TimeUnit.MILLISECONDS);
            }
            catch (Exception e) {
            }
            showDialog(parent, title, worker, showOnlyNow, rangeModel);
        }
        else {
            // Single-shot Swing timer that fires on the event dispatch thread after 500 ms and
            // shows a non-modal dialog if the worker is still running.
            Timer loadingTimer = new Timer(500, new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showDialog(parent, title, worker, showOnlyNow, rangeModel);
                }
            });
            loadingTimer.setRepeats(false);
            loadingTimer.start();
        }
    }

    private static void showDialog(Component parent, String title, SwingWorker<?, ?> worker, boolean modal, BoundedRangeModel rangeModel) {
        if (worker.isDone()) {
            return;
        }

        if (title == null)
            title = Messages.getString("Message.progress");
        Window w = (parent == null ? null : SwingUtilities.windowForComponent(parent));
        final JDialog dialog = new JDialog(w, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        // The window's close button does nothing; only Cancel or completion disposes the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        final ProgressPanel panel = new ProgressPanel(worker, rangeModel);
        panel.dialog = dialog;
        // The dialog is set first and the listener is added before the second isDone check: a
        // worker that finishes after this fires DONE and closes the dialog, and one that finished
        // before is caught by that check.
        worker.addPropertyChangeListener(panel);

        dialog.setLayout(new BorderLayout());
        dialog.add(panel, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(w);
        // if we were cancelled right after the race condition for the
        // time delay
        if (worker.isDone()) {
            return;
        }
        dialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        if (dialog != null) {
            // cancel(true) interrupts the worker's thread if it is running.
            worker.cancel(true);
            dialog.dispose();
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String pName = evt.getPropertyName();
        if ("progress".equals(pName)) {
            // SwingWorker progress runs from 0 to 100; with a supplied model this writes into that
            // model.
            progressBar.setValue(worker.getProgress());
        }
        else if ("state".equals(pName)) {
            if (worker.getState() == SwingWorker.StateValue.DONE) {
                if (dialog != null) {
                    dialog.dispose();
                }
            }
        }
        else if (MESSAGE.equals(pName)) {
            label.setText(evt.getNewValue().toString());
        }
    }
}
