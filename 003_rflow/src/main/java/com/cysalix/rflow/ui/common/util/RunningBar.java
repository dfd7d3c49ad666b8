/*
 * Shows an indeterminate progress bar only while a SwingWorker it listens to is running. It is
 * registered as a property change listener, shows the bar when the worker's "state" becomes
 * STARTED, and hides it again at DONE.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.util.UIUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * 実行中であることを示すプログレスバーを表す。
 */

@SuppressWarnings("serial")
public class RunningBar extends JPanel
	implements PropertyChangeListener {

	private JProgressBar progressBar;

	/**
	 * インスタンスを作成する。
	 */
	public RunningBar() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		// Hidden from the start, so the panel shows nothing until a worker reports STARTED.
		progressBar.setVisible(false);
		add(progressBar);
		// 高さを狭める。
		UIUtility.setHeight(30, progressBar, this);
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Only "state" events are handled; other properties a SwingWorker fires, such as
		// "progress", are ignored.
		if ("state".equals(event.getPropertyName())) {
			if (event.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
				progressBar.setVisible(true);
			} else if (event.getNewValue().equals(SwingWorker.StateValue.DONE)) {
				progressBar.setVisible(false);
			}
		}
	}

}
