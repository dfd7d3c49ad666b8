/*
 * Shows the plots drawn by an R graphics device in a Swing view, acting as the device's
 * GDContainer. The device hands in GDObject drawing primitives, and these are queued onto the
 * event thread into gdObjects. ViewPanel replays them through a chain of transforms: scroll
 * offset, then zoom, then layout. The toolbar edits the canvas size and the zoom, saves each
 * choice to GDSettings and passes size changes to the R client. propertyChanged is the hub that
 * rebuilds the zoom transform, the scroll bar ranges and the repaint. GDScrollPane turns its
 * scroll bar values into a translation rather than moving a child, and popup actions copy or save
 * the rendered plot.
 */
package com.cysalix.rcommons.ui.gd;

import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.EmfSelection;
import com.cysalix.rcommons.ui.common.GraphicsUtility;
import com.cysalix.rcommons.ui.common.ImageSelection;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.RCommonsUI;
import com.cysalix.rcommons.ui.common.UIUtility;
import com.cysalix.rcommons.ui.event.EventManager;
import com.cysalix.rcommons.ui.event.FileEvent;
import com.cysalix.rcommons.ui.view.View;
import com.cysalix.rcommons.util.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;
import org.rosuda.javaGD.GDContainer;
import org.rosuda.javaGD.GDObject;
import org.rosuda.javaGD.LocatorSync;

public class GDView extends View implements GDContainer {
	/**
	 * getSizeKey returns this constant, so every GDView instance shares one size key.
	 */
	public static final String GD_SIZE_KEY = "gd.view.size.key";

	/**
	 * Keys for propertyChanged, which decides for each key what must be recomputed before it
	 * updates the scroll bars and repaints.
	 */
	private static final int PROPERTY_CANVAS_SIZE = 0;
	private static final int PROPERTY_ZOOM = 1;
	private static final int PROPERTY_ZOOM_TYPE = 2;
	private static final int PROPERTY_AUTO_RESIZE_CANVAS = 3;

	/**
	 * Indexes into the zoomType combo box, so their order must match the four items added in the
	 * GDToolBar constructor.
	 */
	private static final int ZOOM_TYPE_ALL = 0;
	private static final int ZOOM_TYPE_FIT_TO_WIDTH = 1;
	private static final int ZOOM_TYPE_100 = 2;
	private static final int ZOOM_TYPE_CUSTOM = 3;

	private RInterface r;
	/**
	 * -1 means no device is assigned; closeDisplay sets it back to this value.
	 */
	private int devNumber = -1;
	private boolean active;
	private GDActions actions = new GDActions();
	private ViewPanel viewPanel;
	private GDScrollPane scrollPane;
	private GDToolBar toolBar;
	/**
	 * Primitives replayed in insertion order on every paint; add and reset change the list only
	 * through invokeLater, so it is changed and read on the event thread alone.
	 */
	private List<GDObject> gdObjects = new LinkedList<GDObject>();
	/**
	 * One state object is passed to every GDObject while painting; draw overwrites its viewRect on
	 * each pass.
	 */
	private GDObject.GDState gdState = new GDObject.GDState();
	private Dimension originalSize;
	/**
	 * Logical size of the R drawing surface, reported to the device by getGDSize; on screen it is
	 * scaled by viewTransform.
	 */
	private Dimension canvasSize;
	/**
	 * Stays the identity here, but it is still concatenated into every paint and export transform.
	 */
	private AffineTransform layoutTransform = new AffineTransform();
	/**
	 * Pure scale built from the zoom percentage by updateViewTransform; Save swaps it for the
	 * identity while exporting at canvas size.
	 */
	private AffineTransform viewTransform = new AffineTransform();
	/**
	 * Translation built from the scroll bar values; it is applied only to on-screen painting,
	 * never to images or exports.
	 */
	private AffineTransform scrollTransform = new AffineTransform();

	/**
	 * canvasSize must be set before the toolbar is built, because GDToolBar's constructor reads
	 * getCanvasSize. ViewPanel and GDScrollPane register no mouse listeners, so mouse events over
	 * the plot reach the handlers registered on this view.
	 */
	public GDView(RInterface r, Dimension size) {
		this.r = r;
		originalSize = size;
		canvasSize = size;

		viewPanel = new ViewPanel();
		viewPanel.setOpaque(false);
		scrollPane = new GDScrollPane(viewPanel);
		toolBar = new GDToolBar(getGdSettings());

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(toolBar, BorderLayout.NORTH);

		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addMouseWheelListener(mouseHandler);

		actions.installActions(this, false);
	}

	protected GDSettings getGdSettings() {
		return RCommonsUI.get().getGdSettings();
	}

	/**
	 * The flag changes at once, but the tab refresh runs later on the event dispatch thread,
	 * whatever thread made the call.
	 */
	public void setActive(boolean active) {
		if (this.active == active) {
			return;
		}
		this.active = active;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateTab();
			}
		});
	}

	@Override
	public boolean canRefreshView() {
		return true;
	}

	@Override
	public void refreshView() {
		repaint();
	}

	/**
	 * The resize listener is attached only when the view loads; PROPERTY_ZOOM then builds the
	 * first view transform from the toolbar's zoom.
	 */
	@Override
	public void loadView() {
		addComponentListener(new ComponentHandler());
		propertyChanged(PROPERTY_ZOOM);
	}

	@Override
	public void unloadView() {
		if (getDeviceNumber() > 0) {
			int dev = getDeviceNumber() + 1;
			r.client().gdDevOff_Wait(dev);
		}
	}

	@Override
	public Object getKey() {
		return this;
	}

	@Override
	public Object getSizeKey() {
		return GD_SIZE_KEY;
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	/**
	 * The displayed number is the device number plus one, so device 0 shows as "Graphics:1", and
	 * an inactive device shows as "(Graphics:1)".
	 */
	@Override
	public String getTitle() {
		String s = "Graphics:" + (getDeviceNumber() + 1);
		return active ? s : "(" + s + ")";
	}

	/**
	 * Only appends; nothing repaints here, so the new object appears at the next repaint, such as
	 * the one syncDisplay(true) queues.
	 */
	@Override
	public void add(final GDObject o) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				gdObjects.add(o);
			}
		});
	}

	/**
	 * Clearing, repainting and bringing the view to the front run together on the event thread,
	 * after any earlier queued add calls.
	 */
	@Override
	public void reset() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				gdObjects.clear();
				repaint();
				toFront();
			}
		});
	}

	@Override
	public GDObject.GDState getGState() {
		return getGdState();
	}

	/**
	 * Always returns false, so this container prepares no locator interaction.
	 */
	@Override
	public boolean prepareLocator(LocatorSync ls) {
		return false;
	}

	/**
	 * Intermediate syncs (finish false) are ignored; only a finished batch queues a repaint.
	 */
	@Override
	public void syncDisplay(boolean finish) {
		if (finish) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					repaint();
				}
			});
		}
	}

	@Override
	public int getDeviceNumber() {
		return devNumber;
	}

	@Override
	public void setDeviceNumber(int dn) {
		if (devNumber == dn) {
			return;
		}
		devNumber = dn;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateTab();
			}
		});
	}

	/**
	 * The device number is cleared immediately, while closing the view waits for the event thread.
	 */
	@Override
	public void closeDisplay() {
		devNumber = -1;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				closeView();
			}
		});
	}

	@Override
	public Graphics getGDGraphics() {
		return viewPanel.getGraphics();
	}

	@Override
	public Dimension getGDSize() {
		return getCanvasSize();
	}

	/**
	 * Returns early when the new size equals the old one, a comparison that also accepts nulls.
	 * Otherwise it mirrors the size into the toolbar fields, and PROPERTY_CANVAS_SIZE tells the R
	 * device to resize and then refits the zoom.
	 */
	public void setCanvasSize(Dimension size) {
		if (ObjectUtils.equals(canvasSize, size)) {
			return;
		}

		canvasSize = size;
		toolBar.setToolbarCanvasSize(size);
		propertyChanged(PROPERTY_CANVAS_SIZE);
	}

	public Dimension getOriginalSize() {
		return originalSize;
	}

	public Dimension getCanvasSize() {
		return canvasSize;
	}

	public Dimension getViewSize() {
		return viewPanel.getSize();
	}

	public GDObject.GDState getGdState() {
		return gdState;
	}

	// automatic canvas resizing is currently disabled
	private boolean isAutoResizeCanvas() {
		return false;
	}

	/**
	 * The editable combo may hold an Integer preset or text typed by the user. Text is parsed as a
	 * leading integer, so " 150% " gives 150. Text with no leading digits falls back to the zoom
	 * stored in GDSettings.
	 */
	private int getZoom() {
		Object item = toolBar.scale.getSelectedItem();
		if (item instanceof Number) {
			return ((Number) item).intValue();
		}
		try {
			return NumberFormat.getIntegerInstance().parse(String.valueOf(item).trim()).intValue();
		} catch (ParseException e) {
			return getGdSettings().getZoom();
		}
	}

	/**
	 * Selecting an item fires the toolbar's item listener, which switches the zoom type to custom,
	 * unless the caller removes that listener first, as refreshZoom does.
	 */
	private void setZoom(int zoom) {
		toolBar.scale.setSelectedItem(new Integer(zoom));
	}

	private int getZoomType() {
		return toolBar.zoomType.getSelectedIndex();
	}

	/**
	 * Concatenating in this order applies layoutTransform to a point first and viewTransform
	 * second, the same order draw uses.
	 */
	private AffineTransform getPaintTransform() {
		AffineTransform at = new AffineTransform();
		at.concatenate(viewTransform);
		at.concatenate(layoutTransform);
		return at;
	}

	/**
	 * Turns the percentage into a scale factor limited to 0.01..100. For example, 150 gives 1.5, 0
	 * gives 0.01 and 20000 gives 100.
	 */
	private void updateViewTransform() {
		double zoom = getZoom() / 100.0;
		zoom = Math.min(zoom, 100);
		zoom = Math.max(zoom, 0.01);

		AffineTransform at = new AffineTransform();
		at.scale(zoom, zoom);

		viewTransform = at;
	}

	/**
	 * Bounds of the canvas after zoom and layout. For example, a 600x400 canvas at 50% gives
	 * 300x200. This rectangle sizes copied images, exports and the scroll range, and it is empty
	 * when no canvas size is set.
	 */
	private Rectangle getPaintRectangle() {
		if (canvasSize == null) {
			return new Rectangle();
		}

		Rectangle r = new Rectangle(0, 0, canvasSize.width, canvasSize.height);
		return getPaintTransform().createTransformedShape(r).getBounds();
	}

	/**
	 * A custom zoom is left untouched. The scale combo's listener is removed while the fitted
	 * value is stored, so setZoom does not flip the type to custom.
	 */
	private void refreshZoom() {
		if (getZoomType() == ZOOM_TYPE_CUSTOM) {
			return;
		}
		toolBar.scale.removeItemListener(toolBar);

		if (getZoomType() == ZOOM_TYPE_100) {
			setZoom(100);
		} else {
			int zoom = 100;
			Dimension d = getViewSize();
			// One pixel is kept free. For example, a 801x601 view and a 400x300 canvas give
			// zoomWidth 200 and zoomHeight 200, so fit-canvas picks 200. Fit-width uses only the
			// width, and the int cast truncates.
			int space = 1;
			double zoomWidth = (d.getWidth() - space) / canvasSize.getWidth() * 100.0;
			switch (getZoomType()) {
			case ZOOM_TYPE_ALL:
				double zoomHeight = (d.getHeight() - space) / canvasSize.getHeight() * 100.0;
				zoom = (int) Math.min(zoomWidth, zoomHeight);
				break;
			case ZOOM_TYPE_FIT_TO_WIDTH:
				zoom = (int) zoomWidth;
				break;
			default:
				break;
			}
			setZoom(zoom);
		}

		toolBar.scale.addItemListener(toolBar);
		// The fitted zoom only reaches the drawing once PROPERTY_ZOOM rebuilds viewTransform.
		propertyChanged(PROPERTY_ZOOM);
	}

	private void doAutoResize() {
		Dimension d = getViewSize();
		int space = 1;
		int w = d.width - space;
		int h = d.height - space;

		int l = Math.min(w, h);
		l = (int) (l * 100 / (double) getZoom());

		setCanvasSize(new Dimension(l, l));
		r.client().gdResize(getDeviceNumber());
	}

	/**
	 * Every key ends by recomputing the scroll bar range and repainting the panel.
	 */
	private void propertyChanged(int key) {
		switch (key) {
		case PROPERTY_CANVAS_SIZE:
			// The R device is asked to resize first, so it redraws at the new size; then the fit
			// modes refit, because they depend on the canvas size.
			r.client().gdResize(getDeviceNumber());
			refreshZoom();
			break;
		case PROPERTY_ZOOM:
			updateViewTransform();
			if (isAutoResizeCanvas()) {
				doAutoResize();
			}
			break;
		case PROPERTY_ZOOM_TYPE:
			refreshZoom();
			break;
		case PROPERTY_AUTO_RESIZE_CANVAS:
			if (isAutoResizeCanvas()) {
				toolBar.zoomType.setEnabled(false);
				toolBar.zoomType.setSelectedIndex(ZOOM_TYPE_CUSTOM);
				setZoom(100);
				doAutoResize();
			} else {
				toolBar.zoomType.setEnabled(true);
			}
			break;
		}

		scrollPane.updateScrollBar();
		viewPanel.repaint();
	}

	/**
	 * COPY_AS_METAFILE is registered only on the Windows family, so it is added only when present.
	 */
	private JPopupMenu createPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(actions.get(GDActions.COPY));
		if (actions.get(GDActions.COPY_AS_METAFILE) != null) {
			popupMenu.add(actions.get(GDActions.COPY_AS_METAFILE));
		}
		popupMenu.add(actions.get(GDActions.SAVE));
		return popupMenu;
	}

	private class GDActions extends Actions {
		private static final String COPY = "COPY";
		private static final String COPY_AS_METAFILE = "COPY_AS_METAFILE";
		private static final String SAVE = "SAVE";

		public GDActions() {
			put(COPY, new Copy());
			if (Platform.isWindowsFamily()) {
				put(COPY_AS_METAFILE, new CopyAsMetafile());
			}
			put(SAVE, new Save());
		}

		/**
		 * Rasterizes the plot at the displayed zoom but without the scroll offset, so the whole
		 * canvas is copied even when part of it is scrolled away.
		 */
		private class Copy extends LoggableAction {
			public Copy() {
				putValue(Action.NAME, Messages.getString("Action.copy"));
			}

			@Override
			public void action(ActionEvent e) {
				Image image = viewPanel.createImage();
				ImageSelection selection = new ImageSelection(image);
				Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
				c.setContents(selection, selection);
			}
		}

		private class CopyAsMetafile extends LoggableAction {
			public CopyAsMetafile() {
				putValue(Action.NAME, Messages.getString("Action.copy_as_metafile"));
			}

			@Override
			public void action(ActionEvent e) {
				// With the background fill off, the metafile has no white rectangle behind the
				// plot; finally turns the fill back on even if the export throws.
				viewPanel.setFillBackground(false);
				try {
					byte[] data = GraphicsUtility.writeEmfToBytes(getPaintRectangle().getSize(), viewPanel);
					EmfSelection selection = new EmfSelection(new ByteArrayInputStream(data));
					Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
					c.setContents(selection, selection);
				} finally {
					viewPanel.setFillBackground(true);
				}
			}
		}

		private class Save extends LoggableAction {
			public Save() {
				putValue(Action.NAME, Messages.getString("Action.save_as") + "...");
			}

			@Override
			public void action(ActionEvent e) {
				// null means the size dialog was cancelled; TRUE means canvas size and FALSE means
				// as displayed.
				Boolean canvasSize = askSaveOption();
				if (canvasSize == null) {
					return;
				}

				File dir = RCommonsUI.get().getWorkingDirectory();

				Map<String, FileFilter> filters = GDSettings.getFilterMap();
				// A reverse map, so the filter the user picks in the chooser can be turned back
				// into its format key.
				Map<FileFilter, String> filterToKey = new HashMap<FileFilter, String>();
				JFileChooser chooser = new JFileChooser(dir);
				chooser.setAcceptAllFileFilterUsed(false);
				for (Map.Entry<String, FileFilter> entry : filters.entrySet()) {
					chooser.addChoosableFileFilter(entry.getValue());
					filterToKey.put(entry.getValue(), entry.getKey());
				}

				// The last saved format is preselected, with png as the fallback when no filter
				// matches the stored key.
				FileFilter initialFilter = filters.get(getGdSettings().getSaveType());
				if (initialFilter != null) {
					chooser.setFileFilter(initialFilter);
				} else {
					chooser.setFileFilter(filters.get("png"));
				}

				File file = UIUtility.chooseSaveFile(chooser, GDView.this);
				if (file == null) {
					return;
				}

				viewPanel.setFillBackground(true);
				AffineTransform oldViewTransform = viewTransform;
				try {
					// The identity view transform renders at 100%, so both createImage and
					// getPaintRectangle use the raw canvas size; the finally block restores the
					// zoomed transform even when writing fails.
					if (canvasSize) {
						viewTransform = new AffineTransform();
					}

					FileFilter filter = chooser.getFileFilter();
					String key = filterToKey.get(filter);
					getGdSettings().setSaveType(key);
					// png and jpg are rasterized on white, jpg at quality 0.9. The fill is turned
					// off for emf and eps, and kept for svg.
					if ("png".equals(key)) {
						ImageIO.write(viewPanel.createImage(), "png", file);
					} else if ("jpg".equals(key)) {
						GraphicsUtility.writeJpeg(viewPanel.createImage(), file, 0.9f);
					} else if ("emf".equals(key)) {
						viewPanel.setFillBackground(false);
						GraphicsUtility.writeEmf(file, getPaintRectangle().getSize(), viewPanel);
					} else if ("svg".equals(key)) {
						GraphicsUtility.writeSvg(file, getPaintRectangle().getSize(), viewPanel);
					} else if ("eps".equals(key)) {
						viewPanel.setFillBackground(false);
						GraphicsUtility.writePs(file, getPaintRectangle().getSize(), viewPanel);
					}

					if (canvasSize) {
						viewTransform = oldViewTransform;
					}
					// Runs only after the file has been written without an IOException.
					EventManager.getInstance().dispatchEvent(new FileEvent(file));
				} catch (IOException e1) {
					UIUtility.showErrorDialog(GDView.this, e1.getMessage());
				} finally {
					if (canvasSize) {
						viewTransform = oldViewTransform;
					}
					viewPanel.setFillBackground(true);
				}
			}

			/**
			 * The labels show both candidate sizes; for example, a 600x400 canvas at 50% lists 600
			 * x 400 and 300 x 200. The first radio button is preselected.
			 */
			private Boolean askSaveOption() {
				JPanel sizeOptionPanel = new JPanel(new MigLayout(""));
				sizeOptionPanel.setBorder(new TitledBorder(Messages.getString("GraphicDevice.image_size")));
				JRadioButton[] radioButtons = UIUtility.createRadioButtons(new String[] {
						Messages.getString("GraphicDevice.image_size.canvas_size"),
						Messages.getString("GraphicDevice.image_size.as_displayed") }, 0);
				radioButtons[0].setFocusable(false);
				radioButtons[1].setFocusable(false);
				Rectangle displayedSize = getPaintRectangle();

				sizeOptionPanel.add(radioButtons[0]);
				sizeOptionPanel.add(
						new JLabel(
								" (" + getCanvasSize().width + " x " + getCanvasSize().height + ")"),
						"wrap");

				sizeOptionPanel.add(radioButtons[1]);
				sizeOptionPanel.add(
						new JLabel(" (" + displayedSize.width + " x " + displayedSize.height + ")"),
						"wrap");

				int ret = JOptionPane.showConfirmDialog(GDView.this, sizeOptionPanel,
						Messages.getString("GraphicDevice.save_option"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION);
				if (ret != JOptionPane.OK_OPTION) {
					return null;
				} else {
					return radioButtons[0].isSelected();
				}
			}
		}
	}

	/**
	 * A resize changes the space the fit zoom modes measure, so the zoom is refit, and the visible
	 * extent of the scroll bars changes too.
	 */
	private class ComponentHandler extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			if (isAutoResizeCanvas()) {
				doAutoResize();
			} else {
				refreshZoom();
			}
			scrollPane.updateScrollBar();
		}
	}

	/**
	 * Dragging with the primary buttons pans the plot, the wheel scrolls vertically, and a right
	 * click opens the copy and save menu.
	 */
	private class MouseHandler extends MouseAdapter {
		private Point dragStartPoint;

		@Override
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)) {
				viewPanel.repaint();
				JPopupMenu popupMenu = createPopupMenu();
				popupMenu.show(e.getComponent(), e.getPoint().x, e.getPoint().y);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// no drag scrolling while a modifier key is held
			int mod = MouseEvent.ALT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK;
			// Any Alt, Ctrl or Shift bit in the extended modifiers stops the drag from starting.
			if ((e.getModifiersEx() & mod) > 0) {
				return;
			}

			dragStartPoint = e.getPoint();
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		/**
		 * Scrolls against the mouse movement at double speed. For example, dragging 10 px to the
		 * right lowers the horizontal value by 20, so the content follows the pointer. The start
		 * point moves on each event, so the deltas are incremental.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragStartPoint != null) {
				Point p = e.getPoint();
				int dx = p.x - dragStartPoint.x;
				int dy = p.y - dragStartPoint.y;
				scrollPane.scrollHorizontal(-dx * 2);
				scrollPane.scrollVertical(-dy * 2);
				dragStartPoint = p;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			dragStartPoint = null;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		/**
		 * Each wheel event scrolls a quarter of the view height, whatever the rotation amount; a
		 * 400 px high view moves 100 px up or down.
		 */
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			int amount = GDView.this.getViewSize().height / 4;
			if (e.getWheelRotation() < 0) {
				amount *= -1;
			}
			scrollPane.scrollVertical(amount);
		}
	}

	/**
	 * Doubles as the Paintable that the export helpers draw through paintToGraphics.
	 */
	private class ViewPanel extends JPanel implements GraphicsUtility.Paintable {
		private boolean fillBackground = true;

		public void setFillBackground(boolean fillBackground) {
			this.fillBackground = fillBackground;
		}

		/**
		 * Draws on a copy of the Graphics, so the transforms and hints set in draw don't leak into
		 * the rest of Swing's painting.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g.create();
			draw(g2, true);
			g2.dispose();
		}

		/**
		 * scroll is true for on-screen painting: it adds the scroll offset and fills the canvas
		 * white in canvas coordinates, so the white area scales with the zoom. Off-screen callers
		 * fill their own background. The clip, read after the transforms, is in canvas coordinates
		 * and becomes gdState.viewRect for the objects.
		 */
		private void draw(Graphics2D g2, boolean scroll) {
			Dimension d = getCanvasSize();
			if (d == null) {
				return;
			}

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			if (scroll) {
				g2.transform(scrollTransform);
			}
			g2.transform(viewTransform);
			g2.transform(layoutTransform);
			g2.setFont(gdState.f);
			if (scroll) {
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, d.width, d.height);
			}
			Rectangle clip = g2.getClipBounds();
			if (clip != null) {
				gdState.viewRect = clip;
			} else {
				if (scroll) {
					gdState.viewRect = new Rectangle(getSize());
				} else {
					gdState.viewRect = null;
				}
			}
			for (GDObject obj : gdObjects) {
				obj.paint(this, gdState, g2);
			}
		}

		/**
		 * The image takes its size from the zoomed paint rectangle and is created compatible with
		 * the default screen; draw then adds no scroll offset.
		 */
		public BufferedImage createImage() {
			Rectangle r = getPaintRectangle();

			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			BufferedImage image = gc.createCompatibleImage(r.width, r.height);

			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, r.width, r.height);
			draw(g, false);
			g.dispose();
			return image;
		}

		/**
		 * The export helpers call this with the target size; the fill flag lets metafile and EPS
		 * output skip the white background.
		 */
		@Override
		public void paintToGraphics(Graphics2D g, Dimension size) {
			if (fillBackground) {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, size.width, size.height);
			}
			draw(g, false);
		}
	}

	/**
	 * A hand-built scroll pane: the panel fills the center and never moves, and the scroll bar
	 * values become scrollTransform, applied when drawing.
	 */
	private class GDScrollPane extends JPanel implements AdjustmentListener {
		private JScrollBar horizontalScrollBar;
		private JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		private JComponent corner;
		private JPanel south;

		/**
		 * Set while the bar models are being changed on purpose, so adjustmentValueChanged ignores
		 * the events this causes.
		 */
		private boolean scrollBarModelChanging;

		public GDScrollPane(ViewPanel viewPanel) {
			horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);

			setLayout(new BorderLayout());
			add(viewPanel, BorderLayout.CENTER);

			add(verticalScrollBar, BorderLayout.EAST);

			south = new JPanel(new BorderLayout());
			south.add(horizontalScrollBar, BorderLayout.CENTER);
			setCorner(new JPanel());
			add(south, BorderLayout.SOUTH);

			updateScrollBar();

			verticalScrollBar.addAdjustmentListener(this);
			horizontalScrollBar.addAdjustmentListener(this);
		}

		/**
		 * The corner takes the vertical bar's width and the horizontal bar's height, so it fills
		 * the bottom-right gap.
		 */
		public void setCorner(JComponent corner) {
			this.corner = corner;
			corner.setPreferredSize(new Dimension(verticalScrollBar.getPreferredSize().width,
					horizontalScrollBar.getPreferredSize().height));
			south.add(this.corner, BorderLayout.EAST);
		}

		public void scrollVertical(int amount) {
			int newValue = verticalScrollBar.getValue() + amount;
			verticalScrollBar.setValue(newValue);
		}

		public void scrollHorizontal(int amount) {
			int newValue = horizontalScrollBar.getValue() + amount;
			horizontalScrollBar.setValue(newValue);
		}

		/**
		 * The range is the union of the view and the painted canvas, and the extent is the view
		 * size. For example, a 500x400 view and a 1000x300 canvas give a horizontal range of
		 * 0..1000 with extent 500, and a vertical range of 0..400 with no room to scroll.
		 */
		public void updateScrollBar() {
			Dimension size = getViewSize();
			Rectangle viewRect = new Rectangle(0, 0, size.width, size.height);
			Rectangle paintRect = getPaintRectangle();

			Rectangle union = viewRect.union(paintRect);

			int oldX = horizontalScrollBar.getValue();
			int oldY = verticalScrollBar.getValue();
			scrollTransform.setToIdentity();
			scrollBarModelChanging = true;

			horizontalScrollBar.setValues((int) viewRect.getMinX(), (int) viewRect.getWidth(), (int) union.getMinX(),
					(int) union.getMaxX());
			verticalScrollBar.setValues((int) viewRect.getMinY(), (int) viewRect.getHeight(), (int) union.getMinY(),
					(int) union.getMaxY());

			// After the guard is cleared, restoring the old positions fires adjustment events only
			// when the clamped value differs from 0; those rebuild scrollTransform, and otherwise
			// the identity set above stays.
			scrollBarModelChanging = false;
			horizontalScrollBar.setValue(oldX);
			verticalScrollBar.setValue(oldY);
		}

		/**
		 * The values are negated because scrolling right or down must shift the content left or
		 * up; the guard stops re-entry while the transform is replaced.
		 */
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			if (scrollBarModelChanging) {
				return;
			}
			scrollBarModelChanging = true;
			int dx = -horizontalScrollBar.getValue();
			int dy = -verticalScrollBar.getValue();
			scrollTransform = AffineTransform.getTranslateInstance(dx, dy);
			repaint();
			scrollBarModelChanging = false;
		}
	}

	/**
	 * Holds the canvas size and zoom controls and listens to them itself; each change goes through
	 * GDView's setters and is then saved by updateSetting.
	 */
	private class GDToolBar extends JPanel implements ItemListener, FocusListener, ActionListener {
		private JComboBox canvasType;
		private JPanel canvasCustomPanel;
		private JFormattedTextField width;
		private JFormattedTextField height;
		private JButton fitSize;
		private JCheckBox fixRatio;

		private JComboBox scale;
		private JComboBox zoomType;

		private GDSettings gdSettings;

		public GDToolBar(GDSettings gdSettings) {
			this.gdSettings = gdSettings;

			// canvasSize
			Dimension settingSize = getCanvasSize();
			// A saved "default" type whose size differs from the default canvas size is shown as
			// custom.
			int settingSizeType = gdSettings.getCanvasType();
			if (settingSizeType == 0 && !settingSize.equals(gdSettings.getDefaultCanvasSize())) {
				settingSizeType = 1;
			}
			boolean settingFixRatio = gdSettings.isFixAspectRatio();
			// The one-to-one option is kept only for a square size, so a saved 600x400 canvas
			// starts with it unchecked.
			if (settingFixRatio && (settingSize.width != settingSize.height)) {
				settingFixRatio = false;
			}
			int settingZoomType = gdSettings.getZoomType();
			int settingZoom = gdSettings.getZoom();

			// canvas size
			JLabel canvasLabel = new JLabel(Messages.getString("GraphicDevice.canvas_size"));
			canvasType = new JComboBox(new String[] {
					Messages.getString("GraphicDevice.canvas_size.default"),
					Messages.getString("GraphicDevice.custom") });
			canvasType.setSelectedIndex(settingSizeType == 0 ? 0 : 1);
			canvasType.addItemListener(this);

			width = new JFormattedTextField(NumberFormat.getIntegerInstance());
			height = new JFormattedTextField(NumberFormat.getIntegerInstance());
			width.setValue(settingSize.width);
			height.setValue(settingSize.height);
			width.setHorizontalAlignment(SwingConstants.RIGHT);
			height.setHorizontalAlignment(SwingConstants.RIGHT);
			width.addFocusListener(this);
			height.addFocusListener(this);
			width.addActionListener(this);
			height.addActionListener(this);
			JLabel xlabel = new JLabel(" x ");

			fitSize = new JButton(new Fit());
			fixRatio = new JCheckBox(Messages.getString("GraphicDevice.one_to_one"), settingFixRatio);
			fixRatio.addItemListener(this);

			canvasCustomPanel = new JPanel(new MigLayout("insets 0"));
			canvasCustomPanel.add(width, "width 40!");
			canvasCustomPanel.add(xlabel);
			canvasCustomPanel.add(height, "width 40!");
			canvasCustomPanel.add(fixRatio);
			canvasCustomPanel.add(fitSize);

			// zoom
			JLabel zoomLabel = new JLabel(Messages.getString("GraphicDevice.zoom"));
			zoomType = new JComboBox(new String[] {
					Messages.getString("GraphicDevice.zoom.fit_canvas"),
					Messages.getString("GraphicDevice.zoom.fit_width"),
					"100%",
					Messages.getString("GraphicDevice.zoom.custom") });
			// Maps the saved codes 0..3 to the combo indexes; any other code leaves the first
			// entry, fit canvas, selected.
			switch (settingZoomType) {
			case 0:
				zoomType.setSelectedIndex(ZOOM_TYPE_ALL);
				break;
			case 1:
				zoomType.setSelectedIndex(ZOOM_TYPE_FIT_TO_WIDTH);
				break;
			case 2:
				zoomType.setSelectedIndex(ZOOM_TYPE_100);
				break;
			case 3:
				zoomType.setSelectedIndex(ZOOM_TYPE_CUSTOM);
				break;
			}
			zoomType.addItemListener(this);
			// Preset zoom percentages; the custom editor and renderer make the combo accept and
			// show integer percents.
			scale = new JComboBox(new Integer[] { 10, 25, 50, 75, 100, 125, 150, 200, 400 });
			scale.setEditor(new PercentComboBoxEditor());
			scale.setRenderer(new PercentComboBoxRenderer());
			scale.setEditable(true);
			scale.setSelectedItem(settingZoom);
			scale.addItemListener(this);

			int h1 = canvasCustomPanel.getPreferredSize().height;

			setLayout(new MigLayout("insets 4, hidemode 2, alignx right"));

			add(canvasLabel);
			add(canvasType, "width pref+2, height " + h1);
			add(canvasCustomPanel);
			add(new JSeparator(JSeparator.VERTICAL), "growy");
			add(zoomLabel);
			add(zoomType, "width pref+2");
			add(scale);

			// The scale combo is visible only for the custom zoom type, and the width and height
			// fields only for a custom canvas size.
			scale.setVisible(zoomType.getSelectedIndex() == 3);
			canvasCustomPanel.setVisible(canvasType.getSelectedIndex() != 0);

			updateCanvasSizeUI();
		}

		public void setToolbarCanvasSize(Dimension size) {
			width.setValue((int) size.getWidth());
			height.setValue((int) size.getHeight());
		}

		/**
		 * With one-to-one selected, the edited side is copied to the other one; for example, width
		 * 500 over a height of 300 becomes 500x500. The values must already be Numbers, which the
		 * integer formatters supply.
		 */
		private void updateCanvasSize(boolean widthChanged) {
			int w = ((Number) width.getValue()).intValue();
			int h = ((Number) height.getValue()).intValue();

			if (fixRatio.isSelected()) {
				if (widthChanged) {
					h = w;
				} else {
					w = h;
				}
			}
			setCanvasSize(new Dimension(w, h));
		}

		/**
		 * Under one-to-one only the width field is editable, since updateCanvasSize derives the
		 * height from it.
		 */
		private void updateCanvasSizeUI() {
			height.setEnabled(!fixRatio.isSelected());
		}

		/**
		 * Stores the canvas type, the size, one-to-one, the zoom type and the zoom in GDSettings,
		 * then passes the canvas size to the R client.
		 */
		private void updateSetting() {
			if (canvasType.getSelectedIndex() == 0) {
				gdSettings.setCanvasType(0);
			} else {
				gdSettings.setCanvasType(1);
			}
			Dimension size = getCanvasSize();
			gdSettings.setSize(size);
			gdSettings.setFixAspectRatio(fixRatio.isSelected());

			int zType = 0;
			switch (GDView.this.getZoomType()) {
			case ZOOM_TYPE_ALL:
				zType = 0;
				break;
			case ZOOM_TYPE_FIT_TO_WIDTH:
				zType = 1;
				break;
			case ZOOM_TYPE_100:
				zType = 2;
				break;
			case ZOOM_TYPE_CUSTOM:
				zType = 3;
				break;
			}
			gdSettings.setZoomType(zType);

			gdSettings.setZoom(GDView.this.getZoom());

			r.client().setGdSize(size.width, size.height);
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;

			if (e.getSource() == canvasType) {
				if (selected) {
					boolean custom = canvasType.getSelectedIndex() != 0;
					canvasCustomPanel.setVisible(custom);
					if (!custom) {
						setCanvasSize(gdSettings.getDefaultCanvasSize());
						fixRatio.setSelected(true);
					} else {
						updateCanvasSizeUI();
					}
				}
			} else if (e.getSource() == scale) {
				if (selected) {
					zoomType.removeItemListener(this);
					zoomType.setSelectedIndex(ZOOM_TYPE_CUSTOM);
					propertyChanged(PROPERTY_ZOOM);
					zoomType.addItemListener(this);
				}
			} else if (e.getSource() == fixRatio) {
				if (selected) {
					updateCanvasSize(true);
				}
				updateCanvasSizeUI();
			} else if (e.getSource() == zoomType) {
				if (selected) {
					scale.setVisible(zoomType.getSelectedIndex() == 3);
					propertyChanged(PROPERTY_ZOOM_TYPE);
				}
			}
			// Runs for every item event, deselections included, so the settings always follow the
			// latest control state.
			updateSetting();
		}

		/**
		 * selectAll is deferred until after the current focus event has been handled, so the whole
		 * text is selected when the field gains focus.
		 */
		@Override
		public void focusGained(FocusEvent e) {
			if (e.getSource() == width) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						width.selectAll();
					}
				});
			} else if (e.getSource() == height) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						height.selectAll();
					}
				});
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (e.getSource() == width || e.getSource() == height) {

				// commitEdit moves the typed text into the field's value; on a ParseException the
				// last valid value is kept and used.
				try {
					if (e.getSource() == width) {
						width.commitEdit();
					} else {
						height.commitEdit();
					}
				} catch (ParseException e1) {
					// ignore
				}
				updateCanvasSize(e.getSource() == width);
				updateSetting();
			}
		}

		/**
		 * Only the width and height fields register this listener, so pressing Enter in either one
		 * applies the size and saves the settings.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == width || e.getSource() == height) {
				updateCanvasSize(e.getSource() == width);
			}
			updateSetting();
		}

		/**
		 * Sizes the canvas to the view minus one pixel, squared when one-to-one is selected; for
		 * example, a 801x601 view gives 600x600.
		 */
		private class Fit extends LoggableAction {
			public Fit() {
				putValue(Action.NAME, Messages.getString("GraphicDevice.button_fit"));
			}

			@Override
			public void action(ActionEvent e) {
				int space = 1;
				int w = getViewSize().width - space;
				int h = getViewSize().height - space;
				if (fixRatio.isSelected()) {
					w = h = Math.min(w, h);
				}
				setCanvasSize(new Dimension(w, h));
				updateSetting();
			}
		}
	}

	/**
	 * Replaces the default text editor with an integer-only formatted field without a border.
	 */
	private static class PercentComboBoxEditor extends BasicComboBoxEditor {
		@Override
		protected JTextField createEditorComponent() {
			JFormattedTextField f = new JFormattedTextField(NumberFormat.getIntegerInstance());
			f.setBorder(BorderFactory.createEmptyBorder());
			return f;
		}
	}

	/**
	 * Appends a percent sign to each item, so 125 shows as "125%".
	 */
	private static class PercentComboBoxRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setText(value + "%");
			return this;
		}
	}
}
