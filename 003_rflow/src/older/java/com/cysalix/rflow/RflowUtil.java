/*
 * Lets the user pick an R source file and turns it into a flow layout: a chooser filtered to R
 * files opens at the working-directory preference, the chosen file is parsed into node models, and
 * those become a new ViewLayout. It returns null when the chooser is cancelled, and also when
 * parsing yields no models, after showing an error dialog.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.RflowFileFilterFactory;
import com.cysalix.rflow.util.FileChooserUtility;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class RflowUtil {
	public static ViewLayout importSource(Component parent) {
		FileFilter[] filters = {RflowFileFilterFactory.createRFileFilter()};
		File file = FileChooserUtility.chooseOpenFile(
				Messages.getString("Message.open"),
				Prefs.WORKING_DIRECTORY,
				filters, parent);
		if (file==null) {
			return null;
		}
		
		// ソースからモデル生成
		NodeModel[] models = RCommand.parseToNodes(file, true);
		if (models == null) {
			JOptionPane.showMessageDialog(parent,
					Messages.getString("Error.read"), Messages
							.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return new ViewLayout(models);
	}
}
