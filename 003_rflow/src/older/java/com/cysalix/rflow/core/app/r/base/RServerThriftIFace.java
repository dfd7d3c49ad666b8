/*
 * Serves the R server side of a Thrift service by passing each call to an EmbeddedRClient. eval
 * and idleEval run an R expression and return the resulting REXP in Rserve's binary form; a null
 * result or a serialization error becomes a TException. startMainLoop first opens a framed Thrift
 * connection back to the host and port given at construction, registers callbacks that use it, and
 * then starts the R main loop. stop and shutdown forward to the client and wrap any failure in a
 * TException.
 */
package com.cysalix.rflow.core.app.r.base;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.protocol.REXPFactory;

public class RServerThriftIFace implements RServerThrift.Iface {

    private EmbeddedRClient rClient;
    
    private String chost;

    private int cport;
    
    public RServerThriftIFace(String chost, int cport, EmbeddedRClient rClient) {
        this.rClient = rClient;
        this.chost = chost;
        this.cport = cport;
    }
    
    @Override
    public ByteBuffer eval(String expr) throws TException {
        return rexpToByteBuffer(rClient.evalGet(expr));
    }

    @Override
    public void sendCommand(String command) throws TException {
    }
    
    @Override
    public ByteBuffer idleEval(String expr) throws TException {
        return rexpToByteBuffer(rClient.idleEvalGet(expr));
    }

    /**
     * Asks REXPFactory for the exact binary length, fills a buffer of that size from offset 0 and
     * wraps it in a ByteBuffer.
     */
    private ByteBuffer rexpToByteBuffer(REXP rexp) throws TException {
        if (rexp == null) {
            throw new TException("REXP is null");
        }
        try {
            REXPFactory factory = new REXPFactory(rexp);
            byte[] buffer = new byte[factory.getBinaryLength()];
            factory.getBinaryRepresentation(buffer, 0);
            return ByteBuffer.wrap(buffer);
        } catch (Exception e) {
        }
        // Reached only when serialization threw; the caught exception is not attached to this one.
        throw new TException("REXP selialize failed");
    }

    @Override
    public void startMainLoop() throws TException {
        try {
            TTransport transport = new TFramedTransport(new TSocket(chost, cport));
            transport.open();
            // Both flags turn on strict reads and strict writes of the protocol version header.
            TBinaryProtocol protocol = new TBinaryProtocol(transport, true, true);
            RClientThrift.Client client = new RClientThrift.Client(protocol);

            rClient.getEngine().getRni().addMainLoopCallbacks(new RServerCallBacks(client, rClient.getEngine()));
            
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
        try {
			rClient.shutdown();
		} catch (Exception e) {
			throw new TException(e);
		}
    }

}
