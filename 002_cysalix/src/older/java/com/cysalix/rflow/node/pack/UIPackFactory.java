/*
 * Defines two packs in code, for the read.table and lm functions, each as UIPackData plus an
 * anonymous UIPackPanelBuilder. In both, the symbol input is placed first and getAssignCompIndex
 * returns 0, so that input sets the node's symbol instead of an argument. Both use a single
 * untitled page, declared as start indices {0} with one matching empty title.
 */
package com.cysalix.rflow.node.pack;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * UIPackを作成するクラスです。
 * 
 */
public class UIPackFactory {

  /**
   * Creates new pack objects on each call, read.table first and then lm.
   */
  public static UIPack[] getPacks() {
    return new UIPack[] {
      createReadTable(),
      createLm()
    };
  }
  
  public static UIPack createReadTable() {
    UIPackData data = new UIPackData("read.table", "ファイル入力");
    UIPackPanelBuilder builder = new UIPackPanelBuilder() {
      
      @Override
      protected ArgComponent[] getArgComponents() {
        DefaultArgComponents.ACFileInput file
            = DefaultArgComponents.createFileInput("file", "ファイル", true);
        String[] sepTitles = new String[] {"タブ", "カンマ", "スペース", "その他"};
        // The values line up with the titles by position and are written as quoted literals. The
        // fourth title pairs with null.
        String[] sepValues = new String[] {"\"\\t\"", "\",\"", "\" \"", null};
        DefaultArgComponents.ACRadioButtons sep = DefaultArgComponents.createRadioButton("sep", "区切り文字", sepTitles, sepValues, true, true);
        DefaultArgComponents.ACCheckBox checkBox
            = DefaultArgComponents.createCheckBox("header", "1行目を変数名として読み込む");
        
        // The preferred and maximum sizes are set on the components themselves, apart from the 400
        // by 400 page size from UIPackPanelSetting.
        file.setPreferredSize(new Dimension(350, 20));
        sep.setPreferredSize(new Dimension(300, 60));
        sep.setMaximumSize(new Dimension(300, 60));
        
        // The order matters, because the symbol input must stay at index 0 to match
        // getAssignCompIndex.
        ArgComponent[] ac = new ArgComponent[] {
          DefaultArgComponents.createSymbolInput("データフレーム名"),
          file,
          sep,
          checkBox
        };
        return ac;
      }
      
      @Override
      protected int[] getPanelIndices() {
        // A new int[1] is {0}, one page starting at component 0, and it matches the one-entry
        // title array.
        return new int[1];
      }
      
      @Override
      protected String[] getPanelTitles() {
        return new String[] {""};
      }
      
      @Override
      protected int getAssignCompIndex() {
        return 0;
      }
    };
    return new UIPack(data, builder);
  }
  
  public static UIPack createLm() {
    UIPackData data = new UIPackData("lm", "線形回帰");
    UIPackPanelBuilder builder = new UIPackPanelBuilder() {
      
      @Override
      protected ArgComponent[] getArgComponents() {
        List<ArgComponent> list = new ArrayList<ArgComponent>();
        
        // Added first so that it sits at index 0, which getAssignCompIndex names.
        list.add(DefaultArgComponents.createSymbolInput("結果の代入先"));
        list.add(DefaultArgComponents.createSimpleFormulaEditor(
            "formula", "data", "式", "Y", "X"));
        
        return list.toArray(new ArgComponent[0]);
      }
      
      @Override
      protected int[] getPanelIndices() {
        return new int[1];
      }
      
      @Override
      protected String[] getPanelTitles() {
        return new String[] {""};
      }
      
      @Override
      protected int getAssignCompIndex() {
        return 0;
      }
    };
    return new UIPack(data, builder);
  }

}
