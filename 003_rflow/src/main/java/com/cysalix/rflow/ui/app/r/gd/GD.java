/*
 * Connects the JavaGD graphics device to Rflow views, where R draws on the inherited canvas field
 * c, which holds a GDView. openDevice can build the view on the UI thread ahead of time and park
 * it in the shared static precreatedView, so that the size it reports is the view's real canvas
 * size. The next gdOpen then adopts that view instead of building another one.
 */
package com.cysalix.rflow.ui.app.r.gd;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.ui.app.r.RflowGDView;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rosuda.javaGD.GDInterface;

public class GD extends GDInterface
{
	private static final Logger LOGGER = Logger.getLogger(GD.class.getName());

	/**
	 * Registered view factories; open uses only the most recently added one, and falls back to a
	 * main-view RflowGDView when the list is empty.
	 */
	private static final List<GDHandler> handlers = new ArrayList<GDHandler>();

	private static GDView precreatedView;

	public static int[] openDevice(final double w, final double h)
	{
		try
		{
			// The view is created ahead of gdOpen so that its real canvas size can be reported
			UIUtility.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					// Cleared first so that if open throws, no view left over from an earlier call
					// is picked up below or by gdOpen.
					precreatedView = null;
					precreatedView = open(w, h);
				}
			});

			if (precreatedView != null)
			{
				// Waits up to ten seconds for layout; a non-positive width or height afterwards
				// falls through to the requested size.
				precreatedView.waitForSizeInit(10000L);
				Dimension canvasSize = precreatedView.getCanvasSize();
				if (canvasSize.width > 0 && canvasSize.height > 0)
				{
					return new int[] { canvasSize.width, canvasSize.height };
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failed to open graphic device.", e);
		}
		// The fallback is the requested size truncated, so 640.7 by 480.2 gives 640 by 480.
		return new int[] { (int) w, (int) h };
	}

	@Override
	public void gdOpen(final double w, final double h)
	{
		super.gdOpen(w, h);

		if (precreatedView != null)
		{
			// Takes over the view built by openDevice and clears the field so that a later device
			// does not reuse it.
			c = precreatedView;
			precreatedView = null;
		}
		else
		{
			try
			{
				UIUtility.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						c = open(w, h);
					}
				});
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Failed to open graphic device.", e);
			}
		}
	}

	@Override
	public void gdActivate()
	{
		super.gdActivate();
		getContainer().setActive(true);
	}

	@Override
	public void gdDeactivate()
	{
		super.gdDeactivate();
		getContainer().setActive(false);
	}

	public static void addGDHandler(GDHandler handler)
	{
		handlers.add(handler);
	}

	public static void removeGDHandler(GDHandler handler)
	{
		handlers.remove(handler);
	}

	private static GDView open(final double width, final double height)
	{
		GDView container;
		if (handlers.size() > 0)
		{
			container = handlers.get(handlers.size() - 1).openGraphicDevice(R.getInterface(), (int) width, (int) height);
		}
		else
		{
			RflowGDView view = new RflowGDView(R.getInterface(), new Dimension((int) width, (int) height), false);
			Rflow.mainView().openGraphicDevice(view);
			container = view;
		}
		return container;
	}

	private GDView getContainer()
	{
		return (GDView) c;
	}
}
