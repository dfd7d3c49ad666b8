package com.cysalix.rflow.core.app.r.base;

import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPNull;
import org.rosuda.REngine.Rserve.protocol.REXPFactory;

/**
 * Extended class of RClient which use Apache Thrift Framework instead of
 * TCP-Socket.
 */
public class RpcRClient extends RClient {

	/**
	 * Shared placeholder returned by byteBufferToREXP when a non-empty reply is not parsed, so
	 * callers can tell "not parsed" from "no reply" (null).
	 */
	private static REXP REXP_NULL = new REXPNull();

	private RServerRpcClient client;

	/**
	 * Binds to Rserver with specified host and port via Thrift-socket
	 * connection and establishes a new R session
	 * 
	 * @param serverSocket
	 *            A ServerSocket, which is used for TServer.
	 * @param host
	 *            A host name
	 * @param port
	 *            A port number for binding (RServer's side)
	 * @param callbacks
	 *            A RMaginLoopCallbacks
	 * @param startSession
	 *            start a new session when true
	 * @param sessionTimeout
	 *            a timeout of a new session
	 * @param rArgs
	 *            R arguments
	 * @throws Exception
	 * 
	 * @see {@link AppRpc}
	 * @see {@link org.apache.thrift.server.TThreadPoolServer}
	 */
	public RpcRClient(ServerSocket serverSocket, String host, int port,
	    RMainLoopCallbacks callbacks, final boolean startSession,
	    final long sessionTimeout, final String[] rArgs) throws Exception {
		// The handler serves calls coming back from the R server; it gets its outgoing client only
		// after that client is built below.
		final AppRpc handler = new AppRpc(callbacks);
		AppRpcInterface.Processor processor = new AppRpcInterface.Processor<>(
		    handler);

		// Uses the given ServerSocket, so its local port is the one passed to the session manager
		// as the callback port.
		TServerSocket socket = new TServerSocket(serverSocket);
		TThreadPoolServer.Args serverArgs = new TThreadPoolServer.Args(socket);
		serverArgs.processor(processor);
		// Framed transport and strict binary protocol on both sides; the outgoing connection below
		// must use the same settings or the two ends cannot read each other's messages.
		serverArgs.transportFactory(new TFramedTransport.Factory());
		serverArgs.protocolFactory(new TBinaryProtocol.Factory(true, true));

		// serve() blocks, so it runs on its own named thread; the constructor goes on while the
		// server accepts callbacks.
		final TThreadPoolServer server = new TThreadPoolServer(serverArgs);
		new Thread(new Runnable() {
			@Override
			public void run() {
				server.serve();
			}
		}, "App RPC Server").start();

		TTransport transport = new TSocket(host, port);
		transport = new TFramedTransport(transport);
		TProtocol protocol = new TBinaryProtocol(transport, true, true);

		client = new RServerRpcClient(new RServerRpcInterface.Client(protocol));
		// Must happen before the session starts, because the server may call back into the handler
		// as soon as the session is up.
		handler.setServerRpcClient(client);

		// With startSession false no session is started here, and nothing in this constructor
		// opens the outgoing transport.
		if (startSession) {
			R.sessionManager().start(this, getEnv(), host,
			    serverSocket.getLocalPort(), port, sessionTimeout, rArgs);
		}
	}

	/**
	 * Connect to server. Marks this client as not initialized and re-connects
	 * to server.
	 */
	public void connect() throws TTransportException {
		// Clears the initialized flag before reconnecting, so the new connection is treated as a
		// fresh, uninitialized session.
		initialized = false;
		client.reconnect();
	}

	@Override
	public boolean isEmbedded() {
		return false;
	}

	/**
	 * @return true if connect to server.
	 */
	@Override
	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * Convert a byteBuffer which is returned by connected server to REXP
	 * 
	 * @param buffer
	 *            a byteBuffer
	 * @param parse
	 *            parse the byteBuffer when true
	 * @return REXP, or REXPNull if parse argument is false
	 * @throws REXPMismatchException
	 */
	private static REXP byteBufferToREXP(ByteBuffer buffer, boolean parse)
	    throws REXPMismatchException {
		// An empty reply gives null, whether or not parse was asked for.
		if (!buffer.hasRemaining()) {
			return null;
		} else if (parse) {
			REXPFactory factory = new REXPFactory();
			// Parsing reads the backing array from the current position, so the buffer must be
			// array-backed.
			factory.parseREXP(buffer.array(), buffer.position());
			return factory.getREXP();
		} else {
			return REXP_NULL;
		}
	}

	/**
	 * A null expression and any failure of the remote call both give null; no exception reaches
	 * the caller.
	 */
	@Override
	public REXP eval(String what, boolean idle) {
		if (what == null) {
			return null;
		}

		try {
			// The idle flag also decides whether the reply is parsed: when idle is false a
			// non-empty reply gives REXP_NULL, not the value.
			return byteBufferToREXP(client.eval(what, idle), idle);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same null and failure handling as eval, but the call goes through the server's idle
	 * evaluation.
	 */
	@Override
	public REXP idleEval(String what, boolean idle) {
		if (what == null) {
			return null;
		}

		try {
			return byteBufferToREXP(client.idleEval(what, idle), idle);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same null and failure handling as eval; timeout is passed to the server unchanged.
	 */
	@Override
	public REXP timeoutEval(String what, long timeout, boolean idle) {
		if (what == null) {
			return null;
		}

		try {
			return byteBufferToREXP(client.timeoutEval(what, timeout, idle), idle);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void startMainLoop() throws Exception {
		client.startMainLoop();
	}

	@Override
	public void stop() throws Exception {
		client.stop();
	}

	/**
	 * Does nothing in this client.
	 */
	@Override
	public void idle() {
	}

	@Override
	public void shutdown() throws Exception {
		client.shutdown();
	}

	@Override
	public boolean isBrowseEnabled() {
		return true;
	}

	@Override
	protected String getGDClass() {
		// Path of the graphics device class, with slashes as package separators.
		return "com/cysalix/rflow/core/app/r/base/RServerGD";
	}

}
