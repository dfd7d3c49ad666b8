/*
 * Lets the user toggle the start-up update check: both constructors defer to init, which seeds a
 * checkbox from Setting.isAutoUpdate and lays it out above a centered OK button. Pressing OK
 * copies the checkbox into the Setting, serializes it to Rflow.settingFile and disposes the
 * dialog; closing the window any other way leaves the setting untouched.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.Setting;
import com.cysalix.rflow.util.SerializeUtility;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * 起動時の更新確認を設定するダイアログ
 *
 */
@SuppressWarnings("serial")
public class UpdateOptionDialog extends JDialog{
	
	public UpdateOptionDialog(Dialog owner, Setting setting) throws HeadlessException {
		super(owner);
		init(setting);
	}
	
	public UpdateOptionDialog(Frame owner, Setting setting) throws HeadlessException {
		super(owner);
		init(setting);
	}
	
	private void init(final Setting setting){
		setTitle("更新確認");
		final JCheckBox checkUpdate = new JCheckBox("ソフトウェアの起動時に更新を確認する", setting.isAutoUpdate());
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Setting is changed in memory before saving, so it keeps the new value even
				// if writing fails; the dialog is disposed either way, after the error message.
				setting.setAutoUpdate(checkUpdate.isSelected());
				try {
					SerializeUtility.save(setting, Rflow.settingFile);
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(UpdateOptionDialog.this, "設定ファイルへの書き込みに失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
				}
				UpdateOptionDialog.this.dispose();
			}
		});
		ok.setMaximumSize(new Dimension(100, 22));
		ok.setPreferredSize(new Dimension(100, 22));

		Box buttonBox = Box.createHorizontalBox();
		// Glue on both sides centers the fixed 100x22 button horizontally.
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(ok);
		buttonBox.add(Box.createHorizontalGlue());

		Box mainBox = Box.createVerticalBox();
		mainBox.add(checkUpdate);
		mainBox.add(Box.createVerticalStrut(15));

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));

		getContentPane().setLayout(new BorderLayout());

		panel.add(mainBox);
		panel.add(buttonBox, BorderLayout.SOUTH);
		getContentPane().add(panel);

		pack();
	}
}
