/*
 * Base class for a node's option view that tells the flow when its node model changes. Subclasses
 * call fireModelChanged to notify at once, or requestModelChanged(false) to debounce: a background
 * dispatcher waits 700 ms and every further request restarts the wait, so a burst of edits ends in
 * one notification. Each notification runs on the event dispatch thread, calling the subclass's
 * modelChanged and then FlowNode.fireNodeModelChanged. Unloading the view flushes a pending
 * request.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.flow.FlowNodeView;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public abstract class NodeOptionView extends FlowNodeView {

    /**
     * True while FlowNode.fireNodeModelChanged runs; requests and fires made meanwhile, such as by
     * listeners that update this view, are dropped.
     */
    protected boolean lockModelChanged = false;
    private ModelChangedDispatcher changedDispatcher;

    public NodeOptionView(FlowNode node, boolean preview) {
        super(node, preview);
    }

    @Override
    public String getTitle() {
        return getNode().getTitle();
    }

    @Override
    public void unloadView() {
        super.unloadView();
        fireWaitingModelChanged();
        changedDispatcher = null;
    }

    @Override
    protected boolean isToolBar() {
        return true;
    }

    public void initFocus() {
    }

    /**
     * Off the event dispatch thread, the call posts itself again with invokeLater, so the lock
     * check runs again there.
     */
    protected void fireModelChanged() {
        if (lockModelChanged) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            modelChanged();
            lockModelChanged = true;
            FlowNode.fireNodeModelChanged(getNode());
            lockModelChanged = false;
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireModelChanged();
                }
            });
        }
    }

    protected abstract void modelChanged();

    /**
     * Wakes the dispatcher so that it fires; the notification itself then arrives through
     * invokeLater.
     */
    protected void fireWaitingModelChanged() {
        if (changedDispatcher != null && changedDispatcher.alive()) {
            changedDispatcher.dispatchNow();
        }
    }

    /**
     * Cancels the pending dispatcher and fires directly. kill sets waitAgain, so the dispatcher's
     * own wake-up does not fire as well. Off the event dispatch thread, this blocks in
     * invokeAndWait until the notification has run.
     */
    protected void fireWaitingModelChanged2() {
        if (changedDispatcher != null && changedDispatcher.alive()) {
            changedDispatcher.kill();
            if (SwingUtilities.isEventDispatchThread()) {
                fireModelChanged();
            } else {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            fireModelChanged();
                        }
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                }
            }
        }
    }

    /**
     * When immediately is true, this fires at once or makes a pending dispatcher fire now; when
     * false, it starts a dispatcher or restarts its wait. Requests at 0 ms and 500 ms produce one
     * notification, about 700 ms after the second.
     */
    protected void requestModelChanged(boolean immediately) {
        if (lockModelChanged) {
            return;
        }
        if (changedDispatcher != null && changedDispatcher.alive()) {
            if (immediately) {
                changedDispatcher.dispatchNow();
            } else {
                changedDispatcher.reset();
            }
        } else {
            if (immediately) {
                fireModelChanged();
            } else {
                changedDispatcher = new ModelChangedDispatcher();
                ThreadUtility.execute(changedDispatcher);
            }
        }
    }

    /**
     * Covers one debounce cycle; once it fires or is killed, alive stays false and a new
     * dispatcher is needed.
     */
    private class ModelChangedDispatcher implements Runnable {

        private boolean alive = true;
        private boolean waitAgain = false;

        public ModelChangedDispatcher() {
        }

        public synchronized void reset() {
            waitAgain = true;
            notifyAll();
        }

        public synchronized void dispatchNow() {
            waitAgain = false;
            notifyAll();
        }

        public synchronized void kill() {
            waitAgain = true;
            alive = false;
            notifyAll();
        }

        public synchronized boolean alive() {
            return alive;
        }

        @Override
        public void run() {
            while (alive) {
                doWait();
            }
        }

        /**
         * A wake-up or timeout with waitAgain set only clears it and loops into another 700 ms
         * wait; otherwise the dispatcher ends and fires.
         */
        private synchronized void doWait() {
            try {
                wait(700);
            } catch (InterruptedException e) {
            }
            if (waitAgain) {
                waitAgain = false;
            } else {
                alive = false;
                fireModelChanged();
            }
        }
    }

}
