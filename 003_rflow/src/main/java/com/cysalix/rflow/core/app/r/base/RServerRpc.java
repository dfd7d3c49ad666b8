/*
 * Handles Thrift calls from the application: it evaluates R code through the embedded R client,
 * starts and stops its main loop, and passes answers for console input, file choice and locator
 * points to RServerResponseReceiver, where R-side threads are blocked waiting for them. Evaluation
 * results are encoded by rexpToByteBuffer.
 */
package com.cysalix.rflow.core.app.r.base;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TException;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.protocol.REXPFactory;

public class RServerRpc implements RServerRpcInterface.Iface {

	/**
	 * Shared zero-length reply, used for a null result and for any failure in timeoutEval.
	 */
	private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);
	/**
	 * One-byte marker returned when the caller asked for no serialized result.
	 */
	private static final byte[] SUCCESS_BYTES = new byte[] { 1 };
	private EmbeddedRClient rClient;

	public RServerRpc(EmbeddedRClient rClient) {
		this.rClient = rClient;
	}

	@Override
	public ByteBuffer eval(String expr, boolean serialize) throws TException {
		return rexpToByteBuffer(rClient.eval(expr, serialize), serialize);
	}

	@Override
	public ByteBuffer idleEval(String expr, boolean serialize) throws TException {
		return rexpToByteBuffer(rClient.idleEval(expr, serialize), serialize);
	}

	@Override
	public ByteBuffer timeoutEval(String expr, long timeout, boolean serialize) throws TException {
		try {
			return rexpToByteBuffer(rClient.timeoutEval(expr, timeout, serialize), serialize);
		} catch (Exception e) {
			// Any exception, including one from serialization, becomes an empty buffer, so the
			// caller cannot tell it apart from a null result.
			return EMPTY_BYTE_BUFFER;
		}
	}

	/**
	 * Null gives an empty buffer; with serialize set, the REXP is written in Rserve's binary form
	 * into an array sized by getBinaryLength; otherwise the success marker is returned.
	 * Serialization errors are rethrown as TException.
	 */
	private ByteBuffer rexpToByteBuffer(REXP rexp, boolean serialize) throws TException {
		if (rexp == null) {
			return EMPTY_BYTE_BUFFER;
		}
		
		if (serialize) {
			try {
				REXPFactory factory = new REXPFactory(rexp);
				byte[] bytes = new byte[factory.getBinaryLength()];
				factory.getBinaryRepresentation(bytes, 0);
				return ByteBuffer.wrap(bytes);
			} catch (Exception e) {
				// Case of failing to serialize REXP
				throw new TException("REXP selialize failed", e);
			}
		} else {
			// Case of not needing a return value
			return ByteBuffer.wrap(SUCCESS_BYTES);
		}
	}

	@Override
	public void startMainLoop() throws TException {
		try {
			// Exceptions from the R client are wrapped in TException so they cross the Thrift
			// boundary.
			rClient.startMainLoop();
		} catch (Exception e) {
			throw new TException(e);
		}
	}

	@Override
	public void stop() throws TException {
		try {
			rClient.stop();
		} catch (Exception e) {
			throw new TException(e);
		}
	}

	@Override
	public void shutdown() throws TException {
		// Delegates to RSession, which handles shutdown of the session.
		RSession.shutdown();
	}

	@Override
	public void rReadConsoleResponse(String command) throws TException {
		RServerResponseReceiver.getInstance().setCommand(command);
	}

	@Override
	public void rChooseFileResponse(String file) throws TException {
		RServerResponseReceiver.getInstance().setFile(file);
	}

	@Override
	public void gdLocatorResponse(List<Double> point) throws TException {
		RServerResponseReceiver.getInstance().setLocatorPoint(point);
	}
}
