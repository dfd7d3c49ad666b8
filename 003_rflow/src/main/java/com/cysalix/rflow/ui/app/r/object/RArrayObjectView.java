/*
 * Shows an R array or table as a two-dimensional slice in an embedded RDataObjectView, with
 * controls for picking which dimensions form rows and columns and which fixed index values pin the
 * rest. refreshWork asks R for dimnames of the object and hands the dimension labels and
 * per-dimension level names to refreshWorkDone, which refills the row, column and type boxes and
 * then calls updateConditions followed by refreshTable. updateConditions enumerates every index
 * combination of the leftover dimensions into the condition box, and refreshTable turns the
 * current selections into an R subscript expression, optionally wrapped in t() and prop.table(),
 * for the inner view. The lockRefresh flag is shared by these steps so that listener events fired
 * while models are being refilled do not rebuild conditions or the table halfway through.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.RList;

public class RArrayObjectView extends RObjectView {
    private static final Logger LOGGER = Logger.getLogger(RArrayObjectView.class.getName());
    private static final String TYPE_DEFAULT = "default";
    private static final String TYPE_RATIO = "ratio";
    private static final String TYPE_ROW_RATIO = "row_ratio";
    private static final String TYPE_COLUMN_RATIO = "column_ratio";

    private JPanel controlPanel;
    private VarComboBox rowComboBox;
    private VarComboBox columnComboBox;
    private ConditionComboBox conditionComboBox;
    private JPanel typePanel;
    private TypeComboBox typeComboBox;
    private JPanel titlePanel;
    private JLabel titleLabel;
    private RDataObjectView objectView;

    private List<String> varNames;
    private List<String[]> names = new ArrayList<>(0);
    private int[] conditionDim;

    private boolean lockRefresh;

    /**
     * Only the flag check decides viewability; refreshTable sets the same flag on every object it
     * builds, so the slices it passes on pass this check too.
     */
    public static boolean isViewable(RObject o) {
        if (!o.isFlag(4)) {
            return false;
        }
        return true;
    }

    public RArrayObjectView(RInterface r, RObjectBrowser browser) {
        super(r, browser);
        setTitle(Messages.getString("R.Object.Table.title"));
    }

    @Override
    protected void loadContent() {
        rowComboBox = new VarComboBox();
        columnComboBox = new VarComboBox();
        conditionComboBox = new ConditionComboBox();

        controlPanel = new JPanel();
        controlPanel.setLayout(new MigLayout(new LC().insetsAll("0").fill()));
        controlPanel.add(rowComboBox, new CC().split(5));
        controlPanel.add(new JLabel(" x "));
        controlPanel.add(columnComboBox);
        controlPanel.add(new JLabel(Messages.getString("R.Object.Array.condition")));
        controlPanel.add(conditionComboBox);
        controlPanel.setVisible(false);

        typeComboBox = new TypeComboBox();
        typePanel = new JPanel();
        typePanel.setLayout(new MigLayout(new LC().insetsAll("0").fill()));
        typePanel.add(new JLabel(Messages.getString("R.Object.Array.type") + " "), new CC().split(2));
        typePanel.add(typeComboBox);
        typePanel.setVisible(false);

        titleLabel = new JLabel(" ");
        titlePanel = new JPanel();
        titlePanel.setLayout(new MigLayout(new LC().insetsAll("0").fill()));
        titlePanel.add(titleLabel);
        titlePanel.setVisible(false);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new MigLayout(new LC().insetsAll("0").fill().gridGapY("4").hideMode(3)));
        topPanel.add(typePanel, new CC().wrap());
        topPanel.add(controlPanel, new CC().wrap());
        topPanel.add(titlePanel, new CC().wrap());

        objectView = new RDataObjectView(r, getBrowser());

        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(objectView, BorderLayout.CENTER);
    }

    /**
     * Asks R for dimnames of the object and returns Object[]{varNames, names}; either entry stays
     * null when dimnames is NULL, and varNames also stays null when the dimnames list itself has
     * no names. names holds one entry per dimension, null where that dimension has no character
     * labels, so its indices line up with dimension numbers.
     */
    @Override
    protected Object refreshWork() throws Exception {
        RObject object = getRObject();
        if (object == null) {
            return null;
        }

        int[] dim = object.getDim();
        if (dim == null) {
            return null;
        }

        List<String> varNames = null;
        List<String[]> names = null;

        RList list = RClient.rexpToRList(r.client().silentTimeoutEvalGet("dimnames(" + object.getFullName() + ")"));
        if (list != null) {
            if (list.names != null) {
                varNames = new ArrayList<>(list.names);
            }

            names = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                REXP exp = list.at(i);
                if (exp != null && exp.isString()) {
                    names.add(exp.asStrings());
                } else {
                    names.add(null);
                }
            }
        }

        return new Object[]{varNames, names};
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void refreshWorkDone(Object result) {
        // Refilling the models below fires action events on the combo boxes; the lock makes their
        // handlers return at once, and the single updateConditions and refreshTable calls after
        // the finally block do the real work.
        lockRefresh = true;
        try {
            varNames = (List<String>) ((Object[]) result)[0];
            names = (List<String[]>) ((Object[]) result)[1];

            RObject array = getRObject();
            if (array == null) {
                return;
            }

            int[] dim = array.getDim();
            if (dim == null) {
                return;
            }

            DefaultComboBoxModel<Integer> rowModel = rowComboBox.getModel();
            DefaultComboBoxModel<Integer> columnModel = columnComboBox.getModel();

            rowModel.removeAllElements();
            columnModel.removeAllElements();

            // Dimension pickers only appear for three or more dimensions; a matrix or vector is
            // shown whole. With dim {3,4,2}, both boxes list 0, 1 and 2, and row defaults to the
            // first entry while column is moved to the second.
            if (dim.length > 2) {
                controlPanel.setVisible(true);
                for (int i = 0; i < dim.length; i++) {
                    rowModel.addElement(i);
                    columnModel.addElement(i);
                }
                columnComboBox.setSelectedIndex(1);
            } else {
                controlPanel.setVisible(false);
            }

            // Proportion views are offered only for R table objects; a one-dimensional table gets
            // no row or column choice because prop.table margins 1 and 2 need two dimensions.
            typePanel.setVisible(array.inherits("table"));
            if (typePanel.isVisible()) {
                DefaultComboBoxModel<String> typeModel = typeComboBox.getModel();
                typeModel.removeAllElements();

                String[] types;
                if (dim.length == 1) {
                    types = new String[]{TYPE_DEFAULT, TYPE_RATIO};
                } else {
                    types = new String[]{TYPE_DEFAULT, TYPE_RATIO,
                            TYPE_ROW_RATIO, TYPE_COLUMN_RATIO};
                }
                for (String type : types) {
                    typeModel.addElement(type);
                }
            }

            // The title shows the two dimension names only for a two-dimensional object whose
            // dimnames are fully named, e.g. "Sex  x  Eye".
            if (dim.length == 2 && varNames != null && varNames.size() == 2) {
                titlePanel.setVisible(true);
                String dim1 = varNames.get(0);
                String dim2 = varNames.get(1);
                titleLabel.setText(dim1 + "  x  " + dim2);
            } else {
                titlePanel.setVisible(false);
            }
        } finally {
            lockRefresh = false;
        }

        updateConditions();
        refreshTable();
    }

    /**
     * Rebuilds the condition box from the current row and column choice; it is skipped while
     * lockRefresh is set and sets the lock itself so the condition box's own events do not trigger
     * a table refresh midway. conditionDim maps each condition position to its original dimension
     * number, which both refreshTable and the condition renderer rely on.
     */
    private void updateConditions() {
        if (lockRefresh) {
            return;
        }

        lockRefresh = true;
        try {
            DefaultComboBoxModel model = conditionComboBox.getModel();
            model.removeAllElements();

            Integer row = (Integer) rowComboBox.getSelectedItem();
            Integer column = (Integer) columnComboBox.getSelectedItem();

            // When no valid pair is chosen a single null entry is added, so the condition box is
            // never left without an item and refreshTable sees a null condition and hides the
            // table.
            if (row == column || row == null || column == null) {
                model.addElement(null);
                return;
            }

            RObject array = getRObject();
            int[] dim = array.getDim();

            if (dim.length <= 2) {
                return;
            }

            int[] conditionDim2 = new int[dim.length - 2];
            conditionDim = new int[dim.length - 2];

            // For dim {3,4,2} with row 0 and column 1 this leaves conditionDim2 = {2} (the extent
            // of dimension 2) and conditionDim = {2}, so walkNDim adds [0] and [1].
            for (int i = 0, j = 0; i < dim.length; i++) {
                if (i != row && i != column) {
                    conditionDim2[j] = dim[i];
                    conditionDim[j] = i;
                    j++;
                }
            }

            walkNDim(conditionDim2, 0, new int[conditionDim2.length], model);
        } finally {
            lockRefresh = false;
        }
    }

    // Adds every index combination of the condition dimensions, up to about 10000 entries.
    private void walkNDim(int[] ds, int level, int[] data, DefaultComboBoxModel<int[]> model) {
        if (model.getSize() > 10000) {
            return;
        }

        for (int i = 0; i < ds[level]; i++) {
            data[level] = i;
            if (level == data.length - 1) {
                // The clone is required because data is reused and overwritten on every iteration;
                // storing it directly would make every entry the same array.
                model.addElement(data.clone());
            } else {
                walkNDim(ds, level + 1, data, model);
            }
        }
    }

    /**
     * Builds the object the inner view shows; for two or fewer dimensions that is the array
     * itself. Otherwise each non-row, non-column dimension receives its 1-based condition index,
     * so row 0, column 1 and condition [1] on a three-dimensional x gives x[,,2].
     */
    private void refreshTable() {
        if (lockRefresh) {
            return;
        }

        RObject array = getRObject();
        RObject object = array;

        int[] dim = getRObject().getDim();
        if (dim.length > 2) {
            Integer row = (Integer) rowComboBox.getSelectedItem();
            Integer column = (Integer) columnComboBox.getSelectedItem();
            int[] condition = (int[]) conditionComboBox.getSelectedItem();

            if (row == column || row == null || column == null || condition == null || conditionDim == null) {
                object = null;
            } else {
                String[] s = new String[dim.length];

                for (int i = 0, j = 0; i < s.length; i++) {
                    if (i == row || i == column) {
                        s[i] = "";
                    } else {
                        s[i] = Integer.toString(condition[j++] + 1);
                    }
                }

                // The new object's dim is set to (dim[row], dim[column]), which matches the
                // transposed slice when row is the larger index, e.g. row 1 and column 0 give
                // t(x[,,2]) with dim (4, 3).
                String name = getRObject().getFullName() + "[" + StringUtils.join(s, ",") + "]";

                // transpose so the row variable is shown as rows
                if (row > column) {
                    name = "t(" + name + ")";
                }

                object = RObject.builder(name).setType(array.getType()).setClasses(array.getClasses())
                        .setNewClasses(array.getNewClasses()).setFlag(4)
                        .setDim(dim[row], dim[column]).build();
            }
        }

        // The chosen proportion type wraps the current expression in R's prop.table, over the
        // whole table, margin 1 for rows or margin 2 for columns; the default type leaves expr
        // null and the object untouched.
        if (object != null && typePanel.isVisible()) {
            String type = typeComboBox.getItemAt(typeComboBox.getSelectedIndex());
            String expr = null;
            switch (type) {
                case TYPE_RATIO:
                    expr = RUtility.function("prop.table", "", object.getFullName());
                    break;
                case TYPE_ROW_RATIO:
                    expr = RUtility.function("prop.table", "", object.getFullName(), "margin", "1");
                    break;
                case TYPE_COLUMN_RATIO:
                    expr = RUtility.function("prop.table", "", object.getFullName(), "margin", "2");
                    break;
            }

            if (expr != null) {
                // The name is read before the object is replaced, so the inner view keeps showing
                // the slice name rather than the prop.table expression.
                String name = object.getName(false);
                object = RObject.builder(expr).setType("double").setClasses("table")
                        .setFlag(4).setDim(object.getDim()).build();
                object.setDisplayName(name);
            }
        }

        if (object == null) {
            objectView.setVisible(false);
        } else {
            objectView.setVisible(true);
            objectView.setRObject(object);
        }
    }

    /**
     * Returns the label of dimension i: "(Dim 3)" for i = 2 when R gave no dimnames names, and an
     * empty string with a logged warning when i is outside the known names.
     */
    private String getVarName(int i) {
        if (varNames == null) {
            return "(Dim " + Integer.toString(i + 1) + ")";
        }

        if (i < 0 || i >= varNames.size()) {
            LOGGER.warning("Invalid index: " + i + " size: " + varNames.size());
            return "";
        }

        return varNames.get(i);
    }

    /**
     * Its items are 0-based dimension numbers, rendered through getVarName; any change
     * re-enumerates conditions before redrawing because the set of fixed dimensions depends on the
     * row and column choice.
     */
    private class VarComboBox extends JComboBox<Integer> {
        public VarComboBox() {
            setRenderer(new VarRenderer());
            addActionListener(new VarHandler());
        }

        @Override
        public DefaultComboBoxModel<Integer> getModel() {
            return (DefaultComboBoxModel<Integer>) super.getModel();
        }

        private class VarRenderer extends SubstanceDefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object dataObject, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, dataObject, index, isSelected, cellHasFocus);
                Integer i = (Integer) dataObject;
                if (i != null) {
                    setText(getVarName(i));
                }
                return this;
            }
        }

        private class VarHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateConditions();
                refreshTable();
            }
        }

    }

    /**
     * Holds int[] index tuples, one per entry of conditionDim; the renderer shows each as
     * name=level pairs, such as "Age=Old, Sex=2" when Age has level names and Sex does not,
     * falling back to the 1-based index.
     */
    private class ConditionComboBox extends JComboBox<int[]> {
        public ConditionComboBox() {
            setRenderer(new ConditionRenderer());
            addActionListener(new ConditionHandler());
        }

        @Override
        public DefaultComboBoxModel<int[]> getModel() {
            return (DefaultComboBoxModel<int[]>) super.getModel();
        }

        private class ConditionRenderer extends SubstanceDefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object dataObject, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, dataObject, index, isSelected, cellHasFocus);
                int[] data = (int[]) dataObject;

                if (data == null || conditionDim == null) {
                    setText(" ");
                    return this;
                }

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < data.length; i++) {
                    sb.append(getVarName(conditionDim[i]));
                    sb.append("=");
                    String[] name = names == null ? null : names.get(conditionDim[i]);
                    sb.append(name == null ? Integer.toString(data[i] + 1) : name[data[i]]);
                    if (i != data.length - 1) {
                        sb.append(", ");
                    }
                }

                setText(sb.toString());

                return this;
            }
        }

        private class ConditionHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                refreshTable();
            }
        }
    }

    /**
     * Items are the TYPE_* keys; the renderer swaps each key for its localized label, and any
     * change redraws the table.
     */
    private class TypeComboBox extends JComboBox<String> {
        public TypeComboBox() {
            addActionListener(new TypeHandler());
            setRenderer(new TypeListCellRenderer());
        }

        @Override
        public DefaultComboBoxModel<String> getModel() {
            return (DefaultComboBoxModel<String>) super.getModel();
        }

        private class TypeHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                refreshTable();
            }
        }

        private class TypeListCellRenderer extends SubstanceDefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object dataObject, int index,
                                                          boolean isSelected, boolean cellHasFocus) {

                super.getListCellRendererComponent(list, dataObject, index, isSelected, cellHasFocus);

                if (dataObject != null) {
                    switch (dataObject.toString()) {
                        case TYPE_DEFAULT:
                            setText(Messages.getString("R.Object.Array.default"));
                            break;
                        case TYPE_RATIO:
                            setText(Messages.getString("R.Object.Array.ratio"));
                            break;
                        case TYPE_ROW_RATIO:
                            setText(Messages.getString("R.Object.Array.row_ratio"));
                            break;
                        case TYPE_COLUMN_RATIO:
                            setText(Messages.getString("R.Object.Array.column_ratio"));
                            break;
                    }
                }

                return this;
            }
        }
    }
}
