/*
 * Shows a folder listing for zip archives and the folders inside them, with a settings widget for
 * the archive's ZipInfo placed below it. While the view is loaded it listens to that ZipInfo. Each
 * refresh works out the ZipInfo from the current file, adds its widget and registers the view, and
 * unloading unregisters it. A change to the encoding value resets the file node's children,
 * refreshes the view and sends an item event for the file through FileManager.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.app.file.ZipInfo;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Optional;

/**
 * The Class ZipFolderView.
 */
public class ZipFolderView extends FolderView implements ValueChangeEventHandler {
	
	/**
	 * Instantiates a new zip folder view.
	 *
	 * @param fileExplorer the file explorer
	 */
	public ZipFolderView(FileExplorer fileExplorer) {
		super(fileExplorer);
		setTitle("Zip");
	}
	
	@Override
	protected void refreshWorkDone(Object args) {
		super.refreshWorkDone(args);
		// The containsEventHandler check keeps the view registered only once across repeated
		// refreshes, so one encoding change causes one reload.
		getZipInfo().ifPresent(zipInfo -> {
			add(WidgetFactory.getInstance().create(zipInfo), BorderLayout.SOUTH);
			if (!zipInfo.containsEventHandler(this)) {
				zipInfo.addEventHandler(this);
			}
		});
	}
	
	/**
	 * Gets the zip info.
	 *
	 * @return the zip info
	 */
	private Optional<ZipInfo> getZipInfo() {
		File file = getFile();
		if (file == null) return Optional.empty();
		// A file that reports itself as a ZIP container is replaced by the zip from
		// getParentZipFile before the lookup. The result is empty when no file is set or
		// ZipInfo.get returns null.
		if (FileInfos.getInstance().getFileInfo(file).isContainer(FileInfo.ZIP)) {
			file = ZipFileUtility.getParentZipFile(file);
		}
		return Optional.ofNullable(ZipInfo.get(file));
	}
	
	@Override
	public void unloadFileView() {
		super.unloadFileView();
		getZipInfo().ifPresent(zipInfo -> {
			zipInfo.removeEventHandler(this);
		});
	}
	
	@Override
	public void valueChanged(ValueChangeEvent event) {
		// Keys are compared by reference, so only the ZipInfo.ENCODING constant itself matches.
		if (event.getKey() == ZipInfo.ENCODING) {
			File file = getFile();
			if (file == null) return;
			// Clearing the node's children-ready state before refresh() stops the old child
			// listing from being kept after the encoding changes.
			getFileNode().resetChildrenReady();
			refresh();
			FileManager.getInstance().dispatchItemEvent(
					new ItemEvent(
							FileManager.getInstance(),
							1,
							FileManager.fileToString(file)));
		}
	}
	
	/**
	 * Checks if is viewable.
	 *
	 * @param info the info
	 * @return true, if is viewable
	 */
	public static boolean isViewable(FileInfo info) {
		if (info.is(FileInfo.ZIP) || info.isZipDirectory()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Extensions.
	 *
	 * @return the string[]
	 */
	public static String[] extensions() {
		return FileViewMap.EXT_ALL_ARRAY;
	}
	
}
