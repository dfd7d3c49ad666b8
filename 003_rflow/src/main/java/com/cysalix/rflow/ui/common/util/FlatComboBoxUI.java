/*
 * Gives a JComboBox a flat look: installDefaults drops the border and opacity, a borderless arrow
 * button sits on the right or, with buttonAtLeft, on the left, and the popup gets a side border.
 * Layout, painting and popup placement share one geometry, rectangleForCurrentValue for the value
 * or editor area and getArrowButtonBounds for the button, which must stay complementary. A
 * non-editable box paints its own background and value; an editable one paints only a white box
 * with a light gray outline and leaves the rest to its editor.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.component.SideBorder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * 扁平なコンボボックスのUI
 */
public class FlatComboBoxUI extends BasicComboBoxUI {
  private boolean buttonAtLeft;
  private Color borderColor = Color.LIGHT_GRAY;

  /**
   * Read only in editable mode; false leaves the editable box with no painted frame.
   */
  private boolean paintBorder = true;

  public static ComponentUI createUI(JComponent c) {
    return new FlatComboBoxUI();
  }

  public FlatComboBoxUI() {
    this(false);
  }

  public FlatComboBoxUI(boolean btnLeft) {
    buttonAtLeft = btnLeft;
  }

  /**
   * 編集可能なときに枠線を描画するかどうかを設定する．
   * @param b
   */
  public void setPaintBorder( boolean b ){
    paintBorder = b;
  }

  @Override
  protected void installDefaults() {
    super.installDefaults();
    // Inherited padding around the displayed value: two pixels above and below, none at the sides.
    padding = new Insets(2, 0, 2, 0);

    comboBox.setBorder(null);
    comboBox.setOpaque(false);
  }

  @Override
  protected void configureEditor() {
    super.configureEditor();
    if ( !(editor instanceof JComponent) ) {
      return;
    }
    JComponent jcomp = (JComponent)editor;
    // Only a JComponent editor is restyled: four pixels of horizontal inset, no background and
    // transparent, so the frame painted beneath it stays visible.
    jcomp.setBorder(new EmptyBorder(0, 4, 0, 4));
    jcomp.setBackground(null);
    jcomp.setOpaque(false);
  }

  @Override
  protected JButton createArrowButton() {
    return new ArrowButton();
  }

  @Override
  protected LayoutManager createLayoutManager() {
    return new FlatComboBoxLayoutManager();
  }

  @Override
  protected ComboPopup createPopup() {
    return new FlatComboPopup(comboBox);
  }

  @Override
  protected Rectangle rectangleForCurrentValue(){
    int w = comboBox.getWidth();
    int h = comboBox.getHeight();
    Insets insets = getInsets();
    // Falls back to a square button as tall as the inner height until the arrow button exists;
    // after that its current width is used, which is 0 before the first layout.
    int buttonSize = h - (insets.top + insets.bottom);
    if (arrowButton != null) {
      buttonSize = arrowButton.getWidth();
    }
    int x;
    int y = insets.top;
    // With a 100x20 box, zero insets and a 16 pixel button, this gives (0,0,84,20) with the button
    // on the right and (16,0,84,20) with it on the left.
    if ( !buttonAtLeft ){
      x = insets.left;
    } else {
      x = insets.left + buttonSize;
    }
    return new Rectangle(x, y,
                         w - (insets.left + insets.right + buttonSize),
                         h - (insets.top + insets.bottom));
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    hasFocus = comboBox.hasFocus();
    if ( !comboBox.isEditable() ){
      Rectangle r = rectangleForCurrentValue();
      paintCurrentValueBackground(g, r, hasFocus);
      paintCurrentValue(g, r, hasFocus);
    } else {
      // No value is painted in editable mode because the editor component draws it; the frame is
      // all that is painted here.
      if ( paintBorder ) {
        Rectangle r = new Rectangle(0, 0, comboBox.getWidth(), comboBox.getHeight());
        paintBorder(g, r);
      }
    }
  }

  private void paintBorder(Graphics g, Rectangle r){
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor( Color.WHITE );
    g2.fillRect(r.x, r.y, r.width, r.height);
    g2.setColor(Color.LIGHT_GRAY);
    g2.setStroke(new BasicStroke(1f));
    // Width and height are reduced by one so the one-pixel outline falls inside the component.
    g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    g2.dispose();
  }

  @Override
  public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
    Graphics2D g2 = (Graphics2D) g.create();
    if (comboBox.isEnabled()) {
      g2.setColor(comboBox.getBackground());
    } else {
      g2.setColor(UIManager.getColor("ComboBox.disabledBackground"));
    }

    g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    g2.dispose();
  }

  public Rectangle getArrowButtonBounds(int w, int h) {
    if (arrowButton == null) {
      return new Rectangle();
    }
    Insets insets = FlatComboBoxUI.this.getInsets();
    int buttonSize = h - (insets.top + insets.bottom);
    int buttonHeight = buttonSize;
    Insets buttonInsets = arrowButton.getInsets();
    int buttonWidth = buttonSize;
    // A square button is as wide as the inner height; otherwise its width is the preferred width
    // plus the button insets, which is 16 for ArrowButton with its empty border.
    if (!squareButton) {
      buttonWidth = arrowButton.getPreferredSize().width + buttonInsets.left +
        buttonInsets.right;
    }
    if ( !buttonAtLeft ){
      return new Rectangle(w - (insets.right + buttonWidth), insets.top, buttonWidth, buttonHeight);
    } else {
      return new Rectangle(insets.left, insets.top, buttonWidth, buttonHeight);
    }
  }

  private class FlatComboBoxLayoutManager extends ComboBoxLayoutManager {
    @Override
    public void layoutContainer(Container parent) {
      if (arrowButton != null) {
        arrowButton.setBounds(getArrowButtonBounds(parent.getWidth(), parent.getHeight()));
      }
      if (editor != null) {
        editor.setBounds(rectangleForCurrentValue());
      }
    }
  }

  private class FlatComboPopup extends BasicComboPopup {
    public FlatComboPopup(JComboBox combo) {
      super(combo);
    }

    @Override
    protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
      Rectangle defaultBounds = super.computePopupBounds(px, py, pw, ph);
      // With the button on the left, the popup is shifted right by the button width and narrowed
      // by the same amount, so it lines up with the value area.
      if ( buttonAtLeft ){
        defaultBounds.x += arrowButton.getWidth();
        defaultBounds.width -= arrowButton.getWidth();
      }
      return defaultBounds;
    }

    @Override
    protected void configurePopup() {
      super.configurePopup();
      setBorder(new SideBorder( 254, borderColor ));
    }

    @Override
    protected void configureList() {
      // Replaces the base configuration instead of extending it, so the selection sync and the
      // installListListeners call, which wires the list's listeners, are repeated here; a selected
      // index of -1 clears the list selection.
      list.setFont(comboBox.getFont());
      list.setBorder(null);
      list.setCellRenderer(comboBox.getRenderer());
      list.setFocusable(false);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      int i = comboBox.getSelectedIndex();
      if (i == -1) {
        list.clearSelection();
      } else {
        list.setSelectedIndex(i);
        list.ensureIndexIsVisible(i);
      }
      installListListeners();
    }
  }

  private class ArrowButton extends JButton {
    public ArrowButton() {
      // Rollover swaps in the same shape in a darker color; BasicButtonUI and the empty border
      // keep the look-and-feel from adding button decoration.
      setIcon(ShapeIconFactory.create(3, 8, borderColor));
      setRolloverIcon(ShapeIconFactory.create(3, 8, borderColor.darker()));
      setUI(new BasicButtonUI());
      setPreferredSize(new Dimension(16, 16));
      setBorder(BorderFactory.createEmptyBorder());
      setBackground(Color.WHITE);
      setOpaque(false);
    }
  }
}
