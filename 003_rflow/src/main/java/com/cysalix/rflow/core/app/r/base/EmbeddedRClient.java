/*
 * Runs R inside the JVM through a JRIEngine and evaluates expressions on it under one of three
 * locking policies. eval waits for the engine lock, idleEval gives up at once if the lock is
 * taken, and timeoutEval waits at most a given number of milliseconds on the R sync mutex. Each
 * policy sets the evaluating flag while its expression runs, and isBrowseEnabled reports the
 * negation of that flag. The constructor returns only once R has signalled that it is ready.
 * startMainLoop, stop and idle pass straight to the engine's Rengine.
 */
package com.cysalix.rflow.core.app.r.base;

import java.lang.reflect.Constructor;

import org.rosuda.JRI.Mutex;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;
import org.rosuda.REngine.JRI.JRIEngine;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPReference;
import org.rosuda.REngine.REngineException;

public class EmbeddedRClient extends RClient {

    private JRIEngine engine;
    
    /**
     * True only between the start and end of a doEval call made under a lock, and reset in finally
     * blocks even when evaluation throws.
     */
    private boolean evaluating;
    
    @SuppressWarnings("unchecked")
    public EmbeddedRClient(String[] args, long stacksize,
                        RMainLoopCallbacks callbacks) throws Exception {

        // Any exception here, whether the constructor is missing from the JRI library or
        // construction fails, falls through to the constructor without a stack size.
        try {
            
            /* Attempt to use a JRIEngine constructor that accepts a stack size */

            Class<?>[] types = new Class<?>[] {String[].class, RMainLoopCallbacks.class, boolean.class, long.class};
            Constructor<JRIEngine> c = JRIEngine.class.getConstructor(types);
            // 100 * 1024 is 102400 bytes. For example, a stacksize of 65536 becomes 0, while
            // 204800 is passed through unchanged.
            if (stacksize < 100 * 1024l) stacksize = 0; // Stack sizes below 100k fall back to the default
            engine = c.newInstance(args, callbacks, false, stacksize);

        } catch (Exception e) {

            // Create default JRIEngine
            engine = new JRIEngine(args, callbacks, false);
        }
        
        // Waits for R to finish starting; if R reports failure, construction fails with a plain
        // Exception.
        if (!engine.getRni().waitForR()) throw new Exception("Failed to init R");
    }
    
    @Override
    public boolean isEmbedded() { return true; }
    
    @Override
    public boolean isConnected() { return true; }

    public JRIEngine getEngine() { return engine; }
    
    /**
     * Parses the text built by toParseCommand, evaluates the parsed expression, and then evaluates
     * that result again with asReference as the last argument. The finally block frees the parse
     * and intermediate references. It frees the final one only when asReference is false, so a
     * returned reference stays alive for the caller.
     */
    private REXP doEval(String expr, boolean asReference) throws REngineException, REXPMismatchException {
        
        String commands = toParseCommand(expr);
        REXP parse = null, object = null, rexp = null;
        
        try {
            parse  = engine.parse(commands, false);
            object = engine.eval(parse, null, false);
            rexp   = engine.eval(object, null, asReference);
            return rexp;
        }
        finally {            
            if (parse instanceof REXPReference)  engine.finalizeReference(parse);
            if (object instanceof REXPReference) engine.finalizeReference(object);
            if (!asReference && rexp instanceof REXPReference) engine.finalizeReference(rexp);            
        }        
    }
    
    @Override    
    public synchronized REXP eval(String expr, boolean asReference) {
        
        REXP rexp = null;
        // Only a lock value of 1 lets evaluation proceed. Any other value returns null at once,
        // without evaluating and without calling unlock.
        int lock = engine.lock();
        
        if (lock != 1) { return null; }
        
        try {
            evaluating = true;
            if (Rengine.DEBUG > 0) System.out.println("e: " + expr);
            rexp = doEval(expr, asReference);
        }
        catch (Exception e) { }
        finally {
            evaluating = false; // Regardless of exception of success
            engine.unlock(lock);
        }
    
        return rexp;        
    }
    
    @Override    
    public synchronized REXP idleEval(String expr, boolean asReference) {
        
        REXP rexp = null;
        // Does not wait: if R is busy, the call returns null immediately.
        int lock = engine.tryLock();
        
        if (lock != 1) { return null; }
        
        try {
            evaluating = true; 
            if (Rengine.DEBUG > 0) System.out.println("i: " + expr);
            rexp = doEval(expr, asReference);
        }
        catch (Exception e) { }
        finally {            
            evaluating = false; // Regardless of null return or success
            engine.unlock(lock);
        }
        
        return rexp;
    }
        
    @Override    
    public synchronized REXP timeoutEval(String expr, long millis, boolean asReference)
            throws REngineException, RTimeoutException, REXPMismatchException {
        
        REXP rexp = null;
        Mutex mutex = engine.getRni().getRsync();
        
        // Unlike eval and idleEval, failures here propagate to the caller. A lock not obtained
        // within millis raises RTimeoutException instead of returning null.
        if (!mutex.safeLockWithTimeout(millis)) { throw new RTimeoutException(millis); }
        
        try {
            evaluating = true;
            if (Rengine.DEBUG > 0) System.out.println("t: " + expr);
            rexp = doEval(expr, asReference);
        }
        finally {           
            evaluating = false; // Regardless of exception or success
            mutex.unlock();
        }
        
        return rexp;        
    }
        
    @Override
    public void startMainLoop() {
        engine.getRni().startMainLoop();
    }
    
    /**
     * Sends stop code 0 to the running R engine through rniStop.
     */
    @Override
    public void stop() { engine.getRni().rniStop(0); }
    
    @Override
    public void idle() { engine.getRni().rniIdle(); }
    
    @Override
    public void shutdown() { /* Does Nothing. */ }
    
    /**
     * Browsing is reported as unavailable while any of the three eval methods is inside doEval.
     */
    @Override
    public boolean isBrowseEnabled() { return !evaluating; }
    
}
