/*
 * Pairs a pack's data with the builder that makes its option panel, both fixed at construction.
 */
package com.cysalix.rflow.node.pack;

/**
 * UIプラグイン用アイテムです。
 * 
 */
public class UIPack {

  private UIPackData data;
  private UIPackPanelBuilder builder;
  
  public UIPack(UIPackData data, UIPackPanelBuilder builder) {
    this.data = data;
    this.builder = builder;
  }
  
  public UIPackData getData() {
    return data;
  }
  
  public UIPackPanelBuilder getBuilder() {
    return builder;
  }

}
