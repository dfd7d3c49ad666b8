/*
 * Hosts an R script editor bound to the value map's script key, and passes tasks from its text
 * area to the operation executor stored on the widget tree root. The text area uses this view as
 * its task runner, so accept forwards each task to the executor when one exists. An own toolbar is
 * built only when the devel UI node window setting is "dialog", while configureToolbar adds the
 * text area's run button to a toolbar supplied by the caller.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.RScript;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.keyvalue.RTextKeyWidget;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.ToolbarSupport;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class RScriptDialogView
    extends View
    implements Consumer<Task>, ToolbarSupport {

    /**
     * Null when the root has no executor property; accept and the Run action then do nothing.
     */
    private OpExecutor executor;
    private RCodingTextArea textArea;

    @Override
    public void accept(Task t) {
        if (executor != null) {
            executor.run(t);
        }
    }

    @Override
    public void configureToolbar(JToolBar toolbar) {
        // Looked up by key in the text area's action map, the same key the constructor uses for
        // its own toolbar.
        Action action = textArea.getActionMap().get("CodingTextArea.RUN");
        JButton btn = new JButton(action);
        btn.setFocusable(false);
        toolbar.add(btn);
    }

    public RScriptDialogView(ValueMap data, WidgetNode root) {
        // Read before the editor is built so that the Run action below can depend on it.
        this.executor = (OpExecutor)root.getRoot().getProperty(OpExecutor.PROPERTY_EXECUTOR);

        RTextKeyWidget rText = (RTextKeyWidget)WidgetFactory.getInstance().create(data, new KeyWidgetNode(RScript.KEY_SCRIPT));
        this.textArea  = rText.getTextArea();
        // Without this, tasks started from the text area would not reach accept and the executor.
        textArea.setTaskRunner(this);

        add(rText, BorderLayout.CENTER);

        if (Rflow.develSettings().getValue(DevelSettings.UINODE_WINDOW).equals("dialog")) {
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            if (executor != null) {
                // The Run button is added only when an executor exists; the text area's run button
                // is always added.
                toolbar.add(createToolBarButton(new Run()));
            }
            toolbar.add(createToolBarButton(textArea.getActionMap().get("CodingTextArea.RUN")));
            add(toolbar, BorderLayout.NORTH);
        }
    }

    private JButton createToolBarButton(Action a) {
        final JButton btn = new JButton(a);
        // Non-focusable, so clicking the button does not take keyboard focus away from the editor.
        btn.setFocusable(false);
        return btn;
    }

    private class Run extends LoggableAction {

        public Run() {
            putValue(NAME, Messages.getString("Action.run"));
            putValue(SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
        }

        @Override
        public void action(ActionEvent e) {
            if (executor != null) {
                // Calls the executor's no-argument run, unlike accept, which passes a specific
                // task.
                executor.run();
            }
        }
    }
}
