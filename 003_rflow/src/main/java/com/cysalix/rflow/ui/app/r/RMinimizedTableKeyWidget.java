/*
 * Shows a table-valued key as a compact, read-only text summary next to a "..." button that opens
 * a full RTableKeyWidget in a dialog. loadContent builds the summary text area from the key's
 * summary of the KeysTableModel and caps its visible height at the key's maximum row count.
 * updateWidget writes a fresh summary into that area. select turns a table search hit into a
 * character range in the summary text. textArea is null until loadContent runs, and updateWidget
 * and select return early while it is.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TableTextSearchResult;
import com.cysalix.rflow.ui.app.r.keyvalue.RTableKeyWidget;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.common.keyvalue.LabeledWidget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

public class RMinimizedTableKeyWidget extends LabeledWidget implements ActionListener {

    private static final Logger LOGGER = Logger.getLogger(RMinimizedTableKeyWidget.class.getName());

    private RCodingTextArea textArea;

    public RMinimizedTableKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    public RMinimizedTableKey getKey() {
        return (RMinimizedTableKey) super.getKey();
    }

    @Override
    protected void loadContent() {
        KeysTableModel tableModel = (KeysTableModel) getKeyValue();
        // The text is whatever the key's getSummary produces for the current table model; select
        // relies on the key's string function using the same layout to find cell offsets.
        textArea = new RCodingTextArea(getKey().getSummary(tableModel)) {

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                Dimension dim = getPreferredSize();
                // A max row count of zero or less means no cap. With row height 16, max rows 5 and
                // insets 2 and 2, the cap is 84: a 3-row summary with preferred height 52 keeps
                // 52, and a 10-row summary is cut to 84 and scrolls.
                if (getKey().getMaxRows() > 0) {
                    Insets insets = getInsets();
                    dim.height = Math.min(getRowHeight() * getKey().getMaxRows() + insets.bottom + insets.top, dim.height);
                }
                return dim;
            }

            @Override
            public Dimension getMinimumSize() {
                Dimension dim = super.getMinimumSize();

                // An empty summary would otherwise give a zero-height minimum, so one line's
                // height is kept. Otherwise the minimum equals the capped viewport height, so
                // layouts can't squeeze the area below its visible rows.
                if (getDocument().getLength() == 0) {
                    dim.height = getLineHeight() + getInsets().top + getInsets().bottom;
                } else {
                    dim.height = getPreferredScrollableViewportSize().height;
                }
                return dim;
            }
        };

        textArea.setEditable(false);
        textArea.setUneditableBackgroundColor();
        textArea.setHighlightCurrentLine(false);
        textArea.setMarkOccurrenceAfterFocus(false);
        textArea.setCaretTrace(false);
        textArea.setBracketMatchingEnabled(false);
        textArea.setBorder(new EmptyBorder(2, 4, 2, 4));

        // Horizontal scrolling is off. A minimum width of 4 lets the layout narrow the pane freely
        // while keeping its full preferred height.
        JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {

            @Override
            public Dimension getMinimumSize() {
                int h = getPreferredSize().height;
                return new Dimension(4, h);
            }
        };

        JButton btnDetail = new JButton("...");
        UIUtility.setPreferredWidth(30, btnDetail);
        btnDetail.addActionListener(this);

        setLayout(new BorderLayout());
        add(createLayer(scrollPane), BorderLayout.CENTER);
        add(btnDetail, BorderLayout.EAST);
    }

    @Override
    protected Object getValue() {
        // The widget only displays the key's value, so it has no value of its own to return;
        // calling this throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateWidget() {
        if (textArea == null) {
            return;
        }
        KeysTableModel tableModel = (KeysTableModel) getKeyValue();
        textArea.setText(getKey().getSummary(tableModel));
    }

    @Override
    public void select(SearchResult searchResult) {
        if (textArea == null || (!(searchResult instanceof TableTextSearchResult))) {
            return;
        }
        TableTextSearchResult result = (TableTextSearchResult) searchResult;

        // The hit's row and column locate where that cell starts in the summary text, and the
        // hit's offset and end are added to it. For example, a cell starting at 40 with a match
        // from 3 to 7 selects 43 to 47.
        int offset = getKey().getStringFunction().tableIndexToStringOffset((KeysTableModel) getKeyValue(), result.getRow(), result.getColumn());

        textArea.select(offset + result.getOffset(), offset + result.getEnd());
        try {
            // If the end position cannot be mapped to view coordinates, the exception is ignored
            // and the selection stays without scrolling.
            textArea.scrollRectToVisible(textArea.modelToView(offset + result.getEnd()));
        } catch (BadLocationException ex) {
        }
        textArea.requestFocusInWindow();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // The dialog's widget is built on the same value map and widget node as this summary.
            Component view = WidgetFactory.getInstance().createWidget(RTableKeyWidget.class, getValueMap(), getWidgetNode());
            View vContainer = new View();
            vContainer.add(view);

            PagesView pv = PagesViewFactory.createCloseOnlyView(new Page(vContainer));
            Dimension initSize = null;
            // A null dialog size passes a null initial size to showDialog. Otherwise index 0 is
            // the width and index 1 the height.
            int[] ds = getKey().getDialogSize();
            if (ds != null) {
                initSize = new Dimension(ds[0], ds[1]);
            }

            pv.showDialog(this, getKey().getTitle(), false, initSize);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to create table widget.", ex);
        }
    }
}
