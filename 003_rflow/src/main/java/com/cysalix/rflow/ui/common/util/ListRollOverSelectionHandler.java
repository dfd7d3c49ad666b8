package com.cysalix.rflow.ui.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;

/**
 * <pre>
 * 마우스 롤오버에 의한 리스트 아이템 선택 핸들러
 * 
 *  * 리스트 컴포넌트에 선언됨.
 * 		JList list = new JList();
 * 		...
 * 		ListRollOverSelectionHandler handler = new ListRollOverSelectionHandler();
 * 		handler.install(list);
 * 		...
 * </pre>
 */
public class ListRollOverSelectionHandler implements MouseInputListener, ActionListener,
ListSelectionListener {

	/** 지연타이머 */
	private Timer timer;
	/** 리스트컴포넌트 */
	private JList list;
	/** 선택될 인덱스 */
	private int targetIndex = -1;

	/**
	 * 생성자
	 */
	public ListRollOverSelectionHandler() {
		// 0.2초를 지연
		timer = new Timer(200, this);
		// Single-shot timer, so one selection happens per pause, 200 ms after the last index
		// change.
		timer.setRepeats(false);
	}

	/**
	 * 리스트에 적용
	 * @param list 인스톨 대상 리스트컴포넌트
	 */
	public void install(JList list) {
		this.list = list;
		list.addMouseListener(this);
		list.addMouseMotionListener(this);
		list.addListSelectionListener(this);
	}

	/**
	 * 적용된 리스너 제거
	 */
	public void uninstall() {
		if (this.list != null) {
			this.list.removeMouseListener(this);
			this.list.removeMouseMotionListener(this);
			this.list.removeListSelectionListener(this);
		}
		this.timer.stop();
		this.targetIndex = -1;
		this.list = null;
	}

	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * move 즉시 인덱스를 추적하고 0.2초 지연 후에 선택 이행
	 */
	public void mouseMoved(MouseEvent e) {
		// Returns -1 for an empty list. A point below the last item can still map to the nearest
		// index.
		int i = this.list.locationToIndex(e.getPoint());
		if (i < 0) {
			return;
		}
		// Moving within the same item does not restart the delay, but moving to another item
		// restarts the full 200 ms.
		if (i != this.targetIndex) {
			this.targetIndex = i;
			this.timer.stop();
			this.timer.start();
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * 마우스영역 벗어날 경우 즉시 중지
	 */
	public void mouseExited(MouseEvent e) {
		this.timer.stop();
		// Resetting to -1 makes a timer that is already firing do nothing.
		this.targetIndex = -1;
	}

	public void actionPerformed(ActionEvent e) {
		if (this.targetIndex >=0) {
			this.list.setSelectedIndex(this.targetIndex);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		// Keeps the target in step with selections made by other means, so hovering over the
		// already selected item does not start the timer.
		this.targetIndex = this.list.getSelectedIndex();
	}

}
