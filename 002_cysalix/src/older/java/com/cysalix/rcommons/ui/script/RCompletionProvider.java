/*
 * Supplies autocompletion for an R script editor, asking the R client for every candidate. Each
 * request gets object names matching the typed prefix. When the caret is inside a call, it adds
 * column names if the first argument names a data frame, plus the enclosing function's parameters
 * that are not yet written. getCompletionsImpl resets the shared fields function, functionHtml and
 * argMap. ArgCompletion.getSummary then fills them lazily from the function's HTML help, and
 * descriptionDidSet reads argMap to scroll that help to the chosen parameter's row. A custom
 * renderer draws function and argument rows with their descriptions greyed out.
 */
package com.cysalix.rcommons.ui.script;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.r.ArgEntry;
import com.cysalix.rcommons.r.ArgListMod;
import com.cysalix.rcommons.r.RClient;
import com.cysalix.rcommons.r.RObjectName;
import com.cysalix.rcommons.r.RObjectNameSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.AutoCompleteDescWindow;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.DescriptionListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.Token;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RCompletionProvider extends DefaultCompletionProvider {

    /**
     * Returned by getAlreadyEnteredText when nothing is typed; getCompletionsImpl compares against
     * it to accept every name without prefix filtering.
     */
    public static final String EMPTY_MARK = "";



    /**
     * Characters that end an identifier: quotes, operators, brackets, whitespace, comma and
     * backslash; '$', '.' and letters are not listed, so they stay part of the entered text.
     */
    private final static char[] non = new char[]{
            '#', '"', '\'', '%',
            '`', '<', '-', '>', '!', '=', ':', '&', '|',
            '{', '}', '(', ')', '[', ']', '?', '*', '+', '/', '^', '~', '@',
            ' ', '\t', '\f', '\n', ',', '\\'
    };

    /**
     * Filled once from the array in the static block and used for lookups in isValidChar.
     */
    private final static TreeSet<Character> nonSet = new TreeSet<>();

    static {

        for (char c : non) {

            nonSet.add(c);

        }

    }

    private RClient r;

    /**
     * Name of the function whose call encloses the caret, set only when the caret is not at a
     * parameter value position.
     */
    private String function;
    /**
     * Parsed help page for that function, cached after the first ArgCompletion summary of a
     * request.
     */
    private Element functionHtml;
    /**
     * Maps each parameter name in the help's argument table to its row index, which becomes the
     * row id "arg" plus that index.
     */
    private Map<String, Integer> argMap;

    public RCompletionProvider(RClient r) {

        this.r = r;
        // Auto-activation fires after '$' and not on letters.
        setAutoActivationRules(false, "$");
        setListCellRenderer(new RCompletionListCellRenderer());

    }

    /**
     * The base class's entered-text lookup walks back over characters accepted here, so anything
     * in nonSet stops the prefix.
     */
    protected boolean isValidChar(char ch) {

        return !nonSet.contains(ch);

    }

    public String getAlreadyEnteredText(JTextComponent comp) {

        String s = super.getAlreadyEnteredText(comp);

        if (s.isEmpty()) {

            s = EMPTY_MARK;

        }

        return s;

    }

    protected List getCompletionsImpl(JTextComponent comp) {

        // Cleared so help and argument rows from the previous request are never reused for a
        // different call.
        function = null;
        functionHtml = null;
        argMap = null;

        String text = getAlreadyEnteredText(comp);
        String lowerText = text.toLowerCase();
        boolean isEmpty = EMPTY_MARK.equals(text);

        List<Completion> list;
        Token start = getCurrentLineToken(comp);

        // A null set still lets context completions, such as columns and parameters, be offered
        // below.
        RObjectNameSet nameSet = r.supportList(text);

        if (nameSet != null) {

            boolean notFunction = false;

            try {

                // a preceding '?' means a help query, not a function call
                int textPos = comp.getCaretPosition() - text.length();
                String prevText = comp.getDocument().getText(textPos - 1, 1);
                if (prevText.equals("?")) {

                    notFunction = true;

                }

            } catch (BadLocationException e1) {

            }

            list = new ArrayList<>(nameSet.getLength());

            for (RObjectName name : nameSet) {

                list.add(new FunctionCompletion(this, name.getName(), name.getSearchName(), name.getSearchIndex(), notFunction));

            }

        } else {

            list = new ArrayList<>();

        }

        // Null when the caret's line holds no enclosing call, in which case only the name list is
        // returned.
        RScriptUtility.CurrentFunctionInfo info = RScriptUtility.getCurrentFunction(start, comp.getCaretPosition());

        if (info != null) {

            // Base relevance; column names get exactly this, parameters get more.
            int level = 10;

            if (info.getArgs().size() > 0) {

                String firstValue = info.getArgs().get(0).getValue();

                // The first argument's source text is checked in R; its column names are filtered
                // case-insensitively by prefix and added with that text as the description and
                // notFunction set.
                if (r.isDataframe(firstValue)) {

                    String[] names = r.names(firstValue);

                    for (String name : names) {

                        if (isEmpty || name.toLowerCase().startsWith(lowerText)) {

                            FunctionCompletion fcomp = new FunctionCompletion(this, name, firstValue, 0, true);

                            list.add(fcomp);
                            fcomp.setRelevance(level);

                        }

                    }

                }

            }

            // Parameter names are offered only where a parameter name, not a value, may be typed.
            if (!info.isParamterValuePosition()) {

                this.function = info.getFunction().getLexeme();

                ArgListMod argList = r.argListChar(function);

                if (argList != null) {

                    for (int i = 0; i < argList.size(); i++) {

                        ArgEntry entry = argList.get(i);

                        if (entry.isParam()) {

                            // Parameters already named in the call are skipped, so none is
                            // suggested twice.
                            boolean alreadyWritten = info.getArgs().getIndexOfParam(entry.getParam()) >= 0;

                            if (!alreadyWritten && (isEmpty || entry.getParam().toLowerCase().startsWith(lowerText))) {

                                RCompletion completion = new ArgCompletion(this, entry);

                                // With three parameters the first gets 13 and the last 11, so
                                // parameters rank in declaration order above columns.
                                completion.setRelevance(level + (argList.size() - i));

                                list.add(completion);

                            }

                        }

                    }

                }

            }

        }

        return list;

    }

    /**
     * Returns the token list of the line holding the caret, which getCurrentFunction scans.
     */
    private Token getCurrentLineToken(JTextComponent comp) {

        RSyntaxDocument doc = (RSyntaxDocument) comp.getDocument();
        javax.swing.text.Element root = doc.getDefaultRootElement();
        int line = root.getElementIndex(comp.getCaretPosition());
        return doc.getTokenListForLine(line);

    }

    /**
     * Removes every meta element directly under head before the HTML goes to the description
     * window.
     */
    private void enableHtml(Document doc) {

        for (Element el : doc.head().children()) {

            if (el.tagName().equals("meta")) {

                el.remove();

            }

        }

    }

    /**
     * Searches direct children only, not deeper descendants, and returns null when none matches.
     */
    private javax.swing.text.Element findFirstElement(javax.swing.text.Element parent, String name) {

        for (int i = 0; i < parent.getElementCount(); i++) {

            if (parent.getElement(i).getName().equals(name)) {

                return parent.getElement(i);

            }

        }

        return null;

    }

    /**
     * Like findFirstElement, but the child's attribute must also equal the given value.
     */
    private javax.swing.text.Element findFirstElementWithAttr(javax.swing.text.Element parent, String name, Object attrKey, Object attrValue) {

        for (int i = 0; i < parent.getElementCount(); i++) {

            if (parent.getElement(i).getName().equals(name)) {

                Object value = parent.getElement(i).getAttributes().getAttribute(attrKey);

                if (value != null && value.equals(attrValue)) {

                    return parent.getElement(i);

                }

            }

        }

        return null;

    }

    /**
     * Completion for one parameter; its text is the parameter name followed by " = ".
     */
    private class ArgCompletion extends RCompletion implements DescriptionListener {

        private ArgEntry arg;

        public ArgCompletion(CompletionProvider provider, ArgEntry arg) {

            super(provider, arg.getParam() + " = ");
            this.arg = arg;

        }

        public ArgEntry getArgEntry() {

            return this.arg;

        }

        @Override
        public String getInputText() {

            // The list shows the full "name = " text even when the replacement is blanked.
            return super.getReplacementText();

        }

        @Override
        public String getReplacementText() {

            String text = super.getReplacementText();

            // A "..." parameter inserts nothing, as it cannot be written as a named argument.
            return text.startsWith("...") ? "" : text;

        }

        @Override
        public String getShortDescription() {

            return "args";

        }

        public void descriptionDidSet(AutoCompleteDescWindow window) {

            // A parameter absent from argMap yields "argnull", which no row carries, so the row
            // lookup below returns null.
            String anchor = RCompletionProvider.this.argMap == null ? null : ("arg" + RCompletionProvider.this.argMap.get(arg.getParam()));

            if (anchor == null) {

                return;

            }

            JEditorPane editorPane = window.getDescArea();

            javax.swing.text.Document doc = editorPane.getDocument();

            if (doc instanceof HTMLDocument) {

                HTMLDocument d = (HTMLDocument) doc;
                javax.swing.text.Element root = d.getDefaultRootElement();

                javax.swing.text.Element body = findFirstElement(root, "body");

                if (body == null) {

                    return;

                }

                // Walks body, then the table whose summary is "R argblock", then the row whose id
                // is the anchor; each step checks direct children only.
                javax.swing.text.Element table = findFirstElementWithAttr(body, "table", "summary", "R argblock");

                if (table == null) {

                    return;

                }

                javax.swing.text.Element tr = findFirstElementWithAttr(table, "tr", HTML.Attribute.ID, anchor);

                if (tr == null) {

                    return;

                }

                editorPane.setCaretPosition(tr.getStartOffset());

                try {

                    Rectangle r = editorPane.modelToView(tr.getStartOffset());

                    if (r != null) {

                        // The rectangle is stretched to the viewport height and moved 5 pixels up,
                        // so the row scrolls to the top with a small margin.
                        r.height = editorPane.getVisibleRect().height;
                        r.y -= 5;
                        editorPane.scrollRectToVisible(r);


                    }

                } catch (BadLocationException e) {

                    RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);

                }

            }

        }

        public String getSummary() {

            if (function == null) {

                return "";

            }

            // Parsed once per request; later parameter summaries reuse this document and argMap.
            if (functionHtml == null) {

                try {

                    String html = r.getHtmlHelp(function, false);
                    Document doc = Jsoup.parse(html);
                    enableHtml(doc);

                    // Row i gets id "arg"+i, and every comma-separated name in its first cell's
                    // code, e.g. "x, y", maps to i.
                    Elements argTRs = doc.select("html>body>table[summary=R argblock]>tbody>tr");

                    argMap = new HashMap<>();

                    for (int i = 0; i < argTRs.size(); i++) {

                        Element tr = argTRs.get(i);
                        Element td = tr.child(0);

                        if (td != null) {

                            Element code = td.child(0);

                            if (code != null) {

                                String arg = code.text();
                                String[] args = arg.split(",");

                                for (int j = 0; j < args.length; j++) {

                                    argMap.put(args[j].trim(), i);

                                }

                                tr.attr("id", "arg" + i);

                            }

                        }

                    }

                    functionHtml = doc;

                } catch (Exception e) {

                    // Any failure returns an empty summary and leaves functionHtml null, so the
                    // next call tries again.
                    return "";

                }

            }

            return functionHtml.outerHtml();

        }

    }

    /**
     * Completion for an R name or a data frame column; pos is the search index from the R client,
     * where 1 means the global environment.
     */
    private class FunctionCompletion extends RCompletion {

        private int pos;
        private boolean notFunction;
        /**
         * Caches the R client's answer so the check is made at most once per completion.
         */
        private Boolean isFunction;

        public FunctionCompletion(CompletionProvider provider, String replacementText, String packageName, int pos, boolean notFunction) {

            super(provider, replacementText, packageName);
            this.pos = pos;
            this.notFunction = notFunction;

        }

        private boolean isGlobal() {

            return pos == 1;

        }

        @Override
        public boolean isFunction() {

            // Help queries and column names are never treated as functions, so no R call is made
            // for them.
            if (notFunction) {

                return false;

            }

            if (isFunction == null) {

                isFunction = RCompletionProvider.this.r.isFunction(getReplacementText(), pos);

            }

            return isFunction;

        }

        public String getSummary() {

            // Help text is fetched from R on each call and not cached.
            String summary = RCompletionProvider.this.r.getHtmlHelp(getReplacementText(), false);

            if (summary == null || summary.isEmpty()) {

                return "";

            } else {

                Document doc = Jsoup.parse(summary);
                enableHtml(doc);

                return doc.outerHtml();

            }

        }

        /**
         * Global names sort before names from other environments; within the same group the base
         * ordering decides.
         */
        public int compareTo(Object o) {

            if (o instanceof FunctionCompletion) {

                FunctionCompletion other = (FunctionCompletion) o;

                if (this.isGlobal()) {

                    if (!other.isGlobal()) {

                        return -1;

                    }

                } else {

                    if (other.isGlobal()) {

                        return 1;

                    }

                }

            }

            return super.compareTo(o);

        }

    }

    private static class RCompletionListCellRenderer extends DefaultListCellRenderer {

        private Font font = new Font("Monospaced", Font.PLAIN, 12);
        private Border padding = new EmptyBorder(0, 2, 0, 0);

        public RCompletionListCellRenderer() {

        }

        private String colorToHex(Color c) {

            // Masks off alpha, leaving the low 24 bits as hex digits without a '#' prefix.
            return Integer.toHexString(c.getRGB() & 0xFFFFFF);

        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof FunctionCompletion) {

                FunctionCompletion c = (FunctionCompletion) value;

                String descColor = isSelected ? colorToHex(getForeground()) : "#a9a9a9";
                // The name is padded to 16 characters and spaces become non-breaking entities, so
                // HTML keeps the padding and descriptions line up.
                String word = StringUtils.rightPad(c.getInputText(), 16);
                word = StringEscapeUtils.escapeHtml4(word);
                word = word.replaceAll(" ", "&#160;");

                StringBuilder sb = new StringBuilder();
                sb.append("<html>");
                sb.append(word);
                sb.append("<font color='");
                sb.append(descColor);
                sb.append("'>{");
                sb.append(c.getShortDescription());
                sb.append("}</font>");
                sb.append("</html>");

                setText(sb.toString());

            } else if (value instanceof ArgCompletion) {

                ArgCompletion c = (ArgCompletion) value;

                ArgEntry argEntry = c.getArgEntry();

                if (isSelected) {

                    // A selected argument row is plain text with its default value.
                    setText(argEntry.getParam() + " = " + argEntry.getValue());

                } else {

                    StringBuilder sb = new StringBuilder();

                    sb.append("<html>");
                    sb.append(StringEscapeUtils.escapeHtml4(argEntry.getParam()));
                    sb.append(" = ");
                    sb.append("<font color='");
                    sb.append("#a9a9a9");
                    sb.append("'>");
                    sb.append(StringEscapeUtils.escapeHtml4(argEntry.getValue()));
                    sb.append("</font>");
                    sb.append("</html>");

                    setText(sb.toString());

                }

            }

            setFont(font);

            // The renderer is reused for each row, and the 2-pixel left padding wraps whatever
            // border the base call just set.
            setBorder(new CompoundBorder(getBorder(), padding));

            return this;

        }

    }

}
