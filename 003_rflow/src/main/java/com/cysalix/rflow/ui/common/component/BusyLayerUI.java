/*
 * Draws a Swing JLayer busy overlay made of a tinted veil and a ring of twelve dots that spin
 * while running. start begins the spin now or after a delay, a Swing Timer advances the ring, and
 * stop ends it. The timer and stop both fire a "repaint" property change, which
 * applyPropertyChange turns into a layer repaint. running and waiting are shared between the
 * caller thread and the delay thread under this object's lock.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.common.util.ThreadUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.Timer;
import javax.swing.plaf.LayerUI;

/**
 * ビジー中表示用LayerUI。上にかぶせる透かし＆ぐるぐる表示。
 */
public class BusyLayerUI<V extends Component> extends LayerUI<V> implements ActionListener {

	/** 描画更新タイマ */
	private Timer timer;

	/** 半径 */
	private int radius = 20;

	/** 点の大きさ */
	private int point  = 8;

	/** 回転してるかどうか */
	private boolean running = false;

	/** 開始待ち中かどうか */
	private boolean waiting = false;

	/** 背景色 */
	private Color background = new Color(0, 0, 0, 12);

	/** 表示位置の現在角度 */
	private int rotateCount = 0;

	/** viewの表示を隠すかどうか */
	private boolean viewHidden;


	/**
	 * 背景色を指定。
	 * @param background 背景色
	 */
	public void setBackground(Color background) {
		this.background = background;
	}

	/**
	 * 回転開始。
	 */
	public void start() {
		start(0);
	}

	/**
	 * 回転開始。
	 * @param delay 表示開始までの遅延時間(ms)。0: 遅延なし。
	 */
	public synchronized void start(int delay) {
		// Calling start again while already spinning does nothing.
		if (running) return;
		waiting = true;
		// The timer is created once and reused. An 83 ms tick over twelve positions gives roughly
		// one turn per second.
		if (timer == null) timer = new Timer(83, this);
		if (delay > 0) {
			// The delay runs on a background thread. If stop clears waiting first, the timer is
			// never started, so short busy periods show nothing.
			ThreadUtility.execute(() -> {
				try {
					Thread.sleep(delay);
				} catch (Exception ex) { }
				synchronized (BusyLayerUI.this) {
					if (waiting) {
						running = true;
						timer.start();
					}
				}
			});
		} else {
			running = true;
			timer.start();
		}
	}

	/**
	 * 回転停止。
	 */
	public synchronized void stop() {
		running = waiting = false;
		// running and waiting are cleared even if the timer never started, which cancels any
		// pending delayed start.
		if (timer == null || !timer.isRunning()) return;
		timer.stop();
		firePropertyChange("repaint", 0, 1);
	}

	/**
	 * <code>setVisible(false)</code>で画面を隠すようにする。
	 * ビジー中は画面が見えなくともよい場合に使用する。
	 * @param hide trueの場合はvisible=falseで呼ぶ
	 */
	public void setViewHidden(boolean hide) {
		this.viewHidden = hide;
	}

	/**
	 * <code>setViewHidden</code>の指定値を返す。
	 */
	public boolean isViweHidden() {
		return viewHidden;
	}

	@Override
	public void paint(Graphics g, JComponent c) {

		// The wrapped view is skipped only while spinning with viewHidden set. Otherwise it is
		// painted under the overlay.
		if (!running || !viewHidden) super.paint(g, c);
		if (!running) return;

		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension size = c.getSize();

		if (background != null) {
			g2.setColor(background);
			g2.fillRect(0, 0, size.width, size.height);
		}

		for (int i = 0; i < 12; i++) {
			// Adding rotateCount shifts which slot gets which alpha, so the faint-to-dark gradient
			// appears to rotate.
			double angle = (2 * Math.PI) * (i + rotateCount) / 12;
			int x = (int)(Math.cos(angle) * (radius) + 0.5) + size.width  / 2;
			int y = (int)(Math.sin(angle) * (radius) + 0.5) + size.height / 2;
			// This reduces to 128 * i / 12, giving alpha 0 for i = 0 up to 117 for i = 11.
			int alpha = 255 * 0x80 * i / (0xFF * 12);
			g2.setColor(new Color(0, 0, 0, alpha));
			g2.fillOval(x - point / 2, y - point / 2, point, point);
		}
		g2.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (running) {
			rotateCount++;
			// Keeps rotateCount in the range 0 to 11, matching the twelve dot slots.
			if (rotateCount > 11) rotateCount = 0;
			firePropertyChange("repaint", 0, 1);
		}

	}


	@Override
	public void applyPropertyChange(PropertyChangeEvent pce,
		JLayer<? extends V> l) {
		l.repaint();
	}


	/**
	 * LayerからBusyLayerUIを取得。
	 */
	public static BusyLayerUI<?> get(JLayer<?> layer) {
		// Throws ClassCastException if the layer's UI is not a BusyLayerUI.
		return (BusyLayerUI<?>)layer.getUI();
	}
}
