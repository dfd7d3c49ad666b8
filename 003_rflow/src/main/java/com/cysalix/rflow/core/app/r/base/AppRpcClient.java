/*
 * Serializes calls into an AppRpcInterface.Iface by wrapping another implementation and forwarding
 * each method to it unchanged, with the same arguments and the same return value. Every method is
 * synchronized on this wrapper, so at most one call from any thread is in progress through it at a
 * time. A call that blocks, such as a console read, holds up all the others until it returns. A
 * TException from the wrapped object passes straight to the caller, and the lock is released as
 * the exception leaves the method. Two wrappers around the same object do not lock against each
 * other.
 */
package com.cysalix.rflow.core.app.r.base;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TException;

public class AppRpcClient implements AppRpcInterface.Iface {
    
    /**
     * The implementation that receives every call. It is assigned only in the constructor and is
     * read only inside synchronized methods, so its use is guarded by this wrapper's monitor.
     */
    private AppRpcInterface.Iface client;
    
    /**
     * The argument is stored without a null check, so a null here shows up as a
     * NullPointerException on the first forwarded call rather than at construction.
     */
    public AppRpcClient(AppRpcInterface.Iface client) {
        this.client = client;
    }

    /**
     * Like every method below, this holds this object's monitor for the whole forwarded call.
     * Console output written from several threads therefore reaches the wrapped object one string
     * at a time, in the order the lock is granted.
     */
    @Override
    public synchronized void rWriteConsole(String str, int otype) throws TException {
        client.rWriteConsole(str, otype);        
    }

    @Override
    public synchronized void rBusy(int which) throws TException {
        client.rBusy(which);        
    }

    /**
     * The prompt and buffer length are sent on, but nothing comes back through this method. It
     * returns as soon as the wrapped call returns, and other calls wait on the lock until then.
     */
    @Override
    public synchronized void rReadConsole(String prompt, int buflen) throws TException {
        client.rReadConsole(prompt, buflen);
    }

    @Override
    public synchronized void rShowMessage(String msg) throws TException {
        client.rShowMessage(msg);
    }

    @Override
    public synchronized void rChooseFile(int isNew) throws TException {
        client.rChooseFile(isNew);
    }

    @Override
    public synchronized void rFlushConsole() throws TException {
        client.rFlushConsole();
    }

    @Override
    public synchronized void rSaveHistory(String file) throws TException {
        client.rSaveHistory(file);
    }

    @Override
    public synchronized void rLoadHistory(String file) throws TException {
        client.rLoadHistory(file);
    }

    /**
     * The int comes straight from the wrapped object and is not cached here, so each call goes
     * through the lock and the wrapped object again.
     */
    @Override
    public synchronized int canBrowse() throws TException {
        return client.canBrowse();
    }

    @Override
    public synchronized void setFrame(int n) throws TException {
        client.setFrame(n);
    }

    @Override
    public synchronized int selectFrame() throws TException {
        return client.selectFrame();
    }

    @Override
    public synchronized void pager(String files, String header, String title, boolean del)
            throws TException {
        client.pager(files, header, title, del);
    }

    @Override
    public synchronized void browser(String url, boolean isDeleteAfterReading) throws TException {
        client.browser(url, isDeleteAfterReading);
        
    }

    @Override
    public synchronized void view(String htmlfile, String title) throws TException {
        client.view(htmlfile, title);
        
    }

    @Override
    public synchronized int state() throws TException {
        return client.state();
    }

    /**
     * The returned list is the wrapped object's own list, neither copied nor checked for length. A
     * caller that changes it changes the list the wrapped object returned.
     */
    @Override
    public synchronized List<Integer> openDevice(double width, double height) throws TException {
        return client.openDevice(width, height);
    }

    @Override
    public synchronized void createGD(int pointer) throws TException {
        client.createGD(pointer);
    }

    @Override
    public synchronized void gdOpen(int pointer, double width, double height) throws TException {
        client.gdOpen(pointer, width, height);
    }

    @Override
    public synchronized void gdActivate(int pointer) throws TException {
        client.gdActivate(pointer);
    }

    @Override
    public synchronized void gdCircle(int pointer, double x, double y, double rad) throws TException {
        client.gdCircle(pointer, x, y, rad);
    }

    @Override
    public synchronized void gdClip(int pointer, double x0, double y0, double x1, double y1) throws TException {
        client.gdClip(pointer, x0, y0, x1, y1);
    }

    @Override
    public synchronized void gdClose(int pointer) throws TException {
        client.gdClose(pointer); 
    }

    @Override
    public synchronized void gdDeactivate(int pointer) throws TException {
        client.gdDeactivate(pointer);
    }

    @Override
    public synchronized void gdHold(int pointer) throws TException {
        client.gdHold(pointer);
    }

    @Override
    public synchronized void gdFlush(int pointer, boolean level) throws TException {
        client.gdFlush(pointer, level);
    }

    @Override
    public synchronized void gdLocator(int pointer) throws TException {
        client.gdLocator(pointer); 
    }

    @Override
    public synchronized void gdLine(int pointer, double x0, double y0, double x1, double y1) throws TException {
        client.gdLine(pointer, x0, y0, x1, y1);
    }

    /**
     * Returns the wrapped object's list directly; how many values it holds and what order they
     * come in are decided by the wrapped object, not here.
     */
    @Override
    public synchronized List<Double> gdMetricInfo(int pointer, int c) throws TException {
        return client.gdMetricInfo(pointer, c);
    }

    @Override
    public synchronized void gdMode(int pointer, int mode) throws TException {
        client.gdMode(pointer, mode); 
    }

    @Override
    public synchronized void gdNewPageOld(int pointer) throws TException {
        client.gdNewPageOld(pointer);
    }

    @Override
    public synchronized void gdNewPage(int pointer, int bgcolor) throws TException {
        client.gdNewPage(pointer, bgcolor);
    }

    /**
     * The lists are passed by reference as given. Whether nop agrees with npoly, and whether x and
     * y have matching sizes, is not checked at this level.
     */
    @Override
    public synchronized void gdPath(int pointer, int nop, List<Integer> npoly, List<Double> x, List<Double> y, boolean winding) throws TException {
        client.gdPath(pointer, nop, npoly, x, y, winding);
    }

    @Override
    public synchronized void gdPolygon(int pointer, int n, List<Double> x, List<Double> y) throws TException {
        client.gdPolygon(pointer, n, x, y);
    }

    @Override
    public synchronized void gdPolyline(int pointer, int n, List<Double> x, List<Double> y) throws TException {
        client.gdPolyline(pointer, n, x, y);
    }

    @Override
    public synchronized void gdRect(int pointer, double x0, double y0, double x1, double y1) throws TException {
        client.gdRect(pointer, x0, y0, x1, y1);
    }

    /**
     * The same ByteBuffer object is handed over. Any change the wrapped object makes to its
     * position, limit or contents is visible to the caller after the call returns.
     */
    @Override
    public synchronized void gdRaster(int pointer, ByteBuffer raster, int w, int h, double x, double y, double width, double height, double rot, boolean interpolate) throws TException {
        client.gdRaster(pointer, raster, w, h, x, y, width, height, rot, interpolate);
    }

    /**
     * As with the other methods that return a value, the lock is held until the wrapped object
     * answers, so a slow reply delays every other drawing and console call on this wrapper.
     */
    @Override
    public synchronized List<Double> gdSize(int pointer) throws TException {
        return client.gdSize(pointer);
    }

    @Override
    public synchronized double gdStrWidth(int pointer, String str) throws TException {
        return client.gdStrWidth(pointer, str);
    }

    @Override
    public synchronized void gdText(int pointer, double x, double y, String str, double rot, double hadj) throws TException {
        client.gdText(pointer, x, y, str, rot, hadj);
    }

    @Override
    public synchronized void gdcSetColor(int pointer, int c) throws TException {
        client.gdcSetColor(pointer, c);
    }

    @Override
    public synchronized void gdcSetFill(int pointer, int c) throws TException {
        client.gdcSetFill(pointer, c);
    }

    @Override
    public synchronized void gdcSetLine(int pointer, double lwd, int lty) throws TException {
        client.gdcSetLine(pointer, lwd, lty);
    }

    @Override
    public synchronized void gdcSetFont(int pointer, double cex, double ps, double lineheight, int fontface, String fontfamily) throws TException {
        client.gdcSetFont(pointer, cex, ps, lineheight, fontface, fontfamily);
    }

}
