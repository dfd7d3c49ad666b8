/*
 * Holds one line of script as text, with an optional assigned symbol and, when the text parses as
 * a call, the function name and its argument entries. setCommand parses new text through RCommand
 * and takes over the parsed node's fields with line breaks removed. getCommand rebuilds the text
 * from symbol and sentence, while getCommandFromFunction builds it from function and arguments.
 * The appearance group set by update from the function name supplies icons and shapes; without a
 * group, assignments draw as a circle and other nodes as a triangle.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.group.AppearanceGroupManager;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class SentenceNodeModel extends AbstractNodeModel {
    public String sentence = "";
    public String symbol = null;

    public String function = null;
    public List<ArgEntry> argList = new ArrayList<ArgEntry>();

    private AppearanceGroup group;

    /**
     * With a single try, setCommand makes exactly one parse attempt and throws when it fails.
     */
    private static final int MAX_TRY = 1;

    public SentenceNodeModel() {
    }

    // copy
    private SentenceNodeModel(SentenceNodeModel model) {
        super(model);
        sentence = model.sentence;
        // The symbol is copied only when it is non-empty, and the function and arguments only when
        // function is set; the new list holds the same ArgEntry objects.
        if (model.isAssign())
            symbol = model.symbol;
        if (model.isFunction()) {
            function = model.function;
            argList = new ArrayList<ArgEntry>(model.argList);
        }
        this.group = model.group;
    }

    // editable
    public boolean isEditable() {
        return (! getCommand().contains("\n"));
    }

    // command
    public void setCommand(String commandString) throws IncompatibleCommandException {
        // Text equal to the current command leaves the model as it is and throws nothing.
        if (commandString.equals(getCommand()))
            return;

        int count = MAX_TRY;
        while (count > 0) {
            if (extractFunction(commandString))
                return;
            if (--count == 0)
                throw new IncompatibleCommandException();
        }
    }
    
    private boolean extractFunction(String commandString) {
        NodeModel[] ms = RCommand.parseToNodes(commandString, false);
        // Only a result of exactly one parsed node is accepted.
        if (ms != null && ms.length == 1)
            if (ms[0] instanceof SentenceNodeModel) {
                SentenceNodeModel m = (SentenceNodeModel)ms[0];
                
                // Lines are trimmed and joined with nothing between them, so "f(a,\n  b)" becomes
                // "f(a,b)".
                sentence = "";
                for (String line : m.sentence.split("\n")) {
                    sentence += line.trim();
                }

                symbol = m.symbol;
                function = m.function;
                // Argument values are flattened the same way, changing the parsed node's ArgEntry
                // objects in place before the list is taken over.
                for (ArgEntry arg : m.argList) {
                    String valueString = "";
                    for (String line : arg.value.split("\n")) {
                        valueString += line.trim();
                    }
                    arg.value = valueString;
                }
                argList = m.argList;

                return true;
            }
        return false;
    }

    public String getCommandFromFunction() {
        if (! isFunction())
            return null;

        String retString = "";
        if (isAssign())
            retString += symbol + " <- ";
        retString += function;
        retString += "(";
        int valCount = 0;
        // Entries without a value are skipped. Each value that is written gets "param=" in front
        // when it has a parameter name, and ", " after it.
        for (ArgEntry arg : argList) {
            if (! arg.isValue())
                continue;
            valCount++;
            if (arg.isParam() && arg.isValue())
                retString += arg.param + "=";
            if (arg.isValue())
                retString += arg.value + ", ";
        }
        // Removes the final ", ". For example, symbol x, function f and arguments a and n=2 give
        // "x <- f(a, n=2)".
        if (valCount > 0)
            retString = retString.substring(0, retString.length() - 2);
        retString += ")";

        return retString;
    }

    // function
    public boolean isFunction() {
        if (function != null)
            return true;
        else
            return false;
    }


    // assign
    public boolean isAssign() {
        if (symbol != null && symbol.length() > 0)
            return true;
        else
            return false;
    }

    protected String getDefaultTitle() {
        // Calls show symbol<-function. Other commands show their first ten characters, followed by
        // "..." when the command is longer.
        if (isFunction()) {
            String title = "";
            if (isAssign())
                title += symbol + "<-";
            title += function;
            return title;
        } else {
            String cmd = getCommand();
            if (cmd.length() > 10)
                return getCommand().substring(0, 10) + "...";
            else
                return cmd;
        }
    }

    // copy
    public NodeModel copy() {
        return new SentenceNodeModel(this);
    }


    // getCommand
    public String getCommand() {
        // Only symbol and sentence make up the text; function and argList are not used here.
        String commandString = "";
        // symbol
        if (isAssign())
            commandString += symbol + " <- ";
        // sentence
        commandString += sentence;
        return commandString;
    }

    // view
    public Icon getIcon() {
        // Without a group there is no large icon, whereas getSmallIcon falls back to the inherited
        // one.
        if (group == null)
            return null;
        else
            return group.getIcon();
    }

    public Icon getSmallIcon() {
        if (group == null)
            return super.getSmallIcon();
        else
            return group.getSmallIcon();
    }

    public Shape getShape() {
        if (group != null)
            return group.getShape();
        else
            return getNodeShape().getShape();
    }

    protected NodeShape getNodeShape() {
        if (isAssign())
            return NodeShape.CIRCLE;
        else
            return NodeShape.TRIANGLE;
    }

    public Shape getGlassShape() {
        if (group != null)
            return group.getGlassShape();
        else
            return super.getGlassShape();
    }

    public void update(AppearanceGroupManager groupManager) {
        // Passes the function name, which is null for sentences that are not calls, to the
        // manager's lookup.
        group = groupManager.getAppearanceGroup(function);
    }

    public void setGroup(AppearanceGroup group) {
        this.group = group;
    }

    // hash and equals
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // The type check comes first; equality itself is left to the inherited comparison.
        if (!(o instanceof SentenceNodeModel))
            return false;

        return super.equals(o);
    }
}
