/*
 * Wraps the generated Thrift client that calls the R server. Every RPC method is synchronized on
 * this wrapper, so threads sharing the one connection cannot interleave requests and responses on
 * it. isConnected and reconnect work directly on the input protocol's transport.
 */
package com.cysalix.rflow.core.app.r.base;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class RServerRpcClient implements RServerRpcInterface.Iface {

	private RServerRpcInterface.Client client;

	public RServerRpcClient(RServerRpcInterface.Client client) {
		this.client = client;
	}

	public boolean isConnected() {
		// Uses the transport's peek as the connection check.
		return client.getInputProtocol().getTransport().peek();
	}

	public void reconnect() throws TTransportException {
		TTransport tr = client.getInputProtocol().getTransport();
		// Closes only if peek reports the transport as usable, ignoring close errors, then opens
		// it again; a failed open propagates as TTransportException.
		if (tr.peek()) {
			try {
				tr.close();
			} catch (Exception ignore) {}
		}
		tr.open();
	}

	@Override
	public synchronized ByteBuffer eval(String expr, boolean serialize) throws TException {
		// Pure pass-through; the synchronized modifier is the only logic added here.
		return client.eval(expr, serialize);
	}

	@Override
	public synchronized ByteBuffer idleEval(String expr, boolean serialize) throws TException {
		return client.idleEval(expr, serialize);
	}

	@Override
	public synchronized ByteBuffer timeoutEval(String expr, long timeout, boolean serialize)
			throws TException {
		return client.timeoutEval(expr, timeout, serialize);
	}

	@Override
	public synchronized void startMainLoop() throws TException {
		client.startMainLoop();
	}

	@Override
	public synchronized void stop() throws TException {
		client.stop();
	}

	@Override
	public synchronized void shutdown() throws TException {
		client.shutdown();
	}

	@Override
	public synchronized void rReadConsoleResponse(String command) throws TException {
		client.rReadConsoleResponse(command);
	}

	@Override
	public synchronized void rChooseFileResponse(String file) throws TException {
		client.rChooseFileResponse(file);
	}

	@Override
	public synchronized void gdLocatorResponse(List<Double> point) throws TException {
		client.gdLocatorResponse(point);
	}
}
