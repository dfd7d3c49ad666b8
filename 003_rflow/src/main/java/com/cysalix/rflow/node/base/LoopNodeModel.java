/*
 * Models a loop node whose R command wraps the commands of its child flow in a loop header. The
 * loop kind comes from LoopType. For kinds that take a condition, the condition text is kept in a
 * private one-key ValueMap, which is also exposed as the node's editable value map. The model
 * registers itself as an event handler on that map in every constructor. getCommandImpl builds the
 * script as an optional debug line, the header line, the indented body and a closing brace.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;

public class LoopNodeModel extends ClosedSubflowNodeModel {

    /**
     * The condition is required, and its empty field shows an example such as "i < 10".
     */
    private static final RStrKey CONDITION_KEY = RStrKey.builder("condition", Messages.getString("Message.condition"))
            .setEmptyMessage(Messages.getString("Message.eg") + " i < 10").setRequired(true).build();
    private LoopType loopType;
    private Condition condition;

    public LoopNodeModel(LoopType loopType) {
        init(loopType);
    }

    /**
     * Used when a model is rebuilt with a view layout. The condition text is stored only for loop
     * types that take a condition, so REPEAT ignores the argument.
     */
    LoopNodeModel(LoopType loopType, String condition, ViewLayout viewLayout) {
        super(viewLayout);
        init(loopType);
        if (loopType.isCondition()) {
            this.condition.putValue(CONDITION_KEY, condition);
        }
    }

    private LoopNodeModel(LoopNodeModel model, boolean full) {
        super(model, full);
        loopType = model.loopType;
        // The condition map is copied, and this model registers on the copy, so the new model
        // listens to its own condition rather than the source's.
        condition = (Condition) model.condition.copy();
        condition.addEventHandler(this);
    }

    private void init(LoopType loopType) {
        this.loopType = loopType;
        condition = new Condition();
        condition.addEventHandler(this);
    }

    public LoopType getLoopType() {
        return loopType;
    }

    public String getConditionString() {
        return condition.getValue(CONDITION_KEY);
    }

    @Override
    public ValueMap getValueMap() {
        return condition;
    }

    @Override
    public String getCommandImpl(boolean debug, FlowRunOption runOption) {
        final ScriptBuilder builder = new ScriptBuilder("\n");

        // The debugger command goes first, and only when running in debug mode with this node's
        // breakpoint enabled.
        if (debug && isBreakpointEnabled()) {
            builder.appendLn(R.client().getDebugCommand());
        }
        if (getLoopType().isCondition()) {
            // A WHILE loop with condition "i < 10" gives "while (i < 10) {", REPEAT gives "repeat
            // {", and the closing brace has no trailing newline.
            builder.appendLn(getLoopType().getCode() + " (" + getConditionString() + ") {");
        } else {
            builder.appendLn(getLoopType().getCode() + " {");
        }
        builder.appendIndented(getFlowCommand(debug, runOption));
        builder.append("}");

        return builder.toString();
    }

    @Override
    public String getDefaultTitle() {
        return getLoopType().getCode();
    }

    @Override
    public NodeModel copy() {
        return new LoopNodeModel(this, false);
    }

    @Override
    public NodeModel fullCopy() {
        return new LoopNodeModel(this, true);
    }

    /**
     * Holds only the condition key; copy builds a fresh instance, which registers that key, and
     * then copies the values across.
     */
    private static class Condition extends ValueMap {

        public Condition() {
            registerKeys(CONDITION_KEY);
        }

        @Override
        public WidgetNode getWidgetNode(ViewOptions viewOptions) {
            return PanelWidgetNode.noScroll().addKeys(CONDITION_KEY);
        }

        @Override
        public boolean isValidationEnabled() {
            return true;
        }

        @Override
        public ValueMap copy() {
            final Condition copyMap = new Condition();
            copyMap.copyValues(this);
            return copyMap;
        }
    }
}
