/*
 * Holds the preferred size of each option panel page, 400 by 400 by default.
 */
package com.cysalix.rflow.node.pack;

import java.awt.Dimension;

/**
 * 描画設定を設定するクラスです。
 * 
 */
public class UIPackPanelSetting {

  public Dimension size = new Dimension(400, 400);
  
  public UIPackPanelSetting() {}
  
}
