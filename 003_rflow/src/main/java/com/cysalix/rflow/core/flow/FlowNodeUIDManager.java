/*
 * Lazily created singleton that gives out node ids and records each issued id with its node, so it
 * won't repeat within a project. On creation it subscribes to Rflow events, and when a project is
 * about to end it clears the record, which means ids from earlier projects may be issued again.
 * getInstance has no locking.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FlowNodeUIDManager implements RflowEventHandler{
	
	
	private static FlowNodeUIDManager instance;
	
	private Map<String, FlowNode> map;
	private Random r;
	
	
	private FlowNodeUIDManager() {
		map = new HashMap<>();
		r = new Random();
	
		Rflow.getInstance().addRflowEventHandler(this);
	}
	
	
	
	public static FlowNodeUIDManager getInstance() {
		if (null == instance) {
			instance = new FlowNodeUIDManager();
		}
		
		return instance;
	}
	
	
	public String getUID(FlowNode node) {
		
		String uid = null;
		
		// Retries until the id isn't yet recorded; the first unused id is recorded with its node.
		while (uid == null) {
			uid = createUID(node);
			if (!map.containsKey(uid)) {
				map.put(uid, node);
			} else {
				uid = null;
			}
		}
		
		return uid;
	}
	
	private String createUID(FlowNode fn) {
		
		Date date = new Date();
		
		Long time = date.getTime();

		long rnd = r.nextLong();

        // The id depends only on the current milliseconds and a random long, hashed with SHA-256;
        // the node argument isn't used. The result is reduced to 64 bits and written in lower-case
        // hex without leading zeros, so its length can vary.
        HashCode hc = Hashing.sha256().newHasher()
                .putLong(time)
                .putLong(rnd)
                .hash();

        
        return Long.toHexString(hc.asLong());    
	}



	@Override
	public void rflowProjectDidStart() {
		
	}



	@Override
	public void rflowProjectWillEnd() {
		map.clear();
	}



	@Override
	public void rflowWillShutdown() {
		
	}

}
