/*
 * Receives a run as logging events: a start and an end for the whole log, for each task and for
 * each flow node, plus image paths and console text tagged with its element type.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.task.NodeTask;

import java.io.IOException;

public interface RunLogWriter {

	void startLog(TaskCommandPack taskCommandPack) throws IOException;

	void endLog() throws IOException;

	void startTask(NodeTask nodeTask) throws IOException;

	void endTask(NodeTask nodeTask) throws IOException;

	void startNode(FlowNode node) throws IOException;

	void endNode(FlowNode node) throws IOException;

	void image(String imagePath) throws IOException;

	void code(String code, ElementType elementType) throws IOException;
}
