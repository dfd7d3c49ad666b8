/*
 * Edits a text file as R source. The base editor is replaced by an R coding area with
 * auto-completion, code folding, a search bar, a status bar and an error strip. getTextComponent
 * narrows the base component to RCodingTextAreaEx, which holds because createEditorComponent
 * installs that type. The toolbar combines the text area's run actions with the view's save,
 * save-as and reopen actions. refreshSyntax sets the R highlighting style once a file is open, and
 * the property panel offers only the newline and whitespace keys.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.app.file.TextFileEditView;
import com.cysalix.rflow.ui.app.r.script.RCodingTextAreaEx;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.app.r.script.SimpleCodingScrollPane;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.common.component.CodingStatusBar;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;

public class RScriptFileEditView
    extends TextFileEditView {

    /**
     * 指定したファイルを編集する
     * @param model モデル
     */
    public RScriptFileEditView(TextFile model) {
        super(model);
    }

    @Override
    protected RCodingTextAreaEx getTextComponent() {
        // The cast relies on createEditorComponent having registered an RCodingTextAreaEx through
        // setTextComponent; a subclass that installs another component type would throw
        // ClassCastException here.
        return (RCodingTextAreaEx)super.getTextComponent();
    }

    @Override
    protected Component createEditorComponent() {
        TextComponentPanel panel = new TextComponentPanel();

        RCodingTextAreaEx textArea = new RCodingTextAreaEx();
        // Auto-completion notification and code folding are enabled before the text area is
        // wrapped by the scroll pane and bars.
        textArea.startAutoCompletionNotifier();
        textArea.setCodeFoldingEnabled(true);
        panel.setTextComponent(textArea);

        SimpleCodingScrollPane scroll = new SimpleCodingScrollPane(textArea);

        CodingSearchBar search = new CodingSearchBar(textArea);
        CodingStatusBar status = new CodingStatusBar(textArea);
        ErrorStrip error = RScriptUtility.createErrorStrip(textArea);

        // The search bar sits directly under the scroll pane in an inner panel. As a result the
        // error strip runs along the right of the whole editor and the status bar spans the
        // bottom.
        JPanel editPanel = new JPanel(new BorderLayout());
        editPanel.add(scroll, BorderLayout.CENTER);
        editPanel.add(search, BorderLayout.SOUTH);

        panel.add(editPanel, BorderLayout.CENTER);
        panel.add(error, BorderLayout.EAST);
        panel.add(status, BorderLayout.SOUTH);

        return panel;
    }

    @Override
    public void configureToolbar(JToolBar toolBar) {
        // The run actions come from the text area's action map and the file actions from the
        // view's own map; the second argument is true only for the save-as drop-down.
        toolBar.add(UIUtility.createToolbarButton(getTextComponent().getActionMap().get("CodingTextArea.RUN_ALL"), false));
        toolBar.add(UIUtility.createToolbarButton(getTextComponent().getActionMap().get("CodingTextArea.RUN"), false));
        toolBar.addSeparator();
        toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.SAVE"), false));
        toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.SAVE_AS_DROP_DOWN"), true));
        toolBar.add(UIUtility.createToolbarButton(getActionMap().get("FileEditView.REOPEN"), false));
    }

    @Override
    protected void refreshSyntax() {
        // The instanceof test also rejects a null text component, so the style is set only when a
        // file is being edited with a coding area.
        if (getFileEdit() != null && getTextComponent() instanceof CodingTextArea) {
            ((CodingTextArea) getTextComponent()).setSyntaxEditingStyle("RSYNTAX");
        }
    }

    @Override
    protected WidgetNode getPropertyWidgetNode() {
        // The file property panel lists the newline setting first, then the whitespace setting.
        return new PanelWidgetNode()
            .addKeys(
                TextFile.NEWLINE,
                TextFile.WHITESPACE);
    }

    @Override
    protected Key<Boolean> getWhitespaceKey() {
        // Whitespace display follows the R editor settings key.
        return Settings.R_EDITOR_WHITESPACES;
    }
}
