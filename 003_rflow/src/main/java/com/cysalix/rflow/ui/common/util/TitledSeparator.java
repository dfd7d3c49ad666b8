/*
 * Shows a blue label followed by a horizontal separator that stretches across the remaining width.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class TitledSeparator extends JPanel {
	public TitledSeparator(String title) {
		JLabel jl = new JLabel(title);
		jl.setForeground(Color.BLUE);
		setLayout(new MigLayout("insets 0, fill", "[][grow]"));
		add(jl);
		add(new JSeparator(SwingConstants.HORIZONTAL), "growx");
	}
}
