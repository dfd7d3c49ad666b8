/*
 * Runs R inside this JVM through a JRIEngine and evaluates commands on it. Construction starts the
 * engine and throws if R does not come up. The three eval variants differ only in how they take
 * R's lock: blocking, a single try, or with a timeout. Each returns null when the lock is not
 * taken or when parsing or evaluation throws. The remaining methods forward main-loop start,
 * interrupt, idle and shutdown to the engine's native interface.
 */
package com.cysalix.rcommons.r;

import java.lang.reflect.Constructor;

import org.rosuda.JRI.Mutex;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.REngine.JRI.JRIEngine;
import org.rosuda.REngine.REXP;

public class EmbeddedRClient extends RClient {
	
	private JRIEngine engine;
	
	public EmbeddedRClient(
			String env, String[] rargs, long stackSize,
			RMainLoopCallbacks callbacks) throws Exception{
		super(env);

		try {
			// Any failure in this reflective lookup or in the call that follows lands in the catch
			// below.
			Constructor<JRIEngine> rengineConst = JRIEngine.class.getConstructor(String[].class,RMainLoopCallbacks.class, boolean.class,long.class);
			
			// stack sizes below this minimum fall back to the default (0)
			if(stackSize < 0x19000)stackSize = 0;
			
			engine = rengineConst.newInstance(rargs,callbacks, false,stackSize);
		} catch (Exception e) {
			// constructor with stack size not available: use the plain one
			engine = new JRIEngine(rargs,callbacks, false);
		}
		
		// Blocks until R is ready; a false result means R did not start.
		if(! engine.getRni().waitForR()){
			throw new Exception("Failed to init R");
		}
	}
	
	public JRIEngine getEngine(){
		return engine;
	}
	
	@Override	
	public synchronized REXP eval(String command) {
		REXP ret = null;		
		int lock = engine.lock();
		// Proceeds only when lock returns 1; the lock is released in finally even if evaluation
		// throws.
		if(lock != 1){
			return null;
		}
		try{
			REXP exp = engine.parse(command, false);			
			ret = engine.eval(exp, null, true);			
		}catch(Exception e){
		}finally{
			engine.unlock(lock);
		}
		return ret;
	}
	
	
	@Override
	public synchronized REXP idleEval(String command) {
		REXP ret = null;		
		// Does not wait for R: when tryLock does not return 1, the method returns null at once.
		int lock = engine.tryLock();
		if(lock != 1){
			return null;
		}
		try{
			REXP exp = engine.parse(command, false);			
			ret = engine.eval(exp, null, true);			
		}catch(Exception e){
		}finally{
			engine.unlock(lock);
		}
		return ret;
	}
	
	@Override
	public synchronized REXP timeoutEval(String command, long timeout) {
		REXP ret = null;		
		Mutex mutex = engine.getRni().getRsync();
		// Waits at most timeout for R's sync mutex, and returns null if the mutex is not acquired
		// in that time.
		boolean locked = mutex.safeLockWithTimeout(timeout);
		if(!locked){
			return null;
		}
		try{
			REXP exp = engine.parse(command, false);			
			ret = engine.eval(exp, null, true);			
		}catch(Exception e){
		}finally{
			mutex.unlock();
		}
		return ret;
	}

	@Override
	public void startMainLoop() {
		engine.getRni().startMainLoop();
	}
	
	@Override
	public void stop(boolean stopRequest){
		if(stopRequest){
			engine.getRni().rniStop(0);			
		}
	}
	
	@Override
	public void idle() {
		engine.getRni().rniIdle();
	}
	
	@Override
	public void shutdown() {
		engine.getRni().end();
	}
}
