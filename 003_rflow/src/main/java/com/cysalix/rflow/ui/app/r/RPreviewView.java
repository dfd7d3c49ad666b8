/*
 * Previews the result of an R operation by running its R script as a command task. A layer over
 * the preview pane paints a faint "PREVIEW" watermark when the last finished task was a preview,
 * and a white veil when the model has changed since the last run or when there was an error. Model
 * change events go to the handler. With auto-refresh on they trigger a refresh, optionally delayed
 * through setRefreshDelay; otherwise the handler compares the current script with the last task's
 * script to set the changed flag. run() shows a busy spinner, and taskStateChanged stops it once
 * the task is done.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.AbstractPreviewView;
import com.cysalix.rflow.ui.common.component.BusyLayerUI;
import com.cysalix.rflow.ui.common.component.DelayedExecutor;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

@SuppressWarnings("rawtypes")
public abstract class RPreviewView
    extends AbstractPreviewView<String> {

    /**
     * True while the model's script differs from the one last computed; it controls the white veil
     * in PreviewLayerUI and is cleared when a task or command finishes.
     */
    private boolean changed;
    /**
     * Set from the last finished task's preview flag and reset to false by runTaskFinished; it
     * controls the "PREVIEW" watermark.
     */
    private boolean previewResult;
    /**
     * The same instance is added in the constructor and removed in viewDidBecomeUndisplayable, so
     * removal only works if this object is never replaced.
     */
    private Handler handler = new Handler();
    protected SwitchPanel previewPane;
    /**
     * Null means no delay, so refresh() calls the base refresh directly.
     */
    private DelayedExecutor delayedRefreshExecutor;
    /**
     * Created lazily on the first run() and reused for every later run.
     */
    private JLayer<JComponent> busyLayer;

    @SuppressWarnings("unchecked")
    public RPreviewView(ROperation model, WidgetNode root) {
        super(model, root);

        // Registers for model edits so the view can refresh or mark itself as out of date.
        model.addChangeEventHandler(handler);
        previewPane = new SwitchPanel();

        setLayout(new BorderLayout());
        // Wrapping the switch panel in a JLayer lets PreviewLayerUI paint overlays above whatever
        // component is currently shown.
        add(new JLayer<JComponent>(previewPane, new PreviewLayerUI()), BorderLayout.CENTER);
        add(errorPanel, BorderLayout.SOUTH);
    }

    /**
     * Subclasses build the R command for the given script; run(String, PreviewOption) then adds
     * error checking, no-recover and output capture.
     */
    protected abstract Command createCommand(String identifier, PreviewOption previewOpt) throws Exception;

    @Override
    public ROperation getModel() {
        return (ROperation)super.getModel();
    }

    @Override
    public void run() {
        if (busyLayer == null) {
            // The spinner panel replaces the current preview before super.run(), so it is visible
            // while the task executes; taskStateChanged stops it when the task is done.
            busyLayer = new JLayer<>(new JPanel(), new BusyLayerUI());
        }
        ((BusyLayerUI)busyLayer.getUI()).start(200);
        setPreview(busyLayer);

        super.run();
    }

    protected void setPreview(Component preview) {
        previewPane.set(preview);
    }

    protected Component getPreview() {
        return previewPane.get();
    }

    protected void setChanged(boolean changed) {
        // Repaints only on a real change, because the flag is read during painting of the overlay.
        if (this.changed == changed) {
            return;
        }
        this.changed = changed;
        previewPane.repaint();
    }

    protected void setRefreshDelay(long delay) {
        if (delay > 0) {
            // The delayed action calls the base refresh explicitly. Calling this class's refresh()
            // would route back into the executor instead of refreshing.
            delayedRefreshExecutor = new DelayedExecutor(new Runnable() {
                @Override
                public void run() {
                    RPreviewView.super.refresh();
                }
            }, delay);
        } else {
            // A zero or negative delay disables delaying, and refresh() then runs immediately.
            delayedRefreshExecutor = null;
        }
    }

    @Override
    protected String getResultName(Task task) {
        // Preview tasks take the name from the model's new item names and other tasks from the
        // task results, each only when there is exactly one. For example, two new item names fall
        // through to the base name.
        if (task.isPreview()) {
            ItemName[] inames = getModel().getNewItemNames();
            if (inames != null && inames.length == 1) {
                return inames[0].getName();
            }
        }
        else {
            @SuppressWarnings("unchecked")
            List<ItemName> results = task.getResults();
            if (results.size() == 1) {
                return results.get(0).getName();
            }
        }
        return super.getResultName(task);
    }

    @Override
    public void taskStateChanged(TaskEvent e) {
        super.taskStateChanged(e);
        // Only a finished task clears the changed flag, records whether the shown result is a
        // preview and stops the busy spinner.
        if (e.isDone()) {
            setChanged(false);
            previewResult = e.getTask().isPreview();
            if (busyLayer != null) {
                ((BusyLayerUI)busyLayer.getUI()).stop();
            }
        }
    }

    @Override
    protected void runTaskFinished(NodeModelTask n) {
        // A full run result is not a preview, so the watermark is removed.
        previewResult = false;
        setChanged(false);
    }

    @Override
    protected String createRunIdentifier(PreviewOption previewOpt) throws Exception {
        // Always builds the script with PreviewOption.OFF, whatever option is passed. This is the
        // same form the handler compares against.
        return getModel().getRScript(false, false, PreviewOption.OFF);
    }

    @Override
    protected void checkIdentifier(String identifier) throws Exception {
        // Any non-null result from the syntax check is treated as an error and reported with the
        // localized R syntax message.
        if (com.cysalix.rflow.core.app.r.base.R.client().checkSyntax(identifier) != null) {
            throw new Exception(Messages.getString("Error.rsyntax"));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void run(String identifier, PreviewOption previewOpt) throws Exception {
        Command c = createCommand(identifier, previewOpt);
        // The command checks for errors and does not recover. Its output is captured unless the
        // devel setting asks for preview code output.
        c.setCheckError(true);
        c.setNoRecover(true);
        if (!Rflow.isDevel() || !Rflow.develSettings().isOutputPreviewCode()) {
            c.setCaptureOutput(true);
        }

        // Preview runs are kept out of history and start at once.
        FlowRunOption option = new FlowRunOption().setNoHistory(true).setRunImmediately(true);
        RCommandTask t = new RCommandTask(option, c);
        // The task holds a copy of the operation; handleChanged later reads this copy's script to
        // decide whether the view is out of date.
        t.setROperation((ROperation)getModel().copy());
        t.setPreviewOption(previewOpt);

        getModelExecutor().run(t);
    }

    @Override
    public boolean supportsRunResultView() {
        return true;
    }

    @Override
    public void refresh() {
        if (delayedRefreshExecutor != null) {
            // Requests go through the delayed executor so that a burst of changes leads to a
            // delayed refresh rather than one per call.
            delayedRefreshExecutor.requestAction(false);
        }
        else {
            super.refresh();
        }
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        // A view that becomes visible refreshes only when auto-refresh is selected.
        if (autoRefresh.isSelected()) {
            refresh();
        }
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        if (getModel() != null) {
            // Unregistering here stops model changes from reaching a view that is no longer
            // displayed. Cancelling the executor drops any pending delayed refresh.
            getModel().removeChangeEventHandler(handler);
        }
        if (delayedRefreshExecutor != null) {
            delayedRefreshExecutor.cancel();
        }
    }

    private class PreviewLayerUI extends LayerUI<JComponent> {

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

            // An empty pane gets no overlay.
            if (previewPane.get() == null) {
                return;
            }

            if (previewResult) {
                // A copy of the Graphics is used so the composite, color and font do not leak into
                // other painting, and it is disposed afterwards.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f));
                g2.setColor(Color.RED);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
                String text = "PREVIEW";
                int w = SwingUtilities.computeStringWidth(g2.getFontMetrics(), text);
                // The x position centres the text horizontally. With a width of 400 and a text
                // width of 300, x = 200 - 150 = 50; drawStringCenterY handles the vertical
                // position.
                UIUtility.drawStringCenterY(g2, c, text, c.getWidth() / 2 - w / 2);
                g2.dispose();
            }

            // Stale or failed results are dimmed with a 40% white fill over the whole component.
            if (changed || wasError()) {
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, c.getWidth(), c.getHeight());
                g2.dispose();
            }
        }
    }

    private class Handler implements ChangeEventHandler, CommandListener {

        @Override
        public void handleChanged(ChangeEvent e) {
            if (autoRefresh.isSelected()) {
                refresh();
            }
            else {
                // Without auto-refresh, the script of the executor's last task is compared with
                // the current model's script. If they differ, the veil marks the shown result as
                // outdated.
                Task t = executor.getLastTask();
                if (t != null) {
                    NodeModel model = t.getModel();

                    try {
                        String mname;
                        if (t instanceof RCommandTask) {
                            mname = ((RCommandTask)t).getROperation().getRScript(false, false, PreviewOption.OFF);
                        }
                        else if (model instanceof UINodeModel
                                && ((UINodeModel)model).getModel() instanceof ROperation) {
                            mname = ((ROperation)((UINodeModel)model).getModel()).getRScript(false, false, PreviewOption.OFF);
                        }
                        else {
                            // When the last task carries no R operation, there is nothing to
                            // compare and the flag stays as it is.
                            return;
                        }

                        // 前回の計算条件以外になっている場合は表示を変更する
                        String cname = getModel().getRScript(false, false, PreviewOption.OFF);
                        setChanged(!Objects.equals(mname, cname));
                    }
                    catch(Exception err) {
                        // 何もしない
                        return;
                    }
                }
            }
        }

        @Override
        public void commandStart(Command c) {
        }

        @Override
        public void commandFinished(Command c) {
            // A finished command means the shown output matches the current conditions.
            setChanged(false);
        }

        @Override
        public void commandCanceled(Command c) {
        }

        @Override
        public void commandDiscarded(Command c) {
        }

        @Override
        public void errorOccurred(Command c) {
        }
    }
}
