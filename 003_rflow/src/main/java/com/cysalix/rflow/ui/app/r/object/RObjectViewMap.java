/*
 * Decides which view classes may show a given R object. A single shared instance holds a multimap
 * from R class names to view classes, a fixed list of default views and a map from R generic names
 * to views. get walks these in a fixed order and drops duplicates, so the first place a view class
 * appears decides its position.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RObjectViewMap {
	
	private static final RObjectViewMap instance = new RObjectViewMap();
	
	private ListMultimap<String, Class<? extends RObjectView>> classToViewMap;
	private List<Class<? extends RObjectView>> defaultViews;
	private ListMultimap<String, Class<? extends RObjectView>> classToViewMap2;
	private Map<String, Class<? extends RObjectView>> genericMap = new LinkedHashMap<>();
	
	protected RObjectViewMap() {
		classToViewMap = ArrayListMultimap.create();
		classToViewMap2 = ArrayListMultimap.create();
		
		String[] rDataClasses = {
			"data.frame",
			"matrix",
			"logical",
			"numeric",
			"integer",
			"character",
			"factor",
			"Date",
			"POSIXct",
			"POSIXlt",
			"POSIXt"
		};
		// Every basic data class maps to the same data view.
		for (String className : rDataClasses) {
			classToViewMap.put(className, RDataObjectView.class);
		}
		
		classToViewMap.put("function", RFunctionObjectView.class);

		classToViewMap.put("lm", RSummaryObjectView.class);
		classToViewMap.put("glm", RSummaryObjectView.class);
		classToViewMap.put("list", RTreeObjectView.class);
		classToViewMap.put("environment", RTreeObjectView.class);
		classToViewMap.put("hclust", RPrintObjectView.class);
		// A repeated key appends rather than replaces, so hclust gets the print view and then the
		// plot view, in that order.
		classToViewMap.put("hclust", RHclustPlotObjectView.class);
		classToViewMap.put("rpart", RPrintObjectView.class);
		classToViewMap.put("rpart", RRpartPlotObjectView.class);
		classToViewMap.put("rpart", RRpartPlotCPObjectView.class);
		classToViewMap.put("trellis", RPrintToPlotObjectView.class);
		classToViewMap.put("ggplot", RPrintToPlotObjectView.class);
		classToViewMap.put("prcomp", RSummaryObjectView.class);
		classToViewMap.put("prcomp", RBiplotObjectView.class);
		classToViewMap.put("prcomp", RPlotObjectView.class);
		
		defaultViews = new ArrayList<>();
		defaultViews.add(RDataObjectView.class);
		defaultViews.add(RArrayObjectView.class);

		genericMap.put("summary", RSummaryObjectView.class);
		genericMap.put("print", RPrintObjectView.class);
		genericMap.put("str", RStrObjectView.class);
		genericMap.put("list", RTreeObjectView.class);
	}

	public static RObjectViewMap getInstance() {
		return instance;
	}
	
	public void add(String className, Class<? extends RObjectView> viewClass) {
		classToViewMap.put(className, viewClass);
	}
	
	/**
	 * The views for each of the object's classes come first, in class order, then the defaults,
	 * then the generic views in the rank the R client returns, then the second class map. Example:
	 * classes {"hclust"} give print, hclust plot, data, array; a ranked "print" generic is then
	 * skipped because it is already present.
	 */
	public List<Class<? extends RObjectView>> get(RObject object) {
		List<Class<? extends RObjectView>> views = new ArrayList<>();
		
		String[] classes = object.getClasses();
		for (String c : classes) {
			addUnique(views, classToViewMap.get(c));
		}
		
		addUnique(views, defaultViews);
		
		// Only the generic names registered in genericMap are sent for ranking, and each returned
		// name is looked up there again.
		String[] generics = R.client().getMethodRank(classes, genericMap.keySet().toArray(new String[0]));
		for (String generic : generics) {
			addUnique(views, genericMap.get(generic));
		}
		
		for (String c : classes) {
			addUnique(views, classToViewMap2.get(c));
		}
		
		return views;
	}
	
	private static <T> void addUnique(List<T> collection, List<T> newItems) {
		for (T i : newItems) addUnique(collection, i);
	}
	
	/**
	 * contains uses equals, which for Class objects is identity, so each view class appears at
	 * most once.
	 */
	private static <T> void addUnique(List<T> collection, T newItem) {
		if (!collection.contains(newItem)) collection.add(newItem);
	}

}
