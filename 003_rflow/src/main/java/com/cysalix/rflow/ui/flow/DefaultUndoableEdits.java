/*
 * Swing undoable edits for the flow editor. They cover adding a node to a graph, grouping such
 * additions under the new-node name, and clearing a node's cache through CacheHandler. Each undo
 * and redo first calls the superclass, which throws if the edit cannot be undone or redone in its
 * current state.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.util.UIUtility;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class DefaultUndoableEdits {
    
    public static class NewNodeEdit extends NamedCompoundEdit {

        public NewNodeEdit() {
            super(Messages.getString("Action.new_node"));
        }

        /**
         * Returns the node of the first AddNodeEdit in this compound, or null if it holds none.
         */
        public FlowNode getNode() {
            for (UndoableEdit edit : edits)
                if (edit instanceof AddNodeEdit)
                    return ((AddNodeEdit) edit).getNode();
            return null;
        }
    }

    public static class AddNodeEdit extends AbstractUndoableEdit {

        private ViewLayout viewLayout;
        private SubflowState state;
        private FlowNode node;

        public AddNodeEdit(ViewLayout viewLayout, SubflowState state, FlowNode node) {
            super();
            this.viewLayout = viewLayout;
            this.state = state;
            this.node = node;
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // Undo removes the vertex and then unpicks it; redo adds it back and picks it through
            // setPicked.
            viewLayout.getGraph().removeVertex(node);
            state.pick(node, false);
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            viewLayout.getGraph().addVertex(node);
            state.setPicked(node);
        }

        @Override
        public String getPresentationName() {
            return Messages.getString("Action.new_node");
        }

        public FlowNode getNode() {
            return node;
        }
    }

    public static class ClearCacheEdit extends AbstractUndoableEdit {

        private CacheHandler cacheHandler;
        private FlowNode node;
        /**
         * removeMark selects unmarking rather than clearing, both in removeCache and in the
         * presentation name. significant decides whether this edit counts as an undo step of its
         * own.
         */
        private boolean removeMark, significant;

        public ClearCacheEdit(CacheHandler cacheHandler, FlowNode node, boolean removeMark, boolean significant) {
            super();
            this.cacheHandler = cacheHandler;
            this.node = node;
            this.removeMark = removeMark;
            this.significant = significant;
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // removeMark is passed only when the cache is currently invalid; with a valid cache,
            // the restore gets false.
            cacheHandler.restoreCache(node, removeMark && !node.getCacheData().isValid());
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            try {
                // Redo passes true as the third argument. A failure is reported in a dialog
                // instead of propagating, so the edit is still counted as redone.
                cacheHandler.removeCache(node, removeMark,true);
            } catch (OperationFailedException e) {
                UIUtility.showErrorDialog(Rflow.mainFrame(), e.getMessage(), e.isWarning());
            }
        }

        public FlowNode getNode() {
            return node;
        }

        /**
         * Swing's UndoManager undoes and redoes insignificant edits together with the next
         * significant one, not as separate steps.
         */
        public void setInsignificant() {
            significant = false;
        }

        @Override
        public boolean isSignificant() {
            return significant;
        }

        @Override
        public String getPresentationName() {
            // A significant edit is named cache-clear, or cache-unmark when removeMark is set; an
            // insignificant one falls back to the default name.
            return isSignificant() ? !removeMark ? Messages.getString("Action.cache_clear") : Messages
                    .getString("Action.cache_unmark") : super.getPresentationName();
        }
    }
}
