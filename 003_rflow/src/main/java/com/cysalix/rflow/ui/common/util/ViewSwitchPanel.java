/*
 * Shows one of several Views at a time, with a row of radio buttons to switch between them and a
 * right-aligned strip of icon-only tool buttons. Buttons and views are appended in the same order,
 * so a button's index in the group is the index of its view. That index maps the selection back to
 * a view when itemStateChanged swaps it into the SwitchPanel and notifies the registered
 * ChangeListeners.
 */
package com.cysalix.rflow.ui.common.util;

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
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ViewSwitchPanel extends View implements ItemListener {
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
	private JPanel toolPanel = new JPanel();
	private SwitchPanel switchPanel = new SwitchPanel();
	private ButtonGroup buttonGroup = new ButtonGroup();
	private List<View> views = new ArrayList<View>();
	
	public ViewSwitchPanel() {
		setLayout(new BorderLayout());
		JPanel northPanel = new JPanel(new MigLayout("insets 0, fill"));
		northPanel.add(buttonPanel, "growx");
		northPanel.add(toolPanel, "alignx right");
		add(northPanel, BorderLayout.NORTH);
		add(switchPanel, BorderLayout.CENTER);
	}
	
	/**
	 * The button shows only the action's small icon, with the action name as its tooltip, and is
	 * drawn without border or fill.
	 */
	public void addToToolBar(Action action) {
		JButton button = new JButton(action);
		button.setHideActionText(true);
		String s = (String) action.getValue(Action.NAME);
		if(s != null)
			button.setToolTipText(s);
		button.setIcon((Icon) action.getValue(Action.SMALL_ICON));
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(null);
		toolPanel.add(button);
	}
	
	/**
	 * The first view added is shown at once, even though no button is selected yet. The button row
	 * is hidden while there is only one view.
	 */
	public void addView(View view) {
		JRadioButton button = new JRadioButton(view.getTitle());
		button.addItemListener(this);
		button.setFocusable(false);
		buttonPanel.add(button);
		buttonGroup.add(button);
		if(views.isEmpty())
			switchPanel.set(view);
		views.add(view);
		buttonPanel.setVisible(views.size() > 1);
		view.loadView();
	}
	
	/**
	 * A new ButtonGroup is created instead of removing the old buttons from it one by one. Every
	 * view is unloaded and the tool buttons are dropped as well.
	 */
	public void unloadAllView() {
		buttonPanel.removeAll();
		buttonGroup = new ButtonGroup();
		
		switchPanel.set(null);
		for(View view : views) {
			view.unloadView();
		}
		views.clear();
		
		toolPanel.removeAll();
		revalidate();
		repaint();
	}
	
	public List<View> getViews() {
		return views;
	}
	
	public int getViewCount() {
		return views.size();
	}
	
	public int indexOfViewClass(Class<? extends View> viewClass) {
		for (int i=0; i<views.size(); ++i) {
			if (views.get(i).getClass().equals(viewClass))
				return i;
		}
		return -1;
	}
	
    public int getSelectedIndex() {
    	return UIUtility.getSelectedButtonIndex(buttonGroup);
    }
    
    public void setSelectedIndex(int index) {
    	UIUtility.setSelectedButtonIndex(buttonGroup, index);
    }
	
	public Component getSelectedComponent() {
    	int index = getSelectedIndex();
    	return index < 0 ? null : views.get(index);
    }

	public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    public ChangeListener[] getChangeListeners() {
        return listenerList.getListeners(ChangeListener.class);
    }

    /**
     * Created on the first notification and reused for all later ones, since its only state is the
     * source.
     */
    private ChangeEvent changeEvent;
	
	/**
	 * Only the SELECTED half of a radio switch acts, so one click triggers one update.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {
			Component c = getSelectedComponent();
			switchPanel.set(c);

			Object[] listeners = listenerList.getListenerList();
			// The inherited listener list stores pairs of class and listener, so it is walked
			// backward in steps of two.
			for (int i = listeners.length-2; i>=0; i-=2) {
	            if (listeners[i]==ChangeListener.class) {
	                if (changeEvent == null) {
	                    changeEvent = new ChangeEvent(this);
	                }
	                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
	            }
	        }
		}
	}
}
