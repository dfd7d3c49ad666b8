/*
 * Supplies the pick lists that R-backed form fields and the R code editor offer, each list built
 * on demand from a live R session through the shared R client. Static factories pick a nested
 * provider, and each provider reads its inputs, such as a data-frame name or a package, from the
 * ValueMap passed to getChoices, then turns R's answer into Choice objects. Providers that report
 * descriptions fetch R help HTML lazily. The help static methods parse that HTML with jsoup, tag
 * each argument row with an id, and later scroll a Swing pane to that row. install wraps any
 * provider as the top-priority completion source of a code editor.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.base.ArgEntry;
import com.cysalix.rflow.core.app.r.base.ArgList;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.ui.app.r.script.AbstractRCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.RCompletion;
import com.cysalix.rflow.ui.app.r.script.RCompletionAddOn;
import com.cysalix.rflow.ui.app.r.script.RCompletionProvider;
import com.cysalix.rflow.ui.common.keyvalue.DescriptionListener;
import com.google.common.collect.Lists;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.CompletionProvider;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class RChoiceProvider implements ChoiceProvider {

    private static final Logger LOGGER = Logger.getLogger(RChoiceProvider.class.getName());

    /**
     * Offers the parameter names of an R function; function is a literal name, and filter may be
     * null, which accepts every name.
     */
    public static RChoiceProvider args(String function, boolean exclusive, Predicate<String> filter) {
        return new Args(function, exclusive, filter);
    }

    public static RChoiceProvider columns(Key<?> key, boolean all) {
        return new Columns(key, all);
    }

    public static RChoiceProvider columns(String key, boolean all) {
        return new Columns(key, all);
    }

    public static RChoiceProvider factorLikeColumns(String key, boolean all) {
        return new FactorLikeColumns(key, all);
    }

    /**
     * Offers the names R reports for the object held by the field named key; the other two
     * arguments go unchanged to the client's getNames call.
     */
    public static RChoiceProvider names(String key, boolean nullAsZero, String arbitraryFunc) {
        return new Names(key, nullAsZero, arbitraryFunc);
    }

    public static RChoiceProvider globalObjects() {
        return globalObjects(true);
    }

    /**
     * With showHidden false, objects whose unqualified name starts with a dot are dropped; objects
     * at nested levels are never listed, because recursive is 0.
     */
    public static RChoiceProvider globalObjects(boolean showHidden) {
        return new GlobalObjects(showHidden, 0);
    }

    /**
     * A recursive value above 0 makes choices use full object names instead of top-level names.
     */
    public static RChoiceProvider objects(Predicate<RObject> filter, int recursive) {
        return new GlobalObjects(filter, recursive);
    }

    public static RChoiceProvider globalDataFrames() {
        return inherits("data.frame");
    }

    public static RChoiceProvider inherits(String... classes) {
        return inherits(0, classes);
    }

    public static RChoiceProvider inherits(int recursive, String... classes) {
        return new Inherits(classes, recursive);
    }

    public static RChoiceProvider matrices(String... typeofs) {
        return new Matrices(typeofs);
    }

    public static RChoiceProvider inheritsOrMatrices(String[] classes, String[] typeofs) {
        return new InheritsOrMatrices(classes, typeofs);
    }

    public static RChoiceProvider levels(String dataKey, String colKey) {
        return new Levels(dataKey, colKey);
    }

    public static RChoiceProvider packages() {
        return new Packages();
    }

    public static RChoiceProvider datasetPackages() {
        return new DatasetPackages();
    }

    public static RChoiceProvider datasets(String packKey) {
        return new Datasets(packKey);
    }

    public static RChoiceProvider arbitraryFunction(String function, String objKey) {
        return new ArbitraryFunction(function, objKey);
    }

    /**
     * Evaluates the query silently through the client's idle evaluation and turns the returned
     * strings into choices, with no fallback value.
     */
    public static List<Choice> rQueryToChoices(String query) {
        return ChoiceProvider.strArrayToChoices(RClient.rexpToStrings(com.cysalix.rflow.core.app.r.base.R.client().silentIdleEvalGet(query), null, null));
    }

    /**
     * A StrKey is looked up in the values, so the target is whatever the user entered in that
     * field; any other key is used as literal text through toString.
     */
    protected String getTarget(Object key, ValueMap values) {
        return key instanceof StrKey ? values.getValue((StrKey)key) : key.toString();
    }

    /**
     * Returns null when the name is missing from the map or names a key that is not a StrKey, and
     * callers treat that as having no choices.
     */
    protected String getValue(String name, ValueMap values) {
        Key<?> key = values.getKey(name);
        if (!(key instanceof StrKey)) return null;
        return values.getValue((StrKey)key);
    }

    @Override
    public boolean isLabel() {
        return false;
    }

    @Override
    public boolean isDescription() {
        return false;
    }

    /**
     * Shared flag read by isExclusive and set through the chainable setExclusive; it is false
     * unless a subclass or caller sets it.
     */
    private boolean exclusive;

    @Override
    public boolean isExclusive() {
        return exclusive;
    }

    public RChoiceProvider setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
        return this;
    }

    /**
     * Only object-listing providers return a predicate here; the base returns null, so callers
     * must check for it.
     */
    public Predicate<RObject> getFilter() {
        return null;
    }

    @Override
    public abstract List<Choice> getChoices(ValueMap values);

    public abstract Object toYaml();

    /**
     * Replaces whatever completion provider the text area had with a new RCompletionProvider whose
     * priority list is this provider, read against the given values each time completions are
     * asked for.
     */
    public static void install(ChoiceProvider provider, AbstractRCodingTextArea textArea, ValueMap values) {
        RCompletionProvider comp = new RCompletionProvider();
        comp.setPriorityList(new AddOn(provider, values));
        textArea.getAutoCompletion().setCompletionProvider(comp);
    }

    /**
     * Returns an empty string rather than null when R has no help for the topic, so it can be
     * shown directly as a description.
     */
    public static String getHelp(RClient rClient, String topic) {
        String html = rClient.getHtmlHelp(topic, false);
        if (null == html || html.isEmpty()) return "";
        Document doc = Jsoup.parse(html);
        enableHtml(doc);
        return doc.outerHtml();
    }

    /**
     * Parses R's HTML help for topic and fills argsMap with each argument name mapped to the index
     * of its row in the argument table, then gives that row the id "arg" plus the index. For
     * example, a first row whose label reads "x, y" maps both x and y to 0, and that row gets id
     * arg0. Any exception while fetching or walking the HTML, including a row without the expected
     * child cells, makes the method return null, and argsMap may then be partly filled.
     */
    public static Document getFunctionHelp(RClient rClient,
                                           String topic,
                                           Map<String,Integer> argsMap) {
        Document doc = null;
        try {
            String html = rClient.getHtmlHelp(topic, false);
            doc = Jsoup.parse(html);
            enableHtml(doc);
            Elements elements = doc.select("html>body>table[summary=R argblock]>tbody>tr");
            for (int i = 0; i < elements.size(); ++i) {
                Element elem = elements.get(i);
                Element tdElem = elem.child(0);
                if (null == tdElem) continue;
                Element ttElem = tdElem.child(0);
                if (null == ttElem) continue;
                // A single help row can document several arguments as a comma-separated list, so
                // each trimmed label points to the same row.
                String[] labels = ttElem.text().split(",");
                for (int j = 0; j < labels.length; ++j) {
                    argsMap.put(labels[j].trim(), i);
                }
                elem.attr("id", "arg" + i);
            }
        } catch (Exception e) {
            doc = null;
        }
        return doc;
    }


    /**
     * Scrolls the pane to the table row that getFunctionHelp tagged for arg, so the pane must show
     * HTML built from that document and argsMap must come from the same call. It does nothing when
     * argsMap is null, the pane's document is not an HTMLDocument, or the body, argument table or
     * row cannot be found.
     */
    public static void scrollToArg(JEditorPane descriptionPane,
                                   String arg,
                                   Map<String,Integer> argsMap) {

        String argId = (null == argsMap) ? null : "arg" + argsMap.get(arg);
        if (null == argId) return;
        javax.swing.text.Document document = descriptionPane.getDocument();
        if (document instanceof HTMLDocument) {
            HTMLDocument htmlDoc = (HTMLDocument)document;
            javax.swing.text.Element root = htmlDoc.getDefaultRootElement();
            // The search follows direct children step by step, root to body to table to row, so
            // the row must sit directly under the table element in Swing's model.
            javax.swing.text.Element body = findFirstElement(root, "body");
            if (null == body) return;
            javax.swing.text.Element maybeBlock = findFirstElementWithAttr(body, "table", "summary", "R argblock");
            if (null == maybeBlock) return;
            final javax.swing.text.Element argsBlock = maybeBlock;
            javax.swing.text.Element elem = findFirstElementWithAttr(argsBlock, "tr", HTML.Attribute.ID, argId);
            if (null == elem) return;
            // Moving the caret alone may not scroll the row to the top, so the row's rectangle is
            // then stretched to the full visible height and raised by 5 pixels before scrolling.
            // The row therefore lands at the top of the view with a small margin above it.
            descriptionPane.setCaretPosition(elem.getStartOffset());
            try {
                Rectangle rect = descriptionPane.modelToView(elem.getStartOffset());
                if (rect != null) {
                    rect.height = descriptionPane.getVisibleRect().height;
                    rect.y = rect.y-5;
                    descriptionPane.scrollRectToVisible(rect);
                }
            } catch (BadLocationException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Removes every meta element from the head before the HTML is serialised for display; other
     * head children are kept.
     */
    private static void enableHtml(Document doc) {
        Iterator<Element> iter = doc.head().children().iterator();
        while (iter.hasNext()) {
            Element e = iter.next();
            if (e.tagName().equals("meta")) e.remove();
        }
    }

    /**
     * Checks only the direct children of root and returns the first one whose element name equals
     * tag, or null.
     */
    private static javax.swing.text.Element findFirstElement(javax.swing.text.Element root, String tag) {
        for (int i = 0; i < root.getElementCount(); ++i) {
            if (root.getElement(i).getName().equals(tag)) {
                return root.getElement(i);
            }
        }
        return null;
    }

    /**
     * Checks only direct children: it returns the first with the given tag whose attribute equals
     * attrValue. Children lacking the attribute are skipped, and null is returned when none match.
     */
    private static javax.swing.text.Element findFirstElementWithAttr(javax.swing.text.Element root, String tag,
                                                    Object attrKey,
                                                    Object attrValue) {
        for (int i = 0; i < root.getElementCount(); ++i) {
            if (root.getElement(i).getName().equals(tag)) {
                Object value = root.getElement(i).getAttributes().getAttribute(attrKey);
                if (null == value) continue;
                if (value.equals(attrValue)) return root.getElement(i);
            }
        }
        return null;
    }


    /**
     * Lists the parameters of a function as choices with descriptions, where the description is
     * that function's help page scrolled to the chosen parameter.
     */
    private static class Args extends RChoiceProvider {

        public Args(Object function, boolean exclusive, Predicate<String> filter) {
            this.function = function;
            this.exclusive = exclusive;
            // The value is kept both in this class's own field, which getChoices reads for
            // sorting, and in the base field that isExclusive reports.
            setExclusive(exclusive);
            this.filter = filter;
            if (null == this.filter) this.filter = a -> true;
        }

        @Override
        public boolean isDescription() {
            return true;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            // The resolved name is saved so that descriptions shown later fetch help for the same
            // function.
            String target = targetFunction = getTarget(function, values);
            ArgList argList = com.cysalix.rflow.core.app.r.base.R.client().argList(target);
            // EMPTY is returned when R gives no argument list, for example when the name does not
            // resolve to a function.
            if (null == argList) return EMPTY;
            List<Choice> args = new ArrayList<>(argList.size());
            for (int i = 0; i < argList.size(); ++i) {
                ArgEntry entry = argList.get(i);

                // Only named parameters are offered. The dots parameter is skipped, as is any
                // parameter whose name is already a key in the value map, so arguments the form
                // already has are not listed again.
                if (entry.isParam() && !entry.getParam().equals("...")) {
                    if (null == values.getKey(entry.getParam()))
                        if (filter.test(entry.getParam()))
                            args.add(new ChoiceWithDescription(entry.getParam()));
                }
            }
            // Only exclusive lists are sorted by value; otherwise R's declaration order is kept.
            if (exclusive) args.sort(Choice.valueSorter());
            return args;
        }

        @Override
        public Object toYaml() {
            Map<String,Object> node = new LinkedHashMap<>();
            node.put("type", "args");
            // A StrKey function is saved by its key id, and a literal name is saved as is under
            // "function".
            if (function instanceof StrKey)
                node.put("key", ((StrKey)function).getId());
            else
                node.put("function", function);
            return node;
        }

        private Object function;
        private boolean exclusive;
        private Predicate<String> filter;
        private String targetFunction;
        /**
         * Help HTML and argsMap are filled together on the first description request and then
         * reused by every choice of this provider.
         */
        private String helpHtmlString;
        private Map<String,Integer> argsMap;

        private class ChoiceWithDescription extends Choice implements DescriptionListener {

            public ChoiceWithDescription(String value) {
                super(value, null, null);
            }

            /**
             * On the first call, fetches and parses help for targetFunction and fills argsMap as a
             * side effect; a failed parse stores null, so later calls try again.
             */
            public String getDescription() {
                if (null == helpHtmlString) {
                    argsMap = new HashMap<>();
                    Document doc = RChoiceProvider.getFunctionHelp(
                            com.cysalix.rflow.core.app.r.base.R.client(), targetFunction, argsMap);
                    helpHtmlString = (null == doc) ? null : doc.outerHtml();
                }
                return helpHtmlString;
            }

            /**
             * Runs after the help is in the pane and scrolls it to this parameter's row using the
             * argsMap that getDescription filled.
             */
            public void descriptionDidSet(JEditorPane pane) {
                scrollToArg(pane, getValue(), argsMap);
            }
        }

    }

    /** Columns **/

    private static class Columns extends RChoiceProvider {

        /**
         * key is either a StrKey or the name of one in the value map; all is passed on to the
         * client's names call.
         */
        public Columns(Object key, boolean all) {
            this.key = key;
            this.all = all;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            StrKey strKey = null;
            // Once the value map holds the StrKey that a String key names, the String is swapped
            // for it. Later calls, and toYaml, see the resolved key.
            if (key instanceof String) {
                Key<?> resolved = values.getKey((String)key);
                if (resolved instanceof StrKey) key = resolved;
            }
            if (key instanceof StrKey) strKey = (StrKey)key;
            if (null == strKey) return EMPTY;
            // The value of the key is taken as the name of an R object, and its column names come
            // back from the client.
            return ChoiceProvider.strArrayToChoices(com.cysalix.rflow.core.app.r.base.R.client().
                    names(values.getValue(strKey), all, null));
        }

        @Override
        public Object toYaml() {
            Map<String,Object> node = new LinkedHashMap<>();
            node.put("type", "columns");
            // Once the key has been resolved it is saved as the key id; a name that was never
            // resolved is saved under "parent".
            if (key instanceof StrKey)
                node.put("key", ((StrKey)key).getId());
            else
                node.put("parent", key);
            return node;
        }

        private Object key;
        private boolean all;
    }

    private static class FactorLikeColumns extends RChoiceProvider {

        public FactorLikeColumns(String key, boolean all) {
            this.key = key;
            this.all = all;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            // The field named by key supplies the object whose factor-like columns are listed; an
            // unset or non-string field gives no choices.
            String target = getValue(key, values);
            if (null == target) return EMPTY;
            return ChoiceProvider.strArrayToChoices(com.cysalix.rflow.core.app.r.base.R.client().
                    factorLikeColumns(target, all, null));
        }

        @Override
        public Object toYaml() {
            Map<String,Object> node = new LinkedHashMap<>();
            node.put("key", key);
            return node;
        }

        private String key;
        private boolean all;
    }

    private static class Names extends RChoiceProvider {

        public Names(String key, boolean nullAsZero, String arbitraryFunc) {
            this.key = key;
            this.nullAsZero = nullAsZero;
            this.arbitraryFunc = arbitraryFunc;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            String target = getValue(key, values);
            if (null == target) return EMPTY;
            return ChoiceProvider.strArrayToChoices(com.cysalix.rflow.core.app.r.base.R.client().
                    getNames(target, nullAsZero, arbitraryFunc, null));
        }

        @Override
        public Object toYaml() {
            Map<String,Object> node = new LinkedHashMap<>();
            node.put("key", key);
            return node;
        }

        private String key;
        private boolean nullAsZero;
        private String arbitraryFunc;
    }

    /**
     * Lists R objects from the session that pass filter; subclasses differ only in the filter they
     * install and the extra fields they save to YAML.
     */
    private static class GlobalObjects extends RChoiceProvider {

        public GlobalObjects() {
            this(true, 0);
        }

        public GlobalObjects(int recursive) {
            this(true, recursive);
        }

        public GlobalObjects(boolean showHidden, int recursive) {
            this.recursive = recursive;
            if (showHidden) {
                filter = new Predicate<RObject>() {
                    @Override
                    public boolean test(RObject rObject) {
                        return true;
                    }
                };
            } else {
                filter = new Predicate<RObject>() {
                    @Override
                    public boolean test(RObject rObject) {
                        return !rObject.getName(false).startsWith(".");
                    }
                };

            }
        }

        public GlobalObjects(Predicate<RObject> filter, int recursive) {
            this.filter = filter;
            this.recursive = recursive;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            // The object set is walked as a tree, so with recursive above 0 both nested objects
            // and their parents go through the filter.
            RObjectSet rObjectSet = com.cysalix.rflow.core.app.r.base.R.client().getObjects(null, true, 500, 0, recursive);
            if (null == rObjectSet) return EMPTY;
            List<Choice> objs = new ArrayList<>(rObjectSet.getObjects().size());
            rObjectSet.treeIterator().forEachRemaining(obj -> {
                if (filter.test(obj)) add(objs, obj);
            });
            return objs;
        }

        /**
         * Nested listings need the full name so that a child can be told apart from a top-level
         * object of the same name; otherwise the single-argument name form is used.
         */
        protected void add(List<Choice> choices, RObject obj) {
            String name = recursive > 0 ? obj.getFullName(false) : obj.getName(true);
            choices.add(new Choice(name));
        }

        @Override
        public Predicate<RObject> getFilter() {
            return filter;
        }


        @Override
        public Map<String,Object> toYaml() {
            return new LinkedHashMap<>();
        }

        protected Predicate<RObject> filter;
        private int recursive;
    }

    /**
     * Keeps objects that inherit from at least one of the given classes, as decided by
     * RObject.inherits on the set.
     */
    private static class Inherits extends GlobalObjects {

        public Inherits(String[] classes, int recursive) {
            // The parent constructor first installs an accept-all filter, and the class filter
            // then replaces it.
            super(recursive);
            this.classes = classes;
            final Set<String> classSet = new HashSet<>(classes.length);
            for (String clazz : classes) {
                classSet.add(clazz);
            }
            filter = new Predicate<RObject>() {
                @Override
                public boolean test(RObject rObject) {
                    return rObject.inherits(classSet);
                }
            };

        }

        @Override
        public Map<String,Object> toYaml() {
            Map<String,Object> yaml = super.toYaml();
            yaml.put("class", classes);
            return yaml;
        }

        private String[] classes;
    }

    private static class Matrices extends GlobalObjects {

        /**
         * Uses the no-argument parent constructor, so matrices are listed from the top level only.
         */
        public Matrices(String[] typeofs) {
            this.typeofs = typeofs;
            final Set<String> typeofSet = new HashSet<>(typeofs.length);
            for (String typeof : typeofs) {
                typeofSet.add(typeof);
            }

            filter = new Predicate<RObject>() {
                @Override
                public boolean test(RObject rObject) {
                    // Keeps objects that have flag 2 set and whose type is one of the given
                    // typeofs.
                    return rObject.isFlag(2) && typeofSet.contains(rObject.getType());
                }
            };
        }

        @Override
        public Map<String,Object> toYaml() {
            Map<String,Object> yaml = super.toYaml();
            yaml.put("types", typeofs);
            return yaml;
        }

        private String[] typeofs;
    }

    private static class InheritsOrMatrices extends GlobalObjects {

        /**
         * The two inner providers are never queried; they are built only so their filters can be
         * reused, and an object passes if it passes either one.
         */
        public InheritsOrMatrices(String[] classes, String[] typeofs) {
            inherits = new Inherits(classes, 0);
            matrices = new Matrices(typeofs);
            filter = new Predicate<RObject>() {
                @Override
                public boolean test(RObject rObject) {
                    return inherits.filter.test(rObject) || matrices.filter.test(rObject);
                }
            };

        }

        @Override
        public Map<String,Object> toYaml() {
            return super.toYaml();
        }

        private Inherits inherits;
        private Matrices matrices;
    }

    private static class Levels extends RChoiceProvider {

        private String dataKey;
        private String colKey;

        public Levels(String dataKey, String colKey) {
            this.dataKey = dataKey;
            this.colKey = colKey;
        }

        /**
         * Builds an R expression of the form data$column and asks the helper .rflowLevels for its
         * values, passing 2000 as the limit of the timed evaluation. For example, a data field
         * holding df and a column field holding age produce .rflowLevels(df$age).
         */
        @Override
        public List<Choice> getChoices(ValueMap values) {
            final long TIMEOUT = 2000;

            // The cast assumes dataKey names a StrKey; when either key is missing, no choices are
            // given.
            StrKey strKey = (StrKey)values.getKey(dataKey);
            Key<?> key = values.getKey(colKey);
            if (null == strKey || null == key) return EMPTY;
            String id = "";
            // A table-valued column field supplies the column from its first row and first column;
            // an empty table leaves the column part blank.
            if (key instanceof TableKey) {
                KeysTableModel model = values.getValue((TableKey)key);
                if (model.getRowCount() > 0) {
                    id = (String)model.getValueAt(0,0);
                }
            } else {
                id = values.getValue((StrKey)key);
            }
            id = values.getValue(strKey) + "$" + id;

            // When the evaluation gives nothing, the empty string array is used, so an empty list
            // is returned rather than null.
            return ChoiceProvider.strArrayToChoices(RClient.rexpToStrings(
                    com.cysalix.rflow.core.app.r.base.R.client().silentTimeoutEvalGet(".rflowLevels("+id+")", TIMEOUT),
                    ArrayUtils.EMPTY_STRING_ARRAY, null));
        }

        @Override
        public Object toYaml() {
            return new LinkedHashMap<String,Object>();
        }

    }



    private static class Packages extends RChoiceProvider {

        @Override
        public List<Choice> getChoices(ValueMap values) {
            String[] packages = com.cysalix.rflow.core.app.r.base.R.client().getInstalledPackages();
            // Packages are sorted case-insensitively so that names differing only in case sit
            // together.
            Arrays.sort(packages, String.CASE_INSENSITIVE_ORDER);
            return ChoiceProvider.strArrayToChoices(packages);
        }

        @Override
        public Object toYaml() {
            return new LinkedHashMap<String,Object>();
        }
    }

    private static class DatasetPackages extends RChoiceProvider {

        @Override
        public List<Choice> getChoices(ValueMap values) {
            // The result is read as four equal blocks laid end to end, and the first block holds
            // one package name per dataset. For example, 12 strings give len 3, and entries 0 to 2
            // are the package names, which repeat for each dataset in the same package.
            String[] result = com.cysalix.rflow.core.app.r.base.R.client().getDatasets(".packages(all.available = TRUE)");
            if (null == result) return EMPTY;
            int len = result.length/4;
            // The capacity given is only a sizing hint; the set removes repeated package names
            // before the case-insensitive sort.
            Set<String> set = new HashSet(len/4);
            for (int i = 0; i < len; ++i) {
                set.add(result[i]);
            }
            result = set.toArray(new String[set.size()]);
            Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
            return ChoiceProvider.strArrayToChoices(result);
        }

        @Override
        public Object toYaml() {
            return new LinkedHashMap<String,Object>();
        }
    }

    private static class Datasets extends RChoiceProvider {

        private String packKey;

        public Datasets(String packKey) {
            this.packKey = packKey;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            String pack = null;
            if (null != packKey) {
                pack = values.getValue((StrKey)values.getKey(packKey));
            }
            // An empty or missing package passes an empty argument, so datasets are listed across
            // packages; otherwise the package name is quoted for R.
            String[] result = com.cysalix.rflow.core.app.r.base.R.client().getDatasets(StringUtils.isEmpty(pack) ? "" : RUtility.quote(pack));
            if (null == result) return EMPTY;
            int len = result.length/4;
            List<Choice> choices = new ArrayList<>(len);

            for (int i = 0; i < len; ++i) {
                // The dataset names are in the third block of the four-block result, starting at
                // index len*2. Anything after the first space is cut off, so "foo (bar)" becomes
                // "foo".
                String s = result[len*2+i];
                int p = s.indexOf(' ');
                if (p > 0) s = s.substring(0, p);
                choices.add(new DatasetChoice(pack, s));
            }
            return choices;
        }

        @Override
        public Object toYaml() {
            return new LinkedHashMap<String,Object>();
        }

        @Override
        public boolean isDescription() {
            return true;
        }

        private static class DatasetChoice extends Choice {

            public DatasetChoice(String pack, String value) {
                super(value);
                this.pack = pack;
            }

            @Override
            public String getDescription() {
                // Help is asked for as package::name when a package was chosen, so datasets with
                // the same name in different packages get the right page.
                String target = getValue();
                if (null != pack && !pack.isEmpty()) target = pack + "::" + target;
                return RChoiceProvider.getHelp(com.cysalix.rflow.core.app.r.base.R.client(), target);
            }

            private String pack;
        }

    }

    private static class ArbitraryFunction extends RChoiceProvider {

        public ArbitraryFunction(String function, String objKey) {
            this.function = function;
            this.objKey = objKey;
        }

        @Override
        public List<Choice> getChoices(ValueMap values) {
            // Both settings are read as string values from the map, and the expression evaluated
            // is function(object), with both used as raw R text. If either one is unset, no
            // choices are given.
            String function = values.getStrValue(this.function);
            String objKey = values.getStrValue(this.objKey);
            if (null == function || null == objKey) return EMPTY;
            return ChoiceProvider.strArrayToChoices(RClient.rexpToStrings(
                    com.cysalix.rflow.core.app.r.base.R.client().silentIdleEvalGet(function+"("+objKey+")"), null, null));
        }

        @Override
        public Object toYaml() {
            return null;
        }

        private String function;
        private String objKey;
    }


    /**
     * Adapts any ChoiceProvider to the editor's completion add-on interface. The choices are
     * rebuilt from the live value map on every completion request, so they follow edits made
     * elsewhere in the form.
     */
    private static class AddOn implements RCompletionAddOn {

        public AddOn(ChoiceProvider provider, ValueMap values) {
            this.provider = provider;
            this.values = values;
        }

        @Override
        public boolean isExclusive() {
            return provider.isExclusive();
        }

        @Override
        public List<RCompletion> getCompletions(CompletionProvider parent) {
            List<RCompletion> comps = Lists.newArrayList();
            List<Choice> choices = provider.getChoices(values);
            if (null == choices || choices.isEmpty()) return comps;
            for (Choice choice : choices) {
                comps.add(new ChoiceCompletion(parent, choice));
            }
            return comps;
        }

        private ChoiceProvider provider;
        private ValueMap values;
    }

    /**
     * Wraps one Choice as an editor completion whose text is the choice value and whose summary is
     * the choice's description.
     */
    private static class ChoiceCompletion extends RCompletion implements DescriptionListener {

        private Choice choice;

        public ChoiceCompletion(CompletionProvider provider, Choice choice) {
            super(provider, choice.getValue());
            this.choice = choice;
        }

        public String getSummary() {
            return choice.getDescription();
        }

        @Override
        public void descriptionDidSet(JEditorPane pane) {
            // Only choices that listen for the pane receive the callback, for example function
            // parameters, which scroll the help to their row.
            if (choice instanceof DescriptionListener) {
                ((DescriptionListener)choice).descriptionDidSet(pane);
            }
        }
    }


}
