/*
 * Supplies R code completion for a syntax-highlighted editor. getCompletionsImpl first clears the
 * cached help of the previous call, then gathers candidates in a fixed order: add-on entries
 * (which may be exclusive), object names and installed packages from R.client(), column names of a
 * data frame passed as the first argument, and unused argument names of the function around the
 * caret. The function name found there is kept in an outer field that ArgCompletion reads to load
 * that function's help page and argument positions lazily, on the first summary request. A custom
 * renderer shows object and package entries with a grey {description} suffix, and argument entries
 * with their default value.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.app.r.base.ArgEntry;
import com.cysalix.rflow.core.app.r.base.ArgList;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObjectName;
import com.cysalix.rflow.core.app.r.base.RObjectNameSet;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.common.keyvalue.DescriptionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.SortByRelevanceComparator;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.Token;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;

/**
 * Completion Provider for R.
 *
 */
public class RCompletionProvider extends DefaultCompletionProvider {

	public static final String EMPTY_MARK = "";

	/**
	 * Characters that end a word when scanning back from the caret. Dot, colon and dollar are
	 * absent, so "pkg::fn" or "df$col" is read as one entered prefix.
	 */
	private static final char[] non = new char[] { '#', '"', '\'', '%', '`', '<', '-', '>', '!', '=', '&', '|', '{',
			'}', '(', ')', '[', ']', '?', '*', '+', '/', '^', '~', ' ', '\t', '\f', '\n', ',', '\\' };

	/**
	 * Filled once from non in the static block below. It serves the lookups in isValidChar.
	 */
	private static final TreeSet<Character> nonSet = new TreeSet<Character>();

	static {
		for (char c : non) {
			nonSet.add(c);
		}
	}

	/**
	 * Optional source whose matching entries are listed ahead of all others.
	 */
	private RCompletionAddOn addOn;

	/**
	 * Full name of the function whose argument list holds the caret. It is set during
	 * getCompletionsImpl and read by ArgCompletion.getSummary.
	 */
	private String function;
	/**
	 * Help page of function and, in argMap, the positions of its arguments. Both are filled on the
	 * first argument summary and cleared on each new completion request.
	 */
	private Element functionHtml;
	private Map<String, Integer> argMap;

	public RCompletionProvider() {
		super();
		setListCellRenderer(new RCompletionListCellRenderer());
	}

	/**
	 * Sets an add-on whose completions take precedence over others.
	 *
	 */
	public void setPriorityList(RCompletionAddOn addOn) {
		this.addOn = addOn;
	}

	/**
	 * Checks if a current character should be a part of a completion. For R, the
	 * "." and ":" characters should not break the word, since objects like
	 * "stat::t.test" are allowed.
	 */
	@Override
	protected boolean isValidChar(char ch) {
		return !nonSet.contains(ch);
	}

	@Override
	public String getAlreadyEnteredText(JTextComponent comp) {
		String ret = super.getAlreadyEnteredText(comp);
		if (ret.isEmpty()) {
			ret = EMPTY_MARK;
		}
		return ret;
	}

	/**
	 * Gets completion options, including those of the parent provider, sorted by
	 * relevance.
	 *
	 * @param inactiveSearch
	 *            {@code true} to list R objects even when no text has been entered.
	 *
	 */
	public List<Completion> getCompletions(JTextComponent comp, boolean inactiveSearch) {

		List<Completion> comps = getCompletionsImpl(comp, inactiveSearch);
		if (getParent() != null) {
			comps.addAll(getParent().getCompletions(comp));
			// The natural sort runs first, so the relevance sort below (Collections.sort is
			// stable) keeps that order among entries of equal relevance.
			Collections.sort(comps);
		}

		Collections.sort(comps, new SortByRelevanceComparator());
		return comps;
	}

	@Override
	protected List<Completion> getCompletionsImpl(JTextComponent comp) {
		// The base provider's path always lists R objects, even when nothing has been entered.
		return getCompletionsImpl(comp, true);
	}

	/**
	 * Gets completion options.
	 *
	 * @param inactiveSearch
	 *            {@code true} to list R objects even when no text has been entered.
	 *
	 */
	public List<Completion> getCompletionsImpl(JTextComponent comp, boolean inactiveSearch) {

		// Clearing the cache here stops argument summaries from showing the help of a previously
		// completed function.
		function = null;
		functionHtml = null;
		argMap = null;

		String str = getAlreadyEnteredText(comp);
		String strLC = str.toLowerCase(); // lower case str
		boolean strIsEmpty = str.equals(EMPTY_MARK);

		Token currentLineToken = getCurrentLineToken(comp);

		ArrayList<Completion> comps = new ArrayList<Completion>();

		// add completions from AddOn first
		if (addOn != null) {
			// Relevance starts high and drops by one per accepted entry. The first add-on match
			// gets 1000000 and the second 999999, so add-on items keep their own order and outrank
			// argument entries, which use about 10 plus the argument count.
			int relevance = 1_000_000;
			for (RCompletion c : addOn.getCompletions(this)) {
				if (c.getReplacementText().toLowerCase().startsWith(strLC)) {
					c.setRelevance(relevance--);
					comps.add(c);
				}
			}
			// An exclusive add-on suppresses every other source.
			if (addOn.isExclusive()) {
				return comps;
			}
		}

		if (inactiveSearch || !str.isEmpty()) {
			RObjectNameSet names = R.client().supportList(str);
			if (names != null) {
				comps.ensureCapacity(comps.size() + names.getLength());
				boolean help = false;
				try {
					// pos is the offset where the entered word starts. A "?" just before it marks
					// a help query such as "?mean", and every object entry is then created as a
					// non-function. When the word starts at offset 0, reading offset -1 throws,
					// and help stays false.
					int pos = comp.getCaretPosition() - str.length();
					if (comp.getDocument().getText(pos - 1, 1).equals("?")) {
						help = true;
					}
				} catch (BadLocationException e) {
				}
				for (RObjectName o : names) {
					comps.add(new FunctionCompletion(this, o.getName(), o.getSearchName(), o.getSearchIndex(), help,
							str));
				}
				// Packages are offered only for a non-empty prefix without '$' or ':'. They are
				// inserted with "::", so choosing "stats" inserts "stats::".
				if (!str.isEmpty() && str.indexOf('$') < 0 && str.indexOf(':') < 0) {
					for (String packageName : R.client().getInstalledPackages()) {
						if (packageName.toLowerCase().startsWith(strLC)) {
							comps.add(new PackageCompletion(this, packageName + "::", packageName));
						}
					}
				}

			}
		}

		// Add variants from within argument list
		RScriptUtility.CurrentFunctionInfo fn = RScriptUtility.getCurrentFunction(currentLineToken,
				comp.getCaretPosition());
		if (fn != null) {
			int relevance = 10;

			// Add data frame names
			if (fn.getArgs().size() > 0) {
				// The first argument's value is treated as data. If it names a data frame, its
				// columns are offered as non-functions with relevance 10, with the frame name as
				// description and a non-global position.
				String data = fn.getArgs().get(0).getValue();
				if (R.client().isDataframe(data)) {
					for (String name : R.client().names(data, true, null)) {
						if (name != null && (strIsEmpty || name.toLowerCase().startsWith(strLC))) {
							FunctionCompletion comp2 = new FunctionCompletion(this, name, data, 0, true, str);
							comps.add(comp2);
							comp2.setRelevance(relevance);
						}
					}
				}
			}

			// Argument names are offered only when the caret is not in a parameter's value
			// position.
			if (!fn.isParamterValuePosition()) {

				function = fn.getFunctionFullName();
				ArgList list = R.client().argList(function);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						ArgEntry arg = list.get(i);
						if (arg.isParam()) {
							// A parameter already named in the call is skipped.
							boolean used = fn.getArgs().getIndexOfParam(arg.getParam()) >= 0;
							if (!used && (strIsEmpty || arg.getParam().toLowerCase().startsWith(strLC))) {
								RCompletion comp2 = new ArgCompletion(this, arg);
								// Earlier parameters rank higher: with three parameters, the first
								// gets 13 and the third 11.
								comp2.setRelevance(relevance + list.size() - i);
								comps.add(comp2);
							}
						}
					}
				}
			}
		}

		return comps;

	}

	/**
	 * Returns the token list of the line at the current caret position. Used to
	 * determine function context.
	 */
	private Token getCurrentLineToken(JTextComponent comp) {
		// The cast requires the editor to hold an RSyntaxDocument. Any other document type throws
		// ClassCastException.
		RSyntaxDocument doc = (RSyntaxDocument) comp.getDocument();
		return doc.getTokenListForLine(doc.getDefaultRootElement().getElementIndex(comp.getCaretPosition()));
	}

	/**
	 * Removes every meta element from the head of a parsed help page before it is serialized for
	 * the description view.
	 */
	private void enableHtml(Document doc) {
		for (Element e : doc.head().children()) {
			if (e.tagName().equals("meta")) {
				e.remove();
			}
		}
	}

	/**
	 * Completion for package names. Shown when the entered text contains no "$"
	 * or ":".
	 *
	 */
	private class PackageCompletion extends RCompletion {

		/**
		 * Package entries insert "name::" and show the plain package name as description.
		 */
		public PackageCompletion(CompletionProvider provider, String replacementText, String shortDesc) {
			super(provider, replacementText, shortDesc);
		}
	}

	/**
	 * Completion for argument names. Shown within function argument list.
	 *
	 */
	private class ArgCompletion extends RCompletion implements DescriptionListener {

		private ArgEntry arg;

		public ArgCompletion(CompletionProvider provider, ArgEntry arg) {
			// Inserted text is the parameter name followed by " = ".
			super(provider, arg.getParam() + " = ");
			this.arg = arg;
		}

		public ArgEntry getArgEntry() {
			return arg;
		}

		@Override
		public String getInputText() {
			// show full argument name in the list
			return super.getReplacementText();
		}

		@Override
		public String getReplacementText() {
			String str = super.getReplacementText();
			if (str.startsWith("...")) {
				// "..." is not inserted as a named argument
				return "";
			}
			return str;
		}

		@Override
		public String getShortDescription() {
			return "args";
		}

		@Override
		public void descriptionDidSet(JEditorPane docView) {
			// Relies on argMap having been filled by getSummary for the same function.
			RChoiceProvider.scrollToArg(docView, arg.getParam(), argMap);
		}

		@Override
		public String getSummary() {

			if (function == null) {
				return "";
			}

			// The help is fetched once per completion request and shared by all argument entries
			// through the outer fields. argMap is filled by getFunctionHelp.
			if (functionHtml == null) {
				argMap = new HashMap<String, Integer>();
				functionHtml = RChoiceProvider.getFunctionHelp(R.client(), function, argMap);
			}
			return functionHtml == null ? "" : functionHtml.outerHtml();
		}
	}

	/**
	 * Completion for R object names.
	 *
	 */
	private class FunctionCompletion extends RCompletion {

		/**
		 * Search index of the object. A value of 1 marks a global object.
		 */
		private int pos;
		/**
		 * When true, isFunction reports false without asking R, as for help queries and data frame
		 * columns.
		 */
		private boolean notFunction;
		private String alreadyEntered;
		/**
		 * Cached answer from R, null until isFunction first runs.
		 */
		private Boolean isFunction;

		public FunctionCompletion(CompletionProvider provider, String replacementText, String shortDesc, int pos,
				boolean notFunction, String alreadyEntered) {
			super(provider, replacementText, shortDesc);
			this.pos = pos;
			this.notFunction = notFunction;
			this.alreadyEntered = alreadyEntered;
		}

		private boolean isGlobal() {
			return pos == 1;
		}

		@Override
		public boolean isFunction() {

			if (notFunction) {
				return false;
			}

			if (isFunction == null) {
				String fn = getReplacementText();
				// If replacePart shortens the entered text, the dropped leading part is put before
				// the name. Otherwise a non-global entry with a description is qualified as
				// "description:::name" before R is asked.
				String complete = replacePart(alreadyEntered);
				if (complete.length() != alreadyEntered.length()) { // just after ::
					fn = alreadyEntered.substring(0, alreadyEntered.length() - complete.length()) + fn;
				} else if (!isGlobal() && getShortDescription() != null && !getShortDescription().isEmpty()) {
					fn = getShortDescription() + ":::" + fn;
				}
				isFunction = R.client().isFunction(fn);
			}
			return isFunction;
		}

		@Override
		public String getSummary() {
			// Help is requested by the bare replacement text, not by a qualified name.
			String html = R.client().getHtmlHelp(getReplacementText(), false);
			if (html != null && !html.isEmpty()) {
				Document doc = Jsoup.parse(html);
				enableHtml(doc);
				return doc.outerHtml();
			} else {
				return "";
			}
		}

		@Override
		public int compareTo(Completion c2) {
			if (c2 instanceof FunctionCompletion) {
				FunctionCompletion fc2 = (FunctionCompletion) c2;
				if (isGlobal()) {
					if (!fc2.isGlobal()) {
						return -1;
					}
				} else if (fc2.isGlobal()) {
					return 1;
				}
			}

			return super.compareTo(c2);
		}

	}

	/**
	 * List cell renderer for R completions.
	 *
	 */
	private static class RCompletionListCellRenderer extends SubstanceDefaultListCellRenderer {
		private Font font;
		private Border padding;

		public RCompletionListCellRenderer() {
			font = new Font("Monospaced", Font.PLAIN, 12);
			padding = new EmptyBorder(0, 2, 0, 0);
		}

		private String colorToHex(Color col) {
			// Keeps only the red, green and blue bits of the colour, as hex digits.
			return Integer.toHexString(col.getRGB() & 0xffffff);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof FunctionCompletion || value instanceof PackageCompletion) {
				RCompletion comp = (RCompletion) value;
				String color; // darkgray
				if (isSelected) {
					color = colorToHex(getForeground());
				} else {
					color = "#a9a9a9";
				}

				// The name is right-padded to 16 characters, and its spaces become non-breaking so
				// HTML keeps them. "mean" gets 12 padding spaces, which lines up the descriptions
				// in the monospaced font.
				String func = StringEscapeUtils.escapeHtml4(StringUtils.rightPad(comp.getInputText(), 16))
						.replaceAll(" ", "&#160;"); // nbsp
				StringBuilder sb = new StringBuilder();
				sb.append("<html>").append(func).append("<font color='").append(color).append("'>");
				sb.append("{").append(comp.getShortDescription()).append("}");
				sb.append("</font></html>");
				setText(sb.toString());
			} else if (value instanceof ArgCompletion) {
				ArgCompletion comp = (ArgCompletion) value;
				ArgEntry arg = comp.getArgEntry();
				// A selected argument is shown as plain text. An unselected one shows its default
				// value in grey.
				if (isSelected) {
					setText(arg.getParam() + " = " + arg.getValue());
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("<html>").append(StringEscapeUtils.escapeHtml4(arg.getParam())).append(" = ");
					sb.append("<font color='#a9a9a9'>");
					sb.append(StringEscapeUtils.escapeHtml4(arg.getValue()));
					sb.append("</font></html>");
					setText(sb.toString());
				}
			}

			setFont(font);
			// Padding wraps whatever border the superclass set during this call.
			setBorder(new CompoundBorder(getBorder(), padding));
			return this;
		}

	}

}
