/*
 * Edits a TextKey's string value in a CodingTextArea configured from the key's flags. These cover
 * line highlight, bracket matching, occurrence marking, caret trace, an empty-text message, Tab
 * focus traversal, line numbers and scrolling. The area sits either in a SimpleCodingScrollPane or
 * directly with a border, wrapped in a JLayer. When the widget is disabled, that layer washes it
 * with translucent white, and changes to the area's "enabled" property trigger a repaint so the
 * wash follows. getValue reads the area's text.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.TextKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.ui.app.r.script.SimpleCodingScrollPane;
import com.cysalix.rflow.ui.base.SubstanceUI;
import com.cysalix.rflow.ui.common.component.CodingTextArea;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rtextarea.Gutter;

public class TextKeyWidget extends LabeledWidget implements PropertyChangeListener
{
    private CodingTextArea textArea;

    public TextKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    public CodingTextArea getTextArea() {
        return textArea;
    }

    @Override
    public TextKey getKey() {
        return (TextKey)super.getKey();
    }

    protected CodingTextArea createCodingTextArea(String text) {
        return new CodingTextArea(text) {
            @Override
            public String getToolTipText(MouseEvent event) {
                // An explicitly set tooltip wins over any position-dependent tooltip the area
                // would compute.
                if (getToolTipText() != null) {
                    return getToolTipText();
                }
                return super.getToolTipText(event);
            }

            @Override
            public Dimension getMinimumSize() {
                Dimension minimumSize = super.getMinimumSize();
                // An empty area asks for one line height plus top and bottom insets (line height
                // 16 with insets 2 and 2 gives 20). Otherwise its minimum height equals its
                // preferred height, so layouts cannot squeeze the text.
                if (getDocument().getLength() == 0) {
                    int height = getLineHeight() + getInsets().top + getInsets().bottom;
                    return new Dimension(minimumSize.width, height);
                }
                else {
                    return new Dimension(minimumSize.width, getPreferredSize().height);
                }
            }
        };
    }

    @Override
    protected void loadContent() {
        setLayout(new BorderLayout());

        textArea = createCodingTextArea((String)getKeyValue());
        textArea.setHighlightCurrentLine(getKey().isLineHighlight());
        textArea.setBracketMatchingOnFocus(getKey().isHideBracketMatch());
        if (!getKey().isMarkOccurences()) {
            textArea.setMarkOccurrences(false);
            textArea.setMarkOccurrenceAfterFocus(false);
        }
        textArea.setCaretTrace(getKey().isCaretTrace());

        textArea.addPropertyChangeListener("enabled", this);
        
        String defaultText = getKey().getEmptyMessage(getValueMap());
        if (!StringUtils.isEmpty(defaultText)) {
            textArea.setEmptyMessage(defaultText);
            textArea.setEmptyMessageColor(WidgetConstants.INFO_FONT_COLOR);
        }
        
        // With this flag, Tab and Shift+Tab move focus forward and backward instead of inserting a
        // tab character.
        if (getKey().isTransferFocusOnTab()) {
            textArea.getActionMap().put("tabPressed", new Tab());
            textArea.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabPressed");

            textArea.getActionMap().put("shiftTabPressed", new ShiftTab());
            textArea.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "shiftTabPressed");
        }
        
        if (!getKey().isNoScroll()) {
            SimpleCodingScrollPane scrollPane = new SimpleCodingScrollPane(textArea) {
                @Override
                public void setToolTipText(String text) {
                    // The tooltip is copied to the gutter, its displayable parts and the text
                    // area, so hovering anywhere in the pane shows the same text.
                    super.setToolTipText(text);
                    Gutter gutter = getGutter();
                    if (gutter.isDisplayable()) {
                        gutter.setToolTipText(text);
                        // The parts shown are the icon area, line number list and fold indicator.
                        for (Component part : gutter.getComponents()) {
                            if (part.isDisplayable() && part instanceof JComponent) {
                                ((JComponent) part).setToolTipText(text);
                            }
                        }
                    }
                    getTextArea().setToolTipText(text);
                }
            };
            scrollPane.setLineNumbersEnabled(getKey().isRowNumber());
            JLayer<Component> layer = new JLayer<Component>(scrollPane, new TextLayerUI());
            add(layer, BorderLayout.CENTER);
        }
        else {
            // Without a scroll pane the area gets its own line border with 2 pixels of vertical
            // and 4 of horizontal padding.
            textArea.setBorder(new CompoundBorder(new LineBorder(SubstanceUI.COLOR_BORDER), new EmptyBorder(2, 4, 2, 4)));
            JLayer<Component> layer = new JLayer<Component>(textArea, new TextLayerUI());
            add(layer, BorderLayout.CENTER);
        }

        // Listeners are attached only after the area is built with its initial text, so loading
        // that text does not pass through them.
        textArea.getDocument().addDocumentListener(createUpdateDocumentListener());
        textArea.addFocusListener(createUpdateFocusListener());
    }

    @Override
    public void updateWidget() {
        // Assumes loadContent has already created the area; the whole text is replaced by the
        // current key value.
        textArea.setText((String)getKeyValue());
    }

    @Override
    public boolean startEditing() {
        // Reports success even if the focus request is not granted.
        textArea.requestFocusInWindow();
        return true;
    }

    @Override
    public void select(SearchResult searchResult) {
        if (searchResult instanceof TextSearchResult) {
            if (textArea == null) {
                return;
            }
            TextSearchResult textSearchResult = (TextSearchResult)searchResult;
            // Focus is requested after selecting so the selected range is visible to the user.
            textArea.select(textSearchResult.getOffset(), textSearchResult.getEnd());
            textArea.requestFocusInWindow();
        }
    }

    @Override
    public void clearSelection() {
        if (textArea != null) {
            // Collapses the selection to offset 0.
            textArea.select(0, 0);
        }
    }

    @Override
    protected Object getValue()  {
        return textArea.getText();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        repaint();
    }

    private class TextLayerUI extends WidgetLayerUI
    {
        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            // Enabled state and size here are the widget's; a white fill at 70% opacity over its
            // bounds dims the content.
            if (!isEnabled()) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                g2.setPaint(Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        }
    }

    private class Tab extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent e) {
            ((JTextComponent)e.getSource()).transferFocus();
        }
    }

    private class ShiftTab extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent e) {
            ((JTextComponent)e.getSource()).transferFocusBackward();
        }
    }
}
