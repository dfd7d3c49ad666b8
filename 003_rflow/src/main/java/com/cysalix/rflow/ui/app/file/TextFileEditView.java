/*
 * Editor for a single text file, shown as a tab pair: a syntax-highlighting code area (with search
 * bar, status bar and error strip) and a lazily built property tab. loadContent builds the UI and
 * calls refresh(false); refreshWork returns a Document, a Long file size, an IOException or null,
 * and refreshWorkDone either installs the document or, through dialogs, sets skipSizeCheck or
 * forceOpen, re-refreshes or closes the tab. The view listens to its TextFile and updates syntax,
 * whitespace display, dirty state and the project session. A second listener on global settings
 * keeps the code font current. doSave runs the save-as dialog and external-edit check in a loop
 * before writing, and after saving to another path it rebinds the view to that path's TextFile.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileSessionEntry;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.common.component.CodingStatusBar;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.component.TextComponentContainer;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.common.view.ToolbarSupport;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileEditView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Path;
import java.text.DecimalFormat;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Acts as the value-change handler for its own TextFile; it registers in loadResource and
 * unregisters in unloadResource.
 */
public class TextFileEditView extends FileEditView implements ValueChangeEventHandler, ToolbarSupport {

    private Component mainComponent;

    private JTextComponent textComponent;

    private TextFilePropertyView propertyView;

    /**
     * Passed to TextFile.load by the next refreshWork; the re-refreshes started from the dialogs
     * in refreshWorkDone reuse the current value.
     */
    private boolean skipBackup;

    /**
     * Once the user accepts a large file this stays true for the life of the view, so later
     * refreshes skip the size limit.
     */
    private boolean skipSizeCheck;

    /**
     * Set from the encoding dialog, true only for the force-open choice, and passed to
     * TextFile.load on every refresh until the next choice.
     */
    private boolean forceOpen;

    /**
     * Created only in createEditorComponent, so it stays null if a subclass replaces that method;
     * unloadResource checks for null before removing it.
     */
    private SettingsListener settingsListener;

    public TextFileEditView(TextFile fileEdit) {
        super(fileEdit);
        // The tab icon is the file-type icon with the pencil icon overlaid on it.
        setIcon(Icons.getOverlaidIcon(FileUIUtility.getIcon(getFile()),
                                      "16/pencil.png", 10, 7, 6));
    }

    /**
     * Maps a path to the TextFile returned by TextFile.get for that file.
     */
    public static FileEdit toFileEdit(Path path) {
        return TextFile.get(path.toFile());
    }

    @Override
    public TextFile getFileEdit() {
        return (TextFile) super.getFileEdit();
    }

    /**
     * Yields null when no TextFile is bound, so callers can test a single value.
     */
    private File getFile() {
        TextFile fileEdit = getFileEdit();
        return fileEdit == null ? null : fileEdit.getFile();
    }

    /**
     * Subclasses may override this key; loadContent reads the whitespace flag from it and
     * valueChanged writes the flag back to it.
     */
    protected Key<Boolean> getWhitespaceKey() {
        return Settings.EDITOR_WHITESPACES;
    }

    @Override
    protected void loadContent() {
        // textComponent is only set when the editor component exposes one through
        // TextComponentContainer; otherwise it stays null.
        mainComponent = createEditorComponent();
        if (mainComponent instanceof TextComponentContainer) {
            textComponent = ((TextComponentContainer) mainComponent).getTextComponent();
        }

        View view = new View();
        view.setTitle(Messages.getString("Editor.Text.editor"));
        view.setIconOnly(true);
        view.setIcon(Icons.getIcon("16/pencil.png"));
        view.add(mainComponent);

        propertyView = new TextFilePropertyView();

        ViewTabbedPane tabbedPane = new ViewTabbedPane(false);
        tabbedPane.openView(view);
        tabbedPane.openView(propertyView);

        add(tabbedPane, BorderLayout.CENTER);
        // Subclasses can return false from createToolBar to leave out the save and reopen toolbar.
        if (createToolBar()) {
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            configureToolbar(toolBar);
            add(toolBar, BorderLayout.NORTH);
        }

        // Seeds the file's WHITESPACE value from the global setting before the first load, so
        // refreshWhitespaceVisibility starts from the user's last choice.
        TextFile textFile = getFileEdit();
        if (textFile != null) {
            textFile.putValue(TextFile.WHITESPACE,
                    Rflow.settings().getValue(getWhitespaceKey()));
        }
        // First load; the backup step is not skipped.
        refresh(false);
    }

    protected boolean createToolBar() {
        return true;
    }

    protected Component createEditorComponent() {
        TextComponentPanel panel = new TextComponentPanel();
        CodingTextArea codingTextArea = new CodingTextArea();
        codingTextArea.setLineWrap(false);
        codingTextArea.setFont(FontSupport.getCodeFont());

        panel.setTextComponent(codingTextArea);

        // The error strip sits on the east edge next to the scroll pane.
        ErrorStrip errorStrip = RScriptUtility.createErrorStrip(codingTextArea);

        CodingSearchBar searchBar = new CodingSearchBar(codingTextArea);
        CodingStatusBar statusBar = new CodingStatusBar(codingTextArea);
        JPanel scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.add(new RTextScrollPane(codingTextArea, true), BorderLayout.CENTER);
        scrollPanel.add(searchBar, BorderLayout.SOUTH);

        panel.add(scrollPanel, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);
        panel.add(errorStrip, BorderLayout.EAST);

        // Registered with the global settings here and removed again in unloadResource.
        settingsListener = new SettingsListener();
        Rflow.settings().addEventHandler(settingsListener);

        return panel;
    }

    @Override
    public void configureToolbar(JToolBar toolBar) {
        // Buttons reuse the actions from the view's action map; only save-as is built as a
        // drop-down.
        toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.SAVE"), false));
        toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.SAVE_AS_DROP_DOWN"), true));
        toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.REOPEN"), false));
    }

    protected JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Maps the file's SYNTAX value to an editor style; it does nothing when no file is bound or
     * the editor is not a CodingTextArea.
     */
    protected void refreshSyntax() {
        if (getFileEdit() != null && textComponent instanceof CodingTextArea) {
            String syntaxStyle = FileUIUtility.getSyntaxStyle(getFileEdit().getValue(TextFile.SYNTAX));
            ((CodingTextArea) textComponent).setSyntaxEditingStyle(syntaxStyle);
        }
    }

    /**
     * Passes both the WHITESPACE flag and the file's current newline to the editor.
     */
    private void refreshWhitespaceVisibility() {
        if (getFileEdit() != null && textComponent instanceof CodingTextArea) {
            ((CodingTextArea) textComponent).setWhitespacesVisible(
                    getFileEdit().getValue(TextFile.WHITESPACE),
                    getFileEdit().getNewLine());
        }
    }

    /**
     * Keys shown in the property tab; subclasses may override this to show other keys.
     */
    protected WidgetNode getPropertyWidgetNode() {
        return new PanelWidgetNode().addKeys(
                TextFile.NEWLINE, TextFile.SYNTAX, TextFile.WHITESPACE);
    }

    /**
     * Stores the flag before refresh(), so refreshWork and any later refresh() see the same value.
     */
    public void refresh(boolean skipBackup) {
        this.skipBackup = skipBackup;
        refresh();
    }

    @Override
    protected Object refreshWork() {
        File file = getFile();
        if (file == null) {
            return null;
        }
        if (getFileEdit() == null) {
            return null;
        }

        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; a 12,582,912-byte file returns the
        // Long 12582912, which refreshWorkDone turns into a confirm dialog.
        if (!skipSizeCheck && file.length() > 10 * 1024 * 1024) {
            return file.length();
        }

        // IOException is returned, not thrown, so refreshWorkDone can branch on it;
        // CharacterCodingException, a subclass, leads to the encoding dialog.
        try {
            Path path = getFileEdit().getFile().toPath();
            return getFileEdit().load(path, forceOpen, skipBackup);
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * The reload lock is set around the encoding change and always released in finally, even if
     * putValue throws; the caller then reloads explicitly with refresh.
     */
    protected void changeEncoding(String encoding) {
		TextFile textFile = getFileEdit();
		if (textFile != null) {
			setReloadLock(true);
			try {
				textFile.putValue(TextFile.ENCODING, encoding);
			} finally {
				setReloadLock(false);
			}
		}
    }

    @Override
    protected void refreshWorkDone(Object result) {
        TextFile textFile = getFileEdit();
        File file = getFile();
        // Any result that is non-null, not an Exception and not a Long is taken to be the loaded
        // Document.
        if (textFile != null && file != null && result != null
                && !(result instanceof Exception) && !(result instanceof Long)) {
            Document document = (Document) result;
            mainComponent.setVisible(true);
            textComponent.setEditable(true);
            textComponent.setDocument(document);
            textComponent.setCaretPosition(0);
            // Warns when the file mixes line endings, naming the NEWLINE value that is in effect.
            if (getFileEdit().areNewlinesMixed()) {
                UIUtility.showWarningDialog(this,
                        Messages.format("Editor.Text.mixed_new_line",
                                getFileEdit().getValue(TextFile.NEWLINE)));
            }
            refreshSyntax();
            refreshWhitespaceVisibility();
        } else {
            // Every failure first clears and hides the editor; with a null result, or no file
            // bound, nothing else happens.
            textComponent.setText("");
            textComponent.setEditable(false);
            mainComponent.setVisible(false);
            if (textFile != null && file != null) {
				if (result instanceof Long) {
					// Shows megabytes with at most one decimal: 15,000,000 bytes / 1024 / 1024 =
					// 14.305, formatted as "14.3MB".
					String size = new DecimalFormat("0.#").format((file.length() / 1024.0) / 1024.0) + "MB";
					if (JOptionPane.showConfirmDialog(this,
							Messages.format("Message.confirm_open_large_file", size),
							Messages.getString("Error.title.warning"),
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
							== JOptionPane.OK_OPTION) {
						// On OK the size check is switched off and the file reloads with the same
						// skipBackup; cancel closes the tab.
						skipSizeCheck = true;
						refresh(skipBackup);
					} else {
						closeTab();
					}
				} else if (result instanceof CharacterCodingException) {
					// The message is split on line breaks so that each line becomes its own label
					// in the dialog.
					String[] messages = Messages.format("Editor.Text.select_encoding", file.getName(),
							textFile.getEncoding().displayName()).split("\r?\n");
					JPanel panel = new JPanel(new MigLayout(new LC().fill().insets("0")));
					for (String message : messages) {
						panel.add(new JLabel(message, JLabel.LEADING), new CC().wrap());
					}

					// The encoding is edited in a detached ValueMap, so the TextFile keeps its
					// encoding until the user picks Open or Force open.
					ValueMap valueMap = new ValueMap();
					valueMap.putValue(TextFile.ENCODING, textFile.getValue(TextFile.ENCODING));
					valueMap.putValue(TextFile.DIRTY, textFile.getValue(TextFile.DIRTY));
					panel.add(WidgetFactory.getInstance().create(valueMap,
							new KeyWidgetNode(TextFile.ENCODING)));

					Object[] options = {
							Messages.getString("Message.open"),
							Messages.getString("Message.force_open"),
							Messages.getString("Button.cancel")
					};
					JOptionPane pane = new JOptionPane(
							panel, JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION, null, options, options[0]);
					JDialog dialog = pane.createDialog(this,
							Messages.getString("Error.title.error"));
					// The window's close button is disabled; the dialog is modal, so setVisible
					// returns only after one of the three buttons is pressed.
					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					dialog.setVisible(true);
					dialog.dispose();

					Object value = pane.getValue();
					// Open and Force open both apply the chosen encoding and reload, and forceOpen
					// is true only for the second; Cancel closes the tab.
					if (options[0].equals(value) || options[1].equals(value)) {
						forceOpen = options[1].equals(value);
						changeEncoding(valueMap.getValue(TextFile.ENCODING));
						refresh(skipBackup);
					} else {
						closeTab();
					}
				} else {
					// Any other exception is shown to the user and then the tab closes.
					UIUtility.showErrorDialog(this, (Exception) result);
					closeTab();
				}
            }
        }
    }

    @Override
    protected void loadResource() {
        super.loadResource();
        if (getFileEdit() != null) {
            getFileEdit().addEventHandler(this);
        }
        // The property tab is rebuilt only if it was already loaded; otherwise it builds itself on
        // first display.
        if (propertyView != null) {
            propertyView.refreshContent();
        }
    }

    @Override
    protected void unloadResource() {
        super.unloadResource();
        if (getFileEdit() != null) {
            getFileEdit().removeEventHandler(this);
        }
        // Both listeners are removed here: the TextFile handler and the global settings listener.
        if (settingsListener != null) {
            Rflow.settings().removeEventHandler(settingsListener);
        }
    }

    @Override
    protected void reloaded() {
        // A reload skips the backup step.
        refresh(true);
    }

    @Override
    protected boolean doSave(boolean isSaveAs) throws IOException {
        File curFile = getFile();
        TextFile textFile = getFileEdit();

        Boolean isEdited;
        // Without save-as, checkExternalEdit returning null cancels, true goes straight to saving,
        // and false switches to save-as and loops. In save-as, cancelling the dialog returns
        // false, and choosing another file whose TextFile is dirty shows an error and reopens the
        // dialog.
        do {
            if (isSaveAs) {
                SaveAs saveAs = new SaveAs(textFile);
                PagesView pagesView = PagesViewFactory.createOkCancelView(saveAs);
                pagesView.showDialog(Rflow.mainFrame(), Messages.getString("Action.save_as"),
                        true, new Dimension(600, 200));
                if (pagesView.getResult() != PagesView.RESULT_OK) {
                    return false;
                }
                TextFile newTextFile = saveAs.getSaveAsSettings();
                if (!newTextFile.getFile().equals(textFile.getFile()) &&
                        TextFile.get(newTextFile.getFile()).isDirty()) {
                    String message = Messages.format("Error.editing_cannot_save",
                            newTextFile.getFile().getName());
                    JOptionPane.showMessageDialog(Rflow.mainFrame(), message,
                            Messages.getString("Error.title.error"),
                            JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                textFile = newTextFile;
                // The new settings object takes over the editor's current document, so the text
                // being saved is the text on screen.
                textFile.setDocument(getFileEdit().getDocument());
            }

			// Saving to a different path skips the external-edit check; saving to the same path
			// still runs it.
			if (isSaveAs && !curFile.equals(textFile.getFile())) {
				break;
			}

            isEdited = checkExternalEdit();
            if (isEdited == null) {
                return false;
            }
            if (isEdited) {
                break;
            }
            isSaveAs = true;
        } while (true);

        // The target is made absolute against the working directory, and the project temp dir is
        // passed to safeSave.
        textFile.safeSave(WorkingDirectory.toAbsolutePath(textFile.getFile()).toPath(),
                Rflow.project().getTempDir().toPath());

        if (isSaveAs) {
            // Same path: only the encoding and newline chosen in the dialog are copied back, and
            // the dirty flag is cleared.
            if (getFileEdit().getFile().equals(textFile.getFile())) {
                getFileEdit().putValue(TextFile.ENCODING, textFile.getValue(TextFile.ENCODING));
                getFileEdit().putValue(TextFile.NEWLINE, textFile.getValue(TextFile.NEWLINE));
                getFileEdit().setDirty(false);
            } else {
                // Different path: the TextFile for the new path takes the saved values, other
                // views of it close, this view is rebound to it, and the old TextFile is cleared
                // and notified.
                TextFile newTextFile = TextFile.get(textFile.getFile());
                newTextFile.copyValuesFrom(textFile);

                TextFile oldTextFile = getFileEdit();
                Rflow.mainView().getViews(newTextFile).forEach(v -> {
                    if (!v.equals(this)) {
                        v.closeTab();
                    }
                });
                setFileEdit(newTextFile);

                oldTextFile.clearEdit();
                oldTextFile.dispatchFileEditEvent(4);
            }
        }

        // Dispatched on whichever TextFile is bound after the save, the new one when the path
        // changed.
        getFileEdit().dispatchFileEditEvent(3);
        return true;
    }

    @Override
    public SessionEntry getSessionEntry(boolean remote) {
        // No entry without a file; otherwise the entry records encoding, newline and syntax along
        // with the view state.
        TextFile textFile = getFileEdit();
        if (textFile == null) {
            return null;
        }
        return FileSessionEntry.create(
                Rflow.project(),
                textFile.getFile(),
                getIcon(),
                true,
                getViewPosition(),
                isShowing(),
                textFile.getValue(TextFile.ENCODING),
                textFile.getValue(TextFile.NEWLINE),
                textFile.getValue(TextFile.SYNTAX)
        );
    }

    @Override
    public void loadSessionEntry(SessionEntry sessionEntry) {
        // Other entry types are ignored, and only non-null values overwrite the file's settings.
        if (sessionEntry instanceof FileSessionEntry) {
            FileSessionEntry fileSessionEntry = (FileSessionEntry) sessionEntry;
            TextFile textFile = getFileEdit();
            if (textFile == null) {
                return;
            }
            if (fileSessionEntry.getEncoding() != null) {
                textFile.putValue(TextFile.ENCODING, fileSessionEntry.getEncoding());
            }
            if (fileSessionEntry.getNewline() != null) {
                textFile.putValue(TextFile.NEWLINE, fileSessionEntry.getNewline());
            }
            if (fileSessionEntry.getSyntax() != null) {
                textFile.putValue(TextFile.SYNTAX, fileSessionEntry.getSyntax());
            }
        }
    }

    /**
     * Save-as page that edits a detached TextFile copy; FILE is shown as a working-directory path
     * and turned back into an absolute path by getSaveAsSettings.
     */
    private static class SaveAs extends Page implements ValueChangeEventHandler {

        private TextFile saveAsSettings = new TextFile();

        private Component widget;

        public SaveAs(TextFile textFile) {
            saveAsSettings.copyValues(textFile);
            saveAsSettings.putValue(TextFile.FILE,
                    WorkingDirectory.toAbstractPath(saveAsSettings.getFile()).getPath());
            widget = WidgetFactory.getInstance().create(saveAsSettings,
                    new PanelWidgetNode().addKeys(TextFile.FILE, TextFile.ENCODING, TextFile.NEWLINE));
            add(widget, BorderLayout.CENTER);
            saveAsSettings.addEventHandler(this);
        }

        public TextFile getSaveAsSettings() {
            saveAsSettings.putValue(TextFile.FILE,
                    WorkingDirectory.toAbsolutePath(saveAsSettings.getValue(TextFile.FILE)));
            return saveAsSettings;
        }

        @Override
        public boolean canGoNext() {
            // OK is allowed only while the FILE field is not empty.
            return !saveAsSettings.getValue(TextFile.FILE).isEmpty();
        }

        @Override
        public boolean viewWillClose(int result) {
            // The page stays open if the user declines to overwrite an existing file.
            if (result == PagesView.RESULT_OK) {
                return UIUtility.confirmOverwrite(saveAsSettings.getFile(), Rflow.mainFrame());
            }
            return super.viewWillClose(result);
        }

        @Override
        protected void viewShown() {
            super.viewShown();
            // Puts the widget into editing mode as soon as the page is shown, provided it is a
            // Widget.
            if (widget instanceof Widget) {
                ((Widget) widget).startEditing();
            }
        }

        @Override
        public void valueChanged(ValueChangeEvent event) {
            if (TextFile.FILE.equals(event.getKey())) {
                // Only changes to FILE raise a page event; encoding and newline edits do not.
                dispatchPageEvent(0);
            }
        }

    }

    /**
     * Holds the editor component so that loadContent can find it through TextComponentContainer.
     */
    protected class TextComponentPanel extends JPanel implements TextComponentContainer {

        private JTextComponent textComponent;

        public TextComponentPanel() {
            super(new BorderLayout());
        }

        public void setTextComponent(JTextComponent textComponent) {
            this.textComponent = textComponent;
        }

        @Override
        public JTextComponent getTextComponent() {
            return textComponent;
        }

    }

    /**
     * Property tab for the bound TextFile; its widgets are created on first load and rebuilt by
     * refreshContent.
     */
    private class TextFilePropertyView extends LazyLoadView {

        public TextFilePropertyView() {
            setTitle(Messages.getString("Action.property"));
            setIcon(Icons.getIcon("16/cog.png"));
            setIconOnly(true);
        }

        @Override
        protected void loadContent() {
            TextFile textFile = TextFileEditView.this.getFileEdit();
            if (textFile != null) {
                add(WidgetFactory.getInstance().create(textFile, TextFileEditView.this.getPropertyWidgetNode()));
            }
        }

        public void refreshContent() {
            // Skipped before the tab has loaded, since the first load will build the current
            // widgets anyway.
            if (!isContentLoaded()) {
                return;
            }
            removeAll();
            loadContent();
            revalidate();
            repaint();
        }

    }

    @Override
    public void valueChanged(ValueChangeEvent event) {
        TextFile textFile = getFileEdit();
        if (textFile == null) {
            return;
        }
        // A syntax change updates highlighting and marks the project session as changed.
        if (TextFile.SYNTAX.equals(event.getKey())) {
            refreshSyntax();
            Rflow.mainView().projectSessionChanged();
        } else if (TextFile.WHITESPACE.equals(event.getKey())) {
            refreshWhitespaceVisibility();
            Rflow.settings().putValue(getWhitespaceKey(), textFile.getValue(TextFile.WHITESPACE));
        } else if (TextFile.NEWLINE.equals(event.getKey())) {
            refreshWhitespaceVisibility();
            textFile.setDirty(true);
            Rflow.mainView().projectSessionChanged();
        }
    }

    @Override
    public Action getAction(String actionKey) {
        // Actions from the parent class come first; the text-editing actions below are only a
        // fallback.
        Action action = super.getAction(actionKey);
        if (action != null) {
            return action;
        }
        switch (actionKey) {
            case "MENU_ACTION_COPY":
                // Copy and cut are offered only when the selection is non-empty, and undo and redo
                // only when the editor reports they are possible; otherwise the method returns
                // null.
                if (textComponent.getSelectionStart() != textComponent.getSelectionEnd()) {
                    return textComponent.getActionMap().get("copy-to-clipboard");
                }
                break;
            case "MENU_ACTION_CUT":
                if (textComponent.getSelectionStart() != textComponent.getSelectionEnd()) {
                    return textComponent.getActionMap().get("cut-to-clipboard");
                }
                break;
            case "MENU_ACTION_PASTE":
                return textComponent.getActionMap().get("paste-from-clipboard");
            case "MENU_ACTION_UNDO":
                if (textComponent instanceof CodingTextArea && ((CodingTextArea) textComponent).canUndo()) {
                    return textComponent.getActionMap().get("RTA.UndoAction");
                }
                break;
            case "MENU_ACTION_REDO":
                if (textComponent instanceof CodingTextArea && ((CodingTextArea) textComponent).canRedo()) {
                    return textComponent.getActionMap().get("RTA.RedoAction");
                }
                break;
            case "MENU_ACTION_FIND":
                return textComponent.getActionMap().get("CodingSearchBar.FIND_ACTION");
        }
        return null;
    }

    /**
     * Reapplies the code font to the editor whenever the font family or font size setting changes.
     */
    private class SettingsListener implements ValueChangeEventHandler {

        @Override
        public void valueChanged(ValueChangeEvent event) {
            if ((Settings.CODE_FONT_FAMILY.equals(event.getKey())
                    || Settings.CODE_FONT_SIZE.equals(event.getKey()))
                    && TextFileEditView.this.textComponent != null) {
                TextFileEditView.this.textComponent.setFont(FontSupport.getCodeFont());
            }
        }
    }

}
