/*
 * Adds an HTML description panel docked to the east side of a combo box popup, showing the
 * description of the list item currently selected. The constructor hooks the popup-visibility
 * listener and a list selection listener and installs a rollover selection handler on the list.
 * Every description change goes through a single non-repeating 80 ms timer, so bursts of selection
 * changes end in one render of the last choice. When the popup is not a JPopupMenu, no pane is
 * created and both listeners do nothing.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.ui.common.component.ListRollOverSelectionHandler;
import com.cysalix.rflow.ui.util.SubstanceUIUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.HtmlUtil;

/**
 * コンボボックスの説明をサポートするクラス。
 *
 */
public class ComboBoxDescriptionSupport implements PopupMenuListener, ListSelectionListener {

	private JComboBox<Choice> combobox;
	/**
	 * Null when the popup is not a JPopupMenu; every listener checks this before use.
	 */
	private DescriptionPane descriptionPane;

	/**
	 * コンストラクタ。
	 *
	 * @param combobox コンボボックス
	 */
	public ComboBoxDescriptionSupport(JComboBox<Choice> combobox) {
		this.combobox = combobox;
		// ポップアップのリスナーを設定
		combobox.addPopupMenuListener(this);

		// ポップアップの設定
		ComboPopup comboPopup = SubstanceUIUtility.getComboPopup(combobox);
		if (comboPopup instanceof JPopupMenu) {
			((JPopupMenu)comboPopup).putClientProperty("SubstanceComboPopup.MIN_HEIGHT_PROPERTY", new Integer(200));
			((JPopupMenu)comboPopup).setLayout(new MigLayout(new LC().insetsAll("0").fill().flowY()));
			descriptionPane = new DescriptionPane();
			JScrollPane scrollPane = new JScrollPane(descriptionPane);
			scrollPane.setBorder(null);
			scrollPane.setViewportBorder(null);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			((JPopupMenu)comboPopup).add(scrollPane, "dock east, w 500, h 200");

			// 詳細説明更新用ハンドラ
			JList<?> list = SubstanceUIUtility.getComboList(combobox);
			// The list selection drives the description.
			list.addListSelectionListener(this);
			new ListRollOverSelectionHandler().install(list);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		Object selectValue = ((JList<?>) event.getSource()).getSelectedValue();
		// Only Choice values update the pane, and only while the combo is on screen.
		if (selectValue instanceof Choice && combobox.isShowing() && descriptionPane != null) {
			descriptionPane.setDescription((Choice) selectValue);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		if (descriptionPane != null) {
			ComboPopup comboPopup = SubstanceUIUtility.getComboPopup(combobox);
			if (comboPopup != null) {
				// When the popup opens, the pane shows the current selection's description; a null
				// selection shows an empty page.
				Object selected = comboPopup.getList().getSelectedValue();
				descriptionPane.setDescription((Choice) selected);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {}

	/**
	 * コンボボックスの説明ペイン。
	 */
	private static class DescriptionPane extends JEditorPane {
		private Timer timer;
		private SetDescriptionAction	action;

		/**
		 * コンストラクタ。
		 */
		public DescriptionPane() {
			// HTML content type so a choice's description can carry markup.
			super("text/html", "<html></html>");
			setEditable(false);
			setFocusable(false);
			// Read-only and unfocusable, yet text selection stays visible.
			getCaret().setSelectionVisible(true);
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			// Set colors and fonts to match the look and feel
			Color fg = UIManager.getColor("Label.foreground");
			if (fg == null) {
				fg = SystemColor.textText;
			}
			setForeground(fg);
			Font font = UIManager.getFont("Label.font");
			if (font == null) {
				font = new Font("SansSerif", Font.PLAIN, 12);
			}
			HTMLDocument doc = (HTMLDocument)getDocument();
			StyleSheet css = doc.getStyleSheet();
			// The body style copies the look-and-feel label font and color, falling back to
			// SansSerif 12 and the system text color.
			css.addRule("body { font-family: " + font.getFamily() + "; "
					+ "font-size: " + font.getSize() + "pt; "
					+ "color: " + HtmlUtil.getHexString(fg) + "; }");

			action = new SetDescriptionAction();
			timer = new Timer(80, action);
			timer.setRepeats(false);
		}

		/**
		 * 説明を設定する。
		 *
		 * @param choice 選択肢
		 */
		public void setDescription(Choice choice) {
			// Restarting the timer postpones rendering: three calls within 50 ms produce a single
			// render 80 ms after the last one, showing the last choice.
			timer.stop();
			action.setChoice(choice);
			timer.start();
		}

		/**
		 * 説明セットアクション。
		 */
		private class SetDescriptionAction implements ActionListener {

			private Choice choice;
			private String description;

			/**
			 * 説明を表示する選択肢を設定する。
			 *
			 * @param choice 選択肢
			 */
			public void setChoice(Choice choice) {
				this.choice = choice;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent event) {
				String content = choice == null ? null : choice.getDescription();
				// A reference comparison skips setText when the same String object was rendered
				// last time; null or empty content becomes an empty HTML page.
				if (content != description) {
					if (content == null || content.isEmpty()) {
						content = "<html></html>";
					}
					setText(content);
				}
				description = content;
				// Scrolls the new description back to the top.
				setCaretPosition(0);
				// Choices that implement DescriptionListener are told once their description has
				// been set, and receive the pane.
				if (choice instanceof DescriptionListener) {
					((DescriptionListener) choice).descriptionDidSet(DescriptionPane.this);
				}
			}
		}
	}
}
