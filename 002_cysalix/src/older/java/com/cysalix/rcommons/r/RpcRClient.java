/*
 * An RClient that sends evaluation and lifecycle calls to a separate R session process over
 * Thrift. The constructor first starts a callback server on cport, then asks RSessionManager to
 * start the session, and then connects a framed, strict-binary client to host:port. The callback
 * server wraps the given RMainLoopCallbacks in RClientThriftIFace. Results arrive as serialized
 * REXP bytes and are decoded with Rserve's REXPFactory. Each remote call is synchronized because
 * every call shares the one client and transport.
 */
package com.cysalix.rcommons.r;

import java.nio.ByteBuffer;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.Rserve.protocol.REXPFactory;

public class RpcRClient extends RClient{

	/**
	 * Set only by the constructor, and used by every remote call below.
	 */
	private RServerThrift.Client client;
	
	public RpcRClient(String env, int cport, String host, int port, RMainLoopCallbacks callBacks) throws Exception {
		super(env);
		try {
			RClientThrift.Processor<RClientThriftIFace> clientP = new RClientThrift.Processor<RClientThriftIFace>(new RClientThriftIFace(callBacks));
			TServerTransport serverTransport = new TServerSocket(cport);
			TThreadPoolServer.Args targs = new TThreadPoolServer.Args(serverTransport);
			targs.processor(clientP);
			targs.transportFactory(new TFramedTransport.Factory());
			targs.protocolFactory(new TBinaryProtocol.Factory(true, true));
			final TServer server = new TThreadPoolServer(targs);
			
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					server.serve();
				}
			});
			// The callback server runs on its own thread and must be serving before the session
			// starts, so the session can call back on cport.
			thread.start();
			RSessionManager.getInstance().startLocalSession(env, "localhost", cport, port);
			
			// The connection opens only after startLocalSession returns, which assumes the session
			// is listening on port by then.
			TTransport transport = new TSocket(host, port);
			transport = new TFramedTransport(transport); 
			transport.open();
			
			TProtocol protocol = new  TBinaryProtocol(transport, true, true);
			this.client = new RServerThrift.Client(protocol);
			
		} catch (Exception x) {
			x.printStackTrace();
			// The failure is printed and rethrown, so a partly built client never escapes the
			// constructor.
			throw x;
		}
	}

	private static REXP byteBufferToREXP(ByteBuffer byteBuffer)
			throws REXPMismatchException {
		// An empty reply decodes to null instead of an REXP.
		if (!byteBuffer.hasRemaining())
			return null;
		REXPFactory factory = new REXPFactory();
		// Parsing reads the buffer's backing array from its current position, so a buffer without
		// an accessible array fails here.
		factory.parseREXP(byteBuffer.array(), byteBuffer.position());
		return factory.getREXP();
	}
	
	@Override
	public synchronized REXP eval(String command) {
		try {
			// Every exception, remote or decoding, becomes null, so callers see failure and an
			// empty result the same way.
			return byteBufferToREXP(client.eval(command));
		} catch (Exception e) {
			return null;
		} 
	}

	@Override
	public synchronized REXP idleEval(String command) {
		try {
			return byteBufferToREXP(client.idleEval(command));
		} catch (Exception e) {
			return null;
		} 
	}


	@Override
	public synchronized REXP timeoutEval(String command, long timeout) {
		try {
			return byteBufferToREXP(client.idleEval(command));
		} catch (Exception e) {
			return null;
		} 
	}

	@Override
	public synchronized void startMainLoop() throws Exception {
		client.startMainLoop();
	}
	
	@Override
	public synchronized void stop(boolean stopRequest) throws Exception {
		// The stop request is sent to the session only when stopRequest is true.
		if( stopRequest )
			client.stop();
	}

	@Override
	public void idle() {
	}

	@Override
	public synchronized void shutdown() throws Exception{
		client.shutdown();
	}

}
