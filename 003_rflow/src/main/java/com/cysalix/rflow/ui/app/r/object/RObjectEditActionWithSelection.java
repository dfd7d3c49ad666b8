package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.component.RflowTextField;
import com.cysalix.rflow.ui.util.SwingUtils;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Action for editting objects with selecting an external editor.
 *
 */
public class RObjectEditActionWithSelection extends RObjectEditAction {
    /**
     * Creates an object edit action.
     */
    public RObjectEditActionWithSelection() {
        // Name and path start empty and are filled in by each call to action.
        super("", "");
    }

    @Override
    public String getActionName() {
        return Messages.getString("Menu.other") + "...";
    }

    @Override
    public void action(RInterface rInterface, RObject[] robjs) {
        // Shows a dialog to choose the editor.
        EditorSelection selection = new EditorSelection("");
        // Cancelling or closing the panel stops before anything is exported.
        if(JOptionPane.showConfirmDialog(Rflow.getInstance().getMainFrame(),
                selection, Messages.getString("Object.choose_editor_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // Gets the path and the name, and remember them.
        this.path = selection.editorPath.getText();
        // The name is the file name without its extension, so a path ending in editor.exe gives
        // editor.
        this.name = FilenameUtils.removeExtension(new File(this.path).getName());
        // The checkbox starts ticked, so choosing the same editor again appends a second identical
        // pair.
        if(selection.remember.isSelected()) {
            // Editors are stored as a flat list of name, path pairs; the pair is added to a copy.
            List<String> editors = new ArrayList<>(Rflow.settings().getValue(Settings.EDITORS));
            editors.add(this.name);
            editors.add(this.path);
            Rflow.settings().putValue(Settings.EDITORS, editors);
        }
        
        // Runs with the editor path just set, so each call can use a different program.
        super.action(rInterface, robjs);
    }

    /**
     * Selects and decides a editor file.
     */
    private File chooseEditor(Component parent, File defaultDir) {
        // Passes no file filters, so any file can be chosen.
        return UIUtility.chooseOpenFile(Messages.getString("Message.choose"),
                defaultDir, new FileFilter[0], parent);
    }

    /**
     * Panel to select editor names.
     */
    private class EditorSelection extends JPanel {
        private JTextField editorPath;
        private JCheckBox remember;

        /**
         * Lets a user select his favorite editor.
         */
        public EditorSelection(String initValue) {
            super(new BorderLayout());

            // The initial text goes through the same RUtility.path conversion as a chosen file.
            initValue = RUtility.path(initValue);
            this.editorPath = new RflowTextField(initValue);
            SwingUtils.setWidth(500, this.editorPath);

            JButton button = new JButton("...");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser opens at the path currently typed; a null result leaves the
                    // field unchanged.
                    File editor = chooseEditor(EditorSelection.this,
                            new File(editorPath.getText()));
                    if(editor == null) {
                        return;
                    }
                    String path = RUtility.path(editor.getAbsolutePath());
                    // A path containing a space is shown wrapped in double quotes, so C:/My
                    // Tools/ed.exe becomes "C:/My Tools/ed.exe".
                    if(path.contains(" ")) {
                        path = "\"" + path + "\"";
                    }
                    editorPath.setText(path);
                }
            });


            Box hbox = Box.createHorizontalBox();
            hbox.add(this.editorPath);
            hbox.add(button);
            this.add(hbox, BorderLayout.CENTER);

            // Ticked by default, so OK stores the editor unless the user unticks it.
            this.remember = new JCheckBox(
                    Messages.getString("Object.choose_editor_register"), true);
            this.add(this.remember, BorderLayout.SOUTH);
        }
    }
}
