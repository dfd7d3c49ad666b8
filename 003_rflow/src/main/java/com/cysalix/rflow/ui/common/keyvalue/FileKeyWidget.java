/*
 * Edits a file or directory path as text, with a "..." button that opens a chooser. loadContent
 * builds the layout and the text component, and configureTextComponent wires the listeners that
 * push edits back through update(). chooseFile resolves the current value and a default directory
 * against the working directory, picks a starting folder, shows a directory or file dialog, and
 * writes the choice back into the field. The empty-message handler is registered on the value map
 * only while the widget is displayable.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.ui.common.component.JTextFieldEx;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FilenameUtils;

/**
 * String widget showing a single text box together with a file chooser button.
 */
public class FileKeyWidget extends LabeledWidget implements ActionListener, WidgetConstants, DocumentListener {

    /**
     * Null until loadContent runs; select and clearSelection check for this.
     */
    protected JTextComponent input;
    /**
     * Created only when the key has a dynamic default or an empty message; otherwise null and
     * never registered.
     */
    private EmptyMessageHandler emptyMessageHandler;
    /**
     * Set only when the key has an auto value link.
     */
    private KeyWidget.AutoValueLinkButton linkButton;

    public FileKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    protected void loadContent() {
        input = createTextComponent();
        configureTextComponent();

        JButton button = new JButton("...");
        button.setActionCommand("button");
        UIUtility.setPreferredWidth(30, button);

        button.addActionListener(this);
        // Without an auto value link the field and button sit directly in this panel; with one,
        // they are grouped so the link button can sit to their right with a 4-pixel gap.
        if (getKey().getAutoValueLink() == null) {
            setLayout(new BorderLayout());
            add(createLayer(input), BorderLayout.CENTER);
            add(button, BorderLayout.EAST);
        } else {
            JPanel inputPanel = new JPanel(new BorderLayout());
            inputPanel.add(createLayer(input), BorderLayout.CENTER);
            inputPanel.add(button, BorderLayout.EAST);

            linkButton = createAutoValueLinkButton();
            JPanel layerPanel = new JPanel(new BorderLayout());
            layerPanel.setBorder(new EmptyBorder(0, 4, 0, 0));
            layerPanel.add(linkButton);

            DocumentListener linkListener = createAutoValueDocumentListener(linkButton);
            input.getDocument().addDocumentListener(linkListener);
            // Sets the initial text color before any document change has fired the link listener.
            refreshAutoValueLinkColor();

            setLayout(new BorderLayout());
            add(inputPanel, BorderLayout.CENTER);
            add(layerPanel, BorderLayout.EAST);
        }
    }

    /**
     * Overridable factory; the initial text comes from the key value cast to String.
     */
    protected JTextComponent createTextComponent() {
        return new JTextFieldEx((String) getKeyValue());
    }

    public JTextComponent getInput() {
        return input;
    }

    protected void configureTextComponent() {
        FileKey key = getKey();

        if (input instanceof JTextFieldEx) {
            ((JTextFieldEx)input).addActionListener(this);
        }

        input.addFocusListener(createUpdateFocusListener());

        // Lazy keys get no per-keystroke update listener and rely on the focus listener and the
        // Enter action instead.
        if (!key.isLazyUpdate()) {
            input.getDocument().addDocumentListener(createUpdateDocumentListener());
        }

        if (key.isDynamicDefault() || key.isEmptyMessage()) {
            emptyMessageHandler = new EmptyMessageHandler();
            refreshEmptyMessage();
        }

        if (key.isFillDefaultOnFocus()) {
            // Fills an empty field with the dynamic default when focus arrives.
            input.addFocusListener(new FillDefaultFocusListener());
        }

        // Registered last so this widget can relayout the parent on every text change.
        input.getDocument().addDocumentListener(this);
    }

    /**
     * Overridable hooks to convert between the text value and a File; the defaults use the path
     * string unchanged.
     */
    protected File valueToFile(String textValue) {
        return new File(textValue);
    }

    protected String fileToValue(File file) {
        return file.getPath();
    }

    private void chooseFile() {
        FileKey key = getKey();

        // Mode 0 allows files only, mode 1 directories only, and any other mode allows both.
        int selectionMode = JFileChooser.FILES_AND_DIRECTORIES;

        switch (key.getMode()) {
            case 0:
                selectionMode = JFileChooser.FILES_ONLY;
                break;
            case 1:
                selectionMode = JFileChooser.DIRECTORIES_ONLY;
                break;
        }

        // Get the (non-null) string value of the field.
        String stringValue = getValueMap().getValueOrDefault(key);
        if (stringValue == null) {
            stringValue = "";
        }

        // Dir defaults to the path to the value.
        File dir = valueToFile(stringValue);
        // A relative value such as "data/a.csv" is resolved against the working directory; an
        // empty value stays as an empty File.
        if (!stringValue.isEmpty() && !dir.isAbsolute()) {
            dir = WorkingDirectory.toAbsolutePath(dir);
        }

        File defaultDir = null;

        // Get the default directory if defined in the key.
        String defaultDirName = key.getDefaultDirectory();
        // With no default directory on the key, the working directory is used.
        if (defaultDirName == null) defaultDirName = ":workingspace";

        switch (defaultDirName) {
            case ":projects_home":
                defaultDir = Rflow.settings().getDefaultWorkingDir();
                break;
            case ":user_documents":
                defaultDir = UserFolder.getUserDocumentsDir();
                break;
            case ":workingspace":
                defaultDir = WorkingDirectory.getWorkingDirectory();
                break;
            // Any other name is taken as a path, made absolute against the working directory, and
            // replaced by the working directory if it is not an existing directory.
            default:
                defaultDir = new File(defaultDirName);
                defaultDir = WorkingDirectory.toAbsolutePath(defaultDir);

                if (!defaultDir.isDirectory()) {
                    defaultDir = WorkingDirectory.getWorkingDirectory();
                }
                break;
        }

        Window parent = SwingUtilities.windowForComponent(FileKeyWidget.this);
        File selectedFile = null;

        if (key.getMode() == 1) {
            // The directory chooser opens at the value itself, or at the default directory when
            // the value is empty.
            if (stringValue.isEmpty()) {
                dir = defaultDir;
            }

            // Open directory chooser.
            selectedFile = UIUtility.chooseDirFx(parent, dir, defaultDir);

        } else {
            if (!stringValue.isEmpty()) {
                File testDir = dir;
                File nearestDir = null;
                // Tests the value path and up to three of its ancestors for an existing directory.
                // For W/data/in/x.csv, where only W/data/in exists, the second test finds
                // W/data/in.
                for (int i = 0; i < 4; i++) {
                    if (testDir.isDirectory()) {
                        nearestDir = testDir;
                        if (!nearestDir.isAbsolute() || nearestDir.getPath().isEmpty()) {
                            nearestDir = WorkingDirectory.toAbsolutePath(nearestDir);
                        }
                        break;
                    }

                    testDir = testDir.getParentFile();
                    if (testDir == null) break;
                }

                // With no directory found the dialog opens at the default. When the nearest
                // directory is the file's own parent, dir keeps the full file path; when the value
                // is itself a directory or a nearer level is missing, dir becomes that directory.
                if (nearestDir == null || !nearestDir.isDirectory()) {
                    dir = defaultDir;

                } else if (!nearestDir.equals(dir.getParentFile())) {

                    // value directory is valid and not parent of the file.
                    dir = nearestDir;
                }
            } else {
                dir = defaultDir;
            }

            // Key type 1 opens a save dialog; every other type opens a load dialog.
            int selectionType = key.getType() == 1 ? FileDialog.SAVE : FileDialog.LOAD;
            selectedFile = UIUtility.chooseFile(parent, dir, selectionMode, selectionType);
        }

        // A cancelled dialog leaves the field and the value unchanged.
        if (selectedFile == null) {
            return;
        }

        // When enabled, the chosen path is converted by WorkingDirectory.toAbstractPath before
        // being written.
        if (getKey().isAbstractPathEnabled()) {
            selectedFile = WorkingDirectory.toAbstractPath(selectedFile);
        }

        stringValue = fileToValue(selectedFile);
        input.setText(stringValue);
        // Setting the text alone may not commit under lazy update, so the value is pushed
        // explicitly.
        update();
    }

    protected void refreshEmptyMessage() {
        if (input instanceof JTextFieldEx) {
            // A dynamic default takes precedence over a plain empty message and is drawn in the
            // auto color rather than the info color.
            if (getKey().isDynamicDefault()) {
                ((JTextFieldEx) input).setEmptyMessage(getKey().getDynamicDefaultMessage(getValueMap()));
                ((JTextFieldEx) input).setEmptyMessageColor(AUTO_FONT_COLOR);
            } else {
                ((JTextFieldEx) input).setEmptyMessage(getKey().getEmptyMessage(getValueMap()));
                ((JTextFieldEx) input).setEmptyMessageColor(INFO_FONT_COLOR);
            }
        }
    }

    protected void refreshAutoValueLinkColor() {
        // Passing null clears the explicit color when the link is not in effect.
        input.setForeground(isAutoValueLinkEnabled() ? AUTO_FONT_COLOR : null);
        input.repaint();
    }

    @Override
    protected void autoValueLinkChanged() {
        // Null when the key has no auto value link, since the button is created only in that case.
        if (linkButton != null) {
            linkButton.updateWidget();
        }
        super.autoValueLinkChanged();
    }

    @Override
    protected void autoValueLinkStateChanged() {
        UIUtility.invokeLater(new Runnable() {
            @Override
            public void run() {
                refreshAutoValueLinkColor();
            }
        });
    }

    @Override
    public FileKey getKey() {
        return (FileKey) super.getKey();
    }

    @Override
    protected Object getValue() {
        return input.getText();
    }

    @Override
    public void updateWidget() {
        input.setText((String) getKeyValue());
    }

    @Override
    public boolean startEditing() {
        input.requestFocusInWindow();
        if (getKey().isFileNameEdit()) {
            String text = input.getText();
            if (!text.isEmpty()) {
                // Selects only the base name so it can be retyped: for "out/report.csv" the full
                // path "out/" has length 4 and the base name "report" has length 6, giving the
                // selection 4 to 10.
                int fileNameStart = FilenameUtils.getFullPath(text).length();
                int fileNameLen = FilenameUtils.getBaseName(text).length();
                input.setCaretPosition(fileNameStart);
                input.moveCaretPosition(fileNameStart + fileNameLen);
            }
        }
        return true;
    }

    @Override
    public void select(SearchResult searchResult) {
        if (searchResult instanceof TextSearchResult && input != null) {
            TextSearchResult tsr = (TextSearchResult) searchResult;
            // Offsets come from the search result and apply to the field's current text.
            input.select(tsr.getOffset(), tsr.getEnd());
            input.requestFocusInWindow();
        }

    }

    @Override
    public void clearSelection() {
        if (input != null) {
            // An empty selection at offset 0 removes any highlight.
            input.select(0, 0);
        }
    }

    @Override
    protected boolean supportsAutoValueLink() {
        return true;
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        super.viewDidBecomeDisplayable();
        // Refreshed before registering, since value changes made while hidden reached no handler.
        if (emptyMessageHandler != null) {
            refreshEmptyMessage();
            getValueMap().addEventHandler(emptyMessageHandler);
        }
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        super.viewDidBecomeUndisplayable();
        // Unregistered so the value map does not keep notifying a widget that is not displayed.
        if (emptyMessageHandler != null) {
            getValueMap().removeEventHandler(emptyMessageHandler);
        }
    }

    private class EmptyMessageHandler implements ValueChangeEventHandler {
        @Override
        public void valueChanged(ValueChangeEvent event) {
            refreshEmptyMessage();
        }
    }

    private class FillDefaultFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e) {
            // Acts only on an empty value, and selects the inserted default so the next keystroke
            // replaces it.
            if (getValueMap().isStringEmpty(getKey())) {
                Object defaultValue = getValueMap().getDynamicDefaultValue(getKey());
                if (defaultValue != null) {
                    input.setText((String)defaultValue);
                    input.selectAll();
                }
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The field fires on Enter; the "..." button is recognised by the action command set in
        // loadContent.
        if (e.getSource() == input) {
            update();

        } else if (e.getActionCommand().equals("button")) {
            chooseFile();
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        // The text length can change the field's preferred size, so the parent is laid out and
        // repainted again on each edit.
        input.getParent().revalidate();
        input.getParent().repaint();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        input.getParent().revalidate();
        input.getParent().repaint();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        input.getParent().revalidate();
        input.getParent().repaint();
    }
}
