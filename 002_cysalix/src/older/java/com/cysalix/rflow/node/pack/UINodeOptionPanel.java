/*
 * Builds a Swing option panel for a sentence node from a list of ArgComponents and reads the
 * edited values back into a new node model. The constructor lays the components out on one page,
 * or on tabs split at the given start indices, then fills them from the node's current argument
 * list and symbol. getModel walks the same components in the same order: the assign component
 * supplies the symbol, and every other component and its children supply an ArgEntry. setValue and
 * getValue recurse through child components in matching order, and getModel depends on info,
 * orgArgList and symbolComp set by the constructor.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.RflowUtil;
import com.cysalix.rflow.exception.InvalidOptionException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.node.SentenceInfo;
import com.cysalix.rflow.node.base.ArgEntry;
import com.cysalix.rflow.node.base.ArgListMod;
import com.cysalix.rflow.node.base.SentenceNodeModel;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * オプションパネルです。
 * 
 */
class UINodeOptionPanel extends NodeOptionPanel {

  private SentenceInfo info;
  private ArgListMod orgArgList;
  private ArgComponent symbolComp;
  private int assignCompIndex;
  private ArgComponent[] ac;

  public UINodeOptionPanel(SentenceNodeModel model,
                           UIPackPanelSetting setting,
                           ArgComponent[] argComponents,
                           int assignCompIndex,
                           int[] panelIndices,
                           String[] panelTitles) {
    
    // The sentence info from the node's command is kept as the source of original values, both for
    // filling the components and as a fallback in getModel.
    info = RflowUtil.retrieveSentenceInfo(model.getCommand());
    orgArgList = info.getArgList();
    // The default list is derived from the function here, and getModel copies the same default
    // list into the rebuilt argument list.
    orgArgList.setDefaultList(info.getFunction());
    ac = argComponents;
    this.assignCompIndex = assignCompIndex;
    
    // A negative index means no assign component, so symbolComp stays null and getModel leaves the
    // symbol as an empty string.
    boolean isAssignComponent = assignCompIndex >= 0;
    if (isAssignComponent) {
      symbolComp = argComponents[assignCompIndex];
    }
    
    // An empty index array becomes {0}, so one page exists and every component lands on it.
    if (panelIndices.length == 0) panelIndices = new int[1];
    JPanel[] panels = new JPanel[panelIndices.length];
    for (int i = 0; i < panels.length; i++) {
      JPanel p = new JPanel();
      p.setBorder(new EmptyBorder(10, 10, 10, 26));
      p.setPreferredSize(setting.size);
      p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
      panels[i] = p;
    }
    final int vgap = 5;
    JPanel p = null;
    int panelIndex = 0;
    
    for (int i = 0; i < ac.length; i++) {
      ArgComponent c = ac[i];
      JPanel cp = c.getComponentPanel();
      cp.setAlignmentX(0);
      // Moves to the next page when the component index reaches the next start index. For example,
      // with {0, 3}, components 0 to 2 go to page 0 and component 3 starts page 1. Only one step
      // is taken per component, so the indices must ascend.
      if (panelIndex + 1 < panelIndices.length && i == panelIndices[panelIndex + 1]) panelIndex++;
      p = panels[panelIndex];
      p.add(cp);
      p.add(Box.createVerticalStrut(vgap));
    }
    
    // The assign component shows the node's symbol, and every other component is filled from the
    // original argument list.
    for (int i = 0; i < ac.length; i++) {
      ArgComponent c = ac[i];
      if (i != assignCompIndex) setValue(c, orgArgList);
      else c.setValue(model.getSymbol());
    }
    
    setLayout(new BorderLayout());
    // Tabs are used only when there is more than one page, and panelTitles then needs an entry for
    // each page. A single page is added directly, and its title is unused.
    if (panels.length > 1) {
      JTabbedPane tabpane = new JTabbedPane();
      for (int i = 0; i < panels.length; i++) {
        tabpane.add(panels[i], panelTitles[i]);
      }
      add(tabpane);
    } else {
      add(panels[0]);
    }
  }

  /**
   * Recurses into children even when the component itself has no parameter, so grouping components
   * still get their children filled. A missing value is shown as an empty string.
   */
  private void setValue(ArgComponent c, ArgListMod argList) {
    if (c.getParameter() != null) {
      String value = argList.getValue(c.getParameter(), true);
      c.setValue(value == null ? "" : value);
    }
    if (c.hasChild()) {
      for (Iterator<ArgComponent> ite = c.children(); ite.hasNext();) {
        setValue(ite.next(), argList);
      }
    }
  }

  /*
   * (非 Javadoc)
   * 
   * @see
   * com.cysalix.rflow.node.NodeOptionPanel#getModel()
   */
  @Override
  public NodeModel getModel() throws InvalidOptionException {
    
    // The symbol stays empty when there is no assign component.
    String symbol = "";
    ArgListMod argList = new ArgListMod();

    if (symbolComp != null) {
      // If the assign component is not operative, the symbol from the original sentence info is
      // kept.
      if (symbolComp.isOperative()) symbol = symbolComp.getValue();
      else symbol = info.getSymbol();
    }
    
    for (int i = 0; i < ac.length; i++) {
      ArgComponent c = ac[i];
      // The assign component is skipped, so neither it nor its children become arguments.
      if (i != assignCompIndex) getValue(c, argList);
    }
    argList.setDefaultList(orgArgList.getDefaultList());
    
    SentenceInfo newInfo = new SentenceInfo(symbol, info.getFunction(), false, argList.list(true, false));
    SentenceNodeModel model = new SentenceNodeModel();
    model.setCommand(newInfo);
    
    return model;
  }

  /**
   * An operative component contributes its own value. Any other component contributes the original
   * value, so its argument is still written out. Children are visited after their parent, in
   * iterator order.
   */
  private void getValue(ArgComponent c, ArgListMod argList) throws InvalidOptionException {
    if (c.getParameter() != null) {
      if (c.isOperative()) argList.add(new ArgEntry(c.getParameter(), c.getValue()));
      else argList.add(new ArgEntry(c.getParameter(), orgArgList.getValue(c.getParameter(), true)));
    }
    if (c.hasChild()) {
      for (Iterator<ArgComponent> ite = c.children(); ite.hasNext();) {
        getValue(ite.next(), argList);
      }
    }
  }

}
