/*
 * Reaches inside Substance look-and-feel combo boxes to get the popup, its list, or the arrow
 * button. Each method returns null when the combo box uses another UI.
 */
package com.cysalix.rflow.ui.util;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

import org.pushingpixels.substance.internal.ui.SubstanceComboBoxUI;

public class SubstanceUIUtility {

	public static ComboPopup getComboPopup(JComboBox<?> comboBox) {

		ComboBoxUI ui = comboBox.getUI();

		if (ui instanceof SubstanceComboBoxUI) {
			SubstanceComboBoxUI substanceComboBoxUI = (SubstanceComboBoxUI) ui;
			return substanceComboBoxUI.getPopup();
		}

		return null;
	}

	public static JList<?> getComboList(JComboBox<?> comboBox) {

		ComboPopup popup = getComboPopup(comboBox);

		if (popup == null) {
			return null;

		} else {
			return popup.getList();
		}
	}

	/**
	 * Returns the first JButton child found, and null when there is none or the UI is not
	 * Substance.
	 */
	public static JButton getComboArrowButton(JComboBox<?> comboBox) {
		ComboBoxUI ui = comboBox.getUI();

		if (ui instanceof SubstanceComboBoxUI) {
			// The UI adds its arrow button to the combo box as its only button.
			for (Component child : comboBox.getComponents()) {
				if (child instanceof JButton) {
					return (JButton) child;
				}
			}
		}

		return null;
	}
}
