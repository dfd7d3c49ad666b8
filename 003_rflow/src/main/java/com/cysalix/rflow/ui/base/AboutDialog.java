package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.RflowVersion;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.FileUIUtility;
import com.cysalix.rflow.ui.app.file.FileViewer;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutDialog extends View implements HyperlinkListener {
	
	public AboutDialog() {
		JLabel splashLabel = new JLabel(FileResource.getIcon("img/splash.png"), SwingConstants.CENTER);

		JPanel splash = new JPanel(new BorderLayout());
		splash.add(splashLabel);
		
		JEditorPane editorPane = new JEditorPane("text/html", getAbout());
		editorPane.setBorder(new EmptyBorder(10, 10, 0, 10));
		editorPane.setEditable(false);
		// The pane is transparent so the panel background shows through, and honouring display
		// properties makes the HTML text use the font set on the next line, which is taken from
		// the splash label.
		editorPane.setOpaque(false);
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editorPane.setFont(splashLabel.getFont());
		editorPane.addHyperlinkListener(this);
		
		this.setLayout(new BorderLayout());
		this.add(splash, BorderLayout.NORTH);
		this.add(editorPane, BorderLayout.CENTER);
	}

	public static void show(Window parent) {
		PagesViewFactory.createCloseOnlyView(new Page(new AboutDialog())).showDialog(parent, Messages.getString("Action.about"), false, null);
	}

	private static String getAbout() {
		
		Version version = RflowVersion.get();
		String d = version.getDate();
		// At most the first ten characters of the build date are kept. A fallback year is used
		// when the year is null, and a dash is shown when the date is empty.
		String date = d.length() > 10 ? d.substring(0, 10) : d;
		String year = version.getYear();
		year = year == null ? "2017" : year;
		date = date.isEmpty() ? "-" : date;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><b>R AnalyticFlow ");
		sb.append(version.getVersionString() + " " + version.getLabel());
		sb.append("</b>");
		sb.append(" (" + date + ")&nbsp;&nbsp;<font color=\"#3A5FCD\"><a href='releasenotes'>" + Messages.getString("Message.release_notes") + "</a></font>");
		sb.append("<br><br>");
		sb.append("Copyright (c) 2007-" + year + ", Example Soft, Inc. and other licensors. All rights reserved.<br>");
		sb.append("R AnalyticFlow and the R AnalyticFlow logos are trademarks of Example Soft, Inc.<br>");
		sb.append("See <font color=\"#3A5FCD\"><a href='license'>license</a></font> for detailed conditions about the programs and other trademarks.</body></html>");

		return sb.toString();
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only clicks are handled; hover enter and exit events return here.
		if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}

		// The description carries the raw href text from getAbout, which is why plain keys are
		// compared here rather than URLs.
		String href = event.getDescription();
		Object path = null;
		
		if ("releasenotes".equals(href)) {
			File f = FileResource.getReleaseNotes().toFile();
			if (f != null) {
				FileUIUtility.browse(Rflow.mainFrame(), f.toURI().toString());
			}
		} else if ("license".equals(href)) {
			File f = FileResource.getLicense().toFile();
			if (f != null) {
				// The file is marked as plain text before the viewer loads it. The viewer is
				// opened in a new pane of the main view without its action button.
				TextFile.get(f).putValue(TextFile.TYPE, "Plain Text");
				FileViewer fv = new FileViewer();
				fv.setFile(f);
				fv.setActionButton(false);
				Rflow.mainView().openViewAtDefaultObjectPane(fv, ViewOpenType.OPEN_NEW, true);
			}
		}
	}

}
