/*
 * A flat help-icon button that cannot take focus and opens the Java regular expression Pattern
 * documentation in a browser. It picks the Japanese edition when the default locale's language is
 * Japanese.
 */
package com.cysalix.rflow.ui.feature.search;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.FileUIUtility;
import com.cysalix.rflow.ui.base.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;

public class RegexHelp extends JButton implements ActionListener {
    
    public RegexHelp() {
        super(Icons.getIcon("16/help.png"));
        putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
        addActionListener(this);
        setToolTipText(Messages.getString("Message.open_regex_help"));
        // Not focusable, so clicking it does not take keyboard focus from the current component.
        setFocusable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String URL = "https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum";

        // Only the language part is compared, so both ja_JP and plain ja select the Japanese page.
        if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()))
            URL = "https://docs.oracle.com/javase/jp/8/docs/api/java/util/regex/Pattern.html#sum";

        FileUIUtility.browse(Rflow.mainFrame(), URL);
    }
}
