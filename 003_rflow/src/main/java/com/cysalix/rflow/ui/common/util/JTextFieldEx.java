/*
 * A text field that can paint a grey hint message while its document is empty and a small "x"
 * clear button inside its right edge while the document has text. Painting runs super first and
 * then draws both overlays on top. The button's rectangle is computed by clearButtonArea from the
 * current size, and both the painter and the mouse handler use it, so the drawn button and its
 * clickable area stay the same. Releasing the mouse inside that area empties the text, and moving
 * the mouse over it switches the cursor.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.util.SwingUtils;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.apache.commons.lang3.StringUtils;
import org.pushingpixels.lafwidget.utils.RenderingUtils;

/**
 * <pre>
 * 빈입력메시지 및 클리어버튼 기능이 추가된 텍스트 필드
 *   1. 빈 입력 메시지가 제공되면 필드가 빈 값일 때 메시지를 문서위에 표시
 * 	 2. 클리어버튼은 문서에 값이 있을 때 작은 바 "x" 버튼을 문서의 내부에 표시하며 
 * 		이 버튼을 누르면 문서를 클리어함 
 * </pre>
 */
public class JTextFieldEx extends JTextField {
    
    private static final Logger LOGGER = Logger.getLogger(JTextFieldEx.class.getName());

	private String emptyMessage;
	private Color emptyMessageColor = Color.GRAY;
	
	private boolean clearButtonEnabled;
	private int buttonSize = 10;

	public JTextFieldEx() {
		this("");
	}

	public JTextFieldEx(String text) {
		super(text);

		SwingUtils.setDefaultTextComponentOption(this);
		
		MouseHandler mouseHandler = new MouseHandler();
		this.addMouseListener(mouseHandler);
		this.addMouseMotionListener(mouseHandler);
	}

	public void setEmptyMessage(String text) {
		this.emptyMessage = text;
		// The preferred width includes the message width, so the parent must lay out again.
		this.revalidate();	// width 변경됨
		this.repaint();
	}

	public String getEmptyMessage() {
		return this.emptyMessage;
	}

	public void setEmptyMessageColor(Color color) {
		this.emptyMessageColor = color;
		this.repaint();
	}

	public Color getEmptyMessageColor() {
		return this.emptyMessageColor;
	}

	public void setClearButtonEnabled(boolean flag) {
		this.clearButtonEnabled = flag;
		if (flag) {
			// 5 + 10 + 8 = 23 pixels: 8 is the button's gap from the right edge, 10 is its size
			// and 5 is the extra background strip painted to the left of it.
			int right = 5 + this.buttonSize + 8;
			this.setMargin(new Insets(0, 0, 0, right));
		} else {
			this.setMargin(new Insets(0, 0, 0, 0));
		}
	}

	public boolean isClearButtonEnabled() {
		return this.clearButtonEnabled;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// An explicitly set preferred size is returned unchanged.
		if (this.isPreferredSizeSet()) {
			return size;
		}

		// preferred width 보정
		size.width += 10;
		// Example: base width 100 becomes 110, and with an empty document and a 60-pixel message
		// it becomes 170.
		if (getDocument().getLength() > 0 || StringUtils.isEmpty(this.emptyMessage)) {
			return size;
		}

		// 빈 메시지 폭 반영
		FontMetrics fm = this.getFontMetrics(this.getFont());
		int w = SwingUtilities.computeStringWidth(fm, this.emptyMessage);
		size.width += w;

		return size;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		this.paintEmptyMessage(g);
		this.paintClearButton(g);
	}

	private void paintEmptyMessage(Graphics g) {
		if (getDocument().getLength() > 0 || StringUtils.isEmpty(this.emptyMessage)) {
			return;
		}

		// A copy of the graphics object keeps the color and hint changes away from the caller's
		// graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		RenderingUtils.installDesktopHints(g2, this);

		Rectangle r;
		TextUI mapper = this.getUI();
		try {
			// Offset 0 gives the x coordinate where text would start, so the hint lines up with
			// typed text and respects insets and margin.
			r = mapper.modelToView(this, 0, Position.Bias.Backward);
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return;
		}

		g2.setColor(this.emptyMessageColor);
		UIUtility.drawStringCenterY(g2, this, this.emptyMessage, r.x);
		g2.dispose();
	}

	/**
	 * 문서 우측에 "x" 모양 클리어버튼 표시
	 */
	private void paintClearButton(Graphics g) {
		if (!isClearButtonEnabled() || getDocument().getLength() == 0) {
			return;
		}

		// Returns null while the pointer is outside the field, which selects the lighter,
		// non-hover color.
		Point pos = this.getMousePosition();
		int gap = 2;

		// 표시위치 및 영역
		Rectangle r = clearButtonArea();

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(getBackground());
		// Clears the strip from 5 pixels left of the button to the right edge, so text running
		// under the button is hidden.
		g2.fillRect(r.x - 5, 0, getWidth() - r.x, this.getHeight());

		g2.setStroke(new BasicStroke(2));	// 선굵기 설정
		g2.setColor(pos != null && r.contains(pos) ? Color.GRAY : Color.LIGHT_GRAY);
		// The two diagonals are inset by the gap: with a button at (x, y) the lines run from x+2
		// to x+8.
		g2.drawLine(r.x + gap, r.y + gap, r.x + this.buttonSize - gap, r.y + this.buttonSize - gap);
		g2.drawLine(r.x + gap, r.y + this.buttonSize - gap, r.x + this.buttonSize - gap, r.y + gap);
		g2.dispose();

	}

	/**
	 * @return 클리어버튼 영역
	 */
	private Rectangle clearButtonArea() {
		// Example: a 200x24 field gives x = 200 - 8 - 10 = 182 and y = 12 - 5 = 7.
		int x = getSize().width - 8 - this.buttonSize;
		int y = getSize().height/2 - this.buttonSize/2;
		return new Rectangle(x, y, this.buttonSize, this.buttonSize);
	}
	
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			if (!isClearButtonEnabled()) {
				return;
			}

			if (JTextFieldEx.this.clearButtonArea().contains(e.getPoint())) {
				// Emptying the document also hides the button on the next paint.
				setText("");
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if (!isClearButtonEnabled()) {
				return;
			}
			
			Cursor c;
			// 클리어버튼 영역에서는 기본 커서, 그 외에는 텍스트 커서
			if (JTextFieldEx.this.clearButtonArea().contains(e.getPoint())) {
				c = Cursor.getDefaultCursor();
			} else {
				c = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			}

			// 커서 타입이 바뀌었다면 적용
			if (getCursor() != c) {
				setCursor(c);
				// The repaint updates the hover color of the "x".
				JTextFieldEx.this.repaint();
			}
		}
		
	}
}
