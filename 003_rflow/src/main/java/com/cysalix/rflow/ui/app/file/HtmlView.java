/*
 * Shows .html and .htm files in an embedded FX browser. Each refresh loads the file's URL, or
 * reloads it if the browser already shows that URL. Links to http(s) addresses that the base
 * browser does not handle are opened externally on the Swing event thread instead of inside the
 * view.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FXBrowserView;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.html.HTMLAnchorElement;

public class HtmlView extends FileView {
	public static final String[] EXTENSIONS = new String[] { "html", "htm" };
	private FXBrowserView browserView;

	public HtmlView(FileExplorer explorer) {
		super(explorer);
		this.setTitle("html");
	}

	/**
	 * Accepts any file. Which files reach this view is decided only by the html/htm extension
	 * registration.
	 */
	public static boolean isViewable(FileInfo fileInfo) {
		return true;
	}

	public static String[] extensions() {
		return EXTENSIONS;
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void loadContent() {
		browserView = new LocalBrowserView();
		HtmlView.this.add(browserView, BorderLayout.CENTER);
	}

	@Override
	protected void refreshWorkDone(Object param) {
		//Use URL load
		if (getFile() != null) {
			try {
				URL url = getFile().toURI().toURL();

				// If the browser's current address cannot be parsed, currentUrl becomes null, and
				// a fresh load is done instead of a reload.
				URL currentUrl;
				try {
					currentUrl = new URL(browserView.getCurrentUrl());
				}
				catch (Exception e) {
					currentUrl = null;
				}

				if (url.equals(currentUrl)) {
					browserView.reload();
				}
				else {
					browserView.load(url.toString());
				}
				return;
			}
			catch (MalformedURLException e) {
			}
		}
		// Reached when there is no file, or when its path cannot form a URL. An empty page
		// replaces any earlier content.
		browserView.loadContent("<html></html>");
	}

	/////////////////////////////////////////////////
	private static class LocalBrowserView extends FXBrowserView {
		/**
		 * Returns this subclass, so browser instances the base creates through this hook keep the
		 * same link handling.
		 */
		@Override
		protected FXBrowserView newInstance() {
			return new LocalBrowserView();
		}

		@Override
		protected boolean handleLinkClick(MouseEvent event) {
			boolean ok = super.handleLinkClick(event);
			if (!ok && event.getCurrentTarget() instanceof HTMLAnchorElement) {
				HTMLAnchorElement anchor = (HTMLAnchorElement) event.getCurrentTarget();
				String href = anchor.getHref();
				String attr = anchor.getAttribute("href");
				// Tests the raw href attribute, so both "http" and "https" match. The resolved
				// getHref() value is what gets opened. preventDefault stops the embedded browser
				// from also navigating.
				if ((attr != null) && attr.startsWith("http")) {
					SwingUtilities.invokeLater(() -> {
						UIUtility.openUrl(href);
					});
					event.preventDefault();
					return true;
				}
			}
			return ok;
		}
	}
}
