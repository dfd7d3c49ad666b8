/*
 * Shows an R script node as three parts: a summary line with the bound file's name, its encoding
 * and a dirty marker, a button that opens a file settings dialog, and an embedded editor for the
 * script text. The dialog edits a copy of the RScriptFile model. Only on OK does closePage copy
 * file, autodetect and encoding back and call fileSettingsChanged. That method rebinds the editor
 * and this view's edit listener to the model's current TextFile. While displayable, the view
 * listens for RequestNodeModelNotifyEvent to back up unsaved edits, and TextFile dirty-state
 * changes refresh the summary.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.app.r.RScriptFile;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditEvent;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.FileEditUIUtilty;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.common.view.ToolbarSupport;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

public class RScriptFileNodeView extends View implements ActionListener, ToolbarSupport, SimpleEventHandler
, FileEditEventHandler{

	private static final Logger LOGGER = Logger.getLogger(RScriptFileNodeView.class.getName());
	
	private RScriptFile rScriptFile;
	private ValueMap summary;
	private RScriptFileEditView fileEditView;

	/**
	 * The tooltip supplier reads the model's FILE value when it is called, so it reflects the
	 * current file rather than the one set at construction.
	 */
	private StrKey FILE_SETTINGS_SUMMARY = StrKey.builder("summary", Messages.getString("Node.RScriptFile.file")) //$NON-NLS-1$ //$NON-NLS-2$
			.setFixed(true).setEmptyMessage(Messages.getString("Node.RScriptFile.empty")) //$NON-NLS-1$
			.setToolTipSupplier(() -> new File(rScriptFile.getValue(RScriptFile.FILE)).getAbsolutePath()).build();

	public RScriptFileNodeView(ValueMap valueMap, WidgetNode widgetNode) {
		rScriptFile = (RScriptFile) valueMap;

		summary = new ValueMap();
		// The summary starts as an empty string so the widget can be built from it; updateSummary,
		// reached through fileSettingsChanged below, writes the real text.
		summary.putValue(FILE_SETTINGS_SUMMARY, ""); //$NON-NLS-1$
		Widget summaryWidget = (Widget) WidgetFactory.getInstance().create(summary);

		// ファイル設定変更ダイアログ呼び出しボタン
		JButton editButton = new JButton(Messages.getStringWithDots("Node.RScriptFile.settings")); //$NON-NLS-1$
		editButton.addActionListener(this);

		// 概要・設定変更ダイアログ呼び出しボタンパネル構成
		JPanel fileSummaryPanel = new JPanel(new MigLayout(new LC().insetsAll("0"))); //$NON-NLS-1$
		fileSummaryPanel.setBorder(new EmptyBorder(2, 0, 4, 0));
		fileSummaryPanel.add(summaryWidget);
		fileSummaryPanel.add(editButton);

		// The editor loads the model's current TextFile right away; fileSettingsChanged later
		// applies the encoding and registers this view as that file's listener.
		fileEditView = new RScriptFileNodeEditView(rScriptFile.getFileEdit());
		fileEditView.doLoadContent();

		add(fileSummaryPanel, BorderLayout.NORTH);
		add(fileEditView, BorderLayout.CENTER);

		// Must run after fileEditView exists, because it reads and rebinds the editor;
		// updateWidgetValue then pushes the new summary text into the widget.
		fileSettingsChanged();
		summaryWidget.updateWidgetValue();
	}

	/**
	 * The reload lock is held while the encoding and listeners change and is released in finally,
	 * even if the encoding conversion throws; setFileEdit and refresh run only after it is
	 * released.
	 */
	private void fileSettingsChanged() {
		TextFile fileEdit = rScriptFile.getFileEdit();
		fileEditView.setReloadLock(true);
		try {
			if (fileEdit != null) {
				// Converts the model's R encoding name to a Java Charset and stores its name on
				// the TextFile so the editor decodes with it.
				Charset charset = RUtility.toJavaEncoding(rScriptFile.getValue(RScriptFile.ENCODING));
				fileEdit.putValue(TextFile.ENCODING, charset.name());
			}
			// Detaches from whatever file the editor still shows before attaching to the new one,
			// so the view is not left listening to a file it no longer displays.
			TextFile prevFileEdit = fileEditView.getFileEdit();
			if (prevFileEdit != null) {
				prevFileEdit.removeFileEditEventHandler(this);
			}
			if (fileEdit != null) {
				fileEdit.addFileEditEventHandler(this);
			}

		} finally {
			fileEditView.setReloadLock(false);
		}
		fileEditView.setFileEdit(fileEdit);
		fileEditView.refresh();
		updateSummary();
	}

	private void updateSummary() {
		TextFile fileEdit = fileEditView.getFileEdit();

		String value;

		if (fileEdit == null) {
			value = ""; //$NON-NLS-1$
		} else {
			// Yields for example "*script.R  [UTF-8]": an asterisk when dirty, the bare file name,
			// and the encoding in brackets, or the localized system-default label when ENCODING is
			// empty.
			String dirty = fileEdit != null && fileEdit.isDirty() ? "*" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			String encoding = rScriptFile.getValue(RScriptFile.ENCODING);
			if (encoding.isEmpty()) {
				encoding = Messages.getString("File.TextSettings.system_default"); //$NON-NLS-1$
			}
			value = dirty + FilenameUtils.getName(fileEdit.getFile().getPath()) + "  [" + encoding + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		summary.putValue(FILE_SETTINGS_SUMMARY, value);
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		EventManager.getInstance().registerEventHandler(RequestNodeModelNotifyEvent.class, this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		EventManager.getInstance().removeEventHandler(RequestNodeModelNotifyEvent.class, this);

		// Also detaches from the TextFile, so a hidden view stops receiving dirty-state changes.
		TextFile fileEdit = fileEditView.getFileEdit();
		if (fileEdit != null) {
			fileEdit.removeFileEditEventHandler(this);
		}
	}

	/**
	 * Node-embedded editor with no own toolbar (configureToolbar below supplies run, save and
	 * reopen) and a null protect key, which writes encoding changes back to the model.
	 */
	private class RScriptFileNodeEditView extends RScriptFileEditView {

		public RScriptFileNodeEditView(TextFile fileEdit) {
			super(fileEdit);
		}

		@Override
		protected boolean createToolBar() {
			return false;
		}

		@Override
		protected Object getProtectKey() {
			return null;
		}

		@Override
		protected void changeEncoding(String newEncoding) {
			super.changeEncoding(newEncoding);

			TextFile fileEdit = getFileEdit();
			if (fileEdit != null) {
				// Maps the editor's Java encoding back to an R name relative to the R client's
				// native encoding; an empty result leaves the model's ENCODING unchanged.
				String encoding = RUtility.toREncoding(fileEdit.getEncoding(),
						R.client().getNativeEncoding());
				if (!encoding.isEmpty()) {
					rScriptFile.putValue(RScriptFile.ENCODING, encoding);
					updateSummary();
				}
			}
		}
	}
	
	// ダイアログの表示
	@Override
	public void actionPerformed(ActionEvent e) {
		PagesViewFactory.createOkCancelView(new FileSettingsPage()).showDialog(this,
				Messages.getString("Node.RScriptFile.settings"), true, new Dimension(500, 200)); //$NON-NLS-1$
	}

	// ダイアログの設定
	private class FileSettingsPage extends Page {
		private RScriptFile modelCopy;

		public FileSettingsPage() {
			// Working on a copy means Cancel leaves rScriptFile untouched; closePage copies values
			// back only for result 1.
			modelCopy = (RScriptFile) rScriptFile.copy();

			WidgetNode widgetNode = new PanelWidgetNode().addElements(RScriptFile.FILE,
					new XFlowPanelWidgetNode().addElements(
							new ButtonWidgetNode(Messages.getString("Node.RScriptFile.auto_detect"), "auto_detect"), //$NON-NLS-1$ //$NON-NLS-2$
							RScriptFile.AUTODETECT),
					RScriptFile.ENCODING);

			add(WidgetFactory.getInstance().create(modelCopy, widgetNode));
		}

		@Override
		public boolean viewWillClose(int result) {
			// Result 1 is treated as OK and goes through the checks below; returning false keeps
			// the dialog open, while any other result closes it without checks.
			switch (result) {
			case 1:
				// ファイル選択・保存

				String oldFilePath = rScriptFile.getValue(RScriptFile.FILE);
				Path oldPath = WorkingDirectory.toAbsolutePath(new File(oldFilePath)).toPath();

				String newFilePath = modelCopy.getValue(RScriptFile.FILE);
				Path newPath = WorkingDirectory.toAbsolutePath(new File(newFilePath)).toPath();

				// Runs only when an existing path is replaced by a different absolute path, with
				// both paths resolved against the working directory; a file with a protect count
				// of exactly 1 is offered for saving, and a refused or failed save keeps the
				// dialog open.
				if (!oldFilePath.isEmpty() && !oldPath.equals(newPath)) {

					// ファイルが保存されておらず、リセットされる場合
					TextFile fileEdit = rScriptFile.getFileEdit();
					if(fileEdit != null) {
						if (fileEdit.getProtectCount() == 1) {
							//未保存の場合、保存
							if(!FileEditUIUtilty.confirmAndSave(fileEdit)) {
								return false;
							}
						}
					}
				}

				// ファイル作成の場合
				if (!Files.exists(newPath)) {

					// Yes creates an empty file, registers it with FileManager and closes the
					// dialog at once, skipping the encoding check below; No, or an IOException,
					// keeps the dialog open.
					if (JOptionPane.showConfirmDialog(this, Messages.format("Message.confirm_file_create", //$NON-NLS-1$
							newPath.getFileName().toString()), Messages.getString("Message.confirm"), //$NON-NLS-1$
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						try {
							Files.createFile(newPath);
							FileManager.getInstance().addNewItem(newPath.toFile());
						} catch (IOException e) {
							UIUtility.showErrorDialog(this, e);
							return false;
						}
						return true;
					}
					return false;
				}

				TextFile fileEdit = modelCopy.getFileEdit();
				if (fileEdit != null) {
					// ファイルを開いていて、保存されていない
					if (fileEdit.isDirty()) {
						// The comparison is between Charsets, so a dirty file open as UTF-8 with
						// Shift_JIS chosen shows the error and keeps the dialog open.
						Charset charset = RUtility.toJavaEncoding(modelCopy.getValue(RScriptFile.ENCODING));

						// encoding の変更＆保存は別操作としている
						if (!fileEdit.getEncoding().equals(charset)) {
							// 編集中のためエラーを表示
							JOptionPane.showMessageDialog(this, Messages.format("Error.editing", //$NON-NLS-1$
									fileEdit.getFile().getName()), Messages.getString("Error.title.error"), //$NON-NLS-1$
									JOptionPane.ERROR_MESSAGE);
							return false;
						}
					}
				}
				break;

			default:
				return true;
			}
			return true;

		}

		@Override
		public void closePage(int result) {
			switch (result) {
			case 1:
				// All three settings are written before fileSettingsChanged, which reads ENCODING
				// and the model's TextFile.
				rScriptFile.putValue(RScriptFile.FILE, modelCopy.getValue(RScriptFile.FILE));
				rScriptFile.putValue(RScriptFile.AUTODETECT, modelCopy.getValue(RScriptFile.AUTODETECT));
				rScriptFile.putValue(RScriptFile.ENCODING, modelCopy.getValue(RScriptFile.ENCODING));
				fileSettingsChanged();
				break;
			default:
				return;
			}
		}
	}

	@Override
	public void configureToolbar(JToolBar toolBar) {
		// The buttons reuse the editor's own actions, looked up by key in its text component's and
		// its own action maps.
		toolBar.add(UIUtility.createToolbarButton(
				fileEditView.getTextComponent().getActionMap().get("CodingTextArea.RUN"), false)); //$NON-NLS-1$
		toolBar.addSeparator();
		toolBar.add(UIUtility.createToolbarButton(fileEditView.getActionMap().get("FileEditView.SAVE"), false)); //$NON-NLS-1$
		toolBar.add(
				UIUtility.createToolbarButton(fileEditView.getActionMap().get("FileEditView.REOPEN"), false)); //$NON-NLS-1$
	}

	@Override
	public void onEvent(SimpleEvent event) {
		// Matches the exact class, so subclasses of the event are ignored; a failed backup is only
		// logged.
		if (event.getClass().equals(RequestNodeModelNotifyEvent.class)) {
			TextFile fileEdit = rScriptFile.getFileEdit();
			if (fileEdit != null && fileEdit.isDirtyForBackup()) {
				try {
					FileEditBackups.getInstance().backup(fileEdit);
				} catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "Failed to save backup.", ex);
				}
			}
		}
	}

	@Override
	public void fileEditStateChanged(FileEditEvent event) {
		// Only dirty-flag changes matter here, because the asterisk is the only part of the
		// summary that depends on edit state.
		if(event.isDirtyChanged()) {
			updateSummary();
		}
	}
}
