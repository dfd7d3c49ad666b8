/*
 * Displays the deparsed source text of an R function in a read-only code editor with folding.
 * refreshWork checks whether the function carries a srcref attribute, shows or hides the format
 * checkbox to match, and deparses the function with or without the useSource control depending on
 * that checkbox. Toggling the checkbox calls refresh again, and the find menu action is routed to
 * the text area.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.AbstractRCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RFunctionObjectView extends RObjectView implements MenuActionProvider, ItemListener {
    private AbstractRCodingTextArea textArea;
    private JCheckBox format;

    public static boolean isViewable(RObject object) {
        return object.inherits("function");
    }

    public RFunctionObjectView(RInterface r, RObjectBrowser browser) {
        super(r, browser);
        setTitle("Function");
    }

    @Override
    protected void loadContent() {
        textArea = new RCodingTextArea();
        textArea.setEditable(false);
        textArea.setUneditableBackgroundColor();
        textArea.setBracketMatchingEnabled(false);
        textArea.setCodeFoldingEnabled(true);

        format = new JCheckBox(Messages.getString("R.Object.Function.format"));
        format.addItemListener(this);

        JPanel topPanel = new JPanel(new MigLayout(new LC().insetsAll("0").hideMode(2)));
        topPanel.add(format);

        add(topPanel, BorderLayout.NORTH);
        add(RScriptUtility.createScriptPane(textArea), BorderLayout.CENTER);
    }

    @Override
    protected Object refreshWork() throws Exception {
        boolean hasSource = RClient.rexpToBoolean(r.client()
                .silentTimeoutEvalGet("!is.null(attr(" + getRObject().getFullName() + ", \"srcref\", exact = TRUE))"), false);

        // The visibility change is posted to the Swing event thread because this method can run
        // apart from it; the checkbox only matters when kept source exists.
        SwingUtilities.invokeLater(() -> format.setVisible(hasSource));

        // the original source is shown unless formatting was requested
        List<String> options = Lists.newArrayList("keepInteger", "keepNA");
        if (hasSource && !format.isSelected()) {
            options.add("useSource");
        }

        // width.cutoff 300 keeps lines from wrapping early, and keepInteger and keepNA keep
        // integer and NA literals distinguishable in the output. A null conversion result yields
        // an empty text rather than an error.
        String[] strings = RClient.rexpToStrings(
                r.client().silentTimeoutEvalGet(RUtility.function("deparse",
                        "expr", getRObject().getFullName(),
                        "width.cutoff", Integer.toString(300),
                        "control", RUtility.combineCharacters(options))),
                null, "");

        if (strings == null) {
            return "";
        }

        return StringUtils.join(strings, '\n');
    }

    @Override
    protected void refreshWorkDone(Object result) {
        textArea.setText(result.toString());
        // Moves the caret to the start so a newly loaded function is shown from its first line.
        textArea.setCaretPosition(0);
    }

    @Override
    public Action getAction(String key) {
        if ("MENU_ACTION_FIND".equals(key) && textArea != null) {
            return textArea.getFindAction();
        }
        return null;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        refresh();
    }
}
