package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;

/**
 * メインフレーム
 */
public class MainFrame extends JFrame {
	private static final String TITLE = "R AnalyticFlow";
	private static final String SPACE = "  -  ";
	private static final String DIRTYFLAG = "*";
	/**
	 * The close button does nothing by itself, so the frame must be closed by code.
	 */
	public MainFrame() {
		super(TITLE);

		// 挙動を設定
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// アイコン設定
		setIconImage(FileResource.DESKTOP_16.getImage());

		// サイズとロケーションを指定
		setSize(800, 600);
		int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint().y;
		setLocation(400, x-300);

		// レイアウトを追加
		setLayout(new BorderLayout());

	}

	/**
	 * Title becomes e.g. "R AnalyticFlow  -  *a.rflow" when dirty; with no file and no changes it
	 * is just the bare title.
	 */
	public void setFileName(File file,boolean isDirty){
		if(file == null){
			if(isDirty)	setTitle(TITLE+SPACE+DIRTYFLAG+Messages.getString("MainFrame.new_flow"));
			else 		setTitle(TITLE);
		}else{
			if(isDirty){
				setTitle(TITLE+SPACE+DIRTYFLAG+file.getName());
			}else{
				setTitle(TITLE+SPACE+file.getName());
			}
		}
	}

}
