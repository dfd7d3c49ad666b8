/*
 * Lays out the child widgets of a PanelWidgetNode top to bottom in a two-column MigLayout grid,
 * optionally inside a scroll pane, with each child created by WidgetFactory. Each child's label
 * goes on its own row above it, beside it, or nowhere. Every grid row adds one entry to a
 * row-constraint list: grow rows for vertically growing children, and a trailing filler row when
 * any child grows. The list is kept in rowConstraints, while hiddenRow records which rows are not
 * showing. A VisibleListener per child rebuilds the active row constraints whenever its component
 * is shown or hidden.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.component.ShowingListener;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.BoundSize;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.layout.LC;
import net.miginfocom.layout.UnitValue;
import net.miginfocom.swing.MigLayout;

/**
 *
 * Component which decides the layout of its children.
 *
 */
public class PanelWidget extends ContainerWidget {

    private static final DimConstraint EMPTY_CONSTRAINT = new DimConstraint();
    private static final DimConstraint GROW_CONSTRAINT = new DimConstraint();
    private static final DimConstraint FILLER_CONSTRAINT = new DimConstraint();
    private static final DimConstraint NOGAP_CONSTRAINT = new DimConstraint();


	static {
        // Growing rows outrank the filler (grow priority 200 against 150), so children marked
        // growY take extra height before the filler does. The filler and no-gap rows use
        // zero-pixel gaps so they add no spacing.
        BoundSize zero = new BoundSize(new UnitValue(0f), "0px");

        GROW_CONSTRAINT.setFill(true);
        GROW_CONSTRAINT.setGrow(100f);
        GROW_CONSTRAINT.setGrowPriority(200);

        FILLER_CONSTRAINT.setGrow(100f);
        FILLER_CONSTRAINT.setGrowPriority(150);
        FILLER_CONSTRAINT.setGapBefore(zero);
        FILLER_CONSTRAINT.setGapAfter(zero);

        NOGAP_CONSTRAINT.setGapAfter(zero);
        NOGAP_CONSTRAINT.setGapBefore(zero);
    }

    protected ScrollablePanel panel;

    /**
     * One constraint per grid row, in the order the rows were added; index i matches the
     * VisibleListener created with row index i.
     */
    private DimConstraint[] rowConstraints;

    /**
     * Same length as rowConstraints; true marks a row whose component is not showing, and that row
     * is left out of the active constraints.
     */
    private boolean[] hiddenRow;


    public PanelWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }


    @Override
    protected void prepareContent() {
        super.prepareContent();
    }


    @Override
    protected void loadContent() {
        PanelWidgetNode node = (PanelWidgetNode) getWidgetNode();
        JComponent content;
        boolean grow = false;
        // A single vertically growing child makes the panel fill both directions and track the
        // viewport height.
        for (WidgetNode child : node) {
            if (child.isGrowY()) {
                grow = true;
                break;
            }
        }
        panel = new ScrollablePanel(grow, node.isNoScroll());
        panel.setOpaque(false);

        // No insets and a vertical gap of 4 between rows.
        LC lc =
                new LC().insetsAll("0").hideMode(3)
                        .gridGapY("4");

        if (grow) {
            lc.fill();
        } else {
            lc.fillX();
        }

        // Two columns, with the second one set to grow.
        AC ac = new AC().gap().grow();

        panel.setLayout(new MigLayout(lc, ac));

        if (!node.isNoScroll()) {
            // Not being a validate root lets revalidation pass beyond the scroll pane, so size
            // changes in the panel reach the enclosing containers.
            JScrollPane scrollPane = new JScrollPane(panel){

				@Override
				public boolean isValidateRoot() {
					return false;
				}

            };
            scrollPane.setBorder(null);
            content = scrollPane;
        } else {
            content = panel;
        }
        layoutContent(content);


        List<DimConstraint> dimConstraintList = new ArrayList<DimConstraint>();

        for (WidgetNode childNode : node) {
            Component widget = WidgetFactory.getInstance().create(getValueMap(), childNode);
            // A child for which the factory returns null gets no row and no constraint.
            if (widget != null) {
                addWidget(widget, childNode, dimConstraintList);
            }
        }

        // An empty label spanning both columns forms the filler row that takes leftover height.
        if (grow) {
            panel.add(new JLabel(), new CC().spanX(2));
            dimConstraintList.add(FILLER_CONSTRAINT);
        }

        ac = new AC();

        // Example: a child with a top label (2 rows), a plain child (1 row) and the filler give 4
        // constraints.
        rowConstraints =
                dimConstraintList.toArray(new DimConstraint[0]);
        ac.setConstaints(rowConstraints);
        ((MigLayout) panel.getLayout()).setRowConstraints(ac);

        // All false at first, so every row starts counted as visible.
        hiddenRow = new boolean[rowConstraints.length];
    }


    protected void layoutContent(Component content) {
        setLayout(new BorderLayout());
        add(content);
    }


    /**
     * Adds one child and its label, appending one constraint for each row they occupy.
     */
    private void addWidget(Component widgetComponent, WidgetNode childNode,
            List<DimConstraint> dimConstraintList)
    {
        if (widgetComponent == null) {
            return;
        }
        addChild(widgetComponent);
        boolean split = false;

        if (widgetComponent instanceof Widget) {
            Widget widget = (Widget) widgetComponent;
            String position = childNode.getLabelPosition();

            // The "none" position drops the label. "top" gives the label its own row spanning both
            // columns, tied to a listener on the widget, so hiding the widget also hides that
            // label row. Otherwise the label sits beside the widget: wider than 100 px, it shares
            // a split cell across both columns with a maximum width of 300. Example: a 120 px
            // label is split and an 80 px label goes in the first column.
            if (!"none".equals(position)) {
                Component label = widget.getLabel();
                if (label != null) {
                    int labelWidth = label.getPreferredSize().width;

                    if ("top".equals(position)) {
                        panel.add(label, new CC().spanX(2).wrap());
                        dimConstraintList.add(EMPTY_CONSTRAINT);
                        widgetComponent
                                .addHierarchyListener(new VisibleListener(
                                        dimConstraintList.size() - 1));
                    } else if (labelWidth > 100) {
                        panel.add(label, new CC().split(2).spanX(2).width("null:null:300"));
                        split = true;
                    } else {
                        panel.add(label, new CC().alignY("top").gapTop("2"));
                        split = true;
                    }
                }
            }
        }
        CC cc = new CC().wrap();
        // With no side label the widget spans both columns.
        if (!split) {
            cc.spanX(2);
        }
        // An explicit width wins, then growX, then a minimum width; negative values mean unset.
        // Example: width 200 gives "200" even when growX is also set.
        if (childNode.getWidth() >= 0) {
            cc.width(Integer.toString(childNode.getWidth()));
        } else if (childNode.isGrowX()) {
            cc.growX();
        } else if (childNode.getMinWidth() >= 0) {
            cc.minWidth(Integer.toString(childNode.getMinWidth()));
        }
        // A vertically growing child gets 100% height; a fixed height carries the "!" suffix so it
        // is used as minimum, preferred and maximum.
        if (childNode.isGrowY()) {
            cc.height("100%");
        } else if(childNode.getHeight() > 0){
        	cc.height(childNode.getHeight()+"!");
        }

        if(childNode instanceof PanelWidgetNode &&
                ((PanelWidgetNode)childNode).isIndent()){
        	// Indented nested panels get a 24 px left gap.
        	cc.gapLeft("24");
        }

        panel.add(widgetComponent, cc);
        dimConstraintList.add(childNode.isGrowY() ? GROW_CONSTRAINT : EMPTY_CONSTRAINT);
        // The listener's index is that of the constraint just appended, which is this widget's
        // row.
        widgetComponent.addHierarchyListener(new VisibleListener(dimConstraintList.size()-1));
    }


    @Override
    public void setEnabled(boolean enabled) {
        UIUtility.setEnabled(enabled, panel);
    }


    private static class ScrollablePanel extends JPanel implements Scrollable {
        private boolean tracksViewportHeight;
        private boolean noScroll;


        public ScrollablePanel(boolean tracksViewportHeight, boolean noScroll) {
            this.tracksViewportHeight = tracksViewportHeight;
            this.noScroll = noScroll;
        }


        public boolean isTracksViewportHeight() {
            return tracksViewportHeight;
        }


        /**
         * When rows grow but the viewport is shorter than the minimum height, the preferred size
         * falls back to the minimum size, so the scroll pane scrolls over the minimum layout.
         */
        @Override
        public Dimension getPreferredSize() {
            if (tracksViewportHeight && !getScrollableTracksViewportHeight()) {
                return getMinimumSize();
            } else {
                return super.getPreferredSize();
            }
        }


        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }


        public int getScrollableBlockIncrement(Rectangle visibleRect,
                int orientation, int direction)
        {
            // A block scroll moves one visible page in the given orientation.
            return (orientation == SwingConstants.VERTICAL) ? visibleRect.height
                    : visibleRect.width;
        }


        public int getScrollableUnitIncrement(Rectangle visibleRect,
                int orientation, int direction)
        {
            // Unit scrolling moves a fixed 50 px whatever the orientation or direction.
            return 50;
        }


        public boolean getScrollableTracksViewportWidth() {
            return true;
        }


        /**
         * With noScroll the panel always fills the viewport height. With growing rows it does so
         * only while its minimum height is below the parent's height. Example: a minimum of 300
         * tracks in a 400 high viewport and scrolls in a 250 high one.
         */
        public boolean getScrollableTracksViewportHeight() {
            if (noScroll) {
                return true;
            } else {
                if (tracksViewportHeight) {
                    return getMinimumSize().height < getParent().getHeight();
                }
            }
            return false;
        }
    } // inner class ScrollablePanel


    /**
     * Tied to one row index; records when its component is shown or hidden and rebuilds the
     * layout's row constraints.
     */
    private class VisibleListener extends ShowingListener {
        private int rowIndex;


        public VisibleListener(int rowIndex) {
            this.rowIndex = rowIndex;
        }


        @Override
        protected void didBecomeShowing(HierarchyEvent e) {
            hiddenRow[rowIndex] = false;
            refreshRowConstraint();
        }


        @Override
        protected void didBecomeNotShowing(HierarchyEvent e) {
            hiddenRow[rowIndex] = true;
            refreshRowConstraint();
        }


        /**
         * Rebuilds from the stored rowConstraints, skipping hidden rows. A trailing NOGAP entry is
         * added when the panel does not track height. Example: [EMPTY, GROW, EMPTY] with row 1
         * hidden becomes [EMPTY, EMPTY, NOGAP].
         */
        private void refreshRowConstraint() {
            List<DimConstraint> dimList = new ArrayList<DimConstraint>();
            for (int i = 0; i < rowConstraints.length; i++) {
                if (!hiddenRow[i]) {
                    dimList.add(rowConstraints[i]);
                }
            }
            if (!panel.isTracksViewportHeight()) {
                dimList.add(NOGAP_CONSTRAINT);
            }
            DimConstraint[] newRowConstraints =
                    dimList.toArray(new DimConstraint[dimList.size()]);
            AC ac = new AC();
            ac.setConstaints(newRowConstraints);
            ((MigLayout) panel.getLayout()).setRowConstraints(ac);
        }
    } // inner class VisibleListener
}
