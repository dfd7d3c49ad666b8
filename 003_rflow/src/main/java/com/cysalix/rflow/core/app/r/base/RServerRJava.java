/*
 * Implements RJavaInterface by relaying each request, such as browsing, frame selection, paging
 * and viewing, to the application process over Thrift. Transport errors are logged at SEVERE and
 * swallowed, so R never sees them; the two int queries then return 0.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;

public class RServerRJava implements RJavaInterface {

	private static final Logger LOGGER = Logger.getLogger(RServerRJava.class.getName());

	private AppRpcInterface.Iface clientRpc;

	public RServerRJava(AppRpcInterface.Iface clientRpc) {
		this.clientRpc = clientRpc;
	}

	/**
	 * Only logs; callers carry on and return their fallback value where one is needed.
	 */
	private void failed(TException e) {
		LOGGER.log(Level.SEVERE, "Failed to communicate with the application.", e);
	}
	
	@Override
	public int canBrowse() {
		try {
			// Returns the application's answer; the 0 below is used only when the call throws.
			return clientRpc.canBrowse();
		} catch (TException e) {
			failed(e);
		}
		
		return 0;
	}

	@Override
	public void setFrame(int where) {
		try {
			clientRpc.setFrame(where);
		} catch (TException e) {
			failed(e);
		}
	}

	@Override
	public int selectFrame() {
		try {
			return clientRpc.selectFrame();
		} catch (TException e) {
			failed(e);
		}
		
		return 0;
	}

	@Override
	public void pager(String files, String header, String title, boolean delete) {
		try {
			clientRpc.pager(files, header, title, delete);
		} catch (TException e) {
			failed(e);
		}
	}

	@Override
	public void browser(String path, boolean runOnServer) {
		try {
			clientRpc.browser(path, runOnServer);
		} catch (TException e) {
			failed(e);
		}
	}

	@Override
	public void flushConsole() {
		try {
			// Maps to the RPC method named rFlushConsole.
			clientRpc.rFlushConsole();
		} catch (TException e) {
			failed(e);
		}
	}

	@Override
	public void view(String title, String path) {
		try {
			clientRpc.view(title, path);
		} catch (TException e) {
			failed(e);
		}
		
	}
}
