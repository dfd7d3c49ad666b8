/*
 * Shows an SVG document in a Batik canvas with its own scroll bars, in one of three view modes:
 * fit the whole page, fit the panel width, or free zoom and pan. updateView builds a transform
 * that maps the document point srcPoint to the canvas point destPoint at a zoom clamped to
 * 0.01–10, and stores it in scaleTransfrom. The scroll pane sets its bars from the transformed
 * page bounds, and when a bar moves it re-applies scaleTransfrom shifted by the bar value. Wheel,
 * bracket keys and drags switch to free mode or scroll; resizes and finished document builds
 * re-run updateView.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.gvt.JGVTComponentListener;
import org.apache.batik.swing.gvt.Overlay;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;

public class SVGPanel extends JPanel implements GVTTreeBuilderListener, GVTTreeRendererListener {
    public static final int VIEW_TYPE_FREE = 0; // 拡大・縮小・移動自由
    public static final int VIEW_TYPE_ALL = 1;  // SVG全体を表示
    public static final int VIEW_TYPE_FIT_TO_WIDTH = 2;  // パネル幅にあわせる

    /**
     * Zooming with the wheel or keys sets this to VIEW_TYPE_FREE, and a double click switches
     * between ALL and FIT_TO_WIDTH.
     */
    private int viewType = VIEW_TYPE_ALL;
    private JSVGCanvas canvas;
    private SVGScrollPane scrollPane;
    /**
     * Page size in document units, placed at the origin. All fitting and the scroll range use it.
     * It stays at 504x504 until setOriginalSize is called, and nothing here reads it from the
     * loaded document.
     */
    private Dimension originalSize = new Dimension(504, 504);
    /**
     * The last transform built by updateView, without any scroll-bar offset. Scroll adjustments
     * are applied on top of it.
     */
    private AffineTransform scaleTransfrom = new AffineTransform();
    /**
     * The document point that updateView pins to destPoint on the canvas.
     */
    private Point srcPoint = new Point();
    private Point destPoint = new Point();
    private double zoom = 1.0;

    public SVGPanel() {
        canvas = new SVGCanvas();
        canvas.addGVTTreeBuilderListener(this);
        canvas.addGVTTreeRendererListener(this);
        canvas.setDoubleBufferedRendering(true);
        // Batik's built-in interactors are turned off, so panning and zooming come only from
        // MouseHandler and GDActions.
        canvas.setDisableInteractions(true);

        scrollPane = new SVGScrollPane(canvas);

        setLayout(new BorderLayout());
        add(scrollPane);

        new GDActions().installActions(canvas, false);

        MouseHandler handler = new MouseHandler();
        canvas.addMouseListener(handler);
        canvas.addMouseMotionListener(handler);
        canvas.addMouseWheelListener(handler);
        addComponentListener(new ComponentHandler());

        // The canvas usually has zero size here, so zoom becomes min(0/504, 0/504) = 0 and is
        // raised to the 0.01 floor. The first resize event then fits the page for real.
        setViewType(VIEW_TYPE_ALL);
    }

    // キャンバスを破棄する
    public void unloadPanel() {
        canvas.dispose();
    }

    public JSVGCanvas getCanvas() {
        return canvas;
    }

    public void setOriginalSize(Dimension originalSize) {
        this.originalSize = originalSize;
    }

    public Dimension getOriginalSize() {
        return originalSize;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * In free mode the current zoom, srcPoint and destPoint are kept, and updateView simply
     * re-applies them.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        switch(viewType) {
        case VIEW_TYPE_FREE:
            break;
        case VIEW_TYPE_ALL:
            canvas.resetRenderingTransform();
            break;
        case VIEW_TYPE_FIT_TO_WIDTH:
            canvas.resetRenderingTransform();
            srcPoint.setLocation(originalSize.width / 2, 0);
            destPoint.setLocation(canvas.getSize().width / 2, 0);
            break;
        }
        updateView();
    }

    /**
     * Page bounds in canvas pixels under the current rendering transform, scroll offset included.
     */
    private Rectangle getCanvasRect() {
        return canvas.getRenderingTransform().createTransformedShape(
        	new Rectangle(0, 0, originalSize.width, originalSize.height)).getBounds();
    }

    /**
     * Example: a 1008x504 canvas and a 504x504 page. ALL gives zoom min(2,1) = 1 with (252,252)
     * mapped to (504,252), so the page spans x 252..756. FIT_TO_WIDTH gives zoom 2 with (252,0)
     * mapped to (504,0), so the page spans x 0..1008 and is top-aligned.
     */
    public void updateView() {
        Dimension size = canvas.getSize();

        switch(viewType) {
        case VIEW_TYPE_FREE:
            break;
        case VIEW_TYPE_ALL:
	        zoom = Math.min(canvas.getSize().getWidth() / originalSize.getWidth(),
	                        canvas.getSize().getHeight() / originalSize.getHeight());
            srcPoint.setLocation(originalSize.width / 2,
                                 originalSize.height / 2);
            destPoint.setLocation(size.width / 2,
                                  size.height / 2);
            break;
        case VIEW_TYPE_FIT_TO_WIDTH:
	        zoom = canvas.getSize().getWidth() / originalSize.getWidth();
            srcPoint.setLocation(originalSize.width / 2, 0);
            destPoint.setLocation(size.width / 2, 0);
            break;
        }
        // The clamp also covers free-mode zooming, so repeated wheel steps stop at 10x and at 1%.
        zoom = Math.min(zoom, 10.0);
        zoom = Math.max(zoom, 0.01);

        // Applied right to left, a point p ends up at destPoint + zoom * (p - srcPoint), so
        // srcPoint lands exactly on destPoint.
        AffineTransform transform = new AffineTransform();
        transform.translate(destPoint.x, destPoint.y);
        transform.scale(zoom, zoom);
        transform.translate(-srcPoint.x, -srcPoint.y);
        scaleTransfrom = transform;
        // Setting the canvas transform notifies the canvas's transform listeners, which lets the
        // scroll pane recompute its bars.
        canvas.setRenderingTransform(transform, true);
    }

    /**
     * delta is relative, so a step in and a step out do not cancel exactly: 1.0 * 1.1 * 0.9 =
     * 0.99. destPoint is in canvas pixels; when it is null, the canvas centre is used.
     */
    private void zoom(double delta, Point destPoint) {
        viewType = VIEW_TYPE_FREE;
        zoom *= 1.0 + delta;

        if (destPoint == null) {
            Dimension size = canvas.getSize();
            destPoint = new Point(size.width / 2, size.height / 2);
        }
        try {
            // The inverse is taken of the current rendering transform, scroll offset included. So
            // the document point under destPoint stays under it after zooming, and the scroll
            // offset is folded into the new scaleTransfrom. If the transform cannot be inverted,
            // the previous points are kept.
            srcPoint = (Point)canvas.getRenderingTransform().inverseTransform(destPoint, new Point());
            this.destPoint = destPoint;
        } catch (NoninvertibleTransformException e) {
        }

        updateView();
    }

    /**
     * Fills only the page rectangle with the background colour rather than the whole component. It
     * then draws Batik's buffered image and overlays using the inherited image, paintingTransform
     * and overlays fields.
     */
    private class SVGCanvas extends JSVGCanvas {

        public void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics;

            // 背景描画
            Rectangle rectangle = getCanvasRect();
            g2.setComposite(AlphaComposite.SrcOver);
            g2.setPaint(getBackground());
            g2.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);

            // SVG図面描画
            if (image != null) {
                // transform the buffered image
                if (paintingTransform != null) {
                    g2.transform(paintingTransform);
                }

                // draw the buffered image
                g2.drawRenderedImage(image, null);

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_OFF);

                // paint the overlays
                for (Overlay overlay : (List<Overlay>) overlays) {
                    overlay.paint(graphics);
                }
            }
        }

        /**
         * The inherited renderer is disposed before the superclass dispose runs.
         */
        public void dispose() {
            if (renderer != null) {
                renderer.dispose();
            }
            super.dispose();
        }
    }

    /**
     * Binds ']' to zoom in and '[' to zoom out by 10% around the canvas centre.
     */
    private class GDActions extends Actions {
        private static final String ZOOMIN = "ZOOMIN";
        private static final String ZOOMOUT = "ZOOMOUT";

        public GDActions() {
            put(ZOOMIN, new ZoomIn());
            put(ZOOMOUT, new ZoomOut());
        }

        private class ZoomIn extends AbstractAction {
            public ZoomIn() {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0));
            }

            public void actionPerformed(ActionEvent event) {
                zoom(0.1, null);
            }
        }

        private class ZoomOut extends AbstractAction {
            public ZoomOut() {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0));
            }

            public void actionPerformed(ActionEvent event) {
                zoom(-0.1, null);
            }
        }
    }

    private class MouseHandler extends MouseAdapter {
        private Point dragStartPoint;

        /**
         * Only a left double click acts: free or fit-to-width goes to whole-page view, and
         * whole-page goes to fit-to-width.
         */
        public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2 && UIUtility.isLeftMouseButton(event)) {
                switch (viewType) {
                case VIEW_TYPE_FREE:
                case VIEW_TYPE_FIT_TO_WIDTH:
                    setViewType(VIEW_TYPE_ALL);
                    break;
                case VIEW_TYPE_ALL:
                    setViewType(VIEW_TYPE_FIT_TO_WIDTH);
                    break;
                }
            }
        }

        /**
         * If Shift, Ctrl or Alt is held, the press is ignored and dragStartPoint stays null, so
         * the following drag does nothing.
         */
        public void mousePressed(MouseEvent event) {
            if ((event.getModifiersEx()
                     & (MouseEvent.SHIFT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK | MouseEvent.ALT_DOWN_MASK)) > 0) {
                return;
            }
            dragStartPoint = event.getPoint();
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * The scroll values move by twice the pointer delta with the sign reversed, so the page
         * moves twice as far as the pointer. For example, a 5 px drag to the right shifts the page
         * 10 px right. The start point is reset on each event, so deltas are incremental.
         */
        public void mouseDragged(MouseEvent event) {
            if (dragStartPoint != null) {
                Point point = event.getPoint();
                int dx = point.x - dragStartPoint.x;
                int dy = point.y - dragStartPoint.y;

                scrollPane.scrollHorizontal(-dx * 2);
                scrollPane.scrollVertical(-dy * 2);


                dragStartPoint = point;
            }
        }

        public void mouseReleased(MouseEvent event) {
            dragStartPoint = null;
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * A positive rotation zooms out by 20% around the pointer. Zero or negative rotation zooms
         * in.
         */
        public void mouseWheelMoved(MouseWheelEvent event) {
            double amount = 0.2;

            if (event.getWheelRotation() > 0) {
                zoom(-amount, event.getPoint());
            }
            else {
                zoom(amount, event.getPoint());
            }
        }
    }

    /**
     * Only the fitted modes refit on resize. Free mode keeps its transform, so the page keeps its
     * pixel position.
     */
    private class ComponentHandler extends ComponentAdapter {

        public void componentResized(ComponentEvent event) {
            switch (viewType) {
            case VIEW_TYPE_FREE:
                break;
            case VIEW_TYPE_ALL:
            case VIEW_TYPE_FIT_TO_WIDTH:
                updateView();
                break;
            }
        }
    }

    private void trace() {
    }

    public void gvtRenderingPrepare(GVTTreeRendererEvent event) {
        trace();
    }

    public void gvtRenderingStarted(GVTTreeRendererEvent event) {
        trace();
    }

    public void gvtRenderingCompleted(GVTTreeRendererEvent event) {
        trace();
    }

    public void gvtRenderingCancelled(GVTTreeRendererEvent event) {
        trace();
    }

    public void gvtRenderingFailed(GVTTreeRendererEvent event) {
        trace();
    }

    public void gvtBuildStarted(GVTTreeBuilderEvent event) {
        trace();
    }

    /**
     * A newly built document is refitted with the current originalSize and view mode.
     */
    public void gvtBuildCompleted(GVTTreeBuilderEvent event) {
        trace();
        updateView();
    }

    public void gvtBuildCancelled(GVTTreeBuilderEvent event) {
        trace();
    }

    public void gvtBuildFailed(GVTTreeBuilderEvent event) {
        trace();
    }

    /**
     * A hand-built scroll pane around the canvas. The bar values are pixel offsets applied on top
     * of scaleTransfrom, not positions in a scrolled child.
     */
    private class SVGScrollPane extends JPanel implements JGVTComponentListener, AdjustmentListener {
        private JSVGCanvas canvas;
        private JScrollBar horizontalScrollBar;
        private JScrollBar verticalScrollBar;
        private JComponent corner;
        private JPanel south;
        /**
         * A re-entry guard. setValues fires adjustment events and setRenderingTransform fires
         * transform events, and without the flag each handler would trigger the other.
         */
        private boolean scrollBarModelChanging;

        public SVGScrollPane(JSVGCanvas canvas) {
            this.canvas = canvas;
            canvas.addJGVTComponentListener(this);

            verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
            horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);

            setLayout(new BorderLayout());
            add(canvas, BorderLayout.CENTER);
            add(verticalScrollBar, BorderLayout.EAST);
            south = new JPanel(new BorderLayout());
            south.add(horizontalScrollBar, BorderLayout.CENTER);
            // The corner is sized to the bar thicknesses, which keeps the horizontal bar from
            // running under the vertical one.
            setCorner(new JPanel());
            add(south, BorderLayout.SOUTH);
            // The canvas has no size yet, so the first real values come with the first transform
            // change. Listeners are added afterwards so this call does not move the canvas.
            updateScrollBar();

            verticalScrollBar.addAdjustmentListener(this);
            horizontalScrollBar.addAdjustmentListener(this);
        }

        public void setCorner(JComponent corner) {
            this.corner = corner;
            corner.setPreferredSize(new Dimension(verticalScrollBar.getPreferredSize().width,
                                                  horizontalScrollBar.getPreferredSize().height));
            south.add(this.corner, BorderLayout.EAST);
        }

        /**
         * JScrollBar clamps the value to its range, so panning stops where the page bounds (joined
         * with the viewport) end.
         */
        public void scrollVertical(int delta) {
            int value = verticalScrollBar.getValue() + delta;
            verticalScrollBar.setValue(value);
        }

        public void scrollHorizontal(int delta) {
            int value = horizontalScrollBar.getValue() + delta;
            horizontalScrollBar.setValue(value);
        }

        /**
         * Example: an 800x600 canvas with the page at (-100,50,1000,400) gives a union of x
         * -100..900 and y 0..600. The horizontal bar is then value 0, extent 800, range -100..900,
         * and the vertical bar has no room to scroll.
         */
        public void updateScrollBar() {
            Dimension size = canvas.getSize();
            Rectangle rectangle = new Rectangle(0, 0, size.width, size.height);
            Rectangle rectangle2 = rectangle.union(getCanvasRect());

            // 表示域を Extent、表示域と図面の外接矩形を値範囲とする
            scrollBarModelChanging = true;
            horizontalScrollBar.setValues((int)rectangle.getMinX(), (int)rectangle.getWidth(), (int)rectangle2.getMinX(), (int)rectangle2.getMaxX());
            verticalScrollBar.setValues((int)rectangle.getMinY(), (int)rectangle.getHeight(), (int)rectangle2.getMinY(), (int)rectangle2.getMaxY());
            scrollBarModelChanging = false;
        }

        //
        // Implement JGVTComponentListener
        //
        public void componentTransformChanged(ComponentEvent arg0) {
            if (scrollBarModelChanging) {
                return;
            }
            updateScrollBar();
        }

        //
        // Implement AdjustmentListener
        //
        public void adjustmentValueChanged(AdjustmentEvent event) {
            if (scrollBarModelChanging) {
                return;
            }
            scrollBarModelChanging = true;
            int x = -horizontalScrollBar.getValue();
            int y = -verticalScrollBar.getValue();
            AffineTransform transform = new AffineTransform(scaleTransfrom);
            transform.preConcatenate(AffineTransform.getTranslateInstance(x, y));
            // The guard is still set, so the transform event this causes is ignored and the bars
            // keep their current values.
            canvas.setRenderingTransform(transform);
            scrollBarModelChanging = false;
        }
    }
}
