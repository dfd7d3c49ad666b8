/*
 * Static bridge between the flow editor and a JRI Rengine: each query builds an R expression as a
 * string, evaluates it on the shared engine stored by setR, and turns the REXP result into Java
 * arrays, maps or node models. setR must run before any query, since every query method calls
 * R.eval directly. Blank command strings and results that cannot be converted come back as null.
 * parseToNodes turns R source, given as a string or a file, into a list of node models and joins
 * runs of consecutive free nodes into one.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.base.ArgEntry;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.SentenceNodeModel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.rosuda.JRI.RBool;
import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RList;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

public class RCommand {
	private static Rengine R;
	private static CommandReceiver receiver;

	/**
	 * Name of an R predicate meant to be passed to getObjectsFiltered as its FILTERFUN argument.
	 */
	public final static String FILTER_DATAFRAME = "is.data.frame";
	/**
	 * Name of the R variable that holds the environment used by getLocalExcutionCode and removed
	 * by clearLocalEnv.
	 */
	private static final String localEnv = ".localEnv";

	/**
	 * Element names read from each row list that R's parseToNodes returns.
	 */
	private static final String KEY_LINE = "line";
	private static final String KEY_FUNC = "func";
	private static final String KEY_ARGS = "args";
	private static final String KEY_SYMBOL = "symbol";
	private static final String KEY_SENTENCE = "sentence";
	private static final String KEY_CONTROL = "control";

	public static void setR(Rengine R) {
		RCommand.R = R;
	}

	public static void setReceiver(CommandReceiver r) {
		RCommand.receiver = r;
	}

	public static Rengine getR() {
		return RCommand.R;
	}

	public static CommandReceiver getReceiver() {
		return RCommand.receiver;
	}

	public static String[] supportList(String command) {
		if (!checkCommandString(command)) {
			return null;
		}

		// With try(..., silent = TRUE), an R error comes back as a value instead of stopping the
		// evaluation; whether asStringArray can read that value decides the result.
		String rcmd = "try(.supportCommand(\"" + command + "\"), silent = TRUE)";
		REXP list = R.eval(rcmd);

		String[] ret = null;
		if (list != null && (ret = list.asStringArray()) != null) {
			return ret;
		} else {
			return null;
		}
	}

	public static String[] supportListGlobal(String command) {
		// A null command becomes an empty string, so the lookup in .GlobalEnv still runs; unlike
		// supportList, a blank command is not rejected here.
		if (command == null) {
			command = "";
		}

		String rcmd = "try(.supportCommand(\"" + command + "\", envir=.GlobalEnv), silent = TRUE)";
		REXP list = R.eval(rcmd);
		String[] ret = null;
		if (list != null && (ret = list.asStringArray()) != null) {
			return ret;
		} else {
			return null;
		}
	}

	public static Map<String, String> argList(String command) {
		if (!checkCommandString(command)) {
			return null;
		}

		REXP argList = R.eval("try(.getFormals(\"" + command + "\"), silent = TRUE)");
		if (argList == null) {
			return null;
		}

		RList rlist = argList.asList();
		if (rlist == null) {
			return null;
		}

		// A LinkedHashMap keeps the formals in the order R lists them; each name from keys() is
		// paired with the element at the same index.
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] names = rlist.keys();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String value = rlist.at(i).asString();

			map.put(name, value);
		}

		return map;
	}

	public static String[] getAllVars(String command) {
		if (!checkCommandString(command)) {
			return null;
		}

		// all.vars lists the symbol names the expression uses, e.g. "log(x + y)" gives x and y.
		REXP var = R.eval("all.vars(expression(" + command + "))");
		if (var == null) {
			return null;
		}

		return var.asStringArray();
	}

	public static String[] getLocalVariables(String invoke) {
		if (!checkCommandString(invoke)) {
			return null;
		}

		REXP info = R.eval(".findLocals(" + invoke + ")");
		if (info == null) {
			return null;
		}

		RList rlist = info.asList();
		if (rlist == null) {
			return null;
		}

		// Only the "variables" element of the .findLocals result is returned.
		REXP vars = rlist.at("variables");
		String[] ret = null;
		if (vars != null && (ret = vars.asStringArray()) != null) {
			return ret;
		} else {
			return null;
		}
	}

	public static void clearObjects() {
		R.eval(".clearObjects()");
	}

	public static String[] getObjectsFiltered(String filterFunction) {
		REXP list = R.eval(".getObjectsFiltered(FILTERFUN=" + filterFunction + ")");
		if (list == null) {
			return null;
		}
		return list.asStringArray();
	}

	public static void clearLocalEnv() {
		R.eval("if(exists(\"" + localEnv + "\"))rm(" + localEnv + ")");
	}

	public static String getLocalExcutionCode(String code) {
		if (!checkCommandString(code)) {
			return null;
		}
		// The code is escaped and placed inside parse(text=...), so that .doInLocal runs it in
		// .localEnv; e.g. print("a") becomes .doInLocal(parse(text="print(\"a\")"),
		// envir=.localEnv, envchar=".localEnv") followed by a newline.
		final String ret = ".doInLocal(parse(text=\"" + escapeDoubleQuote(code) + "\"), envir=" + localEnv + ", envchar=\"" + localEnv
				+ "\")" + "\n";
		return ret;
	}

	public static void help(String command) {
		R.eval("help(\"" + command + "\")");
	}

	public static NodeModel[] parseToNodes(File srcFile, boolean isControlViewMode) {
		return parseToNodesInternal(null, srcFile, isControlViewMode);
	}

	public static NodeModel[] parseToNodes(String srcStr, boolean isControlViewMode) {
		return parseToNodesInternal(srcStr, null, isControlViewMode);
	}

	private static NodeModel[] parseToNodesInternal(String srcStr, File srcFile, boolean isControlViewMode) {

		REXP evalResult;
		if (srcStr != null) {
			evalResult = R.eval("try(parseToNodes(\"" + escapeDoubleQuote(srcStr) + "\"), silent=TRUE)");
		} else if (srcFile != null) {
			String fAbs;
			try {
				// A path that cannot be resolved to its canonical form ends the parse with null.
				fAbs = srcFile.getCanonicalPath();
			} catch (IOException e) {
				return null;
			}
			fAbs = Constants.replaceFileSeparator(fAbs);

			evalResult = R.eval("try(parseToNodes(file=\"" + escapeDoubleQuote(fAbs) + "\"), silent=TRUE)");
		} else {
			return null;
		}

		if (evalResult == null) {
			return null;
		}

		RVector evalList = evalResult.asVector();
		if (evalList == null) {
			return null;
		}

		// Each element of the R vector describes one parsed row and becomes one node model.
		int nLine = evalList.size();

		NodeModel[] models = new NodeModel[nLine];
		boolean[] isFreeNode = new boolean[models.length];

		for (int i = 0; i < nLine; i++) {
			REXP rowAnalysis = evalList.at(i);

			int rowAnalysisType = rowAnalysis.getType();

			// Any row that is not a list ends the whole parse with null, as does a row that lacks
			// a line or sentence element.
			if (rowAnalysisType != REXP.XT_VECTOR && rowAnalysisType != REXP.XT_LIST) {
				return null;
			}

			RList rowInfo = rowAnalysis.asList();

			REXP lineExp = rowInfo.at(KEY_LINE);
			if (lineExp == null) {
				return null;
			}
			String line = lineExp.asString();

			REXP sentenceExp = rowInfo.at(KEY_SENTENCE);
			if (sentenceExp == null) {
				return null;
			}
			String sentence = sentenceExp.asString();
			boolean isSentence = true;

			isFreeNode[i] = !isSentence;

			NodeModel model;
			if (isSentence) {

				boolean isFlowControl = false;
				// The control flag is read only in control view mode; when it is set, the row's
				// raw line becomes a free node instead of a sentence node.
				if (isControlViewMode) {
					REXP flowControlExp = rowInfo.at(KEY_CONTROL);
					if (flowControlExp != null) {
						RBool flowControl = flowControlExp.asBool();
						isFlowControl = (flowControl != null && flowControl.isTRUE());
					}
				}

				if (isFlowControl) {
					FreeNodeModel fModel = new FreeNodeModel();
					fModel.command = line;
					model = fModel;
					isFreeNode[i] = true;
				} else {

					SentenceNodeModel sModel = new SentenceNodeModel();
					sModel.sentence = sentence;
					REXP funcExp = rowInfo.at(KEY_FUNC);
					if (funcExp != null) {
						sModel.function = rowInfo.at(KEY_FUNC).asString();
					}
					REXP symbolExp = rowInfo.at(KEY_SYMBOL);
					if (symbolExp != null) {
						sModel.symbol = symbolExp.asString();
					}

					REXP argsExp = rowInfo.at(KEY_ARGS);
					if (argsExp != null) {

						RVector argsV = argsExp.asVector();
						if (argsV != null) {
							Vector argNames = argsV.getNames();
							// When R gives no argument names, each ArgEntry gets a null name;
							// every value is trimmed.
							boolean containNames = argNames != null && argNames.size() > 0;
							for (int j = 0; j < argsV.size(); j++) {
								String argName = null;
								if (containNames) {
									argName = argNames.get(j).toString();
								}
								String argValue = argsV.at(j).asString();
								sModel.argList.add(new ArgEntry(argName, argValue.trim()));
							}
						}
					}

					model = sModel;
				}
			} else {
				FreeNodeModel fModel = new FreeNodeModel();
				fModel.command = line;
				model = fModel;
			}

			models[i] = model;
		}

		LinkedList<NodeModel> modelList = new LinkedList<NodeModel>();
		// An empty R result gives nLine 0, and then an empty array is returned.
		if (models.length > 0) {
			modelList.add(models[0]);
		}
		// A free node that follows another free node is merged into the last entry: its command
		// becomes the previous entry's getCommandNewline result followed by the current command.
		// E.g. rows free F1, free F2, sentence S, free F3 give three nodes: F1+F2, S, F3.
		for (int i = 1; i < models.length; i++) {
			if (isFreeNode[i] && isFreeNode[i - 1]) {
				FreeNodeModel lastFreeModel = (FreeNodeModel) modelList.getLast();
				FreeNodeModel currentFreeModel = (FreeNodeModel) models[i];

				String newline = lastFreeModel.getCommandNewline();
				FreeNodeModel fm = new FreeNodeModel();
				fm.command = newline + currentFreeModel.command;
				modelList.removeLast();
				modelList.add(fm);
			} else {
				modelList.add(models[i]);
			}
		}

		return modelList.toArray(new NodeModel[0]);
	}

	private static boolean checkCommandString(String command) {
		// A command that is null or holds only whitespace, such as "  ", is refused.
		if (command == null || command.trim().length() < 1) {
			return false;
		}
		return true;
	}

	private static String escapeDoubleQuote(String origin) {
		// Each backslash is doubled and each " becomes \" in the R literal.
		return origin.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
