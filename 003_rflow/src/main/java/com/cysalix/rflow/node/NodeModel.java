/*
 * Abstract base for flow-node models, which turn a node into R command text and run it. Subclasses
 * generate the text through getCommandImpl, but in UPDATE or PRESERVED mode the stored saved
 * command is returned instead. run sends the command to R, waits for it, and registers the
 * variables it creates. Those variables come from lazily filled caches. Each instance's own event
 * handler clears the caches whenever a node-model event is dispatched, for example when the mode
 * or disabled flag changes. Equality, hashing and the YAML "script" value are all based on the
 * non-debug command text.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.flow.ErrorLevel;
import com.cysalix.rflow.core.flow.FlowError;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.core.util.Yamlable;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.component.ObjectUtilities;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.flow.rendering.FlowRenderer;
import com.cysalix.rflow.ui.flow.rendering.NodeRenderInterface;
import com.cysalix.rflow.ui.flow.rendering.NodeShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * Model class for FlowNode
 */
public abstract class NodeModel implements NodeRenderInterface, Yamlable {

    /**
     * Comparator for comparing breakpoint indexes by absolute value
     */
    public static final Comparator<Integer> ABS_COMPARATOR = new AbsoluteComparator();

    /**
     * Fully transparent; returned by getDrawPaint, so the default node outline paints nothing.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Fill for an enabled node that is neither collapsed nor line-flagged; getFillPaint picks
     * among this and the other fills.
     */
    public static final Color FILLPAINT = new Color(0, 120, 120);
    public static final Color PICKED_FILLPAINT = new Color(100, 200, 100);
    public static final Color PICKED_FILLPAINT_LIGHT = new Color(0x96c695);

    /**
     * Fill for a collapsed node that is enabled.
     */
    private static final Color HIGHLIGHTENED = new Color(130, 130, 168);
    public static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);

    private Element savedElement;
    // Command returned instead of the generated one in saved command mode
    private String savedCommand;
    /**
     * UPDATE and PRESERVED make getCommand return savedCommand; a change fires an event that
     * clears the result caches.
     */
    private NodeMode nodeMode = NodeMode.NORMAL;
    private boolean restorable;

    /**
     * Changing it fires an event and switches getFillPaint to the lighter disabled colours.
     */
    private boolean disabled;

    /**
     * breakpoints for debug mode (positive values are enabled)
     */
    protected List<Integer> breakpoints = new ArrayList<Integer>(1);

    /** Cached results of the command **/
    private List<ItemName> resultCache;

    /** Cached primary result of the command **/
    private ItemName primaryResultCache;

    /**
     * Its first handler is always the cache-clearing ModelEventHandler added by init.
     */
    private EventSupport<NodeModelEvent, NodeModelEventHandler> eventSupport
                = new EventSupport<NodeModelEvent, NodeModelEventHandler>();
    /**
     * One event object reused for every dispatch; it is built in init because it refers to this
     * model.
     */
    private NodeModelEvent event;

    /**
     * Reported by isModelChangedAfterUpgrade; this class only leaves it at its default false.
     */
    protected boolean modelChanged;

    /**
     * init supplies the event object and the handler that clears the result caches.
     */
    public NodeModel() {
        init();
    }

    /**
     * Copies the mode, flags, saved command and breakpoints; the breakpoint list is new, so edits
     * to the copy's list leave the source untouched. The saved element, caches, handlers and
     * modelChanged are not copied, and init gives the copy its own event and handler.
     */
    protected NodeModel(NodeModel model) {
        savedCommand = model.savedCommand;
        nodeMode = model.nodeMode;
        restorable = model.restorable;
        disabled = model.disabled;
        breakpoints = new ArrayList<Integer>(model.breakpoints);
        init();
    }

    /**
     * Both constructors call this, so every model drops its caches on any dispatched event.
     */
    private void init() {
        event = new NodeModelEvent(this);

        addNodeModelEventHandler(new ModelEventHandler());
    }

    /**
     * Sends the command to R and blocks until it finishes, throwing if it was interrupted or R
     * reported an error. Otherwise it registers each result variable as a new object.
     */
    public void run(Task t) throws Exception {
        FlowRunOption option = t.getOption();
        // Uses the boolean overload, so here a debug command is always split into lines whatever
        // dontSplitCommand says.
        Command cmd = getCommandObject(!option.isExcludeDebugScript());
        if (option.isCheckError())
            cmd.setCheckError(true);
        R.receiver().passCommand(cmd);
        waitForCommand(cmd);
        // waitForCommand leaves its loop early only on interrupt, so an unfinished command means
        // the wait was interrupted.
        if (!cmd.isDone())
            throw new InterruptedException("Interrupted while running R.");
        if (cmd.isError())
            throw new Exception();

        // Results come from the non-debug command text and may be served from the cache.
        List<ItemName> results = getResults();
        if (results != null) {
            for (ItemName iname : results) {
                iname.registerAsNewObject();
            }
        }
    }

    /**
     * Polls in 50 ms steps until the command reports it is done.
     */
    protected void waitForCommand(Command cmd) {
        while (!cmd.isDone()) {
            try {
                cmd.waitForCommand(50);
            } catch (InterruptedException e) {
                // stop the console unless the debugger is waiting for input
                if (!R.console().isDebugWaitingForInput())
                    Rflow.getInstance().getConsole().stopIfBusy();
                // Leaves the loop on interrupt instead of retrying, so a cancelled task does not
                // block on a long R command; the interrupt flag is kept for the caller.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public String getCommand(boolean forDebug) {
        return getCommand(forDebug, new FlowRunOption());
    }

    /**
     * In saved command mode the stored text is returned as is, whatever forDebug and the option
     * say.
     */
    public String getCommand(boolean forDebug, FlowRunOption option) {
        if (isSavedCommandMode())
            return savedCommand;
        else
            return getCommandImpl(forDebug, option);
    }

    public String getCommandImpl(boolean forDebug) {
        return getCommandImpl(forDebug, new FlowRunOption());
    }

    public abstract String getCommandImpl(boolean forDebug, FlowRunOption option);

    /**
     * Non-debug text; hashCode, equals, getResults and toYamlValue all use it.
     */
    public final String getCommand() {
        return getCommand(false);
    }

    /**
     * Tabs are expanded with getTabSize, which is 5 unless overridden.
     */
    public String getCommandNoTab() {
        return RScriptUtility.tabToSpace(getCommand(), getTabSize());
    }

    protected int getTabSize() {
        return 5;
    }

    /**
     * A debug command is split into separate lines for R; otherwise the whole text is sent as one
     * command.
     */
    public Command getCommandObject(boolean forDebug) {
        if (forDebug)
            return CommandUtility.getLineSeparatedCommand(R.client(), getCommand(forDebug));
        else
            return new BasicCommand(getCommand(forDebug));
    }

    /**
     * Command for a flow run: the debug script is left out when the option says so, and a
     * debug command is split into lines unless the option forbids splitting.
     */
    public Command getCommandObject(FlowRunOption option, boolean breakpointEnabled) {
        boolean forDebug = !option.isExcludeDebugScript();
        String command = getCommand(forDebug, option);
        if (forDebug && !option.dontSplitCommand())
            return CommandUtility.getLineSeparatedCommand(R.client(), command);
        else
            return new BasicCommand(command);
    }

    public String getAllCommand() {
        return getCommand(false);
    }

    /**
     * Appends a newline when the text is empty or does not end in one: "x <- 1" becomes "x <- 1\n"
     * and "" becomes "\n".
     */
    public final String getCommandNewline(boolean forDebug) {
        String txt = getCommand(forDebug);
        if (txt.length() < 1 || txt.charAt(txt.length() - 1) != '\n')
            txt += '\n';
        return txt;
    }

    public Element getSavedElement() {
        return savedElement;
    }

    public void setSavedElement(Element elem) {
        savedElement = elem;
    }

    public String getSavedCommand() {
        return savedCommand;
    }

    public void setSavedCommand(String comm) {
        savedCommand = comm;
    }

    /**
     * NORMAL is the only mode in which the command is generated.
     */
    public boolean isSavedCommandMode() {
        return nodeMode == NodeMode.UPDATE || nodeMode == NodeMode.PRESERVED;
    }

    public NodeMode getNodeMode() {
        return nodeMode;
    }

    /**
     * Setting the current mode again fires nothing and leaves the caches intact.
     */
    public void setNodeMode(NodeMode mode) {
        if (nodeMode != mode) {
            nodeMode = mode;
            fireNodeModelEvent();
        }
    }

    public boolean isRestorable() {
        return restorable;
    }

    public void setRestorable(boolean restorable) {
        this.restorable = restorable;
    }

    /**
     * Checks whether model data is changed when upgrading or restoring.
     *
     * @return true if data is changed
     */
    public boolean isModelChangedAfterUpgrade() {
        return modelChanged;
    }

    public String getDefaultTitle() {
        return "";
    }

    /**
     * Whether an exported script uses the default title as a heading when the node has no title
     * of its own.
     */
    public boolean exportDefaultTitle() {
        return false;
    }

    /**
     * Type name written to flow files; GraphReader finds the controller by it.
     */
    public String getTypeID() {
        return getClass().getName();
    }

    @Override
    public String getFunctionForGroup() {
        return null;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public Icon getSmallIcon() {
        return getNodeShape().getSmallIcon();
    }

    @Override
    public Shape getShape() {
        return getNodeShape().getShape();
    }

    /**
     * Overriding this changes both getShape and getSmallIcon.
     */
    protected NodeShape getNodeShape() {
        return NodeShape.RECTANGLE;
    }

    @Override
    public Shape getGlassShape() {
        return NodeShape.getGlassShape();
    }

    @Override
    public Component getComponent(boolean lineFlag, boolean collapsed) {
        return null;
    }

    @Override
    public Paint getDrawPaint(boolean lineFlag) {
        return TRANSPARENT;
    }

    @Override
    public Paint getFillPaint(boolean lineFlag, boolean collapsed) {
        // Collapsed is checked before lineFlag, and each case has a separate colour when disabled.
        // For example, a disabled collapsed node gets 0xadadb9 even when lineFlag is true.
        if (collapsed) {
            if (isDisabled())
                return new Color(0xadadb9);
            else
                return HIGHLIGHTENED;
        } else if (lineFlag) {
            if (isDisabled())
                return new Color(0xcdcd9a);
            else
                return PICKED_FILLPAINT;
        } else {
            return isDisabled() ? Color.LIGHT_GRAY : FILLPAINT;
        }
    }

    @Override
    public Stroke getStroke() {
        return DEFAULT_STROKE;
    }

    @Override
    public void paintOnRollOver(FlowRenderer renderer, Graphics2D g2d, int x, int y) {
    }

    public boolean canSetBreakpoint() {
        return true;
    }

    public boolean canSetInnerBreakpoint() {
        return false;
    }

    public List<Integer> getBreakpoints() {
        return breakpoints;
    }

    /**
     * Looks only at the first entry, where a positive value means enabled. For example, [-3, 5]
     * gives false here but true from isAnyEnabledBreakpoint.
     */
    protected boolean isBreakpointEnabled() {
        if (getBreakpoints().isEmpty())
            return false;
        else
            return getBreakpoints().get(0) > 0;
    }

    /**
     * Tolerates a null list and is true when any entry is positive.
     */
    public boolean isAnyEnabledBreakpoint() {
        if (breakpoints == null || breakpoints.isEmpty())
            return false;
        for (Integer bp : breakpoints)
            if (bp > 0)
                return true;
        return false;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Fires an event only when the value actually changes.
     */
    public void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            fireNodeModelEvent();
        }
    }

    public boolean canBeDisabled() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Throws when the model is not editable; when it is editable, this base version leaves the
     * model unchanged.
     */
    public void setCommand(String comm) {
        if (!isEditable())
            throw new UnsupportedOperationException("cannot invoke this method if not editable");
    }

    /**
     * Checks if the node can be next to another node
     *
     * @return connectable(true) or not(false)
     */
    public boolean isConnectable() {
        return true;
    }

    public boolean isInsertionEnabled() {
        return true;
    }

    public boolean isExecutable() {
        return true;
    }

    /**
     * Whether the node may be deleted, cut or moved into another flow.
     */
    public boolean isModifiable() {
        return true;
    }

    public boolean isSubflow() {
        return false;
    }

    public boolean isOpenSubflow() {
        return false;
    }

    public boolean isProperty() {
        return true;
    }

    public boolean hasCommand() {
        return true;
    }

    /**
     * override this method to support search and replacement in model
     *
     * @param sc search context
     * @return Array of the matched substrings
     */
    public SearchResult[] search(SearchContext sc) {
        return null;
    }

    /**
     * override this method to support search and replacement in model
     *
     * @param sc search context
     */
    public boolean replace(SearchContext sc, String newPat, SearchResult[] results, int substringIdx) {
        return false;
    }

    @Override
    public int getTitleLineCount() {
        return 2;
    }

    @Override
    public int getTitleWidth() {
        return 100;
    }

    @Override
    public Rectangle getTitleRectangle(Component view, Rectangle2D nodeRect, int x, int y) {
        return null;
    }

    /**
     * Gets a rectangle for a breakpoint icon
     *
     * @param x x position
     * @param y y position
     * @return Rectangle for the breakpoint icon
     */
    @Override
    public Rectangle getBreakpointRectangle(int x, int y) {
        final int bpWidth = 10;
        // A 10 by 10 square centred on x with its top 26 above y; for example, (0,0) gives
        // (-5,-26,10,10).
        return new Rectangle(x - bpWidth / 2, y - 26, bpWidth, bpWidth);
    }

    @Override
    public boolean mousePressed(FlowViewer transformer, FlowNode node, Point point) {
        // Consumes the press only when the node has its first breakpoint and the point falls
        // inside the icon square built at the origin.
        if (node.isFirstBreakpoint() && getBreakpointRectangle(0, 0).contains(point))
            return true;
        return false;
    }

    @Override
    public boolean mouseClicked(FlowViewer transformer, FlowNode node, Point point) {
        return false;
    }

    @Override
    public boolean mouseEntered(FlowNode node) {
        return false;
    }

    @Override
    public boolean mouseExited(FlowNode node) {
        return false;
    }

    /**
     * Asks the R client for the variables the non-debug command creates and keeps them until a
     * model event clears the cache. A null answer is not kept, so the query is repeated on the
     * next call.
     */
    public List<ItemName> getResults() {
        if (resultCache == null) {
            resultCache = R.client().findNewVariables(Apps.R.getId(), getCommand());
        }
        return resultCache;
    }

    /**
     * Looks only at the script's last command and takes the last new variable it creates. An empty
     * answer leaves the cache null, so the lookup is repeated on the next call.
     */
    public ItemName getPrimaryResult() {
        if (primaryResultCache == null) {
            String comm = CommandUtility.getLastCommand(getCommand());
            List<ItemName> nvlist = R.client().findNewVariables(Apps.R.getId(), comm);
            if (nvlist.size() > 0) {
                primaryResultCache = nvlist.get(nvlist.size() - 1);
            }
        }
        return primaryResultCache;
    }

    /**
     * get value error of this node
     *
     * @return ValueError of this node, null if there is none
     */
    public ValueError getValueError() {
        return null;
    }

    /**
     * Errors of the model itself (not those the flow state finds); callers may add to the list.
     */
    public List<FlowError> getErrors() {
        // Returns a new list on each call.
        return new ArrayList<FlowError>();
    }

    /**
     * Folds every error into the highest level, and gives NONE when there are no errors.
     */
    public ErrorLevel getErrorLevel() {
        ErrorLevel level = ErrorLevel.NONE;
        for (FlowError error : getErrors())
            level = level.getMaxLevel(error.getLevel());
        return level;
    }

    public abstract NodeModel copy();

    public NodeModel fullCopy() {
        return copy();
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use the non-debug command text.
        return getCommand().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NodeModel) {
            NodeModel model = (NodeModel) obj;
            // Models of different subclasses are equal when their command text matches.
            return ObjectUtilities.equals(getCommand(), model.getCommand());
        } else {
            return false;
        }
    }

    /**
     * Comparator for comparing breakpoint indexes by absolute value
     */
    private static class AbsoluteComparator implements Comparator<Integer> {
        /**
         * Ignores the sign that marks a breakpoint as enabled or disabled, so -3 and 3 compare
         * equal and -2 sorts before 3.
         */
        @Override
        public int compare(Integer i1, Integer i2) {
            int abs1 = Math.abs(i1);
            int abs2 = Math.abs(i2);
            if (abs1 < abs2)
                return -1;
            else if (abs1 > abs2)
                return 1;
            else
                return 0;
        }
    }

    /**
     * UPDATE and PRESERVED both make getCommand return the saved command.
     */
    public static enum NodeMode {
        /** Mode for managed by source code **/
        NORMAL,

        /** Mode for editing a node model using tool */
        UPDATE,

        /** Mode for editing a node model not using tool */
        PRESERVED
    }

    /**
     * Clears both caches so the next getResults or getPrimaryResult asks R again.
     */
    private class ModelEventHandler implements NodeModelEventHandler {
        @Override
        public void nodeModelChanged(NodeModelEvent event) {
            resultCache = null;
            primaryResultCache = null;
        }
    }

    @Override
    public Object toYamlValue(YamlEx yamlEx) {
        // Writes only the command text; title, breakpoints, mode and flags are not part of this
        // map.
        Map<String, Object> valueMap = new LinkedHashMap<String, Object>();
        valueMap.put("script", getCommand());
        return valueMap;
    }

    @Override
    public void loadYamlValue(YamlEx yamlEx, Object yamlValue) {
        @SuppressWarnings("unchecked")
        Map<String, Object> valueMap = (Map<String, Object>) YamlEx.typeCheck(Map.class, yamlValue);
        String command = (String) valueMap.get("script");

        // Models that are not editable ignore the loaded script and keep generating their command.
        if (isEditable())
            setCommand(command);
    }

    public void addNodeModelEventHandler(NodeModelEventHandler handler) {
        eventSupport.addEventHandler(handler);
    }

    public void removeNodeModelEventHandler(NodeModelEventHandler handler) {
        eventSupport.removeEventHandler(handler);
    }

    /**
     * Dispatches the shared event to every handler, including the internal one that clears the
     * caches.
     */
    protected void fireNodeModelEvent() {
        eventSupport.dispatchEvent(event);
    }
}
