/*
 * A combo box for choice-key cells of an R general table. Its editor text field paints a bracketed
 * description after the typed text. The description is the key's label for the typed value. If the
 * text is empty and the key has a dynamic default, the description is that default for the current
 * row instead. Every insert or remove in the field refreshes the description, filters the model
 * with the typed text and hides the popup when the text is empty or nothing matches. Gaining focus
 * opens the popup.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.common.keyvalue.ChoiceComboboxModel;
import com.cysalix.rflow.ui.common.keyvalue.TableChoiceComboBox;
import com.cysalix.rflow.ui.common.keyvalue.WidgetConstants;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxEditor;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

import org.apache.commons.lang3.StringUtils;

public class RTableChoiceComboBox extends TableChoiceComboBox {

  private static final Logger LOGGER = Logger.getLogger(RTableChoiceComboBox.class.getName());

  public RTableChoiceComboBox(RGeneralTable table, RChoiceKey key, ValueMap valueMap,
      boolean forRendering) {
    super(table, key, valueMap, forRendering);
  }

  @Override
  public void setSelectedItem(Object anObject) {
    super.setSelectedItem(anObject);
    // The field's setText skips unchanged text and so fires no document event; the refresh below
    // keeps the description current in that case too.
    ComboBoxEditor editor = getEditor();
    if (editor instanceof RChoiceComboBoxEditor) {
      // Force updating the description
      ((RChoiceComboBoxEditor) editor).field.updateDescription();
    }
  }

  @Override
  protected ComboBoxEditor createEditor() {
    return new RChoiceComboBoxEditor();
  }

  @Override
  public RChoiceKey getKey() {
    return (RChoiceKey) super.getKey();
  }

  /**
   * Specialized editor which provides the description.
   */
  private class RChoiceComboBoxEditor implements ComboBoxEditor, FocusListener {

    /**
     * The one text field this editor shows and reads its item from.
     */
    private RChoiceComboxTextField field;

    public RChoiceComboBoxEditor() {
      field = new RChoiceComboxTextField();
      field.addFocusListener(this);
    }

    @Override
    public Component getEditorComponent() {
      return field;
    }

    @Override
    public void setItem(Object anObject) {
      // A null item is shown as empty text.
      if (anObject == null) {
        anObject = "";
      }
      // The field text is compared with the item itself, so a non-String item never matches here
      // and reaches setText, which then skips text that is already shown.
      if (field.getText().equals(anObject)) {
        return;
      }
      field.setText(anObject.toString());
    }

    @Override
    public Object getItem() {
      // Each call wraps the current text in a new Choice, so the item reflects whatever was typed,
      // not only model entries.
      return new Choice(field.getText());
    }

    @Override
    public void selectAll() {
      field.selectAll();
      field.requestFocusInWindow();
    }

    @Override
    public void addActionListener(ActionListener l) {
      field.addActionListener(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
      field.removeActionListener(l);
    }

    @Override
    public void focusGained(FocusEvent e) {
      // Focusing the editor opens the popup when it is not already open.
      if (!isPopupVisible()) {
        setPopupVisible(true);
      }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }
  }

  private class RChoiceComboxTextField extends RCodingTextField implements DocumentListener {

    private String description;

    private Color descriptionColor = WidgetConstants.INFO_FONT_COLOR;

    public RChoiceComboxTextField() {
      super("");
      getDocument().addDocumentListener(this);
      // Transparent and without border
      setOpaque(false);
      setBorder(null);
      // Choice-provider support is installed only when the key defines a provider.
      if (getKey().getChoiceProvider() != null) {
        RChoiceProvider.install(getKey().getChoiceProvider(), this,
            getValueMap());
      }
      // A field used only for rendering removes itself as a focus listener and turns off bracket
      // matching.
      if (isForRendering()) {
        removeFocusListener(this);
        setBracketMatchingEnabled(false);
      }
    }

    @Override
    protected void tabPressed() {
      // Tab moves to the next cell through the table and Shift+Tab moves to the previous one,
      // instead of moving focus out of the table.
      getTable().next(true);
    }

    @Override
    protected void shiftTabPressed() {
      getTable().next(false);
    }

    @Override
    public void setText(String t) {
      // Skip the update when the text is unchanged
      if (getText().equals(t)) {
        return;
      }
      super.setText(t);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      if (description == null) {
        return size;
      }
      FontMetrics fontMetrics = getFontMetrics(getFont());
      // The preferred width grows by the description width so the painted suffix fits.
      size.width += SwingUtilities.computeStringWidth(fontMetrics, description);
      return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      if (description == null) {
        return;
      }
      Document document = getDocument();
      TextUI textUI = getUI();
      // Draw the description right after the end of the text
      Rectangle rectangle;
      try {
        // The view rectangle at the document end with backward bias marks the end of the text; the
        // description starts 5 pixels to its right.
        rectangle = textUI.modelToView(this, document.getLength(), Position.Bias.Backward);
      } catch (BadLocationException ex) {
        // If the end position cannot be mapped, only the description is skipped; the text is
        // already painted.
        LOGGER.log(Level.SEVERE, "Unexpected BadLocationException.", ex);
        return;
      }
      // The previous colour is restored so later painting with the same Graphics is unaffected.
      Color oldColor = g.getColor();
      g.setColor(descriptionColor);
      UIUtility.drawStringCenterY(g, this, description, rectangle.x + rectangle.width + 5);
      g.setColor(oldColor);
    }

    private void updateDescription() {
      // Cleared first so every path below starts without a stale description.
      description = null;
      String key = getText();
      // Example: with empty text and a dynamic default of "mean" for this row, the field shows
      // "(mean)" in the auto colour. Without a table, or if the default is not a String, the label
      // lookup below runs instead.
      if (key.isEmpty() && getKey().isDynamicDefault()) {
        if (getTable() != null) {
          Object defaultValue = getValueMap().getDynamicDefaultValue(getTable().getInnerModel(),
              getRow(), getKey());
          if (defaultValue instanceof String) {
            description = "(" + defaultValue + ")";
            descriptionColor = WidgetConstants.AUTO_FONT_COLOR;
            return;
          }
        }
      }
      // Example: typed text "x" whose label is "Extra" shows "(Extra)" in the info colour; a null
      // or empty label shows nothing.
      String choice = getKey().getLabel(key, getValueMap());
      if (StringUtils.isEmpty(choice)) {
        description = null;
      } else {
        description = "(" + choice + ")";
      }
      descriptionColor = WidgetConstants.INFO_FONT_COLOR;
    }

    private void documentChanged() {
      updateDescription();
      ChoiceComboboxModel model = getModel();
      String key = getText();
      ChoiceComboboxModel.setStandardChoiceFilter(model, key);
      // Typing can only close the popup here; a non-empty text with matches leaves the popup as it
      // was.
      if (key.isEmpty() || model.getSize() == 0) {
        setPopupVisible(false);
      }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      documentChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      documentChanged();
    }

    /**
     * Attribute-only changes alter no text, so they need no refresh.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }
  }
}
