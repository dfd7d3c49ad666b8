/*
 * Wraps a content component in a panel with a right-aligned row of action buttons, shown either as
 * a tab or in a JDialog. The content comes from the constructor argument or from createComponent,
 * and is added together with the buttons when the lazy loader calls loadContent. Each button
 * action passes itself to buttonPressed, which tells OK from Cancel by the action command key.
 * close disposes the dialog if createDialog made one and otherwise closes the tab. Subclasses
 * change the buttons by overriding createButtonActions and react to OK by overriding
 * buttonPressed.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class OptionView extends LazyLoadView {

    private static final String OK = "OK";
    private static final String CANCEL = "CANCEL";

    /**
     * Holds the dialog made by createDialog, or null when the view is shown as a tab; close uses
     * it to choose between disposing the dialog and closing the tab.
     */
    private JDialog dialog;

    /**
     * Content shown in the centre; if it is null when content loads, createComponent supplies it.
     */
    protected JComponent component;

    protected OptionView() {
        this(null);
    }

    public OptionView(JComponent pane) {
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));
        this.component = pane;
    }

    @Override
    protected void loadContent() {
        // A view built with no component must override createComponent, or loading fails with the
        // default exception.
        if (component == null) {
            component = createComponent();
        }
        if (component != null) {
            add(component, BorderLayout.CENTER);
        }
        // The button row is added even when there is no content component.
        add(createButtons(), BorderLayout.SOUTH);
    }

    protected JComponent createComponent() {
        throw new RuntimeException("Must override this method.");
    }

    protected JComponent createButtons() {
        // Create buttons
        JPanel p = new JPanel(new MigLayout("insets 10 0 0 0, fill, nogrid, alignx right"));
        String buttonConstraints = "w 120, alignx right";
        // Each action gets its own fixed-width button; a subclass that returns more actions gets
        // more buttons in the same row.
        for (Action a : createButtonActions()) {
            p.add(new JButton(a), buttonConstraints);
        }

        return p;
    }

    /**
     * Default buttons are OK then Cancel, in that order from left to right.
     */
    protected Action[] createButtonActions() {
        List<Action> actions = new ArrayList<>();

        actions.add(new OkAction());
        actions.add(new CancelAction());

        return actions.toArray(new Action[0]);
    }

    protected class OkAction extends AbstractAction {
        public OkAction() {
            putValue(Action.NAME, Messages.getString("Button.ok"));
            putValue(Action.SMALL_ICON, Icons.getIcon("16/tick.png"));
            putValue(Action.ACTION_COMMAND_KEY, OK);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            buttonPressed(this);
        }
    }

    protected class CancelAction extends AbstractAction {
        public CancelAction() {
            putValue(Action.NAME, Messages.getString("Button.cancel"));
            putValue(Action.SMALL_ICON, Icons.getIcon("16/cross.png"));
            putValue(Action.ACTION_COMMAND_KEY, CANCEL);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            buttonPressed(this);
        }
    }

    /**
     * Only Cancel is handled here; OK does nothing unless a subclass overrides this method.
     */
    protected void buttonPressed(Action action) {
        if (CANCEL.equals(action.getValue(Action.ACTION_COMMAND_KEY))) {
            close();
        }
    }

    /**
     * Clearing the field after dispose lets a later createDialog build a new dialog.
     */
    protected void close() {
        if (dialog == null) {
            closeTab();
        } else {
            dialog.dispose();
            dialog = null;
        }
    }

    public JDialog createDialog(Component parent, String title, boolean modal, Dimension dialogSize) {
        // A parent that is already a window is used as is; any other component is resolved to the
        // window that contains it.
        Window w = (parent instanceof Window) ? (Window) parent : SwingUtilities.windowForComponent(parent);
        return createDialog(w, title, modal, dialogSize);
    }

    public JDialog createDialog(Window parent, String title, boolean modal, Dimension dialogSize) {
        // An existing dialog is returned unchanged, so the title, modality and size of later calls
        // are ignored.
        if (dialog != null) {
            return dialog;
        }

        // Create dialog
        dialog = new JDialog(parent, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(this);
        // With no size given, the dialog is packed to the preferred size of its content.
        if (dialogSize == null) {
            dialog.pack();
        } else {
            dialog.setSize(dialogSize);
        }
        dialog.setLocationRelativeTo(parent);

        return dialog;
    }

    /**
     * Shows the existing dialog if there is one, otherwise builds it first; for a modal dialog
     * setVisible blocks until the dialog closes.
     */
    public void showDialog(Component parent, String title, boolean modal, Dimension dialogSize) {
        if (dialog != null) {
            dialog.setVisible(true);
            return;
        }

        createDialog(parent, title, modal, dialogSize);

        // Show dialog
        dialog.setVisible(true);
    }

}
