/*
 * Keeps one list-model node as a persistent store. It is loaded from data.xml in the project's
 * store directory when a project starts and written back after changes. Every list event (added,
 * removed, contents changed) requests a save through a DelayedExecutor that calls this object's
 * run(). When the project is ending, a waiting save is fired synchronously. Change handlers are
 * notified only after a load replaces the node.
 */
package com.cysalix.rflow.core.store;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.flow.ElementReader;
import com.cysalix.rflow.core.flow.ElementWriter;
import com.cysalix.rflow.core.flow.FlowDataReader;
import com.cysalix.rflow.core.flow.FlowDataWriter;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.GraphReader;
import com.cysalix.rflow.core.flow.GraphWriter;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.node.base.ListNodeModel;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.util.DelayedExecutor;
import com.cysalix.rflow.ui.common.component.ChoiceHandler;
import com.cysalix.rflow.ui.common.component.SaveToFile;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Manager class for store box node.
 */
public class StoreBoxManager implements RflowEventHandler, ChoiceHandler, ListDataListener, Runnable {

	private static final Logger LOGGER = Logger.getLogger(StoreBoxManager.class.getName());
	private static final String DATA_XML = "data.xml";
	
	/**
	 * Its ListNodeModel is the one this manager listens to; load() replaces the node as a whole.
	 */
	private FlowNode storeBoxNode;
	private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);
	
	/**
	 * Created on the first save request; it stays null until then, and rflowProjectWillEnd uses
	 * that to skip flushing.
	 */
	private DelayedExecutor saveExecutor;
	
	/**
	 * A default node is set first so getNode and add work before a project starts; the stored
	 * contents are read in rflowProjectDidStart.
	 */
	public StoreBoxManager() {
		setNode(createDefaultNode());
		Rflow.getInstance().addRflowEventHandler(this);
	}
	
	private FlowNode createDefaultNode() {
		return new FlowNode(new ListNodeModel());
	}
	
	/**
	 * Moves the list listener from the old model to the new one, so a replaced node no longer
	 * triggers saves. The null check covers the first call, from the constructor.
	 */
	private void setNode(FlowNode node) {
		if (storeBoxNode != null) {
			getModel().removeListDataListener(this);
		}
		
		storeBoxNode = node;
		
		getModel().addListDataListener(this);
	}
	
	public FlowNode getNode() {
		return storeBoxNode;
	}
	
	private ListNodeModel getModel() {
		return (ListNodeModel) storeBoxNode.getModel();
	}
	
	public void add(FlowNode node) {
		getModel().addNode(node, null);
	}
	
	/**
	 * Falls back to a new default node when the file is missing or cannot be used, so a bad file
	 * leaves a usable store instead of an error.
	 */
	private void load() {
		FlowNode loadedNode = null;
		
		File dataFile = getDataFile();
		if (dataFile.exists()) {
			loadedNode = loadFromFile();
		}

		if (loadedNode == null) {
			loadedNode = createDefaultNode();
		}
		
		setNode(loadedNode);
		
		// Handlers are notified after the swap, so getNode already returns the loaded node.
		changeEventSupport.dispatchEvent();
	}
	
	/**
	 * Returns null, after logging, in three cases: a read failure, a graph with no vertices, or a
	 * first vertex whose model is not a ListNodeModel.
	 */
	private FlowNode loadFromFile() {
		FlowDataReader dataReader = new FlowDataReader();
		GraphReader graphReader = new GraphReader(this, Rflow.mainView().getDefaultFlowPane().getSize());
		
		try {
			dataReader.read(getDataFile(), new ElementReader[] {graphReader});
		} catch (ReadException | IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to load : " + getDataFile(), e);
			return null;
		}
		
		Set<FlowNode> vertices = graphReader.getViewLayout().getGraph().getVertices();
		if (vertices.isEmpty()) {
			LOGGER.log(Level.SEVERE, "Invalid save file : " + getDataFile());
			return null;
		}
		
		// Only one vertex is read; run() writes a layout holding a single node.
		FlowNode loadedNode = vertices.iterator().next();
		
		if (!(loadedNode.getModel() instanceof ListNodeModel)) {
			LOGGER.log(Level.SEVERE, "Invalid save file : " + getDataFile());
			return null;
		}
		
		return loadedNode;
	}
	
	/**
	 * Only requests a save; the file is written later, when the delayed executor calls run().
	 */
	private void save() {
		if (saveExecutor == null) {
			saveExecutor = new DelayedExecutor(this, 1000);
		}
		saveExecutor.requestAction();
	}
	
	@Override
	public void run() {
		// The layout's only node is storeBoxNode.copy(), which is the shape loadFromFile reads
		// back.
		final ViewLayout layout = new ViewLayout(Lists.newArrayList(storeBoxNode.copy()));
		
		SaveToFile saver = new SaveToFile() {
			@Override
			public void save(Path out) throws IOException {
				ElementWriter[] writers = new ElementWriter[] {
					new GraphWriter(layout, null, null, null),
				};
				
				FlowDataWriter writer = new FlowDataWriter();
				try {
					writer.write(out.toFile(), writers);
				} catch (XMLException e) {
					// Wrapped so XML failures take the same IOException path and are logged below.
					throw new IOException(e);
				}
			}
		};
		
		try {
			// Written through FileUtility.safeSave using the project temp directory. A failure is
			// logged, not thrown, so the caller of the delayed action sees no error.
			FileUtility.safeSave(getDataFile().toPath(), Rflow.project().getTempDir().toPath(), saver);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to save : " + getDataFile(), e);
		}
	}
	
	private File getDataFile() {
		return new File(Rflow.project().getStoreDir(), DATA_XML);
	}
	
	public void addEventHandler(ChangeEventHandler eventHandler) {
		changeEventSupport.addEventHandler(eventHandler);
	}
	
	public void removeEventHandler(ChangeEventHandler eventHandler) {
		changeEventSupport.removeEventHandler(eventHandler);
	}
	
	@Override
	public void rflowWillShutdown() {
		// do nothing
	}

	@Override
	public void rflowProjectDidStart() {
		load();
	}

	@Override
	public void rflowProjectWillEnd() {
		// Runs any waiting save before the project ends, so the latest changes reach data.xml.
		if (saveExecutor != null) {
			saveExecutor.fireWaitingActionSync();
		}
	}
	
	@Override
	public int makeChoice(String saveOrDontsave, int save, int dontsave) {
		// Always returns 0, whatever choices are passed in.
		return 0;
	}
	
	@Override
	public void intervalAdded(ListDataEvent event) {
		// Every list event, whatever its range, requests a full save of the node.
		save();
	}

	@Override
	public void intervalRemoved(ListDataEvent event) {
		save();
	}

	@Override
	public void contentsChanged(ListDataEvent event) {
		save();
	}

}
