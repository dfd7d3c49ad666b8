/*
 * Shows several panels as cards with a row of radio buttons above them, one per card. Each card is
 * registered under its title, which is also the button label. Selecting a button looks up the
 * title by the button's position and shows that card.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * カード（複数パネル）の切り替えサポートパネル。
 * タイトルをラジオボタンに表示し、ラジオボタンでカードを切り替える。
 */
public class CardSwitchPanel extends JPanel implements ItemListener {

	/** ボタンパネル */
	private JPanel buttonPanel;

	/** カードパネル */
	private CardLayoutPanel cardPanel;

	/** ラジオボタングループ */
	private ButtonGroup buttonGroup;

	/** タイトル（識別子）リスト */
	private List<String> titles;

	/**
	 * コンストラクタ。
	 */
	public CardSwitchPanel() {
		titles = new ArrayList<String>();
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		cardPanel = new CardLayoutPanel();
		buttonGroup = new ButtonGroup();
		this.setLayout(new BorderLayout());
		this.add(cardPanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.NORTH);
	}

	/**
	 * パネルを追加。
	 * @param component パネル（カード）Component
	 * @param title タイトル(=識別子)
	 */
	public void addPanel(Component component, String title) {
		// Titles, cards and buttons are appended together, so a title's position in the list
		// matches its button's order in the group.
		titles.add(title);
		cardPanel.add(component, title);
		JRadioButton button = new JRadioButton(title);
		// Only the first button added starts selected. Its listener is attached afterwards, so no
		// event fires, and CardLayout already shows the first card.
		button.setSelected(buttonGroup.getButtonCount() == 0);
		button.addItemListener(this);
		buttonPanel.add(button);
		buttonGroup.add(button);
	}

	/**
	 * 選択されているタイトル＝識別子を取得。
	 * @return 選択中タイトル、選択ボタンがない場合はnull
	 */
	public String getSelectedTitle() {
		int index = UIUtility.getSelectedButtonIndex(buttonGroup);
		// Any index outside the title list is reported as no selection.
		if (index < 0 || index >= titles.size()) return null;
		return titles.get(index);
	}

	public void itemStateChanged(ItemEvent ev) {
		// A switch fires both DESELECTED and SELECTED events. Only the latter is handled, so the
		// card changes once.
		if (ev.getStateChange() != ItemEvent.SELECTED) return;
		if (titles.size() == 0) return;
		String title = getSelectedTitle();
		// Falls back to the first card when no title can be resolved.
		if (title == null) title = titles.get(0);
		cardPanel.show(title);
	}
}
