/*
 * Builds the main application window with a fixed 800x600 size, an icon and a border layout. It
 * also offers static helpers that accept files dropped onto the window and pass them to the
 * application's open action. Clicking close does not hide or dispose the frame by itself.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileResource;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * メインフレーム
 */
public class MainFrame extends JFrame {
	private static final Logger LOGGER = Logger.getLogger(MainFrame.class.getName());
	private static final String TITLE = "R AnalyticFlow";

	public MainFrame() {
		super(TITLE);

		// 挙動を設定
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// アイコン設定
		setIconImage(FileResource.getIcon(FileResource.DESKTOP_16).getImage());

		// サイズとロケーションを指定
		setSize(800, 600);
		// Puts the frame's top edge 300 pixels above the screen's centre point, so the
		// 600-pixel-high frame is centred vertically; the left edge is fixed at 400.
		int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint().y;
		setLocation(400, x-300);

		// レイアウトを追加
		setLayout(new BorderLayout());

	}

	public void setWaitingCursor(boolean waiting) {
		setCursor(waiting ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}

	/**
	 * Files dropped on the window where no view takes them are opened as flows.
	 */
	public static boolean topLevelCanImport(Transferable t) {
		return t.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	public static boolean handleTopLevelDrop(Transferable t) {
		try {
			// Unchecked cast: the Java file-list flavour delivers a List of File.
			List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			Rflow.getInstance().getActions().open(files);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to open dropped files.", e);
			return false;
		}
	}

}
