/*
 * Registers FreeNodeModel with the node framework. It gives the model's display name, rebuilds a
 * model from its saved command string, and supplies an option panel. The panel holds a code editor
 * filled from the model's command. getModel runs every registered updater before returning the
 * model, so edits reach the model only when getModel is called. No option properties are kept, so
 * createModel uses only the command.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.CodingTextArea;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.fife.ui.rtextarea.RTextScrollPane;

public class FreeNodeModelController extends DefaultNodeModelController{
    @Override
    public String getModelName(){
        return Messages.getString("FreeNodeModelController.model_name");
    }

    @Override
    public Class<? extends NodeModel> getModelClass(){
        return FreeNodeModel.class;
    }

    @Override
    public Properties getOptionProperties(NodeModel model){
        // The command string holds all of this node's state, so there are no extra properties to
        // save.
        return null;
    }

    @Override
    public NodeModel createModel(Properties properties, String command, ViewLayout[] subflows) throws ModelCreationFailedException{
        FreeNodeModel model = new FreeNodeModel();
        try{
            // FreeNodeModel.setCommand only assigns the field and never throws, so the catch is
            // empty.
            model.setCommand(command);
        }catch (IncompatibleCommandException e){
            //can't happen
        }
        return model;
    }

    @Override
    protected NodeOptionPanel createNodeOptionPanel(NodeModel model){
        return new FreeNodeOptionPanel(model);
    }

    private static class FreeNodeOptionPanel extends NodeOptionPanel{
        FreeNodeModel model;

        /**
         * Updaters run by getModel to copy editor contents into the model; the constructor
         * registers only the code panel.
         */
        List<UpdateModel> modelUpdaters = new ArrayList<NodeOptionPanel.UpdateModel>();

        FreeNodeOptionPanel(NodeModel model){
            this.model = (FreeNodeModel)model;

            CodePanel codePanel = new CodePanel();
            modelUpdaters.add(codePanel);

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(DEFAULT_BORDER);
            add(codePanel);
        }

        @Override
        public NodeModel getModel(){
            for(UpdateModel updatemodel : modelUpdaters){
                updatemodel.updateModel();
            }
            return model;
        }

        private class CodePanel extends JPanel implements UpdateModel{
            CodingTextArea textArea;

            CodePanel(){
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                JLabel codeLabel = new JLabel(Messages.getString("FreeNodeModelController.code"));
                codeLabel.setMaximumSize(DEFAULT_LABEL_SIZE);
                codeLabel.setPreferredSize(DEFAULT_LABEL_SIZE);
                Box labelBox = Box.createHorizontalBox();
                labelBox.add(codeLabel);
                labelBox.add(Box.createHorizontalGlue());
                add(labelBox);

                // Filled from getCommand, which adds a trailing newline, so saving without edits
                // stores the command ending in "\n".
                textArea = new CodingTextArea(model.getCommand());
                RTextScrollPane sp = new RTextScrollPane(textArea);
                sp.setPreferredSize( new Dimension(500, 300));
                add(sp);
            }

            @Override
            public void updateModel(){
                try{
                    // Stores the editor's full text as the command, with no trimming.
                    model.setCommand(textArea.getText());
                }catch (IncompatibleCommandException e){
                    //can't happen;
                }
            }
        }
    }

}
