/*
 * Exposes an embedded R over Thrift. eval and idleEval run a command on the EmbeddedRClient and
 * return the result serialised in Rserve's binary REXP format. startMainLoop opens a framed binary
 * connection back to chost:cport and registers RServerCallBacks, so R's console traffic goes to
 * that client. Only then does it start R's main loop. stop and shutdown forward to the client and
 * wrap failures in TException.
 */
package com.cysalix.rcommons.r;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.protocol.REXPFactory;

public class RServerThriftIFace implements RServerThrift.Iface {
	
	private EmbeddedRClient rClient;
	private String chost;
	private int cport;

	public RServerThriftIFace(String chost, int cport, EmbeddedRClient client) {
		rClient = client;
		this.chost = chost;
		this.cport = cport;
	}
		
	@Override
	public ByteBuffer eval(String command) throws TException {
		return rexpToByteBuffer(rClient.eval(command));
	}

	@Override
	public ByteBuffer idleEval(String command) throws TException {		
		return rexpToByteBuffer(rClient.idleEval(command));
	}
	
	/**
	 * A null result, which the client returns when the lock was not taken or evaluation failed,
	 * becomes a TException; the buffer holds exactly getBinaryLength bytes.
	 */
	private ByteBuffer rexpToByteBuffer(REXP rexp) throws TException{
		if(rexp == null) throw new TException("REXP is null");
		try{
			REXPFactory serializer = new REXPFactory(rexp);
			int len = serializer.getBinaryLength();
			byte[] bytes = new byte[len];
			serializer.getBinaryRepresentation(bytes, 0);
			return ByteBuffer.wrap(bytes);
		}catch(Exception e){
			throw new TException("REXP selialize failed");
		}
	}
	
	@Override
	public void sendCommand(String command) throws TException {
	}
	
	@Override
	public void startMainLoop() throws TException {
		try {
			TTransport transport;
			transport = new TSocket(chost, cport);
			transport = new TFramedTransport(transport);
			transport.open();

			// Strict read and write are both on, so the client side must use a matching binary
			// protocol.
			TProtocol protocol = new TBinaryProtocol(transport, true, true);

			RClientThrift.Client cClient = new RClientThrift.Client(protocol);
			// The callbacks are registered before the main loop starts, so console output and
			// reads go to the remote client from the first prompt.
			rClient.getEngine().getRni().addMainLoopCallbacks(new RServerCallBacks(cClient,rClient.getEngine()));
			rClient.startMainLoop();
		} catch (Exception e) {
			throw new TException(e);
		}
	}
	
	@Override
	public void stop() throws TException {
		try {
			rClient.stop(true);
		} catch (Exception e) {
			throw new TException(e);
		}
	}
	
	@Override
	public void shutdown() throws TException {
		try {
			rClient.shutdown();
		} catch (Exception e) {
			throw new TException(e);
		}
	}

}
