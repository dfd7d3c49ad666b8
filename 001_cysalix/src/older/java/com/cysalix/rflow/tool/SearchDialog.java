/*
 * Finds flow nodes whose command text contains a typed word, optionally case-sensitive, lists the
 * hits by title and small icon, and mirrors the list selection as the picked vertices of
 * rflow.viewer. update rebuilds the hit list from the graph's vertices and reruns on each edit of
 * the search field, each toggle of the case checkbox and the first time the window opens.
 * Double-clicking a hit, or pressing Enter with exactly one hit selected, opens that node's
 * configuration dialog and stores the model it returns.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.util.DocumentAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ノード検索用のダイアログ
 */
public class SearchDialog extends JDialog {

    private Rflow rflow;

    /**
     * The panels are built during field initialisation, before init stores rflow; they read rflow
     * only inside listeners and the renderer, which run later.
     */
    private InputPanel input = new InputPanel();

    private OutputPanel output = new OutputPanel();

    private OptionPanel option = new OptionPanel();

    /**
     * Shared width and one-line height for the input, option and button rows; the hit list is this
     * wide and 200 pixels tall.
     */
    private final int DEFAULT_WIDTH = 170;

    private final int DEFAULT_LINE_HEIGHT = 20;

    /**
     * @param owner
     * @throws java.awt.HeadlessException
     */
    public SearchDialog(Dialog owner, Rflow rflow) throws HeadlessException {
        super(owner);
        init(rflow);
    }

    /**
     * @param owner
     * @throws java.awt.HeadlessException
     */
    public SearchDialog(Frame owner, Rflow rflow) throws HeadlessException {
        super(owner);
        init(rflow);
    }

    private void init(Rflow rflow) {
        this.rflow = rflow;
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                update();
            }
        });
        // Closing from the title bar only hides the window, while the close button disposes it.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle("検索");
        Box box = Box.createVerticalBox();
        box.setBorder(new EmptyBorder(10, 10, 10, 10));
        box.add(input);
        box.add(option);
        box.add(Box.createVerticalStrut(5));
        box.add(output);
        box.add(Box.createVerticalStrut(10));
        // This ButtonPanel is the inner class below with a single close button, not the OK/Cancel
        // panel of the same package.
        box.add(new ButtonPanel());
        getContentPane().add(box);
        pack();
    }

    /**
     * 入力された文字列からnodeを検索する。
     * どこかでテキストが変化するたびに呼び出される。
     */
    private void update() {
        // The model is cleared first, so an empty search word leaves an empty list.
        output.model.clear();
        String word = input.getText();
        if (word.length() < 1)
            return;
        // Example: for the word "Plot" with the box unchecked, both sides are lowercased and a
        // command "barplot(x)" matches; with the box checked it does not.
        if (!option.isCaseSensitive()) {
            word = word.toLowerCase();
        }
        for (Object o : rflow.viewer.getGraph().getVertices()) {
            FlowNode node = (FlowNode)o;
            String command = node.getModel().getCommand();
            if (!option.isCaseSensitive())
                command = command.toLowerCase();
            // Any substring match counts, so a single character finds every node whose command
            // contains it.
            if (command.contains(word)) {
                output.model.addElement(node);
            }
        }
    }

    /**
     * 検索用文字列の入力パネル。
     */
    private class InputPanel extends JPanel {

        private JTextField field;

        InputPanel() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
            setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
            field = new JTextField();
            field.getDocument().addDocumentListener(new DocumentAdapter() {
                public void documentUpdate(DocumentEvent e) {
                    SearchDialog.this.update();
                }
            });
            
            add(field);
        }

        String getText() {
            return field.getText();
        }

    }

    /**
     * ヒットノードの一覧を表示するパネル。
     */
    private class OutputPanel extends JPanel {
    
        private JList list;
    
        private DefaultListModel model;
    
        OutputPanel() {
            setLayout(new BorderLayout());
            setPreferredSize(new Dimension(DEFAULT_WIDTH, 200));
            model = new DefaultListModel<>();
            list = new JList<>(model);
            list.setCellRenderer(new ListRenderer());
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // リストに対して選択した場合に、その選択したノードをViewer上で選択状態にする。
                    // いったん全ノードの選択を解除する
                    rflow.viewer.getPickedState().clearPickedVertices();
                    // Picked vertices were cleared just before, so the viewer ends up picking the
                    // nodes now selected in the list.
                    JList list = (JList)e.getSource();
                    for (Object o : list.getSelectedValues()) {
                        FlowNode node = (FlowNode)o;
                        rflow.viewer.getPickedState().pick(node, true);
                    }
                }
            });
            list.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // ダブルクリックで処理
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        // locationToIndex gives -1 only for an empty list; otherwise it returns
                        // the nearest row, so a double-click below the last hit opens the last
                        // one.
                        int index = list.locationToIndex(e.getPoint());
                        if (index < 0) return; // このIDがなければ終了
                        showConfigDialog(index);
                    }
                }
            });

            list.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        int[] rows = list.getSelectedIndices();
                        // Enter opens a dialog only for exactly one selected hit; none or several
                        // do nothing.
                        if (rows.length != 1) return; // 未選択または複数選択されていた場合は終了
                        int row = rows[0];
                        showConfigDialog(row);
                    }
                }
            });
            add(new JScrollPane(list));
        }

        private void showConfigDialog(int index) {
            // nodeを取得する
            FlowNode node = (FlowNode)model.getElementAt(index);
            NodeModel model;
            try {
                // A CanceledException leaves the node's model unchanged; otherwise the model
                // returned by the dialog replaces it.
                model = node.getModel().showConfigDialog(rflow.frame);
            } catch (CanceledException e1) {
                return;
            }
            node.setModel(model);
        }

        private class ListRenderer extends DefaultListCellRenderer {
        
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The superclass call applies selection colours and focus border and resets the
                // icon to null, so a node without a small icon shows none rather than the previous
                // row's.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                FlowNode node = (FlowNode)value;
                // The cell shows the node model's title, while the search itself matches on its
                // command.
                setText(node.getModel().getTitle());
                Icon icon = rflow.viewer.getRenderer().getNodeRendering().getSmallIcon(node);
                // nullチェック
                if (icon != null)
                    setIcon(icon);
                return this;
            }
        
        }

    }

    /**
     * Option用パネル。現実には１つのボタンしかない。(^^;
     */
    private class OptionPanel extends JPanel {

        JCheckBox caseSensitive;

        public OptionPanel() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
            setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
            caseSensitive = new JCheckBox("大/小文字の区別", false);
            caseSensitive.setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
            caseSensitive.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
            // Toggling case sensitivity reruns the search at once with the current word.
            caseSensitive.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    SearchDialog.this.update();
                }});
            Box box = Box.createVerticalBox();
           box.add(caseSensitive);
            // The 10-pixel strut indents the checkbox and the trailing glue keeps it at the left.
            add(Box.createHorizontalStrut(10));
            add(box);
            add(Box.createHorizontalGlue());
        }

        /**
         * @return caseSensitive
         */
        boolean isCaseSensitive() {
            return caseSensitive.isSelected();
        }

    }

    private class ButtonPanel extends JPanel {

        public ButtonPanel() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
            setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
            JButton close = new JButton("閉じる");
            close.setMaximumSize(new Dimension(80, DEFAULT_LINE_HEIGHT));
            close.setPreferredSize(new Dimension(80, DEFAULT_LINE_HEIGHT));
            close.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    dispose();
                }
            });
            // Glue on both sides centres the close button.
            add(Box.createHorizontalGlue());
            add(close);
            add(Box.createHorizontalGlue());
        }

    }

}
