/*
 * Hosts several views behind a header holding an optional toolbar and a row of radio buttons, and
 * shows one view at a time in a SwitchPanel. addView appends a radio button and a view together,
 * so button i in buttonGroup corresponds to views.get(i); getSelectedComponent relies on that
 * shared index. When a radio button becomes selected, itemStateChanged finds the matching view,
 * puts it in the switch panel and then notifies the registered ChangeListeners. unloadAllView
 * resets the button group, the view list and the toolbar so views can be added again.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * ツールバーとRadioToggleタブで切り替え可能なパネルクラス.
 *
 */
public class ViewSwitchPanel extends View implements ItemListener {
    /** タブを表示するパネル */
    private JPanel buttonPanel;

    /** ツールボタンを表示するパネル */
    private JToolBar toolPanel;

    /** 各種Viewを直接表示するパネル */
    private SwitchPanel switchPanel;

    /**
     * 隠蔽されたviewを表示するradioグループ.およびそのモデル.indexはタブと対応
     */
    private ButtonGroup buttonGroup;

    /** このパネルに登録したView */
    private List<View> views;

    /** 切り替わる場合に発火させるイベント */
    private ChangeEvent changeEvent;

    /**
     * constructor.
     */
    public ViewSwitchPanel() {
        super();

        this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        this.toolPanel = new JToolBar();
        this.toolPanel.setFloatable(false);
        // The toolbar stays hidden until the first action is added, and with hidemode 3 it takes
        // no header space meanwhile.
        this.toolPanel.setVisible(false);

        this.switchPanel = new SwitchPanel();
        this.buttonGroup = new ButtonGroup();
        this.views = new ArrayList<>();

        this.setLayout(new BorderLayout());

        // hidemode 3 lets hidden components take no space; the first column holds the toolbar at
        // its own width and the second grows to hold the radio buttons.
        JPanel headerPanel = new JPanel(new MigLayout("insets 0, fill, hidemode 3, gapx 0", "[][grow]"));
        headerPanel.add(this.toolPanel);
        headerPanel.add(this.buttonPanel, "alignx left, growx");
        this.add(headerPanel, BorderLayout.NORTH);
        this.add(this.switchPanel, BorderLayout.CENTER);
    }

    public void addToToolBar(Action action) {
        this.addToToolBar(action, true);
    }

    public void addToToolBar(Action action, boolean hideText) {
        JButton button = new JButton(action);
        // With the default hideText of true only the icon shows, so the next lines move the action
        // name into the tooltip; a null name leaves no tooltip.
        button.setHideActionText(hideText);
        String name = (String) action.getValue(Action.NAME);
        if (name != null && hideText) {
            button.setToolTipText(name);
        }
        // Not focusable, so clicking a tool button does not take focus away from the shown view.
        button.setFocusable(false);
        this.toolPanel.add(button);
        this.toolPanel.setVisible(true);
    }

    /**
     * タブに各種viewを追加する.
     *
     * @param view 登録する画面
     */
    public void addView(View view) {
        JRadioButton radioButton = new JRadioButton(view.getTitle());
        radioButton.addItemListener(this);
        radioButton.setFocusable(false);
        this.buttonPanel.add(radioButton);
        this.buttonGroup.add(radioButton);

        // The first view is shown at once, but its radio button is not selected here, so no
        // ItemEvent fires and no ChangeListener hears about this first view.
        if (this.views.isEmpty()) {
            this.switchPanel.set(view);
        }
        this.views.add(view);
        // The tab row appears only once there is a choice, e.g. it becomes visible when the second
        // view is added and size reaches 2.
        this.buttonPanel.setVisible(this.views.size() > 1);
        view.loadView();
    }

    /**
     * すべてのviewをアンロードする(メモリ開放用).
     */
    public void unloadAllView() {
        this.buttonPanel.removeAll();
        // A fresh group together with removeAll above drops the old buttons and their exclusive
        // selection, keeping group indexes aligned with the emptied views list.
        this.buttonGroup = new ButtonGroup();
        // The shown view is cleared before the views are unloaded, so no unloaded view stays on
        // screen.
        this.switchPanel.set(null);
        for (View view : this.views) {
            view.unloadView();
        }
        this.views.clear();
        this.toolPanel.removeAll();
        this.revalidate();
        this.repaint();
    }

    /**
     * 登録された各種Viewを取得する.
     *
     * @return 登録Viewのリスト
     */
    public List<View> getViews() {
        return this.views;
    }

    /**
     * 登録されたview数を返す.
     *
     * @return 登録されたviewの数
     */
    public int getViewCount() {
        return this.views.size();
    }

    /**
     * 指定されたviewタイプのindexを返す.
     *
     * @param viewType 指定するviewタイプ
     * @return 指定されたviewタイプを所有するindex
     */
    public int indexOfViewClass(Class<? extends View> viewType) {
        for (int i = 0; i < this.views.size(); i++) {
            // Compares exact classes, so a subclass of viewType does not match; the first match
            // wins and -1 means none.
            if (this.views.get(i).getClass().equals(viewType)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 選択されたindexを返す.
     *
     * @return 選択されたindex
     */
    public int getSelectedIndex() {
        return UIUtility.getSelectedButtonIndex(this.buttonGroup);
    }

    /**
     * 選択するindexを設定する.
     *
     * @param index 選択するindex
     */
    public void setSelectedIndex(int index) {
        UIUtility.setSelectedButtonIndex(this.buttonGroup, index);
    }

    /**
     * 選択しているviewを返す.
     *
     * @return 選択しているtabに連動するview
     */
    public Component getSelectedComponent() {
        int selectedIndex = this.getSelectedIndex();
        // A negative index is treated as no selection and yields null instead of an out-of-range
        // get.
        if (selectedIndex < 0) {
            return null;
        }
        return this.views.get(selectedIndex);
    }

    /**
     *  イベントリスナーを追加する.
     *
     * @param l 追加するリスナー
     */
    public void addChangeListener(ChangeListener l) {
        this.listenerList.add(ChangeListener.class, l);
    }

    /**
     * イベントリスナーを消去する.
     *
     * @param l 削除するリスナー
     */
    public void removeChangeListener(ChangeListener l) {
        this.listenerList.remove(ChangeListener.class, l);
    }

    /**
     * ChangeListenerの取得.
     *
     * @return  当該クラスに付けられたリスナーの配列
     */
    public ChangeListener[] getChangeListeners() {
        return this.listenerList.getListeners(ChangeListener.class);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Switching also deselects the previous button, which sends its own ItemEvent; handling
        // only SELECTED makes each switch run once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            Component c = this.getSelectedComponent();
            this.switchPanel.set(c);

            Object[] listeners = this.listenerList.getListenerList();
            // The listener array alternates class and listener, so stepping back by two from
            // length-2 visits each class entry and notifies the most recently added listener
            // first.
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==ChangeListener.class) {
                    // One ChangeEvent with this panel as source is created on first need and
                    // reused for every notification, since it carries nothing but its source.
                    if (this.changeEvent == null) {
                        this.changeEvent = new ChangeEvent(this);
                    }
                    ((ChangeListener) listeners[i+1]).stateChanged(this.changeEvent);
                }
            }
        }
    }
}
