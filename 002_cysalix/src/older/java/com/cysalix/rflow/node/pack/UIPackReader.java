/*
 * Builds UIPacks from a SAX-read XML description, with a nested reader registered in the
 * constructor for each element name. The outer fields hold the state of the pack being read: a
 * pack start resets them, and a panel element records the current component count and a title.
 * Each component element turns its attributes and the entries collected inside it into an
 * ArgComponentBuilder. At the pack end, that state is copied into a UIPack and appended to packs.
 * Unknown component types are logged and skipped, and when the uiplugin element closes, all logged
 * messages appear in one warning dialog.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.exception.BuildFailedException;
import com.cysalix.rflow.io.ElementReader;
import com.cysalix.rflow.io.SingleElementReader;
import com.cysalix.rflow.resource.Messages;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * UIプラグイン用XMLファイルを読み取るためのクラスです。
 * <p>
 * 識別されないタイプのコンポーネントを読み飛ばします。その際のエラーは読み込み終了時に警告画面に表示します。
 * </p>
 * 
 */
public class UIPackReader extends ElementReader {

  /**
   * Element and attribute names of the XML format read here.
   */
  private static final String UIPLUGIN = "uiplugin";
  private static final String PACK = "pack";
  private static final String ATTR_FUNCTION = "function";
  private static final String PANEL = "panel";
  private static final String ASSIGNMENT_COMPONENT = "assigncomponent";
  private static final String COMPONENT = "component";
  private static final String ATTR_ARG = "arg";
  private static final String ATTR_TITLE = "title";
  private static final String ATTR_SIZE = "size";
  private static final String ATTR_TYPE = "type";
  private static final String ENTRY = "entry";
  private static final String ENTRYLIST = "entrylist";
  private static final String ATTR_KEY = "key";

  // 読み込んだすべてのパックのリスト
  private List<UIPack> packs = new ArrayList<UIPack>();
  /**
   * Data of the pack being read, replaced at each pack start and cloned into the finished UIPack.
   */
  private UIPackData data;
  
  // 一つのパックを構成するコンポーネントリスト
  private ArrayList<ArgComponentBuilder> builderList = new ArrayList<ArgComponentBuilder>();
  // 代入を行うコンポーネントの位置インデックス
  private int assignIndex = -1;
  // パネルの配置を行うインデックスリスト
  private List<Integer> panelIndex = new ArrayList<Integer>();
  // パネル配置に対応するタイトルのリスト
  private List<String> panelTitles = new ArrayList<String>();
  // エントリーリスト
  private Properties entrys = new Properties();
  // エントリーを複数保存する場合に利用
  private List<String> entryList = null;

  // 引数設定コンポーネントを管理するクラス
  private ArgComponentManager manager = new ArgComponentManager();
  
  // エラー処理のための変数
  private StringWriter errorLog = new StringWriter();
  /**
   * Writes into errorLog, which init never clears, so messages from every pack collect until the
   * uiplugin end shows them.
   */
  private PrintWriter errorLogWriter = new PrintWriter(errorLog);

  /**
   * {@link UIPackReader}の新しいインスタンスを生成します。<br />
   * 各要素に対応するリーダーを設定します。
   */
  public UIPackReader() {
    // Each element name maps to the reader that handles its start and end.
    addSingleElementReader(UIPLUGIN, new UIPluginReader());
    addSingleElementReader(PACK, new PackReader());
    addSingleElementReader(PANEL, new PanelReader());
    addSingleElementReader(ASSIGNMENT_COMPONENT, new AssignComponentReader());
    addSingleElementReader(COMPONENT, new ComponentReader());
    addSingleElementReader(ENTRY, new EntryReader());
    addSingleElementReader(ENTRYLIST, new EntryListReader());
  }
  
  /**
   * Returns the packs finished so far, in document order.
   */
  public UIPack[] getUIPacks() {
    return packs.toArray(new UIPack[0]);
  }
  
  /**
   * Resets only the per-pack state; packs and the error log persist across packs.
   */
  private void init() {
    builderList = new ArrayList<ArgComponentBuilder>();
    assignIndex = -1;
    panelIndex = new ArrayList<Integer>();
    panelTitles = new ArrayList<String>();
    entrys = new Properties();
    entryList = null;
  }
  
  /**
   * Copies the current state into final locals and arrays, so that the next pack's init cannot
   * change this pack's builder.
   */
  private UIPack getUIPack() {
    int[] panelIndexArray = new int[panelIndex.size()];
    for (int i = 0; i < panelIndexArray.length; i++) {
      panelIndexArray[i] = panelIndex.get(i);
    }
    final String[] panelTitleArray = panelTitles.toArray(new String[0]);
    // Copies the list, though the ArgComponentBuilder objects themselves are shared with it.
    final ArrayList<ArgComponentBuilder> builderList = (ArrayList<ArgComponentBuilder>) this.builderList.clone();
    final int assignIndex = this.assignIndex;
    final int[] panelIndexArray2 = panelIndexArray;
    UIPackPanelBuilder builder = new UIPackPanelBuilder() {
      
      @Override
      protected ArgComponent[] getArgComponents() throws BuildFailedException {
        // Calls buildArgComponent for every builder on each call, in the order the components were
        // read.
        ArgComponent[] ac = new ArgComponent[builderList.size()];
        for (int i = 0; i < builderList.size(); i++) {
          ac[i] = builderList.get(i).buildArgComponent();
        }
        return ac;
      }
      
      @Override
      protected int[] getPanelIndices() {
        return panelIndexArray2;
      }
      
      @Override
      protected String[] getPanelTitles() {
        return panelTitleArray;
      }
      
      @Override
      protected int getAssignCompIndex() {
        return assignIndex;
      }
    };
    UIPack pack = new UIPack((UIPackData)data.clone(), builder);
    return pack;
  }
  
  private class UIPluginReader extends SingleElementReader {

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#endElement(java.lang.String
     * )
     */
    @Override
    public void endElement(String text) throws SAXException {
      // The dialog appears only if something was logged, and it has no parent window.
      if (errorLog.getBuffer().length() > 0) {
        JOptionPane.showMessageDialog(null,
                                      errorLog.getBuffer().toString(),
                                      Messages.getString("Error.title.warning"),
                                      JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  private class PackReader extends SingleElementReader {

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#startElement(org.xml.sax.
     * Attributes)
     */
    @Override
    public void startElement(Attributes attrs) throws SAXException {
      // Clears the previous pack's components, panels and entries before this pack starts.
      init();
      String function = attrs.getValue(ATTR_FUNCTION);
      // Pack data is created with an empty second argument.
      data = new UIPackData(function, "");
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#endElement(java.lang.String
     * )
     */
    @Override
    public void endElement(String text) throws SAXException {
      // Takes the snapshot at the pack end, after all panels and components inside it have been
      // read.
      packs.add(getUIPack());
    }
  }

  private class PanelReader extends SingleElementReader {

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#startElement(org.xml.sax.
     * Attributes)
     */
    @Override
    public void startElement(Attributes attrs) throws SAXException {
      // Records where the page starts. For example, after two components the index is 2, so the
      // next component opens this page. The element must therefore come before its components.
      panelIndex.add(builderList.size());
      // The title is null when the attribute is absent.
      panelTitles.add(attrs.getValue(ATTR_TITLE));
    }
  }

  private class AssignComponentReader extends SingleElementReader {

    /**
     * Delegates to a ComponentReader of its own, so attribute parsing and adding to builderList
     * work the same as for plain components.
     */
    private ComponentReader compReader = new ComponentReader();

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#startElement(org.xml.sax.
     * Attributes)
     */
    @Override
    public void startElement(Attributes attrs) throws SAXException {
      compReader.startElement(attrs);
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#endElement(java.lang.String
     * )
     */
    @Override
    public void endElement(String text) throws SAXException {
      // Without a type attribute, the assign component defaults to the "AssignInput" type.
      if (compReader.type == null) compReader.type = "AssignInput";
      // The builder is made here only to test whether the type is known; compReader.endElement
      // creates and adds the one actually kept.
      ArgComponentBuilder builder = manager.getArgComponentBuilder(compReader.type,
                                                              compReader.param,
                                                              compReader.title,
                                                              compReader.size,
                                                              entrys);
      // Set before the component is added, so the current size is exactly the index the component
      // receives. An unknown type leaves assignIndex unchanged and is logged by compReader.
      if (builder != null) assignIndex = builderList.size();
      compReader.endElement(text);
    }

  }

  private class ComponentReader extends SingleElementReader {

    private String param;
    private String title;
    private Dimension size;
    private String type;
    
    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#startElement(org.xml.sax.
     * Attributes)
     */
    @Override
    public void startElement(Attributes attrs) throws SAXException {
      // Drops entries left from the previous component, so only entries nested in this element
      // reach its builder.
      entrys.clear();
      param = attrs.getValue(ATTR_ARG);
      title = attrs.getValue(ATTR_TITLE);
      // A size like "300,60" becomes Dimension(300, 60). A non-numeric part throws
      // NumberFormatException, and a value with no comma throws ArrayIndexOutOfBoundsException.
      String sizeStr = attrs.getValue(ATTR_SIZE);
      if (sizeStr == null) size = null;
      else {
        String[] sizes = sizeStr.split(",");
        size = new Dimension(Integer.valueOf(sizes[0]).intValue(), Integer.valueOf(sizes[1]).intValue());
      }
      type = attrs.getValue(ATTR_TYPE);
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#endElement(java.lang.String
     * )
     */
    @Override
    public void endElement(String text) throws SAXException {
      // Passes a copy of the entries, so the clear at the next component's start does not reach
      // the properties handed over.
      ArgComponentBuilder builder = manager.getArgComponentBuilder(type, param, title, size, (Properties)entrys.clone());
      // An unknown type adds nothing and leaves a line in the error log.
      if (builder != null) builderList.add(builder);
      else errorLogWriter.println("識別されないタイプです: " + type);
    }

  }

  private class EntryReader extends SingleElementReader {

    private String key;

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#startElement(org.xml.sax.
     * Attributes)
     */
    @Override
    public void startElement(Attributes attrs) throws SAXException {
      // The key is kept until the element ends, when its text is available.
      key = attrs.getValue(ATTR_KEY);
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#endElement(java.lang.String
     * )
     */
    @Override
    public void endElement(String text) throws SAXException {
      // Outside an entry list, the text is stored under the key; being a Hashtable, Properties
      // throws NullPointerException if the key or text is null. Inside a list, the key is ignored
      // and the text is appended.
      if (entryList == null) entrys.put(key, text);
      else entryList.add(text);
    }
  }

  private class EntryListReader extends SingleElementReader {

    private String key;

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#startElement(org.xml.sax.
     * Attributes)
     */
    @Override
    public void startElement(Attributes attrs) throws SAXException {
      key = attrs.getValue(ATTR_KEY);
      // A non-null list switches EntryReader into list mode until this element ends.
      entryList = new ArrayList<String>();
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.cysalix.rflow.io.SingleElementReader#endElement(java.lang.String
     * )
     */
    @Override
    public void endElement(String text) throws SAXException {
      // 各エントリーを\bで区切って一つの値に連結する
      String value = "";
      // Joins the entries with a backspace character and drops the trailing one. For example, "a"
      // and "b" become "a\bb", and an empty list stores "".
      if (entryList.size() > 0) {
        for (String entry : entryList) {
          value += entry + "\b";
        }
        value = value.substring(0, value.length() - 1);
      }
      entrys.put(key, value);
      // Resetting to null returns EntryReader to keyed mode.
      entryList = null;
    }
  }

}
