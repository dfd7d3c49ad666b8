/*
 * Builds an R script from a flow task or from selected nodes, shows it in a read-only preview, and
 * lets the user copy it to the clipboard or save it to a file. The constructor fills an
 * ExportModel of options from the flow's saved export settings, builds the option widgets from
 * that model, and registers itself as its handler, so each value change regenerates the preview
 * through getScript. The preview pulls its text through the Supplier interface this view
 * implements. Saving writes the script in the chosen charset and line separator, then stores the
 * chosen options back into the flow settings. Subclasses can override initExportModel,
 * getWidgetNode and isIncludeAttach to change the defaults, the visible options and whether
 * attachments are included.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowSettings;
import com.cysalix.rflow.core.flow.RScriptExporter;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.SimpleCodingScrollPane;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.FileEvent;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class RScriptExportView extends PagesView implements ValueChangeEventHandler, Supplier<String> {
	private FlowModel flowModel;
	/**
	 * The task for the whole flow, or null when only the selection can be exported; in that case
	 * initExportModel forces the target to the selection.
	 */
	private NodeTask task;
	private NodeTask selection;
	protected ExportModel exportModel;
	private RScriptPreview scriptPreview;

	public RScriptExportView(Window parent, FlowModel flowModel, NodeTask task, NodeTask selection) {
		this.flowModel = flowModel;
		this.task = task;
		this.selection = selection;
		// initExportModel runs here, inside the constructor, so an override runs before a subclass
		// constructor has assigned its own fields and must not read them.
		this.exportModel = new ExportModel();
		initExportModel();
		this.scriptPreview = new RScriptPreview(this, Messages.getString("View.preview")); //$NON-NLS-1$
		this.scriptPreview.setBorder(new EmptyBorder(20, 0, 0, 0));
		this.scriptPreview.setPreferredSize(new Dimension(600, 300));
		Component widget = WidgetFactory.getInstance().create(exportModel, getWidgetNode());
		View page = new View();
		page.add(widget);
		page.add(scriptPreview, BorderLayout.SOUTH);
		setPage(new Page(page));
		// Initial values were put before the handler was registered, so they triggered no refresh;
		// this single explicit refresh fills the preview once. The handler goes last because
		// valueChanged needs scriptPreview to exist.
		scriptPreview.refreshPreview();
		exportModel.addEventHandler(this);
	}

	protected void initExportModel() {
		if (task == null) {
			exportModel.putValue(ExportModel.TARGET, ExportModel.TARGET_SELECTION);
		}
		// The default file name is the title of the task, or of the selection when there is no
		// task, plus ".R". For example, a title "Load data" becomes "Load data.R" before
		// toLegalFileName adjusts it.
		String file = (task == null ? selection : task).getProperty().getTitle() + ".R"; //$NON-NLS-1$
		exportModel.putValue(ExportModel.FILE, FileUtility.toLegalFileName(file));

		FlowSettings settings = flowModel.getFlowSetting();
		// Charset.forName throws for an unknown or illegal name; the exception is swallowed, so
		// ENCODING keeps whatever default the key has.
		try {
			String encoding = settings.getValue(FlowSettings.EXPORT_ENCODING);
			if (encoding.equals(ExportModel.ENCODING_SYSTEM_DEFAULT)) {
				exportModel.putValue(ExportModel.ENCODING, ExportModel.ENCODING_SYSTEM_DEFAULT);
			} else {
				// An empty setting means use the project's charset, and a null project charset
				// maps to the system default choice.
				Charset charset = encoding.isEmpty() ? Rflow.project().getCharset(null) : Charset.forName(encoding);
				exportModel.putValue(ExportModel.ENCODING, charset == null ? ExportModel.ENCODING_SYSTEM_DEFAULT : charset.name());
			}
		} catch (Exception e) {

		}
		try {
			String newline = settings.getValue(FlowSettings.EXPORT_NEWLINE);
			// An empty saved newline setting falls back to the project's newline value.
			if (newline.isEmpty()) {
				newline = Rflow.project().getNewline();
			}
			exportModel.putValue(ExportModel.NEWLINE, newline);
		} catch (Exception e) {

		}
		// These three flags are copied straight from the settings without a try block.
		exportModel.putValue(ExportModel.TITLE, settings.getValue(FlowSettings.EXPORT_NODE_NAMES));
		exportModel.putValue(ExportModel.COMMENT, settings.getValue(FlowSettings.EXPORT_COMMENT));
		exportModel.putValue(ExportModel.CHECK_REQUIRED_PACKAGES, settings.getValue(FlowSettings.EXPORT_CHECK_REQUIRED_PACKAGES));
	}

	public static void show(Window parent, FlowModel flowModel, NodeTask task, NodeTask selection) {
		RScriptExportView view = new RScriptExportView(parent, flowModel, task, selection);
		view.showDialog(parent, Messages.getString("Action.copy_export_r_script"), false, null); //$NON-NLS-1$
	}

	@Override
	protected boolean viewWillClose(int code) {
		// Close code 1 exports, and export's result is returned, so a failed write yields false.
		if (code == 1) {
			return export();
		} else {
			return super.viewWillClose(code);
		}
	}

	@Override
	protected Component createButtons() {
		// The first column grows and holds an empty label, which pushes the three 120-pixel-wide
		// buttons to the right edge.
		JPanel panel = new JPanel(new MigLayout("insets 10 0 0 0, fill", "[grow][][][]")); //$NON-NLS-1$ //$NON-NLS-2$
		String width = "w 120"; //$NON-NLS-1$
		JButton copy = new JButton(Messages.getString("Action.copy"), Icons.getIcon("16/page_white_copy.png")); //$NON-NLS-1$ //$NON-NLS-2$
		copy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copy();
			}
		});
		// The next and cancel buttons go into inherited fields rather than locals.
		nextButton = createNextButton();
		cancelButton = createCancelButton();
		panel.add(new JLabel());
		panel.add(copy, width);
		panel.add(nextButton, width);
		panel.add(cancelButton, width);
		return panel;
	}

	@Override
	protected String getFinishButtonTitle() {
		return Messages.getString("Button.save"); //$NON-NLS-1$
	}

	@Override
	protected Icon getFinishButtonIcon() {
		return Icons.getIcon("16/diskette.png"); //$NON-NLS-1$
	}

	@Override
	public String get() {
		return getScript();
	}

	protected String getScript() {
		// The radio target picks the selection or the whole task as the export source.
		NodeTask t = exportModel.isSelectionTarget() ? selection : task;
		String newline = exportModel.getValue(ExportModel.NEWLINE);
		String lineSeparator;
		// The default label shares the LF case, so any unrecognised value produces "\n".
		switch (newline) {
		default:
		case ExportModel.NEWLINE_LF:
			lineSeparator = "\n"; //$NON-NLS-1$
			break;
		case ExportModel.NEWLINE_SYSTEM_DEFAULT:
			// The line.separator property is used as is, for example "\r\n" on Windows, with "\n"
			// if it is missing.
			lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
			if (lineSeparator == null) {
				lineSeparator = "\n"; //$NON-NLS-1$
			}
			break;
		case ExportModel.NEWLINE_CRLF:
			lineSeparator = "\r\n"; //$NON-NLS-1$
			break;
		case ExportModel.NEWLINE_CR:
			lineSeparator = "\r"; //$NON-NLS-1$
			break;

		}
		// Subclasses override isIncludeAttach to leave attachments out of the script.
		boolean attach = isIncludeAttach();
		return RScriptExporter.script(flowModel.getExecutor(), t, lineSeparator, attach,
				exportModel.getValue(ExportModel.TITLE),
				exportModel.getValue(ExportModel.COMMENT),
				exportModel.getValue(ExportModel.CHECK_REQUIRED_PACKAGES));
	}

	/**
	 * Hook for whether attachments are included; this view always includes them.
	 */
	protected boolean isIncludeAttach() {
		return true;
	}

	private void copy() {
		UIUtility.copyToClipboard(getScript());
	}

	private boolean export() {
		// A relative file name is resolved against the working directory before writing.
		File file = WorkingDirectory.toAbsolutePath(new File(exportModel.getValue(ExportModel.FILE)));
		Charset charset;
		String encoding = exportModel.getValue(ExportModel.ENCODING);
		if (encoding.equals(ExportModel.ENCODING_SYSTEM_DEFAULT)) {
			charset = Charset.defaultCharset();
		} else {
			charset = Charset.forName(encoding);
			if (charset == null) {
				charset = Charset.defaultCharset();
			}
		}
		// On an IOException the error is shown and false is returned before the settings are
		// touched, so failed saves leave the saved options unchanged.
		try {
			String contents = getScript();
			// Files.newBufferedWriter by default creates the file or truncates an existing one.
			// The try-with-resources closes the writer before the FileEvent is sent.
			try (BufferedWriter out = Files.newBufferedWriter(file.toPath(), charset)) {
				out.write(contents);
			}
			EventManager.getInstance().dispatchEvent(new FileEvent(file));
		} catch (IOException e1) {
			UIUtility.showErrorDialog(this, e1);
			return false;
		}
		// Only after a successful write are the options saved, so the next dialog opens with these
		// choices.
		FlowSettings settings = flowModel.getFlowSetting();
		settings.putValue(FlowSettings.EXPORT_ENCODING, encoding);
		settings.putValue(FlowSettings.EXPORT_NEWLINE, exportModel.getValue(ExportModel.NEWLINE));
		settings.putValue(FlowSettings.EXPORT_NODE_NAMES, exportModel.getValue(ExportModel.TITLE));
		settings.putValue(FlowSettings.EXPORT_COMMENT, exportModel.getValue(ExportModel.COMMENT));
		settings.putValue(FlowSettings.EXPORT_CHECK_REQUIRED_PACKAGES, exportModel.getValue(ExportModel.CHECK_REQUIRED_PACKAGES));
		return true;
	}

	protected WidgetNode getWidgetNode() {
		PanelWidgetNode node = new PanelWidgetNode();
		// The flow-or-selection choice appears only when both a task and a selection exist;
		// otherwise the target set in initExportModel stays fixed.
		if (task != null && selection != null) {
			node.addKeys(ExportModel.TARGET);
		}
		node.addKeys(ExportModel.FILE, ExportModel.ENCODING, ExportModel.NEWLINE,
				ExportModel.TITLE, ExportModel.COMMENT, ExportModel.CHECK_REQUIRED_PACKAGES);
		return node;
	}

	/**
	 * Holds the dialog's option values, keyed by the static keys below; the widgets edit it and
	 * getScript and export read from it.
	 */
	protected static class ExportModel extends ValueMap {
		static final String TARGET_SELECTION = "selection"; //$NON-NLS-1$

		static final RadioButtonKey TARGET = RadioButtonKey.builder("target", Messages.getString("View.RScriptExport.target")) //$NON-NLS-1$ //$NON-NLS-2$
				.setValuesAndLabels(
						"flow", Messages.getString("View.RScriptExport.flow"), //$NON-NLS-1$ //$NON-NLS-2$
						TARGET_SELECTION, Messages.getString("View.RScriptExport.selection")) //$NON-NLS-1$
				.build();
		static final FileKey FILE = FileKey.builder("file", Messages.getString("View.RScriptExport.file")).build(); //$NON-NLS-1$ //$NON-NLS-2$
		/**
		 * Holds the same text as NEWLINE_SYSTEM_DEFAULT, but the two are values of different keys,
		 * so they never clash.
		 */
		static final String ENCODING_SYSTEM_DEFAULT = "SystemDefault"; //$NON-NLS-1$
		static final ChoiceKey ENCODING = ChoiceKey.builder("encoding", Messages.getString("View.RScriptExport.encoding")) //$NON-NLS-1$ //$NON-NLS-2$
				.setChoices(encodings()).build();
		static final String NEWLINE_SYSTEM_DEFAULT = "SystemDefault"; //$NON-NLS-1$
		static final String NEWLINE_CRLF = "CRLF"; //$NON-NLS-1$
		static final String NEWLINE_LF = "LF"; //$NON-NLS-1$
		static final String NEWLINE_CR = "CR"; //$NON-NLS-1$
		static final ChoiceKey NEWLINE = ChoiceKey.builder("newline", Messages.getString("View.RScriptExport.newline")) //$NON-NLS-1$ //$NON-NLS-2$
				.setValuesAndLabels(
						NEWLINE_SYSTEM_DEFAULT, Messages.getString("Message.system_default") + " (" + newline() + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						NEWLINE_CRLF, NEWLINE_CRLF,
						NEWLINE_LF, NEWLINE_LF,
						NEWLINE_CR, NEWLINE_CR)
				.build();
		static final BoolKey TITLE = BoolKey.builder("title", Messages.getString("View.RScriptExport.include_node_name")) //$NON-NLS-1$ //$NON-NLS-2$
				.noLabel().build();
		static final BoolKey COMMENT = BoolKey.builder("comment", Messages.getString("View.RScriptExport.include_comment")) //$NON-NLS-1$ //$NON-NLS-2$
				.noLabel().build();
		static final BoolKey CHECK_REQUIRED_PACKAGES = BoolKey.builder("packages", //$NON-NLS-1$
				Messages.getString("View.RScriptExport.check_required_packeges")).noLabel().build(); //$NON-NLS-1$

		/**
		 * Maps the platform line separator to its choice label, and falls back to "LF" for any
		 * unrecognised separator.
		 */
		private static String newline() {
			String newline = System.getProperty("line.separator"); //$NON-NLS-1$
			if (newline == null) {
				newline = "\n"; //$NON-NLS-1$
			}
			switch (newline) {
			default:
			case "\n": //$NON-NLS-1$
				return "LF"; //$NON-NLS-1$
			case "\r\n": //$NON-NLS-1$
				return "CRLF"; //$NON-NLS-1$
			case "\r": //$NON-NLS-1$
				return "CR"; //$NON-NLS-1$
			}
		}

		/**
		 * The choices list the system default first, then UTF-8, ISO-8859-1 and US-ASCII, then
		 * every other registered available charset in the name order of availableCharsets. The set
		 * keeps the three common ones from appearing twice.
		 */
		private static List<Choice> encodings() {
			List<Choice> choices = new ArrayList<>();
			choices.add(new Choice(ENCODING_SYSTEM_DEFAULT, Messages.getString("Message.system_default") + " (" + Charset.defaultCharset().displayName() + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Set<Charset> frequent = new HashSet<>();
			Charset[] array = new Charset[] {
					StandardCharsets.UTF_8,
					StandardCharsets.ISO_8859_1,
					StandardCharsets.US_ASCII,
			};
			for (Charset charset : array) {
				frequent.add(charset);
				choices.add(new Choice(charset.name()));
			}
			for (Charset charset : Charset.availableCharsets().values()) {
				if (charset.isRegistered() && !frequent.contains(charset)) {
					choices.add(new Choice(charset.name()));
				}
			}
			return choices;
		}

		public ExportModel() {
			registerKeys(TARGET, FILE, ENCODING, NEWLINE, TITLE, COMMENT, CHECK_REQUIRED_PACKAGES);
		}

		public boolean isSelectionTarget() {
			return getValue(TARGET).equals(TARGET_SELECTION);
		}
	}

	@Override
	public void valueChanged(ValueChangeEvent e) {
		scriptPreview.refreshPreview();
	}

	/**
	 * A read-only R code view with a search bar that gets its text on demand from the supplier.
	 */
	private static class RScriptPreview extends JPanel {
		private Supplier<String> scriptSupplier;
		private RCodingTextArea textArea;
		private SimpleCodingScrollPane scrollPane;

		public RScriptPreview(Supplier<String> scriptSupplier, String title) {
			this.scriptSupplier = scriptSupplier;
			this.textArea = new RCodingTextArea();
			textArea.setEditable(false);
			textArea.setUneditableBackgroundColor();
			this.scrollPane = new SimpleCodingScrollPane(textArea);
			CodingSearchBar searchBar = new CodingSearchBar(textArea);
			setLayout(new BorderLayout());
			if (title != null) {
				add(new JLabel(title), BorderLayout.NORTH);
			}
			add(scrollPane, BorderLayout.CENTER);
			add(searchBar, BorderLayout.SOUTH);
		}

		public void refreshPreview() {
			// The vertical scroll position is saved first and restored after the text is replaced,
			// so a refresh does not jump to the top.
			int verticalScrollValue = scrollPane.getVerticalScrollBar().getValue();
			// Caret scrolling stays off while the text is replaced, and is switched back on later
			// on the event thread, after the queued events from setText have run.
			textArea.setStopCaretScroll(true);
			textArea.setText(scriptSupplier.get());
			// Undo history is cleared, so the generated text cannot be undone into an earlier
			// preview.
			textArea.discardAllEdits();
			scrollPane.getVerticalScrollBar().setValue(verticalScrollValue);
			SwingUtilities.invokeLater(() -> {
				textArea.setStopCaretScroll(false);
			});
		}
	}
}
