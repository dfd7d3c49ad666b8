/*
 * Turns a type name plus a parameter name, title, size and option properties into a configured
 * builder for an R argument widget. The constructor fills a table with one prototype builder per
 * type name, and getArgComponentBuilder clones the matching prototype and stores the caller's data
 * on the clone, so the prototypes themselves never hold call data. Most builders go through a
 * shared build step that lays fixed default options under the caller's options, creates the widget
 * and applies the size. Each builder also lists the option keys it reads, and main prints those
 * lists with their defaults as a comma-separated table.
 */
package com.cysalix.rflow.node.pack;

import static com.cysalix.rflow.Constants.combine;
import static com.cysalix.rflow.Constants.quote;

import com.cysalix.rflow.exception.BuildFailedException;
import com.cysalix.rflow.util.RTypeFilter;
import com.cysalix.rflow.util.RTypeFilter.FilterEntry;
import com.cysalix.rflow.util.RTypeFilter.FilterMethod;

import java.awt.Dimension;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeSet;

public class ArgComponentManager {
  /**
   * Prototype builders keyed by the type name a caller passes to getArgComponentBuilder; they are
   * filled once in the constructor and are only read afterwards, with clones handed out instead.
   */
  private Hashtable<String, AbstractArgComponentBuilder> builderMap = 
    new Hashtable<String, AbstractArgComponentBuilder>();
  
  /**
   * Registers eleven type names; a type string is matched exactly and case-sensitively by the
   * Hashtable lookup, so "combobox" would not find the "ComboBox" builder.
   */
  public ArgComponentManager() {
    builderMap.put("AssignInput", new AssignInputBuilder());
    builderMap.put("FreeInput", new FreeInputBuilder());
    builderMap.put("FileInput", new FileInputBuilder());
    builderMap.put("RadioButton", new RadioButtonBuilder());
    builderMap.put("ComboBox", new ComboBoxBuilder());
    builderMap.put("List", new ListBuilder());
    builderMap.put("DataFrameChooser", new DataFrameChooserBuilder());
    builderMap.put("SimpleFormulaEditor", new SimpleFormulaEditorBuilder());
    builderMap.put("FormulaVariableChooser", new FormulaVariableChooserBuilder());
    builderMap.put("CheckBox", new CheckBoxBuilder());
    builderMap.put("NumberInput", new NumberInputBuilder());
  }

  /**
   * Returns a builder ready for buildArgComponent, or null for an unregistered type, so callers
   * must check for null before building.
   */
  public ArgComponentBuilder getArgComponentBuilder(String type, String param, String title, Dimension size, Properties entrys) {
    AbstractArgComponentBuilder builder = builderMap.get(type);
    if (builder == null) return null;
    // Cloning is required because setData overwrites fields; without it every caller would share
    // the one prototype and a later call would replace the param, title, size and options of an
    // earlier one. The cast is needed because clone returns Object.
    builder = (AbstractArgComponentBuilder) builder.clone();
    builder.setData(param, title, size, entrys);
    
    return builder;
  }
  
  /**
   * Lets main ask any builder for the option keys it documents; a null result means the builder
   * documents no options.
   */
  private interface GetBuilderInfo {
    public OptionInfo[] getInfoList();
  }
  
  /**
   * Holds the four values from setData in fields that the concrete builders read when building,
   * and supplies the shallow clone used by getArgComponentBuilder.
   */
  private abstract static class AbstractArgComponentBuilder implements ArgComponentBuilder, GetBuilderInfo {
    protected String param;
    protected String title;
    protected Dimension size;
    protected Properties entrys;
    
    public void setData(String param, String title, Dimension size, Properties entrys) {
      this.param = param;
      this.title = title;
      this.size = size;
      this.entrys = entrys;
    }
    
    /**
     * Returns a description of this builder.
     * @return a description of this builder
     */
    public String getDescription() {
      // Empty by default; main prints whatever this returns under each type name, so an override
      // adds a line of text to that table.
      return "";
    }
    
    /**
     * Object.clone succeeds here because ArgComponentBuilder extends Cloneable. The copy is
     * shallow, so the clone shares the same Dimension and Properties references, which is harmless
     * since setData replaces them rather than changing them.
     */
    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        // cannot happen
        e.printStackTrace();
        throw new RuntimeException();
      }
    }
  }
  
  private abstract static class DefaultArgComponentBuilder extends AbstractArgComponentBuilder {
    /**
     * Final so that subclasses shape the result only through getDefaultProperties and
     * createArgComponent, and every widget built this way gets the same default merge and size
     * handling.
     */
    public final ArgComponent buildArgComponent() throws BuildFailedException {
      Properties entrysDef = entrys;
      Properties defaultEntrys = getDefaultProperties();
      if (defaultEntrys != null) {
        // The new Properties object falls back to the defaults in getProperty, and putAll copies
        // the caller's entries on top, so a caller key such as quote=false overrides the default
        // true while keys the caller left out still resolve to their defaults. The caller's own
        // Properties object is not modified.
        entrysDef = new Properties(defaultEntrys);
        entrysDef.putAll(entrys);
      }
      
      // Without defaults, the caller's options are passed through unchanged, so a builder with no
      // defaults sees a missing key as null.
      ArgComponent ac = createArgComponent(entrysDef);
      // A null size leaves the widget's own sizing alone; a given size becomes both its preferred
      // and maximum size.
      if (size != null) {
        ac.setMaximumSize(size);
        ac.setPreferredSize(size);
      }
      
      return ac;
    }
    
    protected abstract ArgComponent createArgComponent(Properties entrys) throws BuildFailedException;
    
    protected Properties getDefaultProperties() {
      return null;
    }
  }

  /**
   * Builds from the title alone and ignores param, size and options, because it extends the
   * abstract builder directly rather than the default-merging one.
   */
  private static class AssignInputBuilder extends AbstractArgComponentBuilder {
    private static final String DEFAULT_TITLE = "Result Object Name";

    public OptionInfo[] getInfoList() {
      return null;
    }
    
    public ArgComponent buildArgComponent() {
      // A null or empty title is replaced on this builder's copy; since the builder was cloned,
      // the prototype's title is unaffected.
      if (title == null || title.equals("")) {
        title = DEFAULT_TITLE;
      }
      return DefaultArgComponents.createSymbolInput(title);
    }
  }
  
  private static class FreeInputBuilder extends DefaultArgComponentBuilder {
    private static final String QUOTE = "quote";
    private static final String SUPPORT = "support";
    private static final String METHOD = "method";
    private static final String TARGET = "target";

    public OptionInfo[] getInfoList() {
      return new OptionInfo[]{
          DefaultInfos.QUOTE,
          DefaultInfos.SUPPORT,
          DefaultInfos.METHOD,
          DefaultInfos.TARGET,
      };
    }
    
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      
      p.put(QUOTE, Boolean.toString(true));
      p.put(SUPPORT, Boolean.toString(false));
      p.put(METHOD, FilterMethod.Is.toString());
      
      return p;
    }
    
    /**
     * With support off, the result is a plain free input whose quote flag defaults to true; with
     * support on, a type filter built from method and target is attached instead, and the quote
     * option is not used.
     */
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      boolean support = Boolean.parseBoolean(entrys.getProperty(SUPPORT));
      if (!support) {
        boolean quote = Boolean.parseBoolean(entrys.getProperty(QUOTE));
        return DefaultArgComponents.createFreeInput(param, title, quote);
      }
      
      // No default is set for target, so unless the caller supplies one, createFilter returns
      // RTypeFilter.NullFilter.
      RTypeFilter filter = createFilter(entrys.getProperty(METHOD),
          entrys.getProperty(TARGET));
      
      return DefaultArgComponents.createSupportedFreeInput(param, title, filter);
    }
  }
  
  private static class FileInputBuilder extends DefaultArgComponentBuilder {
    private static final String QUOTE = "quote";
    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          DefaultInfos.QUOTE,
      };
    }
    
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      
      p.put(QUOTE, Boolean.toString(true));
      
      return p;
    }
    
    protected ArgComponent createArgComponent(Properties entrys) {
      boolean quote = Boolean.parseBoolean(entrys.getProperty(QUOTE));
      // Only the quote option is read; it defaults to true when the caller leaves it out.
      return DefaultArgComponents.createFileInput(param, title, quote);
    }
  }
  
  // --- Selections ---
  private static class RadioButtonBuilder extends DefaultArgComponentBuilder {
    private static final String QUOTE = "quote";
    private static final String LABEL = "label";
    private static final String VALUE = "value";
    private static final String AXIS = "axis";

    // 値に"[freeinput]"を指定すると自由入力に変更される
    private static final String FREEINPUT = "[freeinput]";
    
    // axis値
    private static final String X_AXIS = "x";
    
    /**
     * The value row reuses the shared description and adds a note that the free-input marker is
     * accepted among the values.
     */
    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          DefaultInfos.QUOTE,
          DefaultInfos.LABEL,
          new OptionInfo(
              DefaultInfos.VALUE.getKey(), 
              DefaultInfos.VALUE.getValue(), 
              DefaultInfos.VALUE.getDescription() + " :freeinput if value is " + FREEINPUT),
          new OptionInfo(
              AXIS, 
              new String[]{"x", "y"}, 
              "axis of button layout")
      };
    }
    
    /**
     * The axis defaults to "x"; label and value have no defaults, so a radio button cannot be
     * built without both.
     */
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      
      p.put(QUOTE, Boolean.toString(true));
      p.put(AXIS, X_AXIS);
      
      return p;
    }
    
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      boolean quote = Boolean.parseBoolean(entrys.getProperty(QUOTE));
      String label = entrys.getProperty(LABEL);
      String value = entrys.getProperty(VALUE);
      
      // Both lists are required, so a missing key fails the build rather than producing an empty
      // group.
      if (label == null || value == null) {
        throw new BuildFailedException();
      }
      
      // The literal "\b" is the backspace character, not the regex word boundary, so lists are
      // backspace-separated: a value of "a", backspace, "b" yields two entries. Trailing empty
      // entries are dropped by String.split, and label and value counts are not checked against
      // each other here.
      String[] values = value.split("\b");
      // normalize the values; the free input entry becomes null
      for (int i=0;i<values.length;i++) {
        // A value equal to "[freeinput]" becomes null so that slot can be told apart from real
        // values; other values pass through quote only when the quote option is true, so with
        // quote on, a value of yes and no gives the two quoted forms.
        if (values[i].equals(FREEINPUT)) {
          values[i] = null;
        }
        else if (quote){
          values[i] = quote(values[i]);
        }
      }
      
      // x_axis
      boolean x_axis = entrys.getProperty(AXIS).equals(X_AXIS);
      
      // Only the exact text "x" gives true; any other axis text, "y" included, passes false.
      return DefaultArgComponents.createRadioButton(param, title, label.split("\b"), values, quote, x_axis);
    }
  }
  
  private static class ComboBoxBuilder extends DefaultArgComponentBuilder {
    private static final String EDITABLE = "editable";
    private static final String LABEL = "label";
    private static final String VALUE = "value";
    private static final String OBJECT = "object";
    private static final String METHOD = "method";
    private static final String TARGET = "target";
    
    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          new OptionInfo(EDITABLE, DefaultInfos.BOOLEAN_VALUES, "editable combobox if true"),
          DefaultInfos.LABEL,
          DefaultInfos.VALUE,
          DefaultInfos.OBJECT,
          DefaultInfos.METHOD,
          DefaultInfos.TARGET,
      };
    }
    
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      p.put(OBJECT, Boolean.toString(false));
      p.put(EDITABLE, Boolean.toString(false));
      p.put(METHOD, FilterMethod.Is.toString());
      
      return p;
    }
    
    /**
     * Object decides the source of the entries: false uses the fixed label and value lists, true
     * lists R objects matching the filter. Editable defaults to false and applies to both kinds.
     */
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      boolean object = Boolean.parseBoolean(entrys.getProperty(OBJECT));
      boolean editable = Boolean.parseBoolean(entrys.getProperty(EDITABLE));
      if (!object) {
        String label = entrys.getProperty(LABEL);
        String value = entrys.getProperty(VALUE);
        
        if (label == null || value == null) {
          throw new BuildFailedException();
        }
        
        // Unlike the radio button, values are neither quoted nor checked for the free-input
        // marker; they are passed exactly as split.
        return DefaultArgComponents.createComboBox(param, title, label.split("\b"), value.split("\b"), editable);
      }
      
      // create the filter
      RTypeFilter filter = createFilter(entrys.getProperty(METHOD),
          entrys.getProperty(TARGET));
      
      return DefaultArgComponents.createObjectComboBox(param, title, filter, editable);
    }
  }
  
  private static class ListBuilder extends DefaultArgComponentBuilder {
    private static final String SELECTION = "selection";
    private static final String SELECTION_SINGLE = "single";
    private static final String LABEL = "label";
    private static final String VALUE = "value";
    private static final String OBJECT = "object";
    private static final String METHOD = "method";
    private static final String TARGET = "target";

    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          DefaultInfos.SELECTION,
          DefaultInfos.LABEL,
          DefaultInfos.VALUE,
          DefaultInfos.OBJECT,
          DefaultInfos.METHOD,
          DefaultInfos.TARGET,
      };
    }
    
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      p.put(SELECTION, SELECTION_SINGLE);
      p.put(OBJECT, Boolean.toString(false));
      p.put(METHOD, FilterMethod.Is.toString());
      
      return p;
    }
    
    /**
     * Single selection holds only when the selection text is exactly "single", which is also the
     * default; any other text, such as "multi" or a typo, gives multiple selection.
     */
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      String selection = entrys.getProperty(SELECTION);
      boolean singleSelection = (selection.equals(SELECTION_SINGLE));
      boolean object = Boolean.parseBoolean(entrys.getProperty(OBJECT));
      if (!object) {
        String label = entrys.getProperty(LABEL);
        String value = entrys.getProperty(VALUE);
        
        if (label == null || value == null) {
          throw new BuildFailedException();
        }
        
        // The fixed-list branch needs both label and value, mirroring the combo box, and splits
        // each on the backspace character.
        return DefaultArgComponents.createList(param, title, label.split("\b"), value.split("\b"), singleSelection);
      }
      
      // create the filter
      RTypeFilter filter = createFilter(entrys.getProperty(METHOD),
          entrys.getProperty(TARGET));
      
      // In object mode the label and value options are ignored and only the filter built from
      // method and target decides the entries.
      return DefaultArgComponents.createObjectList(param, title, filter, singleSelection);
    }
  }

  // --- Subordinate ---
  private static class DataFrameChooserBuilder extends DefaultArgComponentBuilder {
    public OptionInfo[] getInfoList() {
      return null;
    }
    
    /**
     * Every option is ignored, and there are no defaults, so the options pass through unmerged;
     * only param is used.
     */
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      return DefaultArgComponents.createDataFrameChooser(param);
    }
  }
  
  private static class SimpleFormulaEditorBuilder extends DefaultArgComponentBuilder {
    private static final String ARG_FORMULA = "formula";
    private static final String ARG_DATA = "data";
    private static final String TITLE1 = "title1";
    private static final String TITLE2 = "title2";
    
    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          DefaultInfos.FORMULA,
          DefaultInfos.DATA,
          new OptionInfo(TITLE1, "()", "title of response variable"),
          new OptionInfo(TITLE2, "()", "title of explanatory variables"),
      };
    }
    
    /**
     * The formula and data entries give the names of the R arguments the editor fills, defaulting
     * to formula and data, while title1 and title2 caption the response and explanatory parts.
     */
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      p.put(ARG_FORMULA, "formula");
      p.put(ARG_DATA, "data");
      p.put(TITLE1, "response");
      p.put(TITLE2, "explanatory variables");
      
      return p;
    }
    
    /**
     * The param from setData is not used; the two argument names come from the options instead,
     * with the builder's title passed between them.
     */
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      return DefaultArgComponents.createSimpleFormulaEditor(entrys.getProperty(ARG_FORMULA), entrys.getProperty(ARG_DATA),
          title,
          entrys.getProperty(TITLE1), entrys.getProperty(TITLE2));
    }
  }
  
  private static class FormulaVariableChooserBuilder extends DefaultArgComponentBuilder {
    private static final String ARG_FORMULA = "formula";
    private static final String ARG_DATA = "data";
    private static final String SELECTION = "selection";
    private static final String SELECTION_MULTI = "multi";

    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          DefaultInfos.FORMULA,
          DefaultInfos.DATA,
          DefaultInfos.SELECTION,
      };
    }
    
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      p.put(ARG_FORMULA, "formula");
      p.put(ARG_DATA, "data");
      p.put(SELECTION, SELECTION_MULTI);
      
      return p;
    }
    
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      // The test is the reverse of the list builder's: single selection holds unless the selection
      // text is exactly "multi", and the default is "multi", so an unknown value such as "many"
      // gives single selection here but multiple selection in a list.
      boolean singleSelection = !entrys.getProperty(SELECTION).equals(SELECTION_MULTI);
      
      return DefaultArgComponents.createFormulaVariableChooser(entrys.getProperty(ARG_FORMULA), entrys.getProperty(ARG_DATA), 
          title, 
          singleSelection);
    }
  }
  
  private static class CheckBoxBuilder extends DefaultArgComponentBuilder {
    private static final String LABEL = "label";
    
    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          new OptionInfo(LABEL, "()", "label of checkbox"),
      };
    }
    
    /**
     * No defaults are defined, so the caller's options reach here unmerged; only a missing label
     * key falls back to the title, and a label given as an empty string is kept as it is.
     */
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      String label = entrys.getProperty(LABEL);
      if (label == null) label = title;
      return DefaultArgComponents.createCheckBox(param, label);
    }
    
    public String getDescription() {
      return "label=title if label is emtpy.";
    }
  }

  private static class NumberInputBuilder extends DefaultArgComponentBuilder {
    private static final String LABEL = "label";
    private static final String INT = "int";
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String STEP = "step";

    public OptionInfo[] getInfoList() {
      return new OptionInfo[] {
          new OptionInfo(LABEL, "()", "label of numberinput"),
          new OptionInfo(INT, DefaultInfos.BOOLEAN_VALUES, "true if int value"),
          new OptionInfo(MIN, "(number)", "min of value"),
          new OptionInfo(MAX, "(number)", "max of value"),
          new OptionInfo(STEP, "(number)", "one step of value when up/down button is pressed"),
      };
    }
    
    /**
     * Defaults give a whole-number spinner from 0 to Integer.MAX_VALUE stepping by 1; they sit
     * under the caller's keys, so a caller setting only max=10 still gets min 0 and step 1.
     */
    protected Properties getDefaultProperties() {
      Properties p = new Properties();
      p.put(INT, Boolean.toString(true));
      p.put(MIN, Integer.toString(0));
      p.put(MAX, Integer.toString(Integer.MAX_VALUE));
      p.put(STEP, Integer.toString(1));
      
      return p;
    }
    
    protected ArgComponent createArgComponent(Properties entrys) throws BuildFailedException {
      // common
      boolean isInt = Boolean.parseBoolean(entrys.getProperty(INT));
      
      String label = entrys.getProperty(LABEL);
      if (label == null) label = title; 
      
      Number min, max, step;
      // Each bound is parsed as Integer or Double according to the int option, and any unparsable
      // text ends the build with BuildFailedException. For example, int=true with min=0.5 fails,
      // while int=false parses it as 0.5.
      try {
        if (isInt) {
          min = Integer.parseInt(entrys.getProperty(MIN));
          max = Integer.parseInt(entrys.getProperty(MAX));
          step = Integer.parseInt(entrys.getProperty(STEP));
        }
        else {
          min = Double.parseDouble(entrys.getProperty(MIN));
          max = Double.parseDouble(entrys.getProperty(MAX));
          step = Double.parseDouble(entrys.getProperty(STEP));
        }
      }
      catch (NumberFormatException e) {
        throw new BuildFailedException();
      }
      
      
      // The label, not the title, is what the spinner receives, falling back to the title only
      // when the label key is missing.
      return DefaultArgComponents.createNumberSpinner(param, label, min, max, step, isInt);
    }
    
    public String getDescription() {
      return "label=title if label is emtpy.";
    }
  }

  /**
   * Shared by the free input, combo box and list builders to turn the method and target options
   * into an RTypeFilter.
   */
  private static RTypeFilter createFilter(String method, String target) throws BuildFailedException {
    // An absent or empty target means no filtering, and the method is then not checked at all, so
    // even an unknown method name passes.
    if (target == null || target.equals("")) return RTypeFilter.NullFilter;
    
    // A method name that toFilterMethod cannot map gives null, which fails the build.
    FilterMethod filterMethod = FilterMethod.toFilterMethod(method);
    if (filterMethod == null || target == null) throw new BuildFailedException();
    
    // Targets use the same backspace separator as the value lists, and each target becomes one
    // filter entry with the same method, so two targets with method Is give two entries.
    String[] targets = target.split("\b");
    RTypeFilter filter = new RTypeFilter();
    for (String t : targets) {
      filter.addFilter(new FilterEntry(filterMethod, t));
    }
    
    return filter;
  }
  
  /**
   * Describes one option key for the table printed by main: its key, the allowed values as text
   * and a description; it is not read when building widgets.
   */
  private static class OptionInfo {
    private String key;
    private String value;
    private String description;

    /**
     * Joins the allowed values into one string through combine, so a fixed set such as true and
     * false is shown as a single value entry.
     */
    public OptionInfo(String key, String[] values, String description) {
      this.key = key;
      this.value = combine(values);
      this.description = description;
    }

    /**
     * Takes the allowed-values text as given, for hints such as "()" or "LIST:()".
     */
    public OptionInfo(String key, String value, String description) {
      this.key = key;
      this.value = value;
      this.description = description;
    }
    
    public String getKey() {
      return key;
    }
    
    public String getValue() {
      return value;
    }
    
    public String getDescription() {
      return description;
    }
  }

  /**
   * Option rows shared by several builders, so the same key is described the same way wherever it
   * appears.
   */
  private static class DefaultInfos {
    private static final String[] BOOLEAN_VALUES = new String[]{"true", "false"};

    // --- quote ---
    private static final OptionInfo QUOTE = new OptionInfo("quote", BOOLEAN_VALUES, "value will be unquoted if true");
    
    // --- support ---
    private static final OptionInfo SUPPORT = new OptionInfo("support", BOOLEAN_VALUES, "enable word support if true");
    
    // --- object ---
    private static final OptionInfo OBJECT = new OptionInfo("object", BOOLEAN_VALUES, "set as an object list if true");
    
    // --- filter ---
    private static final OptionInfo METHOD = new OptionInfo("method", FilterMethod.nameValues(), "filter method of 'support' or 'object' list");
    /**
     * Describes the target key that createFilter splits into one filter entry per target.
     */
    private static final OptionInfo TARGET = new OptionInfo("target", "LIST:()", "filter target of 'method'; multiple targets will filter 'or' of targets");
    
    // --- value list ---
    private static final OptionInfo VALUE = new OptionInfo("value", "LIST:()", "selectable values");
    /**
     * Label and value are both lists; the builders that read them split each on the backspace
     * character.
     */
    private static final OptionInfo LABEL = new OptionInfo("label", "LIST:()", "label of 'value'");
    
    // --- selection ---
    private static final OptionInfo SELECTION = new OptionInfo("selection", new String[]{"single", "multi"}, "selection type");
    
    // --- formula, data
    private static final OptionInfo FORMULA = new OptionInfo("formula", "()", "argument name for formula");
    /**
     * Formula and data rows are shared by both formula builders, whose defaults fill these keys
     * with the argument names formula and data.
     */
    private static final OptionInfo DATA = new OptionInfo("data", "()", "argument name for data");
  }
  
  /**
   * Prints a reference of every builder type and its options; it reads the prototypes directly,
   * which is possible because it sits inside the class that owns builderMap.
   */
  public static void main(String[] args) {
    ArgComponentManager manager = new ArgComponentManager();
    
    // Hashtable iteration order is unspecified, so entries are copied into a TreeSet ordered by
    // type name to print them alphabetically.
    Comparator<Entry<String, AbstractArgComponentBuilder>> comp = new Comparator<Entry<String,AbstractArgComponentBuilder>>() {
      public int compare(Entry<String, AbstractArgComponentBuilder> o1, Entry<String, AbstractArgComponentBuilder> o2) {
        return o1.getKey().compareTo(o2.getKey());
      }
    };
    TreeSet<Entry<String, AbstractArgComponentBuilder>> treeSet = new TreeSet<Entry<String,AbstractArgComponentBuilder>>(comp);
    treeSet.addAll(manager.builderMap.entrySet());
    
    for (Entry<String, AbstractArgComponentBuilder> entry : treeSet) {
      String type = ":" + entry.getKey() + ": ";
      System.out.println(type);
      AbstractArgComponentBuilder builder = entry.getValue();
      
      Properties p = null;
      // Only builders on the default-merging path have defaults to show; for AssignInput p stays
      // null and every default column is blank.
      if (builder instanceof DefaultArgComponentBuilder) {
        DefaultArgComponentBuilder defBuilder = (DefaultArgComponentBuilder) builder; 
        p = defBuilder.getDefaultProperties();
      }
      
      System.out.println(builder.getDescription());
      System.out.println();

      // The leading comma leaves an empty first column, so each option row is indented under its
      // type heading when the output is read as CSV.
      System.out.println(",key,value,default,description");
      OptionInfo[] infos = builder.getInfoList();
      // A null info list, as from AssignInput or DataFrameChooser, prints the header with no rows
      // under it.
      if (infos != null) {
        for (OptionInfo info : infos) {
          // Looks up the default by the row's key; keys without a default, such as label or
          // target, leave the default column empty.
          String def = p == null ? null : p.getProperty(info.getKey());
          System.out.print(","); System.out.print(quote(info.getKey()));
          System.out.print(","); System.out.print(quote(info.getValue()));
          // The default is printed unquoted, while key, value and description go through quote.
          System.out.print(","); if (def != null) System.out.print(def);
          System.out.print(","); System.out.println(quote(info.getDescription()));
        }
      }
      // A blank line separates one type's table from the next.
      System.out.println();
    }
  }
}
