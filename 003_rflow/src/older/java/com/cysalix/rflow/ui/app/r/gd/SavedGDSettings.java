/*
 * A singleton GDSettings that keeps graphics-device preferences in the application-wide
 * Rflow.SETTINGS store under OldSettings keys, so each getter reads and each setter writes the
 * store directly. Canvas size is stored as one string, width and height joined by "::". The other
 * values are stored as Boolean, Double or String and are cast back on read.
 */
package com.cysalix.rflow.ui.app.r.gd;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.OldSettings;
import com.cysalix.rflow.core.base.Settings;

import java.awt.Dimension;

public class SavedGDSettings extends GDSettings
{
	/**
	 * Created eagerly, and the private constructor keeps it the only instance.
	 */
	private static final SavedGDSettings instance = new SavedGDSettings();

	public static SavedGDSettings getInstance()
	{
		return instance;
	}

	private SavedGDSettings()
	{
	}

	@Override
	public Dimension getDefaultCanvasSize()
	{
		// Returned by getSize whenever the stored size string cannot be parsed.
		return new Dimension(600, 600);
	}

	@Override
	public Dimension getSize()
	{
		String value = (String) Rflow.SETTINGS.getProperty(OldSettings.Key.GD_CANVAS_SIZE);
		// For example, "800::600" splits into "800" and "600", which gives an 800 by 600 canvas.
		String[] values = value.split("::");
		int width = 0;
		int height = 0;
		try
		{
			width = Integer.parseInt(values[0]);
			height = Integer.parseInt(values[1]);
		}
		catch (Exception e)
		{
			// A missing height part or a non-numeric part ends up here and yields the 600 by 600
			// default.
			return getDefaultCanvasSize();
		}
		return new Dimension(width, height);
	}

	@Override
	public void setSize(Dimension dimension)
	{
		// Written in the same width::height form that getSize parses.
		Rflow.SETTINGS.setProperty(OldSettings.Key.GD_CANVAS_SIZE, dimension.width + "::" + dimension.height);
	}

	@Override
	public boolean isFixAspectRatio()
	{
		return (Boolean) Rflow.SETTINGS.getProperty(OldSettings.Key.GD_CANVAS_FIX_ASPECT_RATIO);
	}

	@Override
	public void setFixAspectRatio(boolean fixAspectRatio)
	{
		Rflow.SETTINGS.setProperty(OldSettings.Key.GD_CANVAS_FIX_ASPECT_RATIO, fixAspectRatio);
	}

	@Override
	public double getZoom()
	{
		return (Double) Rflow.SETTINGS.getProperty(OldSettings.Key.GD_ZOOM);
	}

	@Override
	public void setZoom(double zoom)
	{
		Rflow.SETTINGS.setProperty(OldSettings.Key.GD_ZOOM, zoom);
	}

	@Override
	public String getSaveType()
	{
		return (String) Rflow.SETTINGS.getProperty(OldSettings.Key.GD_SAVE_TYPE);
	}

	@Override
	public void setSaveType(String saveType)
	{
		Rflow.SETTINGS.setProperty(OldSettings.Key.GD_SAVE_TYPE, saveType);
	}

	@Override
	public boolean isFitCanvasSize()
	{
		return (Boolean) Rflow.SETTINGS.getProperty(OldSettings.Key.GD_FIT_CANVASIZE);
	}

	@Override
	public void setFitCanvasSize(boolean fitCanvasSize)
	{
		Rflow.SETTINGS.setProperty(OldSettings.Key.GD_FIT_CANVASIZE, fitCanvasSize);
	}

	@Override
	public double getPreprocessingZoom()
	{
		return (Double) Rflow.SETTINGS.getProperty(OldSettings.Key.GD_PRE_ZOOM);
	}

	@Override
	public void setPreprocessingZoom(double preprocessingZoom)
	{
		Rflow.SETTINGS.setProperty(OldSettings.Key.GD_PRE_ZOOM, preprocessingZoom);
	}
}
