/*
 * Stores an editable R statement as a right-hand sentence plus an optional assignment symbol. When
 * the statement is a function call, it also keeps the function name and argument entries.
 * setCommand parses new text through RCommand.parseToNodes and adopts the single resulting node's
 * fields. The appearance group is looked up from the function name and, when present, supplies the
 * icon and shapes; otherwise the node falls back to a circle for assignments and a triangle for
 * other statements.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.util.ObjectUtilities;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * 基本的なノードとして用意されています。設定されたコマンド文字列を処理し、設定された Function の種類ごとに形を変更します。
 */
public class SentenceNodeModel extends AbstractNodeModel {

    /**
     * Holds the statement without its assignment part; getCommand puts symbol back in front.
     */
    public String sentence = "";
    /**
     * A null or empty symbol means the statement is not an assignment.
     */
    public String symbol = null;
    /**
     * Non-null only for function-call statements; isFunction depends on this alone.
     */
    public String function = null;
    public List<ArgEntry> argList = new ArrayList<ArgEntry>();

    public SentenceNodeModel() {
    }

    /**
     * Copies symbol only when isAssign is true, so an empty symbol becomes null in the copy. The
     * function and argument list are copied only for function statements. The new list holds the
     * same ArgEntry objects, and the appearance group is shared, not duplicated.
     */
    private SentenceNodeModel(SentenceNodeModel model) {
	super(model);
	sentence = new String(model.sentence);
	if (model.isAssign()) {
	    symbol = new String(model.symbol);
	}
	if (model.isFunction()) {
	    function = new String(model.function);
	    argList = new ArrayList<ArgEntry>(model.argList);
	}
	if (model.group != null) {
	    this.group = model.group;
	}
    }

    @Override
    public boolean isEditable() {
	return true;
    }

    @Override
    public void setCommand(String command) throws IncompatibleCommandException {
	// Setting the same text as the current command is a no-op, so no parse takes place.
	if (command.equals(getCommand())) {
	    return;
	}
	// extractFunction returns false before touching any field, so a rejected command leaves the
	// node unchanged.
	boolean success = extractFunction(command);
	if (!success) {
	    throw new IncompatibleCommandException();
	}
    }

    private boolean extractFunction(String command) {
	// Parsing must yield exactly one node, and it must be a SentenceNodeModel, or the command is
	// rejected.
	NodeModel[] models = RCommand.parseToNodes(command, false);
	// Anything other than exactly one parsed node is not a sentence node.
	if (models == null || models.length != 1) {
	    return false;
	}
	if (!(models[0] instanceof SentenceNodeModel)) {
	    return false;
	}
	SentenceNodeModel model = (SentenceNodeModel) models[0];

	// Each line is trimmed and the lines are joined with nothing between them, so "a +\n  b"
	// becomes "a +b".
	sentence = "";
	for (String line : model.sentence.split("\n")) {
	    sentence += line.trim();
	}
	symbol = model.symbol;
	function = model.function;
	// Argument values are flattened the same way. The parsed node's entries are changed in place,
	// and that list is then adopted as this node's own.
	for (ArgEntry entry : model.argList) {
	    String value = "";
	    for (String line : entry.value.split("\n")) {
		value += line.trim();
	    }
	    entry.value = value;
	}
	argList = model.argList;
	// The appearance group is re-fetched so that icon and shape follow the new function name.
	updateGroup();

	return true;
    }

    /**
     * Returns null for statements that are not function calls. Only entries passing isValue are
     * written, and argLength counts them, so the trailing ", " is removed exactly when at least
     * one was written. With symbol "y", function "mean" and values v and (param na.rm, value
     * TRUE), the result is "y <- mean(v, na.rm=TRUE)".
     */
    public String getCommandFromFunction() {
	if (!isFunction()) {
	    return null;
	}
	String command = "";
	if (isAssign()) {
	    command += symbol + " <- ";
	}
	command += function;
	command += "(";
	int argLength = 0;
	for (ArgEntry entry : argList) {
	    if (!entry.isValue()) {
		continue;
	    }
	    argLength++;
	    if (entry.isParam() && entry.isValue()) {
		command += entry.param + "=";
	    }
	    if (entry.isValue()) {
		command += entry.value + ", ";
	    }
	}
	if (argLength > 0) {
	    command = command.substring(0, command.length() - 2);
	}
	command += ")";
	return command;
    }

    public boolean isFunction() {
	if (function != null) {
	    return true;
	}
	return false;
    }

    public boolean isAssign() {
	if (symbol != null && symbol.length() > 0) {
	    return true;
	}
	return false;
    }

    @Override
    protected String getDefaultTitle() {
	// For function statements the title is the symbol, "<-" and the function name, such as
	// "y<-mean". Other statements show the command cut to 10 characters plus "...", so
	// "summary(df1)" becomes "summary(df...".
	if (isFunction()) {
	    String title = "";
	    if (isAssign()) {
		title += symbol + "<-";
	    }
	    title += function;
	    return title;
	} else {
	    String c = getCommand();
	    if (c.length() > 10) {
		return getCommand().substring(0, 10) + "...";
	    }
	    return c;
	}
    }

    @Override
    public NodeModel copy() {
	return new SentenceNodeModel(this);
    }

    public String getCommand() {
	String command = "";
	if (isAssign()) {
	    command += symbol + " <- ";
	}
	command += sentence;
	return command;
    }

    @Override
    public Icon getIcon() {
	// Without a group there is no large icon, while the small icon falls back to the superclass.
	if (group == null) {
	    return null;
	}
	return group.getIcon();
    }

    @Override
    public Icon getSmallIcon() {
	if (group == null) {
	    return super.getSmallIcon();
	}
	return group.getSmallIcon();
    }

    /** アピアランスグループ*/
    private AppearanceGroup group;

    @Override
    public Shape getShape() {
	// The group's shape takes precedence over the node's own shape.
	if (group != null) {
	    return group.getShape();
	}
	return getNodeShape().getShape();
    }

    @Override
    protected NodeShape getNodeShape() {
	// Assignments are drawn as a circle and all other statements as a triangle.
	if (isAssign()) {
	    return NodeShape.CIRCLE;
	} else {
	    return NodeShape.TRIANGLE;
	}
    }

    @Override
    public Shape getGlassShape() {
	if (group != null) {
	    return group.getGlassShape();
	}
	return super.getGlassShape();
    }

    public void updateGroup() {
	// Looked up by function, which is null for statements that are not calls. When the lookup
	// yields no group, the icon and shape getters above fall back to their defaults.
	group = Rflow.GROUP_MANAGER.getAppearanceGroup(function);
    }

    @Override
    public boolean equals(Object obj) {
	// Equality takes the superclass check and sentence into account; symbol, function and argList
	// are not compared here.
	if (obj instanceof SentenceNodeModel) {
	    SentenceNodeModel model = (SentenceNodeModel) obj;
	    if (super.equals(model) && ObjectUtilities.equals(sentence, model.sentence)) {
		return true;
	    }
	    return false;
	}
	return false;
    }

}
