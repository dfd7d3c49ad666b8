/*
 * Builds a panel with a header row, made of a title component followed by an etched line that
 * fills the rest of the width, above a content area. Both the title and the content can be
 * replaced later through SwitchPanel holders.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TitledPanel extends JPanel {
	private SwitchPanel titleComponentPanel;
	private SwitchPanel contentPanel;
	
	public TitledPanel(String title) {
		this(title, null);
	}
	
	public TitledPanel(String title, Component content) {
		super(new BorderLayout());
		JLabel titleLabel = new JLabel(title);
		titleComponentPanel = new SwitchPanel();
		setTitleComponent(titleLabel);
		Font font = titleLabel.getFont();
		// The font is changed after setTitleComponent, on the same label object, so the installed
		// label becomes bold and 3 points larger.
		titleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()+3));
		EtchedLine etchedLine = new EtchedLine();
		JPanel titlePanel = new JPanel();
		// The title takes its natural width, and the second column grows so the etched line fills
		// the rest.
		titlePanel.setLayout(new MigLayout("fillx, insets 0", "[][grow]"));
		titlePanel.add(titleComponentPanel);
		titlePanel.add(etchedLine, "grow");
		contentPanel = new SwitchPanel();
		setContent(content);
		add(titlePanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
	}
	
	public void setTitleComponent(Component c) {
		titleComponentPanel.set(c);
	}
	
	public void setContent(Component c) {
		contentPanel.set(c);
	}
}
