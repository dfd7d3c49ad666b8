/*
 * Holds the shared lists of object builders and object classifiers. The classifier list starts
 * with data frame, function and a catch-all classifier, in that order. Adding or removing a
 * classifier notifies registered handlers with an RObjectsFactoryEvent, while changes to builders
 * send no event.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;

import java.util.ArrayList;
import java.util.List;

public class RObjectsFactory {

	private List<RObjectsBuilder> builders;
	private List<RObjectsClassifier> classifiers;
	private RObjectsClassifier otherClassifier;
	
	private EventSupport<RObjectsFactoryEvent, SimpleEventHandler> eventSupport = new EventSupport<>();
	
	private static final RObjectsFactory instance = new RObjectsFactory();
	
	private RObjectsFactory() {
		builders = new ArrayList<>(2);
		classifiers = new ArrayList<>(5);
		RObjectsClassifier dataFrameClassifier = new RObjectsClassifier() {
			@Override
			public String getName() {
				return Messages.getString("View.object_browser.data_frame");
			}

			@Override
			public boolean accept(RObject rObject) {
				// Inheritance counts, so subclasses of data frames also fall in this group.
				return rObject.inherits("data.frame");
			}
		};
		RObjectsClassifier functionClassifier = new RObjectsClassifier() {
			@Override
			public String getName() {
				return Messages.getString("View.object_browser.function");
			}

			@Override
			public boolean accept(RObject rObject) {
				// Unlike the data frame test, this compares only getClas with "function".
				return rObject.getClas().equals("function");
			}
		};
		otherClassifier = new RObjectsClassifier() {
			@Override
			public String getName() {
				return Messages.getString("View.object_browser.other");
			}

			@Override
			public boolean accept(RObject rObject) {
				// Accepting everything makes this the fallback; getOtherClassifier also returns
				// it.
				return true;
			}
		};
		
		classifiers.add(dataFrameClassifier);
		classifiers.add(functionClassifier);
		classifiers.add(otherClassifier);
	}
	
	
	public static RObjectsFactory getInstance() {
		return instance;
	}
	
	
	public void addBuilder(RObjectsBuilder builder) {
		// A builder already present, by equals, is ignored.
		if (!builders.contains(builder)) {
			builders.add(builder);
		}
	}
	
	public void removeBuilder(RObjectsBuilder builder) {
		builders.remove(builder);
	}
	
	/**
	 * Returns the factory's own list rather than a copy.
	 */
	public List<RObjectsBuilder> getBuilders() {
		return builders;
	}


	public List<RObjectsClassifier> getClassifiers() {
		return classifiers;
	}


	public RObjectsClassifier getOtherClassifier() {
		return otherClassifier;
	}
	
	/**
	 * index follows List.add, so it must lie between 0 and the current size; a classifier already
	 * present is ignored and sends no event.
	 */
	public void addClassifier(int index, RObjectsClassifier classifier) {
		if (!classifiers.contains(classifier)) {
			classifiers.add(index, classifier);
			eventSupport.dispatchEvent(new RObjectsFactoryEvent());
		}
	}
	
	public void removeClassifier(RObjectsClassifier classifier) {
		classifiers.remove(classifier);
		// The event is sent even when the classifier was not in the list.
		eventSupport.dispatchEvent(new RObjectsFactoryEvent());
	}
	
	public void addEventHandler(SimpleEventHandler eventHandler) {
		eventSupport.addEventHandler(eventHandler);
	}
	
	public void removeEventHandler(SimpleEventHandler eventHandler) {
		eventSupport.removeEventHandler(eventHandler);
	}

}
