package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeModel;

import java.util.List;

/**
 * Script node: the user writes its R command directly (one line on the code bar, or more in its
 * view). Flow files older than 0.8 call it SentenceNodeModel.
 */
public class FreeNodeModel extends NodeModel {

	private String command = "";

	public FreeNodeModel() {
	}

	public FreeNodeModel(String command) {
		this.command = command;
	}

	private FreeNodeModel(FreeNodeModel model) {
		super(model);
		this.command = model.command;
	}

	/**
	 * For debug the debug command goes before each line that has an enabled breakpoint.
	 */
	@Override
	public String getCommandImpl(boolean forDebug, FlowRunOption option) {
		if (!forDebug || !isAnyEnabledBreakpoint()) {
			return command;
		}
		StringBuilder b = new StringBuilder();
		// A limit of -1 keeps trailing empty strings, so a final newline survives and line i
		// matches breakpoint line i + 1, since breakpoints count from 1.
		String[] lines = command.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (breakpoints.contains(i + 1)) {
				b.append(R.client().getDebugCommand()).append('\n');
			}
			// A newline goes only between lines, so the output adds one line per breakpoint. For
			// example, "a\nb" with a breakpoint on 2 gives "a\n<debug>\nb".
			b.append(lines[i]).append(i < lines.length - 1 ? "\n" : "");
		}
		return b.toString();
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void setCommand(String command) {
		// Equal text fires no event, so the script view writing back the same text stays quiet.
		if (!this.command.equals(command)) {
			this.command = command;
			fireNodeModelEvent();
		}
	}

	@Override
	public SearchResult[] search(SearchContext context) {
		List<TextSearchResult> results = SearchUtility.searchRScript(context, command);
		// Returns null, not an empty array, when nothing matches.
		return results.isEmpty() ? null : results.toArray(new SearchResult[results.size()]);
	}

	/**
	 * Replaces hit index in the script; the later hits shift by the change of length.
	 */
	@Override
	public boolean replace(SearchContext context, String replacement, SearchResult[] results, int index) {
		TextSearchResult tsr = (TextSearchResult) results[index];
		if (context.isRegularExpression()) {
			replacement = SearchUtility.replaceStringForRegex(context, command, tsr.getOffset(), tsr.getLength(), replacement);
			// Null means the regex replacement could not be built; the script is left unchanged.
			if (replacement == null) {
				return false;
			}
		}
		setCommand(new StringBuilder(command).replace(tsr.getOffset(), tsr.getEnd(), replacement).toString());
		// This must run before setLength, while tsr still holds the old length that later hits
		// shift by.
		SearchUtility.repositionSearchResultsAfterReplace(results, tsr, replacement.length());
		tsr.setLength(replacement.length());
		return true;
	}

	@Override
	public String getDefaultTitle() {
		return RUtility.titleForScript(command);
	}

	@Override
	public NodeModel copy() {
		return new FreeNodeModel(this);
	}
}
