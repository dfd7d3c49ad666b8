/*
 * Models a single-statement node. It stores the command line together with the assigned symbol and
 * called function parsed from it, and derives its title and shape from them. Text is parsed
 * through RflowUtil.retrieveSentenceInfo. update picks an appearance group by function name, and a
 * set group overrides the default icons and shapes.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowUtil;
import com.cysalix.rflow.console.BasicCommand;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.group.AppearanceGroupManager;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.SentenceInfo;

import java.awt.Shape;

import javax.swing.Icon;

/**
 * 数式ノードモデル.
 */
public class SentenceNodeModel extends AbstractNodeModel {

	private String command = "";
	private String symbol = "";
	private String function = "";
	private AppearanceGroup group;
	private static final int MAX_TRY = 1;

	public SentenceNodeModel() {
		super();
	}

	/**
	 * Copies the parsed fields and shares the same group object with the source.
	 */
	private SentenceNodeModel(SentenceNodeModel model) {
		this.command = model.command;
		this.symbol = model.symbol;
		this.function = model.function;
		this.group = model.group;
	}

	@Override
	public boolean isEditable() {
		// FIXME 関数の中に改行を許容してを含む曖昧な処理になっている
		return !getCommand().contains("\n");
	}

	@Override
	public void setCommand(String s) throws IncompatibleCommandException {
		// Identical text returns at once without being parsed again.
		if(s.equals(getCommand()))
			return;
		int count = MAX_TRY;
		// With MAX_TRY at 1, the text is parsed once. If that fails, IncompatibleCommandException
		// is thrown and the stored fields stay unchanged.
		while (count > 0) {
			if (extractFunction(s))
				break;
			count--;
			if (Rflow.DEBUG > 0)
				System.out.println("IncompatibleCommandException:"+(MAX_TRY-count));
			if (count == 0)
				throw new IncompatibleCommandException();
		}
	}

	public void setCommand(SentenceInfo info) {
		this.command = info.getLine();
		this.symbol = info.getSymbol();
		this.function = info.getFunction();
	}

	public SentenceInfo getSentenceInfo() {
		return new SentenceInfo(command, symbol, function, false, new ArgListMod());
	}

	private boolean extractFunction(String command) {
		SentenceInfo info = RflowUtil.retrieveSentenceInfo(command);
		if(info == null)
			return false;
		setCommand(info);
		return true;
	}


	public String getSymbol() {
		return this.symbol;
	}

	public String getFunction() {
		return this.function;
	}

	public boolean isFunction() {
		if (this.function.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean isAssign() {
		if (this.symbol.length() > 0)
			return true;
		return false;
	}

	@Override
	public String getDefaultTitle() {
		// For example, symbol "x" with function "mean" gives "x<-mean". A command that is not a
		// function call and is longer than 10 characters is cut, so "print(hello)" becomes
		// "print(hell...".
		if (isFunction()) {
			String title = "";
			if (isAssign()) {
				title += symbol + "<-";
			}
			title += function;
			return title;
		}
		String c = getCommand();
		if (c.length() > 10) {
			return getCommand().substring(0, 10)+"...";
		}
		return c;
	}

	@Override
	public NodeModel copy() {
		return new SentenceNodeModel(this);
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public Command getCommandObject() {
		return new BasicCommand(getCommand(), false);
	}

	@Override
	public Icon getIcon() {
		// With no group there is no large icon, while the small icon falls back to the superclass.
		if (group == null)
			return null;
		return group.getIcon();
	}

	@Override
	public Icon getSmallIcon() {
		if(group == null)
			return super.getSmallIcon();
		return group.getSmallIcon();
	}

	@Override
	public Shape getShape() {
		if(group != null)
			return group.getShape();
		return getNodeShape().getShape();
	}

	@Override
	protected NodeShape getNodeShape() {
		// Used when no group is set: an assignment is drawn as a circle, and anything else as a
		// triangle.
		if(isAssign())
			return NodeShape.CIRCLE;
		return NodeShape.TRIANGLE;
	}

	@Override
	public Shape getGlassShape() {
		if(group != null)
			return group.getGlassShape();
		return super.getGlassShape();
	}

	@Override
	public void update(AppearanceGroupManager groupManager) {
		// The appearance follows a changed function name only after this runs.
		group = groupManager.getAppearanceGroup(function);
	}

	public void setGroup(AppearanceGroup group) {
		this.group = group;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality defers to the superclass only for SentenceNodeModel instances, and hashing
		// matches it.
		if(obj instanceof SentenceNodeModel) {
			return super.equals(obj);
		}
		return false;
	}

}
