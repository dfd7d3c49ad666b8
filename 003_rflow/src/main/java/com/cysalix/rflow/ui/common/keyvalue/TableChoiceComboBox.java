/*
 * Provides a combo box of Choice items that edits or renders a ChoiceKey value inside a
 * GeneralTable cell. The constructor fills the model from the key's choices unless the key is
 * editable and has a choice provider. It then installs a text editor for editable keys, a
 * label-aware renderer, and description support. Typing in the editor's field refilters the model
 * and recomputes a suffix drawn after the text. That suffix is the matching choice's label, or,
 * for empty text, a dynamic default looked up for the row set with setRow. Strings set as the
 * selection are wrapped as Choice, and the selection is read back as a string.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.common.component.TextComponentContainer;
import com.cysalix.rflow.ui.common.table.GeneralTable;
import com.cysalix.rflow.ui.util.SubstanceUIUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang3.StringUtils;
import org.pushingpixels.substance.internal.ui.SubstanceComboBoxUI;
import org.pushingpixels.substance.internal.utils.SubstanceSizeUtils;

public class TableChoiceComboBox extends JComboBox<Choice> implements TextComponentContainer, FocusListener
{
    private static final Logger LOGGER = Logger.getLogger(TableChoiceComboBox.class.getName());
    private ChoiceKey key;
    private ValueMap valueMap;
    private boolean forRendering;
    /**
     * Table row this combo currently serves; updateDescription passes it to
     * getDynamicDefaultValue, so it must be set before editing a row or the default of another row
     * (0 initially) is shown.
     */
    private int row;
    private GeneralTable table;

    public TableChoiceComboBox(GeneralTable table, ChoiceKey key, ValueMap valueMap, boolean forRendering) {
        super(new ChoiceComboboxModel());
        this.table = table;
        this.key = key;
        this.valueMap = valueMap;
        this.forRendering = forRendering;

        // An editable key with a choice provider leaves the model unfilled here; every other key
        // gets the key's choices for this value map loaded up front.
        if (key.isChoiceEditable() && key.getChoiceProvider() != null) {
        }
        else {
            getModel().setData(key.getChoices(valueMap));
        }
        setEditable(key.isChoiceEditable());
        if (this.key.isLabel()) {
            setRenderer(new ChoiceRenderer());
        }
        // Only editable keys get the custom editor, so getTextComponent and the description suffix
        // apply to them alone.
        if (isEditable()) {
            setEditor(createEditor());
        }

        addFocusListener(this);

        // Registered after the model is filled, so the initial setData does not reach this
        // listener.
        getModel().addListDataListener(new ComboListDataHandler());
        if (this.key.isDescription()) {
            new ComboBoxDescriptionSupport(this);
        }
    }

    public GeneralTable getTable() {
        return table;
    }

    @Override
    public ChoiceComboboxModel<Choice> getModel() {
        return (ChoiceComboboxModel<Choice>)super.getModel();
    }

    /**
     * Callers receive the selected Choice's toString rather than the Choice itself, so a Choice
     * set in comes back as a string; null stays null.
     */
    @Override
    public Object getSelectedItem() {
        Object item = super.getSelectedItem();
        if (item != null) {
            return item.toString();
        }
        return item;
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Strings are wrapped so the model only ever holds Choice objects, matching what getItem
        // of the editor produces.
        if (anObject instanceof String) {
            anObject = new Choice((String)anObject);
        }
        super.setSelectedItem(anObject);
        if (anObject instanceof MutableValue) {
            getModel().fireContentsChanged();
        }

        // The suffix is refreshed here explicitly because the text field's setText returns early
        // when the text is unchanged, which would otherwise skip the document events that normally
        // call updateDescription.
        ComboBoxEditor editor = getEditor();
        if (editor instanceof ChoiceComboBoxEditor) {
            Component component = ((ChoiceComboBoxEditor)editor).getEditorComponent();
            if (component instanceof ChoiceComboBoxTextField) {
                ((ChoiceComboBoxTextField)component).updateDescription();
            }
        }
    }

    @Override
    public void configureEditor(ComboBoxEditor editor, Object item) {
        // While the model reports its list as changing, the editor's text is not rewritten from
        // the selected item, so refilling the list keeps the text the user is typing.
        if (!getModel().isListChanging()) {
            super.configureEditor(editor, item);
        }
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return this.row;
    }

    protected ComboBoxEditor createEditor() {
        return new ChoiceComboBoxEditor();
    }

    public ChoiceKey getKey() {
        return this.key;
    }

    public ValueMap getValueMap() {
        return valueMap;
    }

    public boolean isForRendering() {
        return forRendering;
    }

    /**
     * Tests whether point lies in the arrow button strip of a combo laid out at preferredSize. For
     * example, left-to-right with preferred width 120, scroll bar width 17 and right inset 2, the
     * strip is 19 wide starting at x 101. Any UI other than SubstanceComboBoxUI yields false.
     */
    public boolean isButton(Dimension preferredSize, Point point) {
        if (getUI() instanceof SubstanceComboBoxUI) {
            // The arrow button's strip as SubstanceComboBoxUI lays it out: a scroll bar wide, plus
            // the layout inset on its side.
            int fontSize = SubstanceSizeUtils.getComponentFontSize(this);
            Insets insets = SubstanceSizeUtils.getComboLayoutInsets(fontSize);
            boolean ltr = getComponentOrientation().isLeftToRight();
            int width = SubstanceSizeUtils.getScrollBarWidth(fontSize) + (ltr ? insets.right : insets.left);
            return new Rectangle(ltr ? preferredSize.width - width : 0, 0, width, preferredSize.height).contains(point);
        }
        return false;
    }

    private class ComboListDataHandler implements ListDataListener
    {
        @Override
        public void intervalAdded(ListDataEvent e) {
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            // index0 of -2 marks a full contents change fired by the model
            if (e.getIndex0() == -2) {
                // A full contents change clears the popup list's selection so no stale row stays
                // highlighted after the data is replaced.
                JList list = SubstanceUIUtility.getComboList(TableChoiceComboBox.this);
                if (list != null) {
                    list.clearSelection();
                }
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Opening the popup on focus shows the choices as soon as the cell editor receives focus.
        if (!isPopupVisible()) {
            setPopupVisible(true);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    private class ChoiceRenderer extends DefaultListCellRenderer
    {
        public ChoiceRenderer() {
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Index -1 is the combo's own display area, which is left transparent; rows in the
            // popup list stay opaque.
            setOpaque(index >= 0);

            if (value instanceof String) {
                // A plain string is looked up in the key to recover its label and icon; an unknown
                // string becomes a bare Choice with just that value.
                Choice choice = getKey().getChoice((String)value);
                value = choice == null ? new Choice(value.toString()) : choice;
            }
            Choice item = (Choice)value;
            setText(item == null ? "" : valueToRepresentation(item, isSelected));
            setIcon(item == null ? null : item.getIcon());

            return this;
        }

        /**
         * Gives the value alone when labels are off or the label is empty. With value "a", label
         * "Alpha" and showValueAndLabel, a selected row reads "a (Alpha)". An unselected row gets
         * HTML with "(Alpha)" in grey (808080). Without showValueAndLabel only "Alpha" is
         * returned.
         */
        private String valueToRepresentation(Choice choice, boolean isSelected) {
            String value = choice.getValue();
            String label = choice.getLabel();
            if (!key.isLabel() || StringUtils.isEmpty(label)) {
                return value;
            }
            else {
                if (getKey().showValueAndLabel()) {
                    if (isSelected) {
                        label = value + " (" + label + ")";
                    }
                    else {
                        label = "<html>" + value + " <font color=\"#" + "808080" + "\">(" + 
                                label + ")</font></html>";
                    }
                }

                if (StringUtils.isEmpty(label)) {
                    label = " ";
                }
                
                return label;
            }
        }
    }

    private class ChoiceComboBoxEditor extends BasicComboBoxEditor
    {
        @Override
        protected JTextField createEditorComponent() {
            JTextField textField = new ChoiceComboBoxTextField();
            textField.addFocusListener(new FieldFocusHandler());
            return textField;
        }

        /**
         * The typed text becomes a new Choice, so values not in the list can be entered.
         */
        @Override
        public Object getItem() {
            return new Choice(editor.getText());
        }

        private class FieldFocusHandler implements FocusListener
        {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                // The editable combo's focus lands on this text field rather than the combo, so
                // the popup opening is repeated here.
                if (!isPopupVisible()) {
                    setPopupVisible(true);
                }
            }

            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
            }
        }
    }

    private class ChoiceComboBoxTextField extends JTextField implements DocumentListener {
        /**
         * Switches between the info colour for labels and the auto colour for dynamic defaults;
         * updateDescription sets it on every path.
         */
        private Color descriptionColor = WidgetConstants.INFO_FONT_COLOR;
        private String description;
        private UndoManager undoManager;

        public ChoiceComboBoxTextField() {
            super("", 9);
            getDocument().addDocumentListener(this);
            setOpaque(false);
            undoManager = UIUtility.setTextComponentUndoable(this);
        }

        @Override
        public void setText(String text) {
            // Unchanged text returns early, firing no document events and keeping the undo
            // history.
            if (getText().equals(text)) {
                return;
            }
            super.setText(text);
            if (undoManager != null) {
                // Programmatic text, such as from selecting an item, clears undo history so Undo
                // cannot step back past it.
                undoManager.discardAllEdits();
            }
        }

        @Override
        public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            return super.processKeyBinding(ks, e, condition, pressed);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (description == null) {
                return;
            }
            
            // The suffix is placed 5 pixels right of the caret rectangle at the end of the text
            // and centred vertically; the graphics colour is restored afterwards.
            int end = getDocument().getLength();
            TextUI textUI = getUI();
            Rectangle rect;
            try {
                rect = textUI.modelToView(this, end, Position.Bias.Backward);
            }
            catch (BadLocationException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return;
            }

            Color fontColor = g.getColor();
            g.setColor(descriptionColor);
            
            UIUtility.drawStringCenterY(g, this, description, rect.x + rect.width + 5);
            g.setColor(fontColor);
        }

        private void updateDescription() {
            // Empty text with a dynamic default shows "(default)" in the auto colour; non-string
            // defaults fall through to the label lookup. Otherwise text "a" whose label is "Alpha"
            // gives "(Alpha)", and no label gives no suffix.
            description = null;
            String text = getText();
            if (text.isEmpty() && TableChoiceComboBox.this.getKey().isDynamicDefault() && getTable() != null) {
                Object defaultVal = TableChoiceComboBox.this.getValueMap().getDynamicDefaultValue(getTable().getInnerModel(), getRow(), TableChoiceComboBox.this.getKey());
                if (defaultVal instanceof String) {
                    description = "(" + defaultVal + ")";
                    descriptionColor = WidgetConstants.AUTO_FONT_COLOR;
                    return;
                }
            }

            String label = getKey().getLabel(text, valueMap);
            if (StringUtils.isEmpty(label)) {
                description = null;
            }
            else {
                description = "(" + label + ")";
            }
            descriptionColor = WidgetConstants.INFO_FONT_COLOR;
        }

        private void documentChanged() {
            updateDescription();
            ChoiceComboboxModel model = TableChoiceComboBox.this.getModel();
            String text = getText();
            ChoiceComboboxModel.setStandardChoiceFilter(model, text);
            // Each edit refilters the model by the typed text. The popup is hidden when the text
            // is empty or nothing matches; this method never reopens it.
            if (text.isEmpty() || model.getSize() == 0) {
                TableChoiceComboBox.this.setPopupVisible(false);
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

        @Override
        public void changedUpdate(DocumentEvent e) {
            documentChanged();
        }
    };

    @Override
    public JTextComponent getTextComponent() {
        // A non-editable combo has no text component and returns null; an editable one returns the
        // ChoiceComboBoxTextField.
        if (isEditable()) {
            return (JTextComponent)getEditor().getEditorComponent();
        }
        return null;
    }
}
