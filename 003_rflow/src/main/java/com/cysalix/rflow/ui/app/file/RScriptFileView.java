/*
 * Shows an R script read-only in a syntax-highlighting text area, with a search bar below it and
 * an error strip beside it, and reloads the text from disk on each refresh. refreshWork reads the
 * file using the chosen encoding, or else the TextFile's encoding, or else the platform default.
 * It records which lines end in CRLF and returns null for unreadable or NUL-containing content.
 * refreshWorkDone installs the text while keeping the scroll position. The view registers on the
 * file's TextFile, so a change to its whitespace flag updates the display and is copied to the
 * editor setting. A dirty flag is set by document changes and cleared on each reload.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.RCodingTextAreaEx;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.app.r.script.SimpleCodingScrollPane;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.FileUtils;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;

public class RScriptFileView extends FileView implements
		ValueChangeEventHandler, DocumentListener {
	/**
	 * True once the document has changed since the last reload; only the first change after a
	 * reload calls updateTab.
	 */
	private boolean dirty;
	private RCodingTextAreaEx textArea;
	private SimpleCodingScrollPane scrollPane;
	/**
	 * Encoding chosen by the caller; when null, refreshWork falls back to the TextFile's encoding
	 * or the platform default.
	 */
	private Charset encoding;
	/**
	 * Inclusive [first, last] pairs of zero-based line numbers whose lines end in CRLF; rebuilt by
	 * each refreshWork and handed to the text area after the reload.
	 */
	private List<int[]> crlfRanges = new ArrayList<int[]>();

	public RScriptFileView(FileExplorer fileExplorer) {
		super(fileExplorer);
	}

	/**
	 *
	 * @param file
	 * @return true if the file info can be viewed
	 */
	public static boolean isViewable(FileInfo file) {
		return true; // treat all files same
	}

	/**
	 *
	 * @return extensions that can be viewed
	 */
	public static String[] extensions() {
		return new String[] { "R" };
	}

	public void setFileAndEncoding(File file, Charset encoding) {
		// The encoding is stored before setFile, so any load that setFile triggers reads with the
		// new encoding. A new encoding for the file already shown forces a reload through
		// fileChanged.
		boolean sameFile = Objects.equals(getFile(), file);
		if (!Objects.equals(this.encoding, encoding)) {
			this.encoding = encoding;
			if (sameFile) {
				fileChanged();
			}
		}
		if (!sameFile) {
			setFile(file);
		}
	}

	private TextFile getTextFile() {
		return TextFile.get(getFile());
	}

	public RCodingTextAreaEx getTextArea() {
		// Builds the content lazily on first access, so the returned text area has been created.
		if (!isContentLoaded()) {
			doLoadContent();
		}
		return textArea;
	}

	@Override
	protected void loadContent() {
		textArea = new RCodingTextAreaEx();
		textArea.startAutoCompletionNotifier();
		textArea.setCodeFoldingEnabled(true);
		textArea.getDocument().addDocumentListener(this);
		textArea.setHighlightCurrentLine(false);
		textArea.setHighlightCurrentLineOnFocus(true);
		textArea.setEditable(false);
		textArea.setUneditableBackgroundColor();
		scrollPane = new SimpleCodingScrollPane(textArea);
		CodingSearchBar searchBar = new CodingSearchBar(textArea);
		ErrorStrip errorStrip = RScriptUtility.createErrorStrip(textArea);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(searchBar, BorderLayout.SOUTH);
		panel.add(errorStrip, BorderLayout.EAST);
		add(panel);
	}

	@Override
	public String getTitle() {
		return Messages.getString("R.Script.title");
	}

	@Override
	protected String refreshWork() {
		File file = getFile();
		if (file == null) {
			return null;
		}
		TextFile textFile = getTextFile();
		if (textFile != null) {
			// The handler is re-registered on every refresh so it follows the current file's
			// TextFile, and the removal comes first so repeated refreshes do not add it twice.
			textFile.removeEventHandler(this);
			textFile.addEventHandler(this);
		}
		Charset encoding = this.encoding;
		if (encoding == null) {
			encoding = textFile == null ? Charset.defaultCharset() : textFile
					.getEncoding();
		}
		try {
			crlfRanges.clear();
			String text = FileUtils.readFileToString(file, encoding.name());

			// collect line ranges that end with CRLF
			int lineno = 0;
			boolean cr = false;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\n') {
					if (cr) {
						int[] range = crlfRanges.isEmpty() ? null
								: crlfRanges.get(crlfRanges.size() - 1);
						if (range != null && range[1] + 1 == lineno) {
							range[1] = lineno;
						} else {
							crlfRanges.add(new int[] { lineno, lineno });
						}
					}
					lineno++;
					cr = false;
				} else if (c == '\r') {
					cr = true;
				} else if (c == 0) {
					// contains binary data
					return null;
				} else {
					// Any other character cancels a pending '\r', so a lone '\r' followed by text
					// does not mark the line.
					cr = false;
				}
			}
			return text;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void refreshWorkDone(Object result) {
		// A null result, from no file, a read failure or NUL-containing content, is shown as an
		// empty document.
		if (result == null) {
			result = "";
		}
		// The scroll position is saved and restored around setText, and caret scrolling stays
		// stopped until a later event-queue turn, so a reload does not move the view.
		int scrollPos = scrollPane.getVerticalScrollBar().getValue();
		textArea.setStopCaretScroll(true);
		textArea.setText((String) result);
		textArea.setCrlfRanges(crlfRanges);
		// Clears the undo history so the loaded text cannot be undone back to the previous
		// contents.
		textArea.discardAllEdits();
		// Reset after setText, because setText itself fires the document events that set the flag.
		dirty = false;
		scrollPane.getVerticalScrollBar().setValue(scrollPos);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textArea.setStopCaretScroll(false);
			}
		});
		refreshWhitespaceVisibility();
	}

	@Override
	public void unloadFileView() {
		TextFile textFile = getTextFile();
		if (textFile != null) {
			textFile.removeEventHandler(this);
		}
	}

	private void refreshWhitespaceVisibility() {
		TextFile textFile = getTextFile();
		if (textFile != null) {
			textArea.setWhitespacesVisible(
					textFile.getValue(TextFile.WHITESPACE).booleanValue(),
					textFile.getNewLine());
		}
	}

	@Override
	protected void fileChanged() {
		TextFile textFile = getTextFile();
		if (textFile != null) {
			// Copies the global whitespace setting onto the TextFile before the base class handles
			// the change.
			textFile.putValue(TextFile.WHITESPACE,
					Rflow.settings().getValue(Settings.R_EDITOR_WHITESPACES));
		}
		super.fileChanged();
	}

	@Override
	public void valueChanged(ValueChangeEvent e) {
		Object key = e.getKey();
		if (TextFile.WHITESPACE.equals(key)) {
			refreshWhitespaceVisibility();
			if (getTextFile() != null) {
				Rflow.settings().putValue(Settings.R_EDITOR_WHITESPACES,
						getTextFile().getValue(TextFile.WHITESPACE));
			}
		}
		refresh();
	}

	private void documentChanged() {
		if (!dirty) {
			dirty = true;
			updateTab();
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		documentChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		documentChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		documentChanged();
	}
}
