/*
 * Wraps a Swing Popup holding a scrolling JList of candidate strings at a fixed screen position.
 * SupportControl creates it, refills it through setListModel, steps the selection with
 * selectPrevious and selectNext, and reads getSelected on acceptance. Under Swing's Popup contract
 * a hidden Popup should not be shown again, and SupportControl drops each instance after hide.
 */
package com.cysalix.rflow.tool;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * 入力補助用ポップアップを実現するクラス。
 *
 */
public class SupportPopup {

    private Popup popup;
    private JList list=new JList();

    private JScrollPane scrollPane;


    public SupportPopup(Component owner,int x,int y,Dimension size) {
        scrollPane=new JScrollPane(list);
        scrollPane.setPreferredSize(size);
        // The position is in screen coordinates, and the owner passed in is the text component.
        popup=PopupFactory.getSharedInstance().getPopup(owner,scrollPane, x, y);
    }

    JList getList(){
        return list;
    }

    public void setListModel(String[] supportList){
        list.setModel(new SimpleListModel(supportList));
    }


    /**
     * Stops at the first row; with no selection, getSelectedIndex is -1, so the target is -2 and
     * nothing changes.
     */
    public void selectPrevious(){
        int select=list.getSelectedIndex()-1;
        if(select>-1){
            list.setSelectedIndex(select);
            list.ensureIndexIsVisible(select);
        }
    }

    public boolean isSelectionEmpty(){
        return list.isSelectionEmpty();
    }

    public String getSelected(){
        return list.getSelectedValue().toString();
    }

    /**
     * With no selection the target becomes 0, so the first Down selects the first row; it stops at
     * the last row.
     */
    public void selectNext(){
        int select=list.getSelectedIndex()+1;
        if(select<list.getModel().getSize()){
            list.setSelectedIndex(select);
            list.ensureIndexIsVisible(select);
        }
    }

    public void hide(){
        popup.hide();
    }

    public void show(){
        popup.show();
    }


    /**
     * Wraps the given array as the list contents; a new model is set for every update rather than
     * firing change events.
     */
    private static class SimpleListModel extends AbstractListModel{

        private String[] elements;
        SimpleListModel(String[] elements){
            this.elements=elements;
        }

        @Override
        public Object getElementAt(int index) {
            return elements[index];
        }

        @Override
        public int getSize() {

            return elements.length;
        }

    }


}
