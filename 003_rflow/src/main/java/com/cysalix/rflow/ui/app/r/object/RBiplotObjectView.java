/*
 * Draws an R biplot of a prcomp object and lets the user pick which two principal components are
 * plotted on the axes. refreshWork resets numPC, triggers a plot refresh, then queues an R query
 * for the number of columns of the rotation matrix and blocks until its result arrives;
 * refreshWorkDone refills both component boxes with 1..numPC. getPlotRScript reads the two
 * selections to build the biplot call, and the refreshLock flag keeps box refills from redrawing
 * the plot.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.FutureTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;
import org.rosuda.REngine.REXP;

public class RBiplotObjectView extends RPlotObjectView {
    private PCComboBox xComboBox;
    private PCComboBox yComboBox;

    private int numPC;

    private boolean refreshLock;

    public static boolean isViewable(RObject o) {
        return o.inherits("prcomp");
    }

    public RBiplotObjectView(RInterface r, RObjectBrowser browser) {
        super(r, browser);
        setTitle("biplot");
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        xComboBox = new PCComboBox(0);
        yComboBox = new PCComboBox(1);
        JPanel topPanel = new JPanel(new MigLayout(new LC().insetsAll("0").fill()));
        topPanel.add(xComboBox, new CC().split(3));
        topPanel.add(new JLabel(" x "));
        topPanel.add(yComboBox);

        add(topPanel, BorderLayout.NORTH);
    }

    @Override
    protected String getPlotRScript() {
        Integer x = (Integer) xComboBox.getSelectedItem();
        Integer y = (Integer) yComboBox.getSelectedItem();
        String choice = "";
        // The choices argument is filled only for two distinct components within 1..numPC, e.g. x
        // 1 and y 3 with numPC 4 give c(1L, 3L); otherwise it is left empty.
        if (numPC > 0 && x != null && y != null && x > 0 && x <= numPC && y > 0 && y <= numPC && x != y) {
            choice = "c(" + x + "L, " + y + "L)";
        }

        return RUtility.function("biplot", "", getRObject().getFullName(), "choices" , choice);
    }

    private void refreshPlot() {
        if (refreshLock) {
            return;
        }

        // Redraws by calling the parent's refreshWork directly; any exception is dropped so a
        // failed redraw during resize or selection changes does not propagate.
        try {
            super.refreshWork();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    protected void resized() {
        refreshPlot();
    }

    @Override
    protected Object refreshWork() throws Exception {
        numPC = 0;
        refreshPlot();

        RObject prcomp = getRObject();
        if (prcomp == null) {
            return null;
        }

        // The query goes through the shared query queue and task.get() waits for it; a null or
        // unconvertible result leaves numPC at 0, in which case refreshWorkDone keeps the existing
        // items.
        FutureTask<REXP> task = new FutureTask<>(() -> r.client()
                .silentTimeoutEvalGet("ncol(" + prcomp.getFullName() + "$rotation)"));
        r.queryQueue().addQuery(task);

        Integer num = RClient.rexpToInteger(task.get(), null);
        if (num != null) {
            numPC = num;
        }

        return null;
    }

    @Override
    protected void refreshWorkDone(Object result) {
        super.refreshWorkDone(result);

        if (numPC <= 0) {
            return;
        }

        refreshLock = true;
        try {
            xComboBox.getModel().removeAllElements();
            yComboBox.getModel().removeAllElements();

            for (int i = 0; i < numPC; i++) {
                xComboBox.getModel().addElement(i + 1);
                yComboBox.getModel().addElement(i + 1);
            }

            // y defaults to the second component so a fresh plot shows PC1 against PC2; with a
            // single component both boxes hold only 1.
            if (numPC > 1) {
                yComboBox.setSelectedIndex(1);
            }
        } finally {
            refreshLock = false;
        }
    }

    @Override
    protected void refreshFailed(Exception e) {
        super.refreshFailed(e);
    }

    private class PCComboBox extends JComboBox<Integer> {
        public PCComboBox(int defaultIndex) {
            // Starts with components 1 and 2 so the boxes hold usable values before the component
            // count is known; the x box uses index 0 and the y box index 1.
            super(new Integer[] {1, 2});
            setSelectedIndex(defaultIndex);
            setRenderer(new PCRenderer());
            addActionListener(new PCHandler());
        }

        @Override
        public DefaultComboBoxModel<Integer> getModel() {
            return (DefaultComboBoxModel<Integer>) super.getModel();
        }


        private class PCRenderer extends SubstanceDefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object dataObject, int index,
                                                          boolean isSelected, boolean cellHasFocus) {

                super.getListCellRendererComponent(list, dataObject, index, isSelected, cellHasFocus);

                Integer i = (Integer) dataObject;
                if (i != null) {
                    setText("PC" + i);
                }

                return this;
            }
        }

        private class PCHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                Integer x = (Integer) xComboBox.getSelectedItem();
                Integer y = (Integer) yComboBox.getSelectedItem();

                // keep both axes on different components by moving the other box on
                if (x != null && y != null && x == y) {
                    // The other box advances one item, wrapping to the first; e.g. with three
                    // items, choosing PC2 on x while y is PC2 moves y to PC3. That selection
                    // change fires this handler again with distinct values, which then redraws, so
                    // returning here avoids a second redraw.
                    PCComboBox box = (actionEvent.getSource() == xComboBox ? yComboBox : xComboBox);
                    int index = box.getSelectedIndex();
                    index++;
                    if (index >= box.getItemCount()) {
                        index = 0;
                    }
                    box.setSelectedIndex(index);
                    return;
                }

                refreshPlot();
            }
        }
    }
}
