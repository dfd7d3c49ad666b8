/*
 * Provides the shared Swing view behind preview and result panes: a toolbar with a refresh/stop
 * action, an auto-refresh toggle and a row-count field, plus an error panel that can collapse. A
 * run clears the error, asks the subclass for an identifier, checks the model's validation and
 * then hands the identifier to the subclass, sending any failure to the executor. Task events from
 * the executor switch the refresh button between refresh and stop. Once a task is done, they also
 * set the tab icon, title and error text. Editing the row count, or switching auto-refresh on,
 * triggers a refresh.
 */
package com.cysalix.rflow.ui.app.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.CompoundValueError;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.core.task.TaskEventHandler;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.internal.utils.SubstanceColorSchemeUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceImageCreator;
import org.pushingpixels.substance.internal.utils.SubstanceSizeUtils;

/**
 * E is whatever a subclass builds in createRunIdentifier and gets back in checkIdentifier and
 * run(E, PreviewOption), so one run passes the same value through all three steps.
 */
public abstract class AbstractPreviewView<E> extends View implements Preview, HierarchyListener, TaskEventHandler {

    private static final Icon PREVIEW_ICON = Icons.getIcon("16/page_white_magnify.png");
    private static final Icon RESULT_ICON = Icons.getIcon("16/resultset_next.png");
    private static final Icon PREVIEW_ERROR_ICON = Icons.getOverlaidIcon(PREVIEW_ICON, "16/cancel.png");
    private static final Icon RESULT_ERROR_ICON = Icons.getOverlaidIcon(RESULT_ICON, "16/cancel.png");

    protected static final String ACTION_REFRESH = "ACTION_REFRESH";

    private Operation model;
    /**
     * Current preview settings; its number is what the size field in PreviewSettingsPanel shows at
     * start, and that panel replaces the whole object when the number changes.
     */
    private PreviewOption previewOption = new PreviewOption(100);

    protected JToggleButton autoRefresh;
    protected JToolBar toolBar;
    protected ErrorPanel errorPanel;
    private WidgetNode node;
    protected OpExecutor executor;
    /**
     * Last task reported as done by taskStateChanged; it drives the tab icon, title and error
     * text.
     */
    private Task resultTask;
    /**
     * Kept so setErrorMessage can skip work when the same message is set again.
     */
    private String errorMessage;

    public AbstractPreviewView(Operation model, WidgetNode node) {
        this.model = model;
        this.node = node;
        boolean preview = isPreviewRunEnabled();
        setTitle(preview ? Messages.getString("View.preview") : Messages.getString("View.result"));
        setIcon(preview ? PREVIEW_ICON : RESULT_ICON);
        setIconToolTip(getTitle());

        // Registered before the toolbar is built, because configureToolBar and setRunning look the
        // action up in the action map by this key.
        getActionMap().put(ACTION_REFRESH, new RefreshAction());

        toolBar = createToolBar();
        configureToolBar();
        errorPanel = new ErrorPanel();
        errorPanel.setVisible(false);

        addHierarchyListener(this);

        // The executor comes from the root node and can be null. Only a non-null executor gets
        // this view as a task event handler, and wasError() calls it without a null
        // check.
        executor = (OpExecutor) node.getRoot().getProperty(OpExecutor.PROPERTY_EXECUTOR);
        if (executor != null) {
            executor.addTaskEventHandler(this);
        }
    }

    public Operation getModel() {
        return model;
    }

    public WidgetNode getWidgetNode() {
        return node;
    }

    public OpExecutor getModelExecutor() {
        return executor;
    }

    protected boolean isPreviewRunEnabled() {
        return getWidgetNode().getProperty(Preview.PREVIEW_RUN);
    }

    public void setErrorMessage(String errorMessage) {
        // Only a real change touches the panel, so repeated clears or repeats of the same text
        // cause no relayout; null hides the panel and any other text shows it.
        if (!Objects.equals(this.errorMessage, errorMessage)) {
            this.errorMessage = errorMessage;
            if (this.errorMessage == null) {
                errorPanel.setVisible(false);
            } else {
                errorPanel.setVisible(true);
                errorPanel.setText(errorMessage);
            }
            // Showing or hiding the panel changes the layout, so the view is revalidated as well
            // as repainted.
            revalidate();
            repaint();
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setResultTask(Task task) {
        resultTask = task;
        // The icon, title and error panel are updated later through UIUtility.invokeLater rather
        // than in this call.
        UIUtility.invokeLater(new Runnable() {
            @Override
            public void run() {
                boolean preview = resultTask.isPreview();
                if (preview) {
                    setIcon(resultTask.isError() ? PREVIEW_ERROR_ICON : PREVIEW_ICON);
                } else {
                    setIcon(resultTask.isError() ? RESULT_ERROR_ICON : RESULT_ICON);
                }
                String title = getResultName(task);
                // With no result name the tab falls back to the plain preview or result title;
                // otherwise a preview run gets the preview label added, e.g. a name "Sales"
                // becomes "Sales (" + the preview label + ")".
                if (StringUtils.isEmpty(title)) {
                    setTitle(preview ? Messages.getString("View.preview") : Messages.getString("View.result"));
                } else {
                    if (preview) {
                        title = title + " (" + Messages.getString("View.preview") + ")";
                    }
                    setTitle(title);
                }
                // An errored task shows its error description in the panel and as the icon
                // tooltip; a good task clears the panel and the tooltip goes back to the title.
                if (resultTask.isError()) {
                    setErrorMessage(resultTask.getError().getDescription());
                    setIconToolTip(getErrorMessage());
                } else {
                    setErrorMessage(null);
                    setIconToolTip(getTitle());
                }
                updateTab();
            }
        });
        repaint();
    }

    /**
     * Return the title on the tab for this preview.
     */
    protected String getResultName(Task task) {
        return null;
    }

    public Task getResultTask() {
        return resultTask;
    }

    protected abstract E createRunIdentifier(PreviewOption option) throws Exception;

    protected abstract void checkIdentifier(E identifier) throws Exception;

    protected abstract void run(E identifier, PreviewOption option) throws Exception;

    protected abstract void doApplyLastRun();

    protected JToolBar createToolBar() {
        return new JToolBar();
    }

    /**
     * The refresh button is added only when the node's REFRESH_BUTTON property is set; the
     * auto-refresh toggle and the size field are always added.
     */
    protected void configureToolBar() {
        toolBar.setFloatable(false);
        toolBar.setBorder(null);
        autoRefresh = createAutoRefreshButton();
        if (getWidgetNode().getProperty(Preview.REFRESH_BUTTON)) {
            toolBar.add(getActionMap().get(ACTION_REFRESH));
        }
        toolBar.add(autoRefresh);
        toolBar.add(new PreviewSettingsPanel());
    }

    /**
     * Hook with no default behavior; taskStateChanged calls it when a task is queued whose preview
     * option is not enabled.
     */
    protected void prepareUndo() {
    }

    @Override
    public void taskStateChanged(TaskEvent event) {
        // Queued and running both put the refresh action into its stop state. Done puts it back,
        // stops this view listening to that task and publishes the task as the result.
        if (event.isQueued()) {
            if (!event.getTask().getPreviewOption().isEnabled()) {
                prepareUndo();
            }
            setRunning(true);
        } else if (event.isRunning()) {
            setRunning(true);
        } else if (event.isDone()) {
            // Only non-preview tasks are cast to NodeModelTask and passed to runTaskFinished;
            // preview tasks skip that hook.
            if (!event.getTask().isPreview()) {
                runTaskFinished((NodeModelTask) event.getTask());
            }
            event.getTask().removeTaskEventHandler(this);
            setRunning(false);
            setResultTask(event.getTask());
        }
    }

    private void setRunning(boolean running) {
        ((RefreshAction) getActionMap().get(ACTION_REFRESH)).setRunning(running);
    }

    protected void runTaskFinished(NodeModelTask task) {
    }

    /**
     * Clears any previous error before a new run, so an earlier failure does not stay on screen
     * while the new run is going.
     */
    protected void prepareRun() {
        setErrorMessage(null);
    }

    @Override
    public void run() {
        prepareRun();
        if (executor != null) {
            executor.run();
        }
    }

    @Override
    public void refresh() {
        // When the node's PREVIEW_RUN property is off, refresh does nothing, so neither
        // auto-refresh nor the refresh button runs this view.
        if (isPreviewRunEnabled()) {
            super.refresh();
        }
    }

    @Override
    protected Object refreshWork() throws Exception {
        // Runs with the current preview option; any failure is caught inside run(PreviewOption)
        // and passed to the executor.
        run(getPreviewOption());
        return null;
    }

    /**
     * Order matters: the identifier is built first, then model validation is checked, then
     * checkIdentifier, then the subclass run. An exception at any step skips the rest and goes to
     * executor.error along with the option; with no executor it is dropped.
     */
    public void run(PreviewOption previewOption) {
        prepareRun();
        try {
            E identifier = createRunIdentifier(previewOption);
            // A validation failure becomes an exception whose message is built from the errors the
            // validation context returns for the argument 4, wrapped in a CompoundValueError.
            if (getModel().isValidationEnabled() && getModel().getValidationContext().isError() && !getModel()
                    .getValidationContext().containsNoError()) {
                List errors =
                        getModel().getValidationContext().getAllErrors(4);
                CompoundValueError compoundError = new CompoundValueError(null, errors);
                throw new Exception(compoundError.getMessage(true, true));
            }
            checkIdentifier(identifier);
            run(identifier, previewOption);
        } catch (Exception e) {
            if (executor != null) {
                executor.error(previewOption, e);
            }
        }
    }

    @Override
    public void runInPreview() {
        // Runs with PreviewOption.OFF rather than the option from the size field.
        run(PreviewOption.OFF);
    }

    @Override
    public void addChangeEventHandler(ChangeEventHandler handler) {
        getExecutor().addChangeEventHandler(handler);
    }

    @Override
    public void removeChangeEventHandler(ChangeEventHandler handler) {
        getExecutor().removeChangeEventHandler(handler);
    }

    protected PreviewOption getPreviewOption() {
        return previewOption;
    }

    protected void previewOptionChanged() {
        // Only a selected auto-refresh toggle turns an option change into a refresh; the null
        // check covers calls made before configureToolBar has created the toggle.
        if (autoRefresh != null && autoRefresh.isSelected()) {
            refresh();
        }
    }

    protected JToggleButton createAutoRefreshButton() {
        // Starts from the node's AUTO_REFRESH_DEFAULT; when the node holds an AUTO_REFRESH_KEY,
        // the value stored in settings under that key wins.
        boolean isSelected =
                node == null ? true : node.getProperty(Preview.AUTO_REFRESH_DEFAULT);
        BoolKey autoRefreshKey = (BoolKey) node.getProperty(Preview.AUTO_REFRESH_KEY);
        if (autoRefreshKey != null) {
            isSelected = Rflow.settings().getValue(autoRefreshKey);
        }
        AutoRefreshAction action = new AutoRefreshAction(autoRefreshKey);
        JToggleButton button = new JToggleButton(action);
        // The selection is set before the item listener is attached, so setting up the initial
        // state neither triggers a refresh nor writes the setting back.
        button.setSelected(isSelected);
        button.setHideActionText(true);
        // The action text is hidden on the button, so the tooltip is the only place the action
        // name shows.
        button.setToolTipText((String) action.getValue(Action.NAME));
        button.setFocusPainted(false);
        button.addItemListener(action);
        return button;
    }

    @Override
    public void setAutoRefresh(boolean value) {
        if (autoRefresh != null) {
            autoRefresh.setSelected(value);
        }
    }

    protected boolean supportsPreviewNumber() {
        return true;
    }

    protected boolean wasError() {
        Task task = executor.getLastTask();
        // True only if the executor has a last task and that task ended in error.
        if (task != null && task.isError()) {
            return true;
        }
        return false;
    }

    /**
     * Serves as both refresh and stop: while a task is queued or running, a click asks the console
     * to stop instead of starting another refresh.
     */
    protected class RefreshAction extends LoggableAction {
        private boolean running;

        public RefreshAction() {
            putValue(SMALL_ICON, Icons.getIcon("16/update.png"));
            putValue(SHORT_DESCRIPTION, Messages.getString("Action.refresh"));
        }

        @Override
        public void action(ActionEvent e) {
            if (running) {
                Rflow.getInstance().getConsole().stopIfBusy();
            } else {
                refresh();
            }
        }

        public void setRunning(boolean running) {
            // Returns early when the state is unchanged, so repeated running events from
            // taskStateChanged do not reload the icons.
            if (this.running == running) {
                return;
            }
            this.running = running;
            putValue(SMALL_ICON, Icons.getIcon(running ? "16/stop.png" : "16/update.png"));
            putValue(SHORT_DESCRIPTION, running ?
                    Messages.getString("Action.stop") :
                    Messages.getString("Action.refresh"));
        }
    }

    /**
     * The toggle's state changes reach this class through itemStateChanged, which is why action is
     * empty.
     */
    protected class AutoRefreshAction extends LoggableAction implements ItemListener {
        private BoolKey autoRefreshKey;

        public AutoRefreshAction(BoolKey autoRefreshKey) {
            this.autoRefreshKey = autoRefreshKey;
            putValue(Action.NAME, Messages.getString("Action.auto_refresh"));
            putValue(SMALL_ICON, Icons.getIcon("16/link.png"));
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            // Switching on refreshes at once; switching off only records the choice.
            if (selected) {
                refresh();
            }
            // Without a settings key the choice lasts only as long as this button.
            if (autoRefreshKey != null) {
                Rflow.settings().putValue(autoRefreshKey, selected);
            }
        }

        @Override
        public void action(ActionEvent e) {
        }
    }

    protected class PreviewSettingsPanel extends JPanel implements FocusListener, ActionListener {

        private JFormattedTextField numberField;

        public PreviewSettingsPanel() {
            NumberFormat format = NumberFormat.getIntegerInstance();
            numberField = new JFormattedTextField(format);
            numberField.setValue(getPreviewOption().getNumber());
            numberField.addFocusListener(this);
            numberField.addActionListener(this);
            numberField.setToolTipText(Messages.getString("Message.size"));

            setLayout(new MigLayout("insets 0, fillx"));
            add(numberField, "hmin 20, growx");
        }

        /**
         * Builds a new option from the field's committed value and reports a change only when it
         * differs from the current one, so confirming the same number does not refresh again.
         */
        private void refreshPreviewOption() {
            Long number = (Long) numberField.getValue();
            PreviewOption newValue = new PreviewOption(number);
            if (!previewOption.equals(newValue)) {
                previewOption = newValue;
                previewOptionChanged();
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Deferred so the value is read after the formatted field's own focus-lost handling
            // has committed or reverted the edit.
            SwingUtilities.invokeLater(() -> refreshPreviewOption());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            refreshPreviewOption();
        }
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        // Walks up to the top of the component tree. If any ancestor is a Window, the view stops
        // listening. Otherwise the topmost container, if it is a JComponent, gets this view stored
        // under PROPERTY_PREVIEW.
        Container parent = this;
        while (parent.getParent() != null) {
            parent = parent.getParent();
            if (parent instanceof Window) {
                removeHierarchyListener(this);
                return;
            }
        }
        if (parent instanceof JComponent) {
            ((JComponent) parent).putClientProperty(PROPERTY_PREVIEW, this);
        }
    }

    @Override
    protected void refreshFailed(Exception e) {
    }

    /**
     * Shows the error text below one line's height when closed, with an arrow button to open or
     * close it.
     */
    protected class ErrorPanel extends JPanel {
        private boolean closed;
        private JScrollPane scrollPane;
        private JTextArea textArea;
        private JButton toggleButton;

        public ErrorPanel() {
            setBackground(UIColor.ERROR_BACKGROUND);
            textArea = new JTextArea();
            textArea.setBackground(UIColor.ERROR_BACKGROUND);
            textArea.putClientProperty("substancelaf.colorizationFactor", 1.0);
            textArea.setEditable(false);
            textArea.setBorder(new EmptyBorder(0, 4, 0, 4));
            textArea.setLineWrap(true);

            scrollPane = new JScrollPane(textArea);
            scrollPane.setBorder(null);

            JToolBar toolBar = new JToolBar(SwingConstants.VERTICAL);
            toolBar.setFloatable(false);
            toggleButton = toolBar.add(new ToggleAction());
            toggleButton.setFocusable(false);

            setLayout(new BorderLayout());
            add(scrollPane, BorderLayout.CENTER);
            add(toolBar, BorderLayout.EAST);

            refreshClosedState();
        }

        /**
         * Trims the text and puts the caret at the start so the first line is visible. The toggle
         * button is shown only when the text wraps or breaks onto more than one line.
         */
        public void setText(String text) {
            String justText = text.trim();
            textArea.setText(justText);
            textArea.setCaretPosition(0);
            toggleButton.setVisible(textArea.getLineCount() > 1);
        }

        private class ToggleAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleClosed();
            }
        }

        private void toggleClosed() {
            closed = !closed;
            refreshClosedState();
        }

        private void refreshClosedState() {
            SubstanceColorScheme colorScheme = SubstanceColorSchemeUtilities
                    .getColorScheme(toggleButton, ComponentState.ENABLED);
            Icon arrowIcon = SubstanceImageCreator.getArrowIcon(
                    SubstanceSizeUtils.getComponentFontSize(toggleButton),
                    closed ? SwingConstants.NORTH : SwingConstants.SOUTH, colorScheme);
            toggleButton.setIcon(arrowIcon);
            // Closed height is one text line plus the vertical insets of the text area and scroll
            // pane; e.g. a 16-pixel line with the zero top and bottom borders set here gives 16.
            int height =
                    textArea.getFontMetrics(textArea.getFont()).getHeight() + textArea.getInsets().top + textArea
                            .getInsets().bottom + scrollPane.getInsets().top + scrollPane.getInsets().bottom;
            // When open, a null preferred size lets the layout size the panel from the full text.
            setPreferredSize(closed ? new Dimension(100, height) : null);
            // The whole view is revalidated because the panel's height changes the layout around
            // it.
            AbstractPreviewView.this.revalidate();
            AbstractPreviewView.this.repaint();
        }
    }
}
