/*
 * Controller for the free-script node: it names the node type, builds a model from a saved title
 * and command, and supplies the option panel. The panel is built from an existing model and shows
 * a title field and a code pane seeded from it. Nothing is written back while the user types;
 * getModel pushes each subpanel's text into that same model object, title first then code, and
 * returns it.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.CodingTextPane;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * フリーテキストコードを実行するNodeModelクラスを制御したり、編集したりするクラス
 */
public class FreeNodeModelController extends DefaultNodeModelController {

    @Override
    public String getModelName() {
        return Messages.getString("FreeNodeModelController.model_name"); //$NON-NLS-1$
    }

    /**
     * スクリプトモデルを返す
     * 
     * @see com.cysalix.rflow.node.NodeModelController#getModelClass()
     */
    public Class<? extends NodeModel> getModelClass() {
        return FreeNodeModel.class;
    }

    /**
     * null
     * 
     * @see com.cysalix.rflow.node.NodeModelController#getOptionProperties(com.cysalix.rflow.node.NodeModel)
     */
    public Properties getOptionProperties(NodeModel model) {
        return null;
    }

    /**
     * 入力されたスクリプトから
     * モデルを生成する
     * 
     * @see com.cysalix.rflow.node.NodeModelController#createModel(java.util.Properties,
     *      java.lang.String, java.lang.String)
     */
    public NodeModel createModel(Properties properties, String title,
            String command) throws ModelCreationFailedException {
        FreeNodeModel model = new FreeNodeModel();
        model.setTitle(title);
        // The command is stored exactly as given, without the trailing newline that getCommand
        // adds.
        model.command = command;
        return model;
    }

    @Override
    protected NodeOptionPanel createNodeOptionPanel(NodeModel model) {
        return new FreeNodeOptionPanel(model);
    }
    
    private static class FreeNodeOptionPanel extends NodeOptionPanel {

        FreeNodeModel model;
        /**
         * Subpanels that write their field back to the model when getModel runs, in the order they
         * were added.
         */
        List<UpdateModel> modelUpdaters = new ArrayList<UpdateModel>();

        FreeNodeOptionPanel(NodeModel model) {
            // The cast requires the controller to pass a FreeNodeModel.
            this.model = (FreeNodeModel) model;

            TitlePanel titlePanel = new TitlePanel();
            CodePanel codePanel = new CodePanel();

            modelUpdaters.add(titlePanel);
            modelUpdaters.add(codePanel);

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(new EmptyBorder(20, 20, 20, 20));
            add(titlePanel);
            add(Box.createVerticalStrut(20));
            add(codePanel);
        }

        /**
         * Returns the very model the panel was built with, updated in place, not a copy.
         */
        protected NodeModel getModel() {
            for (UpdateModel updatemodel : modelUpdaters) {
                updatemodel.updateModel();
            }
            return this.model;
        }

        private class CodePanel extends JPanel implements UpdateModel {

            CodingTextPane textPane;

            CodePanel() {
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

                JLabel codeLabel = new JLabel(Messages.getString("FreeNodeModelController.code")); //$NON-NLS-1$
                codeLabel.setMaximumSize(DEFAULT_LABEL_SIZE);
                codeLabel.setPreferredSize(DEFAULT_LABEL_SIZE);
                Box labelBox = Box.createHorizontalBox();
                labelBox.add(codeLabel);
                labelBox.add(Box.createHorizontalGlue());

                // The pane starts from getCommand, so a command lacking a final newline is shown
                // with one.
                textPane = new CodingTextPane(model.getCommand());
                textPane.setFont(Prefs.CODE_FONT);
                textPane.setPreferredSize(new Dimension(500, 300));
                JScrollPane sp = new JScrollPane(textPane);

                add(labelBox);
                add(sp);
            }

            public void updateModel() {
                // Overwrites the public field directly with the pane's raw text.
                model.command = textPane.getRawText();
            }
        }

        private class TitlePanel extends JPanel implements UpdateModel {

            JTextField textField = new JTextField();

            TitlePanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                JLabel titleLabel = new JLabel(Messages.getString("FreeNodeModelController.title")); //$NON-NLS-1$
                titleLabel.setMaximumSize(DEFAULT_LABEL_SIZE);
                titleLabel.setPreferredSize(DEFAULT_LABEL_SIZE);
                textField.setText(model.getTitle());
                // Width up to 1000 but height capped at the label height so BoxLayout does not
                // stretch the field vertically.
                textField.setMaximumSize(new Dimension(1000,
                        DEFAULT_LABEL_SIZE.height));

                add(titleLabel);
                add(textField);
            }

            public void updateModel() {
                // Sets the model's title from the field as typed.
                model.setTitle(textField.getText());
            }
        }

    }
}
