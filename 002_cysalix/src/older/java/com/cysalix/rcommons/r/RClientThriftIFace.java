/*
 * Receives R console callbacks over Thrift and forwards each one to a local RMainLoopCallbacks,
 * passing null as the engine argument. Arguments and return values, such as the line returned by
 * rReadConsole or the chosen file, pass through unchanged.
 */
package com.cysalix.rcommons.r;

import org.apache.thrift.TException;
import org.rosuda.JRI.RMainLoopCallbacks;

public class RClientThriftIFace implements RClientThrift.Iface {
	
	private RMainLoopCallbacks delegate;
	
	public RClientThriftIFace(RMainLoopCallbacks delegate){
		this.delegate = delegate;		
	}

	@Override
	public void rWriteConsole(String text, int oType) throws TException {
		delegate.rWriteConsole(null, text, oType);
	}

	@Override
	public void rBusy(int which) throws TException {
		delegate.rBusy(null, which);
	}

	@Override
	public String rReadConsole(String prompt, int addToHistory) throws TException {
		String s = delegate.rReadConsole(null, prompt, addToHistory);
		return s;
	}

	@Override
	public void rShowMessage(String message) throws TException {
		delegate.rShowMessage(null,message);
	}

	@Override
	public String rChooseFile(int newFile) throws TException {
		return delegate.rChooseFile(null, newFile);
	}

	@Override
	public void rSaveHistory(String filename) throws TException {
		delegate.rSaveHistory(null, filename);
	}

	@Override
	public void rLoadHistory(String filename) throws TException {
		delegate.rLoadHistory(null, filename);		
	}
}
