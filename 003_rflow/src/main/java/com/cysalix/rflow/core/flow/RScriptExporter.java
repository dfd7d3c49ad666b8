/*
 * Turns a task tree into a single R script text. The public entry points pick a FlowRunOption and
 * a heading marker. The recursive buildScript then walks groups and entries depth-first, writing
 * numbered headings and each entry's script from the Executor, and its wrapper trims the final
 * newline and converts line endings. One overload also prepends package-check and library lines.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.Executor;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.ui.util.UIUtility;

/**
 * <p>
 * タスク木をRスクリプトとして出力する。
 * <p>
 *
 *
 */
public class RScriptExporter {

	public static String script(
			Executor context, NodeTask rootTask, String separator, boolean title, boolean comment) {

		FlowRunOption option = FlowRunOption.createScriptOption()
				.setIncludeTitle(title).setIncludeComment(comment);
		// Headings use "###" only when the root has children; a root with no children gets no
		// marker, so only its script is emitted.
		String markstr = rootTask.getChildCount()==0 ? null : "###";
		return buildScript(context, option, rootTask, separator, markstr);
	}

	/**
	 * The script of the task tree, headed (when asked) by a check that stops unless the flow's
	 * required R packages are installed and by library() calls for the packages it attaches.
	 */
	public static String script(Executor context, NodeTask rootTask, String separator, boolean attach,
			boolean title, boolean comment, boolean checkRequiredPackages) {
		String body = script(context, rootTask, separator, title, comment);
		NodeTaskEntry[] entries = rootTask.getChildEntrys();
		// The flow model is read from the first child entry's node. With no entries, or with
		// neither header option set, the plain body is returned.
		FlowModel flowModel = entries.length == 0 ? null : entries[0].getNode().getFlowModel().orElse(null);
		if (flowModel == null || (!attach && !checkRequiredPackages)) {
			return body;
		}
		StringBuilder header = new StringBuilder();
		if (checkRequiredPackages) {
			for (RPackage p : flowModel.getRequiredRPackages()) {
				String name = RUtility.quote(p.getName());
				// Each required package adds a line that stops execution unless requireNamespace
				// finds that package.
				header.append("if (!requireNamespace(" + name + ", quietly = TRUE)) stop(\"R package \", "
						+ name + ", \" is required\")\n");
			}
		}
		if (attach) {
			for (RPackage p : flowModel.getAttachPackages()) {
				header.append("library(" + p.getName() + ")\n");
			}
		}
		if (header.length() == 0) {
			return body;
		}
		// A blank line is added after the header, and the header's own newlines are converted to
		// the separator so they match the body, which is already converted.
		return header.append("\n").toString().replace("\n", separator) + body;
	}

	public static void copyToClipboard(Executor context, NodeTask rootTask) {
		// Uses the default script option with "\n" line endings.
		UIUtility.copyToClipboard(buildScript(context, rootTask));
	}

	public static String buildScript(Executor context, NodeTask rootTask) {
		String markstr = rootTask.getChildCount()==0 ? null : "###";

		FlowRunOption option = FlowRunOption.createScriptOption();
		return buildScript(context, option, rootTask, "\n", markstr);
	}

	private static String buildScript(
			Executor context, FlowRunOption option, NodeTask rootTask, String separator, String markstr) {

		StringBuilder sb = new StringBuilder();
		buildScript(sb, context, option, rootTask, 0, markstr, "");
		// Drops the trailing newline left by the last entry or group. A buffer of length 0 or 1
		// yields an empty string.
		String ret = sb.length() > 1 ? sb.substring(0, sb.length()-1) : ""; // Trim tail Charactor \n

		//Windowsの場合\r\n
		if(separator.equals("\r\n")) {
			ret = ret.replace("\n", "\r\n");
		} else if(separator.equals("\r")) {
			ret = ret.replace('\n', '\r');
		}
		return ret;
	}

	private static void buildScript(
			StringBuilder sb,
			Executor context,
	        FlowRunOption option,
	        NodeTask task,
	        int level,
	        String markstr,
	        String prefix) {

		boolean mark = markstr!=null;
		if(mark) {
			// The marker is repeated level times, plus once more at level 0, so levels 0 and 1
			// both get "###", level 2 gets "######", and each is followed by a space.
			for (int i=0;i<level;i++) {
				sb.append(markstr);
			}
			if(level==0)
			sb.append(markstr);
			sb.append(" ");
		}

		if (task instanceof NodeTaskGroup) {
			if (mark && level>0 && task.getParent()!=null) {
				// 階層番号を親の番号に連結する
				prefix = prefix + (task.getParent().getIndex(task) + 1) + ".";
				sb.append(prefix);
			}
			sb.append(task.getProperty().getTitle());
			// A marked group title is followed by a blank line before its children.
			if (mark) sb.append("\n");
			sb.append("\n");
			for (int i=0;i<task.getChildCount();i++) {
				buildScript(sb, context,
				        option,
						(NodeTask)task.getChildAt(i), level+1, markstr, prefix);
			}
		} else if (task instanceof NodeTaskEntry) {
			// With a marker, each entry gets a numbered title and a blank line before its script.
			// Without one, only the scripts are written, one per line.
			if(mark) {
				if (task.getParent() != null) {
					sb.append(prefix + (task.getParent().getIndex(task) + 1) + ".");
				}
				sb.append(task.getProperty().getTitle());
				sb.append("\n");
				sb.append("\n");

			}
			sb.append(context.getScript(task, null, option));
			sb.append("\n");
		}
	}
}
