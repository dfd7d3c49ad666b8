/*
 * Displays one R graphics device in a Swing view. Drawing objects arrive through the JavaGD
 * container interface and are queued onto a single-threaded painter, which renders them into an
 * off-screen image at the current zoom. A panel then draws that image, and a pair of plain scroll
 * bars moves it around. Canvas size, zoom, pre-processing zoom, fit-to-view and fixed ratio live
 * in a GDSettings object: toolbar controls write to it, and valueChanged reacts by recomputing the
 * view transform and resizing the canvas. Size changes made while a split divider is dragged, the
 * window is resized or the view is hidden are deferred through resizeRequest and replayed later. A
 * locator mode turns left clicks into canvas coordinates for R, and copy, metafile copy and save
 * actions export the drawing.
 */
package com.cysalix.rflow.ui.app.r.gd;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.app.r.console.RInteractiveAction;
import com.cysalix.rflow.core.app.r.console.RInteractiveActionEvent;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.BusyLayerUI;
import com.cysalix.rflow.ui.common.component.EmfSelection;
import com.cysalix.rflow.ui.common.component.ImageSelection;
import com.cysalix.rflow.ui.common.component.LightDelayedExecutor;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.Refreshable;
import com.cysalix.rflow.ui.common.component.ShowingListener;
import com.cysalix.rflow.ui.common.component.SplitPaneTracker;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.FileEvent;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.component.WindowSizeTracker;
import com.cysalix.rflow.ui.util.GraphicsUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;
import org.rosuda.javaGD.GDContainer;
import org.rosuda.javaGD.GDObject;
import org.rosuda.javaGD.LocatorSync;

/**
 * Implements GDContainer so the JavaGD device feeds drawing objects and locator requests into it.
 * BusyListener, RInteractiveAction and the two handler interfaces let it react to the console
 * going idle, to other interactive actions and to settings changes.
 */
public class GDView extends View implements GDContainer, BusyListener, RInteractiveAction,
		SimpleEventHandler, ValueChangeEventHandler
{
	private static final Logger LOGGER = Logger.getLogger(GDView.class.getName());

	/**
	 * Negative sentinel zoom choices stored in the toolbar combo alongside real factors;
	 * convertZoom resolves them from the current view size, and itemStateChanged treats any
	 * negative selection as one of them.
	 */
	private static final int	ZOOM_FIT				= -1;
	private static final int	ZOOM_FIT_WIDTH			= -2;
	private static final int	ZOOM_FIT_HEIGHT			= -3;

	private static final Icon	ACTIVE_ICON				= Icons.getIcon("16/chart_bar.png");
	private static final Icon	INACTIVE_ICON			= Icons.getDisabledIcon("16/chart_bar.png");

	private RInterface			r;
	/**
	 * Zero-based device index, -1 when no device is attached; closeDisplay resets it to -1, and
	 * unloadView closes the R device only when it is greater than zero.
	 */
	private int					devNumber				= -1;

	private boolean				active;

	private GDActions			actions					= new GDActions();
	private ViewPanel			viewPanel;
	private BusyLayerUI<JComponent>	busyLayer;
	private GDScrollPane		scrollPane;
	private GDToolBar			toolBar;

	/**
	 * Drawing state shared by every GDObject during a paint pass; paintToGraphics resets its font
	 * and view rectangle at the start of each pass.
	 */
	private GDObject.GDState	gdState					= new GDObject.GDState();

	private Dimension			originalSize;

	/**
	 * viewTransform scales canvas coordinates by zoom times the pre-zoom correction, and
	 * scrollTransform translates the scaled image by the negated scroll bar values; clicks are
	 * mapped back through both in reverse order.
	 */
	private AffineTransform		viewTransform			= new AffineTransform();
	private AffineTransform		scrollTransform			= new AffineTransform();

	/**
	 * Set when a canvas size change could not be applied yet; while set, renders use
	 * sizeBeforeResize and draw lays a half-transparent white veil over the image.
	 */
	private boolean				resizeRequest;
	private Dimension			sizeBeforeResize;

	/**
	 * When true, closeDisplay also closes the tab that hosts this view.
	 */
	private boolean				closeParentView			= true;

	/**
	 * Preview views use their own fresh GDSettings and redraw through refreshable instead of
	 * asking R to resize a device.
	 */
	private boolean				preview;
	private Refreshable			refreshable;

	/**
	 * Becomes true once, on the first componentSizeChanged, under sizeInitLock, which then wakes
	 * threads blocked in waitForSizeInit.
	 */
	private Boolean				sizeInitialized			= false;
	private Object				sizeInitLock			= new Object();

	/**
	 * Ratio between the size shown to the user and the size sent to R after dividing by the
	 * pre-zoom and rounding. Using it instead of the nominal pre-zoom keeps rounding from
	 * distorting the view: a 501-pixel width at pre-zoom 2 sends 251 to R, giving 501/251, about
	 * 1.996.
	 */
	private double				actualWidthPreZoom		= 1;
	private double				actualHeightPreZoom		= 1;

	private SplitPaneTracker	splitPaneTracker;
	private WindowSizeTracker	windowSizeTracker;
	/**
	 * Checked before auto-fitting on a panel size change; the default accepts every change.
	 */
	private Predicate<GDView>	resizeTest				= view -> true;

	private GDSettings			gdSettings;

	/**
	 * Guards valueChanged against re-entry; only the outermost call does the final scroll bar
	 * update, repaint and release.
	 */
	private boolean				propertyChangeLock;
	/**
	 * While true, ViewPanel.repaint skips the Swing repaint; it is set after a preview refresh and
	 * cleared in loadView.
	 */
	private boolean				repaintLock;

	private boolean				locatorEnabled;
	/**
	 * Pending locator request from R; a click or cancellation answers it through triggerAction and
	 * then drops the reference.
	 */
	private LocatorSync			locatorSync;

	private Painter				painter;

	public GDView(RInterface r, Dimension originalSize, boolean preview)
	{
		this.r = r;
		this.originalSize = originalSize;
		this.sizeBeforeResize = originalSize;
		this.preview = preview;

		gdSettings = preview ? new GDSettings() : Rflow.settings().getGDSettings();

		// Reads the pre-zoom from settings because the toolbar combo does not exist yet, and the
		// toolbar constructor reads actualWidthPreZoom through setToolbarCanvasSize.
		double preprocessingZoom = gdSettings.getPreprocessingZoom();
		if (preprocessingZoom != 1)
		{
			int width = originalSize.width;
			int height = originalSize.height;

			// With width 800 and pre-zoom 1.5, scaledWidth is (int) (533.33 + 0.5) = 533, and
			// actualWidthPreZoom is 800 / 533, about 1.501.
			int scaledWidth = (int) (width / preprocessingZoom + 0.5);
			int scaledHeight = (int) (height / preprocessingZoom + 0.5);

			actualWidthPreZoom = (double) width / scaledWidth;
			actualHeightPreZoom = (double) height / scaledHeight;
		}
		else
		{
			actualWidthPreZoom = 1;
			actualHeightPreZoom = 1;
		}

		setIcon(ACTIVE_ICON);
		setClosable(true);

		viewPanel = new ViewPanel();
		viewPanel.setOpaque(false);
		viewPanel.setFocusable(true);

		busyLayer = new BusyLayerUI<JComponent>();
		busyLayer.setBackground(null);

		// The busy layer wraps the view panel, so painter tasks can hide the stale image and show
		// a busy indicator over it while rendering.
		JLayer<JComponent> busyLayerWrapper = new JLayer<JComponent>(viewPanel, busyLayer);

		// GDScrollPane does not move the panel; its bars only change scrollTransform, which draw
		// applies to the image.
		scrollPane = new GDScrollPane(busyLayerWrapper);

		toolBar = new GDToolBar();

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(toolBar, BorderLayout.NORTH);

		// Painter tasks touch busyLayer, viewPanel and the toolbar-driven transforms, all of which
		// exist by this point.
		painter = new Painter();

		// view panel mouse events
		MouseHandler handler = new MouseHandler();
		viewPanel.addMouseListener(handler);
		viewPanel.addMouseMotionListener(handler);
		viewPanel.addMouseWheelListener(handler);

		addHierarchyListener(new ShowingHandler());

		actions.installActions(this, false);

		// Both trackers call processResizeRequest when a split divider drag or window resize ends,
		// replaying a canvas change deferred during the gesture.
		splitPaneTracker = new SplitPaneTracker(this)
		{

			@Override
			protected void dragFinished()
			{
				processResizeRequest();
			}
		};

		windowSizeTracker = new WindowSizeTracker(this)
		{

			@Override
			protected void resizeFinished()
			{
				processResizeRequest();
			}
		};

		// From here on valueChanged runs for every settings change; unloadView removes the
		// handler.
		gdSettings.addEventHandler(this);

		// Needs both toolBar and painter: getZoom reads the toolbar combo, and a changed scale
		// clears the painter's cached image.
		updateViewTransform();
	}

	/**
	 * Only a real change schedules work; the icon and tab title are updated later on the event
	 * dispatch thread, where getTitle wraps an inactive title in parentheses.
	 */
	public void setActive(boolean active)
	{
		if (this.active != active)
		{
			this.active = active;

			// make sure icon is set in Event Dispatch Thread
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					setIcon(isActive() ? ACTIVE_ICON : INACTIVE_ICON);
					updateTab();
				}
			});
		}
	}

	public void setCloseParentView(boolean closeParentView)
	{
		this.closeParentView = closeParentView;
	}

	public boolean isCloseParentView()
	{
		return closeParentView;
	}

	public void setResizeTest(Predicate<GDView> resizeTest)
	{
		this.resizeTest = resizeTest;
	}

	/**
	 * Blocks up to timeoutMillis until componentSizeChanged has first run, and returns true at
	 * once if it already has. As with Object.wait, a zero timeout waits without limit. An
	 * interrupt only ends the wait early, and the result is whatever the flag holds afterwards.
	 */
	public boolean waitForSizeInit(long timeoutMillis)
	{
		if (sizeInitialized)
		{
			return true;
		}

		synchronized (sizeInitLock)
		{
			try
			{
				sizeInitLock.wait(timeoutMillis);
			}
			catch (InterruptedException e)
			{
				// continue
			}
		}

		return sizeInitialized;
	}

	private boolean isSizeInitialized()
	{
		synchronized (sizeInitLock)
		{
			return sizeInitialized;
		}
	}

	@Override
	public boolean canRefreshView()
	{
		return true;
	}

	@Override
	public void refreshView()
	{
		repaint();
	}

	/**
	 * Re-enables repainting and triggers getExecutor, which builds a new paint executor if
	 * viewDidBecomeUndisplayable shut the old one down.
	 */
	@Override
	public void loadView()
	{
		com.cysalix.rflow.core.app.r.base.R.console().addBusyListener(this);
		repaintLock = false;

		// trigger lazy initialization
		painter.getExecutor();
	}

	@Override
	public void unloadView()
	{
		cancel();

		com.cysalix.rflow.core.app.r.base.R.console().removeBusyListener(this);
		gdSettings.removeEventHandler(this);
		if (getDeviceNumber() > 0)
		{
			// dev.off() has one-based index, while getDeviceNumber() is
			// zero-based
			final int deviceNumber = getDeviceNumber() + 1;
			com.cysalix.rflow.core.app.r.base.R.queryQueue().addQuery(() -> r.client().gdDevOff_Wait(deviceNumber));
		}
	}

	@Override
	protected void viewDidBecomeUndisplayable()
	{
		super.viewDidBecomeUndisplayable();
		painter.shutdown();
	}

	@Override
	public String getTitle()
	{
		// device number starts from 0, make it 1 based
		String title = "Graphics:" + (getDeviceNumber() + 1);

		if (!active)
		{
			title = "(" + title + ")";
		}

		return title;
	}

	/**
	 * Blocks until the paint thread has run every earlier task, then returns a copy of the object
	 * list taken on that thread.
	 */
	public List<GDObject> getGdObjects() throws InterruptedException, ExecutionException
	{
		return painter.getGDObjects().get();
	}

	/**
	 * This method and the two below only queue work on the paint thread, so they return before the
	 * list changes; the changes apply in call order.
	 */
	public void setGdObjects(List<GDObject> list)
	{
		painter.setGDObjects(list);
	}

	public void add(GDObject o)
	{
		painter.add(o);
	}

	public void reset()
	{
		painter.reset();
	}

	/**
	 * Returns the same state object the painter mutates while drawing.
	 */
	public GDObject.GDState getGState()
	{
		return getGdState();
	}

	@Override
	public boolean prepareLocator(LocatorSync s)
	{
		if (locatorSync != s)
		{
			// finish previous unfinished
			finishLocator();
		}
		locatorSync = s;
		setLocatorEnabled(true);

		return true;
	}

	/**
	 * Answers the pending request with a null point, if there is one, and leaves locator mode.
	 */
	private void finishLocator()
	{
		if (locatorSync != null)
		{
			locatorSync.triggerAction(null);
			locatorSync = null;
		}
		setLocatorEnabled(false);
	}

	/**
	 * Only a change of state does work: it shows or hides the finish button, switches to the
	 * crosshair cursor, and subscribes to console interactive-action events so onEvent can end
	 * this locator when another action starts.
	 */
	public void setLocatorEnabled(boolean enabled)
	{
		if (locatorEnabled != enabled)
		{
			locatorEnabled = enabled;
			toolBar.finishLocator.setVisible(enabled);
			if (locatorEnabled)
			{
				viewPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				com.cysalix.rflow.core.app.r.base.R.console().addRInteractiveActionEventHandler(this);
			}
			else
			{
				viewPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				com.cysalix.rflow.core.app.r.base.R.console().removeRInteractiveActionEventHandler(this);
			}
		}
	}

	/**
	 * With now false nothing happens. With true a repaint is queued behind every paint task
	 * already submitted, so it reflects all objects added before the call.
	 */
	public void syncDisplay(boolean now)
	{
		if (now)
		{
			// Sync when all paint tasks previous to this call are executed
			painter.refresh();
		}
	}

	public int getDeviceNumber()
	{
		return devNumber;
	}

	public void setDeviceNumber(int devNumber)
	{
		if (this.devNumber != devNumber)
		{
			this.devNumber = devNumber;
			SwingUtilities.invokeLater(() -> updateTab());
		}
	}

	/**
	 * Detaches the view from R, so the title reads Graphics:0, and closes the hosting tab later on
	 * the event dispatch thread if closeParentView allows.
	 */
	public void closeDisplay()
	{
		// reset device number
		devNumber = -1;

		if (isCloseParentView())
		{
			SwingUtilities.invokeLater(() -> closeTab());
		}
	}

	/**
	 * JComponent.getGraphics returns null while the panel is not displayable.
	 */
	public Graphics getGDGraphics()
	{
		return viewPanel.getGraphics();
	}

	public Dimension getGDSize()
	{
		return getCanvasSize();
	}

	public void setRefreshable(Refreshable refreshable)
	{
		this.refreshable = refreshable;
	}

	/**
	 * Takes the size as the user sees it and stores the smaller size R draws at, divided by the
	 * pre-zoom and rounded. The ratios and view transform are updated before the size is stored.
	 * For 600 x 400 at pre-zoom 2, R gets 300 x 200 and both ratios are exactly 2.
	 */
	private void setPreZoomedCanvasSize(Dimension size)
	{
		double preZoom = getPreZoom();
		if (preZoom == 1)
		{
			actualWidthPreZoom = 1;
			actualHeightPreZoom = 1;

			updateViewTransform();
			gdSettings.setSize(size);
		}
		else
		{
			int width = size.width;
			int height = size.height;

			// round to nearest
			int scaledWidth = (int) (width / preZoom + 0.5);
			int scaledHeight = (int) (height / preZoom + 0.5);

			actualWidthPreZoom = (double) width / scaledWidth;
			actualHeightPreZoom = (double) height / scaledHeight;

			updateViewTransform();
			gdSettings.setSize(new Dimension(scaledWidth, scaledHeight));
		}
	}

	/**
	 * Inverse of setPreZoomedCanvasSize: multiplies the stored size by the correction ratios, so
	 * 251 at ratio 501/251 gives back 501.
	 */
	private Dimension getPreZoomedCanvasSize()
	{
		if (getPreZoom() == 1)
		{
			return getCanvasSize();
		}

		Dimension size = getCanvasSize();
		int width = size.width;
		int height = size.height;

		// round to nearest
		int scaledWidth = (int) (width * actualWidthPreZoom + 0.5);
		int scaledHeight = (int) (height * actualHeightPreZoom + 0.5);

		return new Dimension(scaledWidth, scaledHeight);
	}

	public boolean isActive()
	{
		return active;
	}

	public Dimension getOriginalSize()
	{
		return originalSize;
	}

	/**
	 * This is the size R draws at, not the enlarged size shown in the toolbar fields.
	 */
	public Dimension getCanvasSize()
	{
		return gdSettings.getSize();
	}

	public Dimension getViewSize()
	{
		return viewPanel.getSize();
	}

	public GDObject.GDState getGdState()
	{
		return gdState;
	}

	private boolean isAutoResizeCanvas()
	{
		return gdSettings.isFitCanvasSize();
	}

	/**
	 * Reads the toolbar zoom combo and resolves a fit sentinel into a concrete factor.
	 */
	private double getZoom()
	{
		return convertZoom((Double) toolBar.zoomPanel.scale.getSelectedItem());
	}

	/**
	 * Positive values pass through unchanged. For a fit choice it divides the panel size, less a
	 * one-pixel border, by the displayed canvas size and rounds to two decimals. An 801 x 501
	 * panel with a 600 x 400 canvas gives 1.33 for fit width, 1.25 for fit height and min(1.33,
	 * 1.25) = 1.25 for fit.
	 */
	private double convertZoom(Double zoom)
	{
		if (zoom == ZOOM_FIT)
		{
			Dimension viewSize = getViewSize();
			int inset = 1;
			int availableWidth = viewSize.width - inset;
			int availableHeight = viewSize.height - inset;

			Dimension size = getPreZoomedCanvasSize();
			int width = size.width;
			int height = size.height;

			zoom = Math.min((double) availableWidth / width, (double) availableHeight / height);
			zoom = Math.rint(zoom * 100) / 100;
		}
		else if (zoom == ZOOM_FIT_WIDTH)
		{
			Dimension viewSize = getViewSize();
			int inset = 1;
			int availableWidth = viewSize.width - inset;

			Dimension size = getPreZoomedCanvasSize();
			int width = size.width;

			zoom = (double) availableWidth / width;
			zoom = Math.rint(zoom * 100) / 100;
		}
		else if (zoom == ZOOM_FIT_HEIGHT)
		{
			Dimension viewSize = getViewSize();
			int inset = 1;
			int availableHeight = viewSize.height - inset;

			Dimension size = getPreZoomedCanvasSize();
			int height = size.height;

			zoom = (double) availableHeight / height;
			zoom = Math.rint(zoom * 100) / 100;
		}

		return zoom;
	}

	/**
	 * Reads the pre-processing factor from the config panel combo, whose item listener also stores
	 * it in gdSettings.
	 */
	private double getPreZoom()
	{
		return (Double) toolBar.configPanel.zoomPanel.scale.getSelectedItem();
	}

	/**
	 * Each axis scales by correction ratio times zoom, clamped to [0.0001, 100]; ratio 1.996 at
	 * zoom 1.25 gives about 2.495. The transform is replaced with a new object, and the cached
	 * image is dropped only when a scale actually changes, which forces a new render.
	 */
	private void updateViewTransform()
	{
		// clamp the scale
		double newScaleX = Math.max(Math.min(actualWidthPreZoom * getZoom(), 100), 0.0001);
		double newScaleY = Math.max(Math.min(actualHeightPreZoom * getZoom(), 100), 0.0001);

		if (viewTransform.getScaleX() != newScaleX || viewTransform.getScaleY() != newScaleY)
		{
			AffineTransform transform = new AffineTransform();
			transform.scale(newScaleX, newScaleY);

			viewTransform = transform;

			painter.clearImage();
		}
	}

	/**
	 * Canvas bounds at the origin, optionally mapped through viewTransform, or an empty rectangle
	 * when no size is set; 600 x 400 at scale 1.5 becomes 900 x 600.
	 */
	private Rectangle getPaintRectangle(boolean zoomed)
	{
		if (getCanvasSize() == null)
		{
			return new Rectangle();
		}

		Rectangle rect = new Rectangle(0, 0, getCanvasSize().width, getCanvasSize().height);
		if (zoomed)
		{
			rect = viewTransform.createTransformedShape(rect).getBounds();
		}
		return rect;
	}

	/**
	 * Re-applies the size shown in the toolbar fields, so a new pre-zoom yields a newly divided
	 * size for R.
	 */
	private void doResize()
	{
		setPreZoomedCanvasSize(toolBar.getToolbarCanvasSize());
	}

	/**
	 * Fits the canvas to the panel. A panel of one pixel or less in either direction leaves the
	 * size unchanged, and fixed ratio makes both sides the smaller one. Then it divides and rounds
	 * like setPreZoomedCanvasSize: an 801 x 601 panel at pre-zoom 2 gives R a 400 x 300 canvas
	 * with ratios of 2.
	 */
	private void doAutoResize()
	{
		Dimension viewSize = getViewSize();

		// subtract border
		int inset = 1;
		int availableWidth = viewSize.width - inset;
		int availableHeight = viewSize.height - inset;

		if (availableWidth <= 0 || availableHeight <= 0)
		{
			return;
		}

		if (toolBar.fixRatio.isSelected())
		{
			availableHeight = availableWidth = Math.min(availableWidth, availableHeight);
		}

		double preZoom = getPreZoom();
		int width = availableWidth;
		int height = availableHeight;
		if (preZoom != 1)
		{
			// round to nearest
			width = (int) (availableWidth / preZoom + 0.5);
			height = (int) (availableHeight / preZoom + 0.5);

			actualWidthPreZoom = (double) availableWidth / width;
			actualHeightPreZoom = (double) availableHeight / height;
		}
		else
		{
			actualWidthPreZoom = 1;
			actualHeightPreZoom = 1;
		}

		updateViewTransform();
		gdSettings.setSize(new Dimension(width, height));
	}

	/**
	 * Replays a deferred change at most once; the flag is cleared before canvasSizeChanged, so a
	 * case that is still blocked can set it again.
	 */
	private void processResizeRequest()
	{
		if (resizeRequest)
		{
			setRequestResize(false);
			canvasSizeChanged();
		}
	}

	private void setRequestResize(boolean request)
	{
		if (resizeRequest != request)
		{
			resizeRequest = request;
		}
	}

	@Override
	public void valueChanged(final ValueChangeEvent event)
	{
		Key key = event.getKey();
		boolean lock = !propertyChangeLock;
		boolean repaint = true;
		propertyChangeLock = true;

		try
		{
			if (key == GDSettings.GD_CANVAS_SIZE)
			{
				if (!resizeRequest)
				{
					// Remembers the size the current image was drawn at, so renders keep using it
					// while the change waits; during a pending request the earlier size is kept.
					sizeBeforeResize = GDSettings.toDimension((List) event.getOldValue());
				}
				canvasSizeChanged();
			}
			else if (key == GDSettings.GD_ZOOM)
			{
				updateViewTransform();
			}
			else if (key == GDSettings.GD_PRE_ZOOM)
			{
				if (isAutoResizeCanvas())
				{
					doAutoResize();
				}
				else
				{
					doResize();
				}
				updateViewTransform();
				repaint = false;
			}
			else if (key == GDSettings.GD_FIT_CANVAS_SIZE)
			{
				// Turning auto fit off keeps the current size; the width field unlocks, and the
				// height field unlocks only without fixed ratio.
				boolean autoResize = isAutoResizeCanvas();
				if (autoResize)
				{
					doAutoResize();
				}
				toolBar.width.setEnabled(!autoResize);
				toolBar.height.setEnabled(!autoResize && !toolBar.fixRatio.isSelected());
			}
			else if (key == GDSettings.GD_CANVAS_FIX_ASPECT_RATIO)
			{
				// Turning fixed ratio on copies the width into the height at once.
				if (gdSettings.isFixAspectRatio())
				{
					toolBar.updateCanvasSize(true);
				}
				if (isAutoResizeCanvas())
				{
					doAutoResize();
				}
				toolBar.height.setEnabled(!isAutoResizeCanvas() && !toolBar.fixRatio.isSelected());
			}
		}
		finally
		{
			if (lock)
			{
				scrollPane.updateScrollBar();
				if (repaint)
				{
					viewPanel.repaint();
				}
				propertyChangeLock = false;
			}
		}
	}

	/**
	 * Sends the new size to the R client, then decides whether to redraw now or defer. Once its
	 * size is initialized, a showing preview re-runs refreshable, and a real device queues
	 * gdResize. Either kind defers while a divider or window is being dragged or while the view is
	 * hidden. The toolbar fields are refreshed from the stored size in every case.
	 */
	private void canvasSizeChanged()
	{
		r.client().setGdSize(gdSettings.getSize().width, gdSettings.getSize().height);

		if (preview)
		{
			if (isSizeInitialized())
			{
				if (isShowing())
				{
					if (!splitPaneTracker.isDragging() && !windowSizeTracker.isResizing())
					{
						if (refreshable != null)
						{
							refreshable.refresh();
							// preview is true on this path, so repaints stay suppressed until
							// loadView clears the lock.
							repaintLock = preview;
						}
					}
					else
					{
						setRequestResize(true);
					}
				}
				else
				{
					resizeRequest = true;
				}
			}
		}
		else
		{
			if (getDeviceNumber() >= 0)
			{
				if (isShowing())
				{
					if (!splitPaneTracker.isDragging() && !windowSizeTracker.isResizing())
					{
						// The lambda reads the device number when the query runs, not when it is
						// queued.
						r.queryQueue().addQuery(() -> r.client().gdResize(getDeviceNumber()));
						setRequestResize(false);
					}
					else
					{
						setRequestResize(true);
					}
				}
				else
				{
					setRequestResize(true);
				}
			}
		}

		toolBar.setToolbarCanvasSize(getCanvasSize());
		toolBar.configPanel.setOriginalSizeLabel(getCanvasSize());
	}

	/**
	 * The metafile entry appears only when GDActions registered it, which happens on the Windows
	 * family.
	 */
	protected JPopupMenu createPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();

		menu.add(actions.get("COPY"));
		if (actions.get("COPY_AS_METAFILE") != null)
		{
			menu.add(actions.get("COPY_AS_METAFILE"));
		}
		menu.add(actions.get("SAVE"));

		return menu;
	}

	/**
	 * The keys are the strings that createPopupMenu looks up.
	 */
	private class GDActions extends Actions
	{
		private static final String	COPY				= "COPY";
		private static final String	COPY_AS_METAFILE	= "COPY_AS_METAFILE";
		private static final String	SAVE				= "SAVE";

		public GDActions()
		{
			put(COPY, new Copy());
			if (Platform.isWindowsFamily())
			{
				put(COPY_AS_METAFILE, new CopyAsMetafile());
			}
			put(SAVE, new Save());
		}

		private class Copy extends LoggableAction
		{
			public Copy()
			{
				putValue(NAME, Messages.getString("Action.copy"));
			}

			@Override
			public void action(ActionEvent e)
			{
				BufferedImage image;
				try
				{
					image = painter.createImage(true);
				}
				catch (IOException e1)
				{
					UIUtility.showErrorDialog(GDView.this, e1);
					return;
				}

				ImageSelection content = new ImageSelection(image);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, content);
			}
		}

		private class CopyAsMetafile extends LoggableAction
		{
			public CopyAsMetafile()
			{
				putValue(NAME, Messages.getString("Action.copy_as_metafile"));
			}

			@Override
			public void action(ActionEvent e)
			{
				byte[] bytes = GraphicsUtility.writeEmfToBytes(getPaintRectangle(true).getSize(), null,
						painter.createPaintable(true));

				EmfSelection selection = new EmfSelection(new ByteArrayInputStream(bytes));
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			}
		}

		private class Save extends LoggableAction
		{
			public Save()
			{
				putValue(NAME, Messages.getStringWithDots("Action.save_as"));
			}

			@Override
			public void action(ActionEvent e)
			{
				Boolean fixSize = askSaveOption();
				if (fixSize == null)
				{
					return;
				}

				Map<String, FileFilter> map = GDSettings.getFilterMap();
				// Maps each filter back to its type key, because the chooser reports only the
				// selected filter object.
				Map<Object, String> inverseMap = new HashMap<Object, String>();

				JFileChooser jfc = new JFileChooser(WorkingDirectory.getWorkingDirectory());
				jfc.setAcceptAllFileFilterUsed(false);
				for (Map.Entry<String, FileFilter> entry : map.entrySet())
				{
					jfc.addChoosableFileFilter(entry.getValue());
					inverseMap.put(entry.getValue(), entry.getKey());
				}
				// Preselects the last used type, or png when no filter matches the stored type.
				FileFilter filter = map.get(gdSettings.getSaveType());
				if (filter != null)
				{
					jfc.setFileFilter(filter);
				}
				else
				{
					jfc.setFileFilter(map.get("png"));
				}
				File saveFile = UIUtility.chooseSaveFile(jfc, GDView.this);
				if (saveFile == null)
				{
					return;
				}
				// crop here means drawing through the zoom. Choosing canvas size turns it off only
				// when the view is actually scaled; at zoom 1.5 that gives a 600 x 400 file, while
				// displayed size gives 900 x 600.
				boolean crop = !(fixSize && !viewTransform.isIdentity());

				try
				{
					// The type comes from the filter chosen in the dialog, which may differ from
					// the preselected one.
					String fileType = inverseMap.get(jfc.getFileFilter());
					if (fileType == null)
					{
						return;
					}
					gdSettings.setSaveType(fileType);

					switch (fileType)
					{
						case "emf" :
							GraphicsUtility.writeEmf(saveFile, getPaintRectangle(crop).getSize(), null,
									painter.createPaintable(crop));
							break;
						case "eps" :
							GraphicsUtility.writePs(saveFile, getPaintRectangle(crop).getSize(), null,
									painter.createPaintable(crop));
							break;
						case "svg" :
							// Only SVG gets a white fill; EMF and EPS pass null, so the paintable
							// fills no background.
							GraphicsUtility.writeSvg(saveFile, getPaintRectangle(crop).getSize(), Color.WHITE,
									painter.createPaintable(crop));
							break;
						case "png" :
							ImageIO.write(painter.createImage(crop), "png", saveFile);
							break;
						case "jpg" :
							// JPEG is written at quality 0.9 from the same white-backed bitmap
							// used for PNG.
							GraphicsUtility.writeJpeg(painter.createImage(crop), saveFile, 0.9f);
							break;
						default :
							break;
					}
					EventManager.getInstance().dispatchEvent(new FileEvent(saveFile));
				}
				catch (IOException e1)
				{
					UIUtility.showErrorDialog(GDView.this, e1);
				}
			}

			// Ask user whether to use canvas size or as displayed size
			private Boolean askSaveOption()
			{
				JPanel panel = new JPanel(new MigLayout(""));
				panel.setBorder(new TitledBorder(Messages.getString("GraphicDevice.image_size")));

				JRadioButton[] buttons = UIUtility.createRadioButtons(
						new String[]{Messages.getString("GraphicDevice.image_size.canvas_size"),
								Messages.getString("GraphicDevice.image_size.as_displayed")},
						0);

				buttons[0].setFocusable(false);
				buttons[1].setFocusable(false);

				Rectangle rect = getPaintRectangle(true);

				panel.add(buttons[0]);
				panel.add(new JLabel(" (" + getCanvasSize().width + " x " + getCanvasSize().height + ")"),
						"wrap");
				panel.add(buttons[1]);
				panel.add(new JLabel(" (" + rect.width + " x " + rect.height + ")"), "wrap");

				int result = JOptionPane.showConfirmDialog(GDView.this, panel,
						Messages.getString("GraphicDevice.save_option"), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE);
				if (result != JOptionPane.OK_OPTION)
				{
					return null;
				}

				return buttons[0].isSelected();
			}
		}
	}

	/**
	 * Runs on every panel resize. It auto-fits the canvas when enabled and resizeTest accepts,
	 * refreshes the scroll bars and, on the first call only, releases threads waiting in
	 * waitForSizeInit.
	 */
	public void componentSizeChanged()
	{
		if (isAutoResizeCanvas() && resizeTest.test(this))
		{
			doAutoResize();
		}

		scrollPane.updateScrollBar();

		synchronized (sizeInitLock)
		{
			if (!sizeInitialized)
			{
				sizeInitialized = true;
				sizeInitLock.notifyAll();
			}
		}
	}

	// Track mouse event to scroll or manipulate locator
	private class MouseHandler extends MouseAdapter
	{
		/**
		 * Last drag position, set only by a press without shift, ctrl or alt, moved on each drag
		 * event so every scroll step is relative, and cleared on release.
		 */
		private Point	dragStartPoint;
		private boolean	dragStarted;

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// In locator mode a left click is mapped through the inverse scroll and view
			// transforms into canvas coordinates and sent to R; any other button, or a transform
			// that cannot be inverted, ends the locator with no point. With scroll 100 and zoom 2,
			// a click at x=50 gives (50 + 100) / 2 = 75.
			if (locatorSync != null && (dragStartPoint == null))
			{
				double[] xy = null;
				try
				{
					if (UIUtility.isLeftMouseButton(e))
					{
						Point2D point = new Point2D.Double(e.getX(), e.getY());

						scrollTransform.inverseTransform(point, point);
						viewTransform.inverseTransform(point, point);
						xy = new double[]{point.getX(), point.getY()};
					}
				}
				catch (NoninvertibleTransformException e1)
				{
					LOGGER.log(
							Level.SEVERE,
							"Failed to transform the clicked point to the orginal cordinate.",
							e1);
				}

				if (xy == null)
				{
					finishLocator();
				}
				else
				{
					locatorSync.triggerAction(xy);
					// Only the request is dropped; locator mode, cursor and event subscription
					// stay until the next prepareLocator or finishLocator.
					locatorSync = null;
				}
			}
			else
			{
				// Outside locator mode a right click opens the copy and save menu.
				if (UIUtility.isRightMouseButton(e))
				{
					viewPanel.repaint();
					createPopupMenu().show(e.getComponent(), e.getPoint().x, e.getPoint().y);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// Focus is requested on every press, including modified ones that do not start a drag.
			viewPanel.requestFocusInWindow();

			int modifiers = e.getModifiersEx();
			if ((modifiers & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
					| InputEvent.ALT_DOWN_MASK)) > 0)
			{
				return;
			}

			dragStartPoint = e.getPoint();
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			// check drag allowed
			if (dragStartPoint != null)
			{
				if (!dragStarted)
				{
					viewPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					dragStarted = true;
				}

				// scroll
				Point dragPoint = e.getPoint();

				int dx = (dragPoint.x - dragStartPoint.x);
				int dy = (dragPoint.y - dragStartPoint.y);

				scrollPane.scrollHorizontal(-dx * 2);
				scrollPane.scrollVertical(-dy * 2);

				dragStartPoint = dragPoint;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			dragStartPoint = null;
			dragStarted = false;
			viewPanel.setCursor(locatorEnabled ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
					: Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			int visibleHeight = getViewSize().height / 4;

			if (e.getWheelRotation() < 0)
			{
				visibleHeight *= -1;
			}

			scrollPane.scrollVertical(visibleHeight);
		}
	}

	/**
	 * Owns the object list and the cached zoomed image. All reads and changes of them run as tasks
	 * on one paint thread (at most one thread, unbounded queue, one-minute idle timeout), so they
	 * execute in submission order; an idle thread ends and the next task starts a new one.
	 */
	private class Painter implements Callable<BufferedImage>
	{
		private ThreadPoolExecutor			paintExecutor;
		private List<GDObject>				gdObjects		= new ArrayList<GDObject>(256);
		private BufferedImage				image;
		private FutureTask<BufferedImage>	task;
		/**
		 * Requested after list changes; it repaints only when no image is cached and no paint task
		 * is waiting, so a burst of adds ends in a single render.
		 */
		private LightDelayedExecutor		refresher		= new LightDelayedExecutor(() -> {
																// avoid unnecessary
																// repainting
																if (image == null && paintExecutor != null
																		&& paintExecutor.getQueue().isEmpty())
																{
																	viewPanel.repaint();
																}
															}, 50, 50);

		public Painter()
		{
			getExecutor();
		}

		/**
		 * Creates the executor on first use, or again after shutdown has set the field to null.
		 */
		ThreadPoolExecutor getExecutor()
		{
			if (paintExecutor == null)
			{
				paintExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES,
						new LinkedBlockingQueue<Runnable>(), ThreadUtility.threadFactory("Plot-%d", false));
			}
			return paintExecutor;
		}

		void shutdown()
		{
			if (paintExecutor != null)
			{
				final ThreadPoolExecutor executor = paintExecutor;
				paintExecutor = null;
				executor.shutdown();
			}
		}

		/**
		 * A render still in progress is cancelled because its image would lack the new object. The
		 * object is then appended on the paint thread, the cache is dropped, the busy layer hides
		 * the stale view and the refresher asks for a repaint.
		 */
		void add(final GDObject o)
		{
			cancelPaint();

			getExecutor().execute(new Runnable()
			{

				@Override
				public void run()
				{
					gdObjects.add(o);
					image = null;

					busyLayer.setViewHidden(true);
					busyLayer.start(50);
					refresher.requestAction();
				}
			});
		}

		/**
		 * Clears every object on the paint thread and brings this view forward on the event
		 * dispatch thread.
		 */
		void reset()
		{
			getExecutor().execute(new Runnable()
			{

				@Override
				public void run()
				{
					gdObjects.clear();
					image = null;

					SwingUtilities.invokeLater(() -> toFront());
					refresher.requestAction();
				}
			});
		}

		void refresh()
		{
			getExecutor().execute(new Runnable()
			{

				@Override
				public void run()
				{
					viewPanel.repaint();
				}
			});
		}

		/**
		 * Dropping the cache on the paint thread orders it after any render already queued, so a
		 * render at the old scale cannot refill the cache afterwards.
		 */
		void clearImage()
		{
			getExecutor().execute(new Runnable()
			{

				@Override
				public void run()
				{
					image = null;
				}
			});
		}

		/**
		 * After clearing the previous list it adopts the given list itself, so later adds go into
		 * the caller's list.
		 */
		void setGDObjects(List<GDObject> list)
		{
			getExecutor().execute(new Runnable()
			{

				@Override
				public void run()
				{
					gdObjects.clear();
					gdObjects = list;

					image = null;
					viewPanel.repaint();
				}
			});
		}

		/**
		 * The copy is taken on the paint thread, so it contains every object added before this
		 * call.
		 */
		Future<List<GDObject>> getGDObjects()
		{
			FutureTask<List<GDObject>> task = new FutureTask<List<GDObject>>(
					() -> new ArrayList<GDObject>(gdObjects));
			getExecutor().execute(task);

			return task;
		}

		BufferedImage getImage()
		{
			return image;
		}

		/**
		 * Called from draw when nothing is cached; the task is kept so add can cancel it, and call
		 * returns early if an earlier queued render has already filled the cache.
		 */
		Future<BufferedImage> paintImage()
		{
			busyLayer.setViewHidden(true);
			busyLayer.start(50);

			task = new FutureTask<BufferedImage>(this);
			getExecutor().execute(task);

			return task;
		}

		private void cancelPaint()
		{
			// Cancel previous task - its paint result will be discarded and
			// replaced with this current task
			if (task != null && !task.isDone())
			{
				task.cancel(true);
				task = null;
			}
		}

		@Override
		public BufferedImage call() throws Exception
		{
			if (image != null)
			{
				return image;
			}

			image = paintImage(true);
			busyLayer.stop();

			viewPanel.repaint();

			return image;
		}

		/**
		 * The image is the canvas size times the view scale, rounded, so 600 x 400 at scale 1.25
		 * gives 750 x 500. While a resize is pending the earlier size is used. Thread.interrupted
		 * clears the flag, so a cancelled render does not leave the pooled thread interrupted for
		 * the next task.
		 */
		private BufferedImage paintImage(boolean zoomed)
		{
			Dimension size = getCanvasSize();
			if (size == null)
			{
				return null;
			}

			if (Thread.interrupted())
			{
				return null;
			}

			size = !resizeRequest ? size : sizeBeforeResize;

			BufferedImage newImage = new BufferedImage(
					(int) (size.width * viewTransform.getScaleX() + 0.5),
					(int) (size.height * viewTransform.getScaleY() + 0.5), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = newImage.createGraphics();

			boolean painted = paintToGraphics(g, zoomed);

			g.dispose();

			if (!painted)
			{
				return null;
			}

			return newImage;
		}

		/**
		 * Replays every object in order with antialiased, quality rendering. The shared state's
		 * font and view rectangle are reset first so each pass starts alike. Interruption is
		 * checked after each object, and a cancelled pass returns false.
		 */
		private boolean paintToGraphics(Graphics2D g, boolean zoomed)
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			if (zoomed)
			{
				g.transform(viewTransform);
			}

			// Reset font
			g.setFont(gdState.f);
			gdState.viewRect = null;

			for (GDObject gdo : gdObjects)
			{
				gdo.paint(viewPanel, gdState, g);
				if (Thread.interrupted())
				{
					return false;
				}
			}
			g.dispose();
			return true;
		}

		/**
		 * Returns an opaque, screen-compatible copy on white, sized to the zoomed or unzoomed
		 * canvas. Zoomed requests reuse the cache when present; otherwise it renders on the paint
		 * thread and waits, turning interruption, failure or a null render into IOException.
		 */
		public BufferedImage createImage(boolean zoomed) throws IOException
		{
			BufferedImage newImage = !zoomed ? null : getImage();

			// Image may not be rendered yet, so wait for painting done.
			if (newImage == null)
			{
				// create off-screen buffer and paint on it
				FutureTask<BufferedImage> task = new FutureTask<BufferedImage>(
						new Callable<BufferedImage>()
				{

					@Override
					public BufferedImage call() throws Exception
					{
						return paintImage(zoomed);
					}
				});
				// Add task to executor directly without using paintImage().
				// Otherwise unwanted repaint() will be called.
				getExecutor().execute(task);

				try
				{
					newImage = task.get();
				}
				catch (InterruptedException | ExecutionException e)
				{
					throw new IOException(e);
				}

				if (newImage == null)
				{
					throw new IOException("Failed to create a image.");
				}
			}

			Rectangle rect = getPaintRectangle(zoomed);

			BufferedImage config = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().getDefaultConfiguration()
					.createCompatibleImage(rect.width, rect.height);

			Graphics2D g = config.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, rect.width, rect.height);
			g.drawImage(newImage, 0, 0, null);
			g.dispose();

			return config;
		}

		/**
		 * Used by the EMF, EPS and SVG writers; the size argument only bounds the background fill,
		 * and the drawing itself follows the zoom flag.
		 */
		public GraphicsUtility.Paintable createPaintable(boolean zoomed)
		{
			return new GraphicsUtility.Paintable()
			{

				@Override
				public void paintToGraphics(Graphics2D g, Dimension size, Color backgroundColor)
				{
					if (backgroundColor != null)
					{
						g.setColor(backgroundColor);
						g.fillRect(0, 0, size.width, size.height);
					}

					// Runs the Painter's own method on the painter thread and waits for it, so
					// gdObjects and gdState are only read there.
					FutureTask<Boolean> paintTask = new FutureTask<Boolean>(
							() -> painter.paintToGraphics(g, zoomed));
					getExecutor().execute(paintTask);
					try
					{
						paintTask.get();
					}
					catch (InterruptedException e)
					{
						// Restores the interrupt flag for the caller; the drawing may be
						// incomplete.
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						LOGGER.log(Level.SEVERE, "Failed to paint the graphics.", e);
					}
				}
			};
		}
	}

	/**
	 * Shows the painter's cached image; its resize events drive componentSizeChanged.
	 */
	private class ViewPanel extends JPanel implements ComponentListener
	{
		private final AlphaComposite alphaComposite;

		public ViewPanel()
		{
			alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f);
			addComponentListener(this);
		}

		@Override
		protected void paintComponent(Graphics graphics)
		{
			super.paintComponent(graphics);

			Graphics2D g2d = (Graphics2D) graphics.create();
			draw(g2d, true);

			g2d.dispose();
		}

		/**
		 * With no cached image it only queues a render and draws nothing, since the render's own
		 * repaint comes back here. With an image it fills white behind it, draws it shifted by
		 * scrollTransform and, while a resize is pending outside locator mode, veils the whole
		 * panel at half opacity.
		 */
		private void draw(Graphics2D g, boolean zoomed)
		{
			if (getCanvasSize() == null)
			{
				return;
			}

			BufferedImage image = painter.getImage();
			if (image == null)
			{
				painter.paintImage();
				return;
			}
			else
			{
				busyLayer.stop();
			}

			if (zoomed)
			{
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
			}

			// paint image
			if (zoomed)
			{
				g.drawImage(image, scrollTransform, null);
			}
			else
			{
				g.drawImage(image, 0, 0, null);
			}

			if (resizeRequest && !locatorEnabled)
			{
				// indicate that it is now resized
				g.setComposite(alphaComposite);
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			scrollPane.repaintScrollbars();
		}

		/**
		 * Every request unhides the busy layer's view, but the Swing repaint is skipped while
		 * repaintLock is set; busyLayer is still null for repaints made during construction before
		 * it is created.
		 */
		@Override
		public void repaint()
		{
			if (busyLayer != null)
			{
				busyLayer.setViewHidden(false);
			}

			if (!repaintLock)
			{
				super.repaint();
			}
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			componentSizeChanged();
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
		}
	}

	/**
	 * Scroll bars without a viewport: their values feed scrollTransform. scrollBarModelChanging
	 * keeps the adjustment listener quiet while the bars are reconfigured and stops re-entry.
	 */
	private class GDScrollPane extends JPanel implements AdjustmentListener
	{
		private JScrollBar	horizontalScrollBar;
		private JScrollBar	verticalScrollBar	= new JScrollBar(JScrollBar.VERTICAL);

		private JComponent	corner;
		private JPanel		south;

		private boolean		scrollBarModelChanging;

		public GDScrollPane(JComponent component)
		{
			horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);

			setLayout(new BorderLayout());

			add(component, BorderLayout.CENTER);

			add(verticalScrollBar, BorderLayout.EAST);
			south = new JPanel(new BorderLayout());
			south.add(horizontalScrollBar, BorderLayout.CENTER);
			setCorner(new JPanel());
			add(south, BorderLayout.SOUTH);

			updateScrollBar();

			verticalScrollBar.addAdjustmentListener(this);
			horizontalScrollBar.addAdjustmentListener(this);
		}

		public void setCorner(JComponent corner)
		{
			this.corner = corner;
			corner.setPreferredSize(new Dimension(verticalScrollBar.getPreferredSize().width,
					horizontalScrollBar.getPreferredSize().height));

			south.add(this.corner, BorderLayout.EAST);
		}

		/**
		 * Adds a pixel delta; JScrollBar clamps the value to its range and the listener updates
		 * the transform.
		 */
		public void scrollVertical(int wheelMovement)
		{
			int value = verticalScrollBar.getValue() + wheelMovement;

			verticalScrollBar.setValue(value);
		}

		public void scrollHorizontal(int wheelMovement)
		{
			int value = horizontalScrollBar.getValue() + wheelMovement;

			horizontalScrollBar.setValue(value);
		}

		/**
		 * The range is the union of the panel and the zoomed image, and the extent is the panel. A
		 * 900 x 600 image in a 500 x 400 panel gives a horizontal range of 0 to 900 with extent
		 * 500, so values 0 to 400. Restoring the old values clamps them into the new range before
		 * the transform is recomputed once.
		 */
		public void updateScrollBar()
		{
			Dimension viewSize = getViewSize();
			Rectangle viewRect = new Rectangle(0, 0, viewSize.width, viewSize.height);
			Rectangle dataRect = viewRect.union(getPaintRectangle(true));

			// retain current status
			int horizontalValue = horizontalScrollBar.getValue();
			int verticalValue = verticalScrollBar.getValue();

			scrollTransform.setToIdentity();

			// first set scroll position to zero
			scrollBarModelChanging = true;

			horizontalScrollBar.setValues((int) viewRect.getMinX(), (int) viewRect.getWidth(),
					(int) dataRect.getMinX(), (int) dataRect.getMaxX());
			verticalScrollBar.setValues((int) viewRect.getMinY(), (int) viewRect.getHeight(),
					(int) dataRect.getMinY(), (int) dataRect.getMaxY());

			// Recover current scroll position
			horizontalScrollBar.setValue(horizontalValue);
			verticalScrollBar.setValue(verticalValue);

			scrollBarModelChanging = false;

			// finally update transform
			scrollValueChanged();
		}

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e)
		{
			scrollValueChanged();
		}

		/**
		 * Translates by the negated bar values, so horizontal 120 shifts the image 120 pixels
		 * left; it repaints only on an actual change.
		 */
		private void scrollValueChanged()
		{
			if (scrollBarModelChanging)
			{
				return;
			}

			scrollBarModelChanging = true;

			int x = -horizontalScrollBar.getValue();
			int y = -verticalScrollBar.getValue();

			if (scrollTransform.getTranslateX() != x || scrollTransform.getTranslateY() != y)
			{
				scrollTransform = AffineTransform.getTranslateInstance(x, y);
				viewPanel.repaint();
			}

			scrollBarModelChanging = false;
		}

		public void repaintScrollbars()
		{
			// scrollbars seem not be painted automatically
			horizontalScrollBar.repaint();
			verticalScrollBar.repaint();
		}
	}

	/**
	 * Places the component on the east edge of this view's border layout, beside the scroll pane.
	 */
	public void setUpperLeft(Component component)
	{
		add(component, BorderLayout.EAST);
	}

	/**
	 * The width and height fields show the displayed canvas size, which is R's size times the
	 * correction ratios; edits go through setPreZoomedCanvasSize on Enter or focus loss.
	 */
	private class GDToolBar extends JPanel implements ItemListener, FocusListener, ActionListener
	{
		private JPanel					canvasCustomPanel;
		private JFormattedTextField		width;
		private JFormattedTextField		height;
		private JCheckBox				fixRatio;
		private ZoomPanel				zoomPanel;
		private JToggleButton			fitCanvasSizeButton;
		private JButton					configButton;
		private ConfigPanel				configPanel;
		private Popup					configPopup;

		private JButton					finishLocator;

		public GDToolBar()
		{
			Dimension size = getCanvasSize();

			width = new JFormattedTextField(NumberFormat.getIntegerInstance());
			height = new JFormattedTextField(NumberFormat.getIntegerInstance());

			width.setHorizontalAlignment(SwingConstants.RIGHT);
			height.setHorizontalAlignment(SwingConstants.RIGHT);

			width.addFocusListener(this);
			height.addFocusListener(this);

			width.addActionListener(this);
			height.addActionListener(this);

			width.setToolTipText(Messages.getString("GraphicDevice.width"));
			height.setToolTipText(Messages.getString("GraphicDevice.height"));

			JLabel times = new JLabel(" x ");

			// Fixed ratio starts off when the stored canvas is not square, even if the setting is
			// on.
			boolean fixRatioSelected = gdSettings.isFixAspectRatio();
			if (fixRatioSelected && size.width != size.height)
			{
				fixRatioSelected = false;
			}
			fixRatio = new JCheckBox(Messages.getString("GraphicDevice.one_to_one"), fixRatioSelected);
			fixRatio.addItemListener(this);

			canvasCustomPanel = new JPanel(new MigLayout("insets 0, hidemode 2"));
			canvasCustomPanel.add(width, "width 40!");
			canvasCustomPanel.add(times);
			canvasCustomPanel.add(height, "width 40!");
			canvasCustomPanel.add(fixRatio);

			// Appends the three fit sentinels after the fixed factors; the renderer labels them by
			// value.
			zoomPanel = new ZoomPanel()
			{

				@Override
				protected Double[] createChoices()
				{
					return ArrayUtils.addAll(super.createChoices(),
							new Double[]{(double) ZOOM_FIT, (double) ZOOM_FIT_WIDTH,
									(double) ZOOM_FIT_HEIGHT});
				}
			};
			zoomPanel.scale.setSelectedItem(gdSettings.getZoom());
			zoomPanel.scale.addItemListener(this);

			fitCanvasSizeButton = new JToggleButton(Icons.getIcon("16/panel_resize.png"),
					gdSettings.isFitCanvasSize());
			fitCanvasSizeButton.setToolTipText(Messages.getString("GraphicDevice.auto_fit"));
			fitCanvasSizeButton.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
			fitCanvasSizeButton.setFocusable(false);
			fitCanvasSizeButton.addItemListener(this);

			configButton = new JButton(Icons.getIcon("16/cog.png"));
			configButton.setToolTipText(Messages.getString("GraphicDevice.config"));
			configButton.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
			configButton.setFocusable(false);
			configButton.addActionListener(this);

			finishLocator = new JButton(Messages.getString("GraphicDevice.finish_locator"));
			finishLocator.setVisible(false);
			finishLocator.addActionListener(this);

			setLayout(new MigLayout(new LC().fillX().insetsAll("4").hideMode(2).gridGapX("4"),
					new AC().grow(100f, 6).grow(0f, 7)));
			add(fitCanvasSizeButton);
			add(canvasCustomPanel);
			add(new JSeparator(SwingConstants.VERTICAL), new CC().growY());
			add(zoomPanel);
			add(new JSeparator(SwingConstants.VERTICAL), new CC().growY());
			add(configButton);
			add(new JPanel(), new CC().growX());
			add(finishLocator);

			configPanel = new ConfigPanel();

			// Shows the stored size corrected by the actualWidthPreZoom computed in the GDView
			// constructor.
			setToolbarCanvasSize(gdSettings.getSize());

			width.setEnabled(!gdSettings.isFitCanvasSize());
			height.setEnabled(!gdSettings.isFitCanvasSize() && !fixRatioSelected);

			// match width to the config panel's zoom combo box
			zoomPanel.scale.setPreferredSize(new Dimension(configPanel.zoomPanel.scale.getPreferredSize().width,
					zoomPanel.scale.getPreferredSize().height));
		}

		/**
		 * Multiplies R's size back by the correction ratios, so 251 at ratio 501/251 shows 501; it
		 * checks the stored pre-zoom, not the config combo.
		 */
		public void setToolbarCanvasSize(Dimension size)
		{
			int w = size.width;
			int h = size.height;

			if (gdSettings.getPreprocessingZoom() != 1)
			{
				w = (int) (w * actualWidthPreZoom + 0.5);
				h = (int) (h * actualHeightPreZoom + 0.5);
			}

			width.setValue(w);
			height.setValue(h);
		}

		public Dimension getToolbarCanvasSize()
		{
			return new Dimension(((Number) width.getValue()).intValue(),
					((Number) height.getValue()).intValue());
		}

		/**
		 * With fixed ratio the edited field wins: editing the width copies it into the height, and
		 * the other way round. Uncommitted text falls back to the last valid value.
		 */
		private void updateCanvasSize(boolean usingWidth)
		{
			int xPixels = ((Number) width.getValue()).intValue();
			int yPixels = ((Number) height.getValue()).intValue();

			if (fixRatio.isSelected())
			{
				if (usingWidth)
				{
					yPixels = xPixels;
				}
				else
				{
					xPixels = yPixels;
				}
			}

			setPreZoomedCanvasSize(new Dimension(xPixels, yPixels));
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			if (e.getSource() == zoomPanel.scale)
			{
				if (selected)
				{
					if ((double) zoomPanel.scale.getSelectedItem() < 0)
					{
						// show actual zoom
						Double zoom = getZoom();
						zoomPanel.scale.setSelectedItem(zoom);
					}
					else
					{
						gdSettings.setZoom(getZoom());
					}
				}
			}
			else if (e.getSource() == fixRatio)
			{
				gdSettings.setFixAspectRatio(fixRatio.isSelected());
			}
			else if (e.getSource() == fitCanvasSizeButton)
			{
				gdSettings.setFitCanvasSize(fitCanvasSizeButton.isSelected());
			}
		}

		@Override
		public void focusGained(FocusEvent event)
		{
			// select all the text when gained focus
			if (event.getSource() == width)
			{
				SwingUtilities.invokeLater(() -> width.selectAll());
			}
			else if (event.getSource() == height)
			{
				SwingUtilities.invokeLater(() -> height.selectAll());
			}
		}

		@Override
		public void focusLost(FocusEvent event)
		{
			if (event.getSource() == width || event.getSource() == height)
			{
				try
				{
					if (event.getSource() == width)
					{
						width.commitEdit();
					}
					else
					{
						height.commitEdit();
					}
				}
				catch (ParseException e)
				{
					// do nothing
				}

				updateCanvasSize(event.getSource() == width);
			}
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == width || event.getSource() == height)
			{
				updateCanvasSize(event.getSource() == width);
			}
			else if (event.getSource() == configButton)
			{
				toggleConfigPopup();
			}
			else if (event.getSource() == finishLocator)
			{
				cancel();
			}
		}

		/**
		 * Shows the config panel under the cog button. A focus listener hides the popup and
		 * removes itself once focus moves to a component outside the panel; changes with no
		 * component owner are ignored.
		 */
		private void toggleConfigPopup()
		{
			if (configPopup != null)
			{
				configPopup.hide();
			}
			else
			{
				Point point = new Point();
				SwingUtilities.convertPointToScreen(point, configButton);

				configPanel.setOriginalSizeLabel(getCanvasSize());
				configPopup = PopupFactory.getSharedInstance().getPopup(configButton, configPanel,
						point.x, point.y + configButton.getHeight());

				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.addPropertyChangeListener(new PropertyChangeListener()
				{

					@Override
					public void propertyChange(PropertyChangeEvent event)
					{
						if (event.getPropertyName().equals("focusOwner"))
						{
							if (!(event.getNewValue() instanceof Component))
							{
								return;
							}

							Component owner = (Component) event.getNewValue();

							Component findComponent = owner;
							// Walks up the parents; reaching null means the new focus owner lies
							// outside the config panel.
							while (findComponent != null && findComponent != configPanel)
							{
								findComponent = findComponent.getParent();
							}

							if (findComponent == null)
							{
								if (configPopup != null)
								{
									configPopup.hide();
								}
								configPopup = null;

								KeyboardFocusManager.getCurrentKeyboardFocusManager()
										.removePropertyChangeListener(this);
							}
						}
					}
				});

				configPopup.show();
				configPanel.requestFocusInWindow();
			}
		}
	}

	/**
	 * An editable percent combo with buttons that step the selection by 0.1, never below 0: 1.25
	 * becomes about 1.35 or 1.15.
	 */
	private class ZoomPanel extends JPanel implements ActionListener
	{
		private JComboBox<Double>	scale;

		public ZoomPanel()
		{
			setLayout(new MigLayout(new LC().insetsAll("0").gridGapX("0")));

			JButton zoomOut = new JButton(Icons.getIcon("16/magnifier_zoom_out.png"));
			zoomOut.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
			zoomOut.setToolTipText(Messages.getString("GraphicDevice.zoom_out"));
			zoomOut.setActionCommand("zoom_out");
			zoomOut.addActionListener(this);

			JButton zoomIn = new JButton(Icons.getIcon("16/magnifier_zoom_in.png"));
			zoomIn.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
			zoomIn.setToolTipText(Messages.getString("GraphicDevice.zoom_in"));
			zoomIn.setActionCommand("zoom_in");
			zoomIn.addActionListener(this);

			scale = new JComboBox<Double>(createChoices());
			scale.setEditor(new PercentComboBoxEditor());
			scale.setRenderer(new PercentComboBoxRenderer());
			scale.setEditable(true);

			add(zoomOut);
			add(zoomIn);
			add(scale);
		}

		protected Double[] createChoices()
		{
			return new Double[]{0.5, 0.75, 1.0, 1.25, 1.5, 2.0};
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			double value = 1.0;
			switch (e.getActionCommand())
			{
				case "zoom_out" :
					value = (double) scale.getSelectedItem() - 0.1;
					break;
				case "zoom_in" :
					value = (double) scale.getSelectedItem() + 0.1;
					break;
				default :
					break;
			}

			value = Math.max(0, value);

			scale.setSelectedItem(value);
		}
	}

	/**
	 * Holds the pre-processing zoom combo; a selection is stored in settings, and valueChanged
	 * then recomputes the canvas size.
	 */
	private class ConfigPanel extends JPanel implements ItemListener
	{
		private ZoomPanel	zoomPanel;
		private JLabel		originalSizeLabel;

		public ConfigPanel()
		{
			setLayout(new MigLayout(new LC().insetsAll("5")));

			zoomPanel = new ZoomPanel();
			zoomPanel.scale.setSelectedItem(gdSettings.getPreprocessingZoom());
			zoomPanel.scale.addItemListener(this);

			add(new JLabel(Messages.getString("GraphicDevice.scaling_factor")), new CC().split(2));
			add(zoomPanel, new CC().wrap());

			originalSizeLabel = new JLabel();
			add(originalSizeLabel, new CC().wrap());
		}

		/**
		 * Shows R's canvas size, which is the size before the pre-zoom correction.
		 */
		public void setOriginalSizeLabel(Dimension size)
		{
			originalSizeLabel.setText("(" + Messages.getString("GraphicDevice.orginal_canvas_size")
					+ ": " + size.width + " x " + size.height + ")");
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (e.getSource() == zoomPanel.scale)
			{
				gdSettings.setPreprocessingZoom(((Number) zoomPanel.scale.getSelectedItem()).doubleValue());
			}
		}
	}

	/**
	 * Shows and parses zoom factors as percents, so typing 150 is read as 150% and becomes 1.5.
	 */
	private class PercentComboBoxEditor extends BasicComboBoxEditor
	{
		@Override
		protected JTextField createEditorComponent()
		{
			DecimalFormat format = new DecimalFormat("#0.##%");
			JFormattedTextField field = new JFormattedTextField(format);
			// add '%' if only number was typed
			field.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(format)
			{

				@Override
				public Object stringToValue(String string) throws ParseException
				{
					String trimmed = string.trim();
					if (!trimmed.endsWith("%"))
					{
						trimmed += "%";
					}
					return super.stringToValue(trimmed);
				}
			}));
			field.setBorder(null);

			return field;
		}

		@Override
		public Object getItem()
		{
			// The percent parser yields a Long for whole factors such as 100% and a Double
			// otherwise, so both are accepted; anything else logs and falls back to 1.0.
			Object object = ((JFormattedTextField) getEditorComponent()).getValue();

			Double number = 1.0;
			if (object instanceof Long)
			{
				number = ((Long) object).doubleValue();
			}
			else if (object instanceof Double)
			{
				number = (Double) object;
			}
			else
			{
				LOGGER.severe("Failed to get zoom value: " + object);
			}

			return convertZoom(number);
		}

		/**
		 * A fit sentinel is shown as the factor it resolves to at this moment, not as its label.
		 */
		@Override
		public void setItem(Object object)
		{
			JFormattedTextField field = (JFormattedTextField) getEditorComponent();

			if (object instanceof Double)
			{
				field.setValue(convertZoom((Double) object));
			}
			else
			{
				LOGGER.severe("Failed to set zoom value: " + object);
				field.setValue(1.0);
			}
		}
	}

	/**
	 * Labels dropdown entries: sentinels get their fit texts, and other factors a locale percent
	 * such as 125%.
	 */
	private static class PercentComboBoxRenderer extends SubstanceDefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			double doubleValue = (double) value;
			if (doubleValue == ZOOM_FIT)
			{
				this.setText(Messages.getString("GraphicDevice.zoom.fit_canvas"));
			}
			else if (doubleValue == ZOOM_FIT_WIDTH)
			{
				this.setText(Messages.getString("GraphicDevice.zoom.fit_width"));
			}
			else if (doubleValue == ZOOM_FIT_HEIGHT)
			{
				this.setText(Messages.getString("GraphicDevice.zoom.fit_height"));
			}
			else
			{
				this.setText(NumberFormat.getPercentInstance().format(value));
			}
			return this;
		}
	}

	/**
	 * Replays a deferred resize when the view becomes showing.
	 */
	private class ShowingHandler extends ShowingListener
	{
		@Override
		protected void didBecomeShowing(HierarchyEvent event)
		{
			processResizeRequest();
		}
	}

	@Override
	public void busyStateChanged(int busyState)
	{
		if (busyState == 0)
		{
			SwingUtilities.invokeLater(() -> processResizeRequest());
		}
	}

	@Override
	public void cancel()
	{
		finishLocator();
	}

	@Override
	public void onEvent(SimpleEvent event)
	{
		if (event.getClass().equals(RInteractiveActionEvent.class)
				&& ((RInteractiveActionEvent) event).getRInteractiveAction() != this)
		{
			finishLocator();
		}
	}
}
