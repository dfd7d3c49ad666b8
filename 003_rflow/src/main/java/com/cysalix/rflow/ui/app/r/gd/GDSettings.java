/*
 * Holds the graphics-view settings as a ValueMap: canvas size, fixed aspect ratio, zoom,
 * preprocessing zoom, fit-to-canvas and export file type. The constructor registers all six keys
 * so that the typed getters and setters can go through getValue and putValue. Canvas size is
 * stored as a two-element integer list, and toDimension converts it back, falling back to 600x600
 * when it cannot be read. getFilterMap supplies a file filter for each save-type constant, for use
 * in export dialogs.
 */
package com.cysalix.rflow.ui.app.r.gd;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.DoubleKey;
import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.common.component.FileFilterFactory;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.filechooser.FileFilter;

/**
 * A set of static configuration for graphical view
 *
 */
public class GDSettings extends ValueMap {
	/**
	 * Save-type identifiers, also used as the keys of the map returned by getFilterMap.
	 */
	public final static String SAVE_TYPE_PNG = "png";
	public final static String SAVE_TYPE_JPG = "jpg";
	public final static String SAVE_TYPE_EPS = "eps";
	public final static String SAVE_TYPE_EMF = "emf";
	public final static String SAVE_TYPE_SVG = "svg";
	

	/**
	 * Returned as is by toDimension whenever the stored size list cannot be turned into a width
	 * and height.
	 */
	private final static Dimension DEFAULT_CANVAS_SIZE = new Dimension(600,600);
	/**
	 * Canvas size stored as [width, height] and not saved. No default is set here, so an unset
	 * value reaches toDimension and yields the 600x600 fallback.
	 */
	public static final ListKey<Integer> GD_CANVAS_SIZE = ListKey.builder("GD_CANVAS_SIZE","",IntKey.builder("size","").build()).setNoSave(true).build();
	public static final BoolKey GD_CANVAS_FIX_ASPECT_RATIO = BoolKey.builder("GD_CANVAS_FIX_ASPECT_RATIO","").setDefaultValue(false).build();
	/**
	 * Zoom defaults to 1 and is not saved. GD_PRE_ZOOM below follows the same rule.
	 */
	public static final DoubleKey GD_ZOOM = DoubleKey.builder("GD_ZOOM","").setDefaultValue(1d).setNoSave(true).build();
	
	public static final StrKey GD_SAVE_TYPE = StrKey.builder("GD_SAVE_TYPE","").setDefaultValue("").build();
	public static final BoolKey GD_FIT_CANVAS_SIZE = BoolKey.builder("GD_FIT_CANVAS_SIZE","").setDefaultValue(true).build();
	public static final DoubleKey GD_PRE_ZOOM = DoubleKey.builder("GD_PRE_ZOOM","").setDefaultValue(1d).setNoSave(true).build();
	
	public static Map<String,FileFilter> getFilterMap() {
		// The TreeMap orders entries by extension string, so iteration gives emf, eps, jpg, png,
		// svg whatever order they are put in.
		Map<String,FileFilter> filterMap = new TreeMap<String,FileFilter>();
		filterMap.put(SAVE_TYPE_EMF, FileFilterFactory.createEmfFileFilter());
		filterMap.put(SAVE_TYPE_EPS, FileFilterFactory.createEpsFileFilter());
		
		filterMap.put(SAVE_TYPE_PNG, FileFilterFactory.createPngFileFilter());
		filterMap.put(SAVE_TYPE_JPG, FileFilterFactory.createJpegFileFilter());
		filterMap.put(SAVE_TYPE_SVG, FileFilterFactory.createSvgFileFilter());
		
		return filterMap;
	}
	
	public GDSettings() {
		// The keys must be registered before any getter or setter reads or writes them through the
		// map.
		registerKeys(GD_CANVAS_SIZE,GD_CANVAS_FIX_ASPECT_RATIO,GD_ZOOM,GD_SAVE_TYPE,GD_FIT_CANVAS_SIZE,GD_PRE_ZOOM);
	}
	
	public Dimension getSize() {
		return toDimension(getValue(GD_CANVAS_SIZE));
	}
	
	/**
	 * Any failure falls back to DEFAULT_CANVAS_SIZE: a null list, fewer than two elements, or a
	 * null element during unboxing. For example, [800, 500] gives 800x500, while [800] gives
	 * 600x600.
	 */
	public static Dimension toDimension(List<Integer> sizeval) {
		try {
			return new Dimension(sizeval.get(0),sizeval.get(1));
		} catch(Exception e) {
			return DEFAULT_CANVAS_SIZE;
		}
	}
	
	public void setSize(Dimension d) {
		// Stored as a new list [width, height], the shape that toDimension reads back.
		putValue(GD_CANVAS_SIZE, Lists.newArrayList(d.width, d.height));
	}
	
	public boolean isFixAspectRatio() {
		return getValue(GD_CANVAS_FIX_ASPECT_RATIO);
	}
	public void setFixAspectRatio(boolean fixed) {
		putValue(GD_CANVAS_FIX_ASPECT_RATIO, fixed);
	}
	public double getZoom() {
		return getValue(GD_ZOOM);
	}
	public void setZoom(double zoom) {
		putValue(GD_ZOOM, zoom);
	}
	
	public String getSaveType() {
		return getValue(GD_SAVE_TYPE);
	}
	
	public void setSaveType(String saveType) {
		putValue(GD_SAVE_TYPE, saveType);
	}
	
	public boolean isFitCanvasSize() {
		return getValue(GD_FIT_CANVAS_SIZE);
	}
	public void setFitCanvasSize(boolean fitted) {
		putValue(GD_FIT_CANVAS_SIZE,fitted);
	}

	public double getPreprocessingZoom() {
		return getValue(GD_PRE_ZOOM);
	}
	public void setPreprocessingZoom(double zoom) {
		putValue(GD_PRE_ZOOM, zoom);
	}
}
