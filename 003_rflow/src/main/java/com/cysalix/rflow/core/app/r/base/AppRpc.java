/*
 * Serves the RPC interface that the R process calls into, dispatching each call to one of three
 * local targets. Console, history and message callbacks go to the wrapped RMainLoopCallbacks on a
 * single background thread. Frame, pager, browser and view calls go straight to RClient's Java
 * interface. Graphics calls go to GD objects kept in a list indexed by device number. Replies for
 * read console, choose file and locator are not return values; they are sent back through
 * serverRpcClient, and are dropped if it is not set. Session events of type 2 or 3 empty the
 * device list, so later device calls must follow a fresh createGD.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.ui.app.r.gd.GD;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.rosuda.JRI.RMainLoopCallbacks;

public class AppRpc implements AppRpcInterface.Iface, RSessionManager.RSessionEventHandler {

    private final static Logger LOGGER = Logger.getLogger(AppRpc.class.getName());

    // for R callbacks

    private RMainLoopCallbacks loopCallbacks;

    private RServerRpcClient serverRpcClient;

    /**
     * Being single-threaded, callbacks run one at a time in the order the RPCs arrived, so console
     * output keeps its order. A callback that blocks, such as rReadConsole waiting for input,
     * holds back every callback queued after it.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor(ThreadUtility.threadFactory("AppRpc-%d", false));

    // for GD

    private ExecutorService gdExecutor = Executors.newSingleThreadExecutor(ThreadUtility.threadFactory("GDRpc-%d", false));

    /**
     * Indexed by R device number; a slot is null when its device was never created or has been
     * closed. Writes lock on the list itself.
     */
    private List<GD> gdList = new ArrayList<>();


    public AppRpc(RMainLoopCallbacks loopCallbacks) {
        this.loopCallbacks = loopCallbacks;
        // Registering here lets onRSessionEvent drop all graphics devices when the session ends or
        // restarts.
        R.sessionManager().addEventHandler(this);
    }

    /**
     * Set after construction; until it is set, rReadConsole, rChooseFile and gdLocator still run
     * their callbacks but send no reply.
     */
    public void setServerRpcClient(RServerRpcClient serverRpcClient) {
        this.serverRpcClient = serverRpcClient;
    }

    /**
     * Returns as soon as the task is queued, before the console is written; the Rengine argument
     * of the callback is always passed as null.
     */
    public void rWriteConsole(String output, int oType) throws TException {
        executorService.execute(() -> {
            loopCallbacks.rWriteConsole(null, output, oType);
        });
    }

    public void rBusy(int which) throws TException {
        executorService.execute(() -> {
            loopCallbacks.rBusy(null, which);
        });
    }

    /**
     * The RPC returns at once and the typed command travels back later as a separate
     * rReadConsoleResponse call, so the RPC thread is not held while the user types. A null
     * command sends no reply.
     */
    public void rReadConsole(String prompt, int addToHistory) throws TException {
        executorService.execute(() -> {
            String command = loopCallbacks.rReadConsole(null, prompt, addToHistory);
            if (serverRpcClient != null && command != null) {
                try {
                    serverRpcClient.rReadConsoleResponse(command);
                } catch (TException e) {
                    // only report the error while the session is still alive
                    if (R.sessionManager().isSessionAlive()) {
                        LOGGER.log(Level.SEVERE, "Failed to send read console response.", e);
                    }
                }
            }
        });
    }

    public void rShowMessage(String message) throws TException {
        executorService.execute(() -> {
            loopCallbacks.rShowMessage(null, message);
        });
    }

    /**
     * Unlike rReadConsole, only the client is checked here, so a null file (for example, a
     * cancelled choice) is still sent back as the response.
     */
    public void rChooseFile(int newFile) throws TException {
        executorService.execute(() -> {
            String file = loopCallbacks.rChooseFile(null, newFile);
            if (serverRpcClient != null) {
                try {
                    serverRpcClient.rChooseFileResponse(file);
                } catch (TException e) {
                    // only report the error while the session is still alive
                    if (R.sessionManager().isSessionAlive()) {
                        LOGGER.log(Level.SEVERE, "Failed to send choose file response.", e);
                    }
               }
            }
        });
    }

    public void rFlushConsole() throws TException {
        executorService.execute(() -> {
            loopCallbacks.rFlushConsole(null);
        });
    }

    public void rSaveHistory(String filename) throws TException {
        executorService.execute(() -> {
            loopCallbacks.rSaveHistory(null, filename);
        });
    }

    public void rLoadHistory(String filename) throws TException {
        executorService.execute(() -> {
            loopCallbacks.rLoadHistory(null, filename);
        });
    }

    /**
     * These interface calls run synchronously on the RPC thread, not on the executor, so they
     * return their result directly.
     */
    public int canBrowse() throws TException {
        return RClient.getRJavaInterface().canBrowse();
    }

    public void setFrame(int frame) throws TException {
        RClient.getRJavaInterface().setFrame(frame);
    }

    public int selectFrame() throws TException {
        return RClient.getRJavaInterface().selectFrame();
    }


    public void pager(String files, String header, String title, boolean delete) throws TException {
        RClient.getRJavaInterface().pager(files, header, title, delete);
    }

    public void browser(String url, boolean browseTo) throws TException {
        RClient.getRJavaInterface().browser(url, browseTo);
    }

    public void view(String title, String id) throws TException {
        RClient.getRJavaInterface().view(title, id);
    }


    /**
     * Always reports 0, whatever the session is doing.
     */
    public int state() throws TException {
        return 0;
    }

    // GD

    public List<Integer> openDevice(double width, double height) throws TException {
        // Opens the device through GD's static method and turns the returned int array into the
        // list type the interface needs.
        return RpcUtility.toIntegerList(GD.openDevice(width, height));
    }

    /**
     * Growing the list before set() avoids an index error for a number past its end. Example: with
     * an empty list and devNum 2, the loop adds nulls while 3 >= size, stopping at size 4, then
     * slot 2 gets the new GD. Calling again with the same number replaces the earlier device.
     */
    public void createGD(int devNum) throws TException {
        GD gd = new GD();
        synchronized (gdList) {
            while (devNum + 1 >= gdList.size()) {
                gdList.add(null);
            }
            gdList.set(devNum, gd);
        }
    }

    /**
     * Reads without the list lock. A number past the end raises IndexOutOfBoundsException, and a
     * closed or cleared slot yields null, so the calling gd* method fails with a
     * NullPointerException.
     */
    private GD gd(int devNum) {
        return gdList.get(devNum);
    }

    public void gdOpen(int devNum, double width, double height) throws TException {
        gd(devNum).gdOpen(width, height);
    }

    public void gdActivate(int devNum) throws TException {
        gd(devNum).gdActivate();
    }

    public void gdCircle(int devNum, double x, double y, double r) throws TException {
        gd(devNum).gdCircle(x, y, r);
    }

    public void gdClip(int devNum, double x0, double x1, double y0, double y1) throws TException {
        gd(devNum).gdClip(x0, x1, y0, y1);
    }

    /**
     * The device is closed before its slot is cleared, so the close itself still reaches the GD;
     * any later call for this number finds null until createGD runs again.
     */
    public void gdClose(int devNum) throws TException {
        gd(devNum).gdClose();
        synchronized (gdList) {
            gdList.set(devNum, null);
        }
    }

    public void gdDeactivate(int devNum) throws TException {
        gd(devNum).gdDeactivate();
    }

    public void gdHold(int devNum) throws TException {
        gd(devNum).gdHold();
    }

    public void gdFlush(int devNum, boolean level) throws TException {
        gd(devNum).gdFlush(level);
    }

    public void gdLocator(int devNum) throws TException {
        // The device is looked up on the RPC thread before queuing, so the task keeps its own
        // reference even if the slot is cleared while it waits for the user.
        GD gd = gd(devNum);
        // The locator waits for user input, so it runs on its own executor rather than blocking
        // the RPC thread or the console callback queue.
        gdExecutor.execute(() -> {
            double[] locator = gd.gdLocator();
            if (serverRpcClient != null) {
                try {
                    serverRpcClient.gdLocatorResponse(RpcUtility.toDoubleList(locator));
                } catch (TException e) {
                    // only report the error while the session is still alive
                    if (R.sessionManager().isSessionAlive()) {
                        LOGGER.log(Level.SEVERE, "Failed to send locator response.", e);
                    }
                }
            }
        });
    }

    public void gdLine(int devNum, double x1, double y1, double x2, double y2) throws TException {
        gd(devNum).gdLine(x1, y1, x2, y2);
    }

    /**
     * The metric values for character c come back as a double array, converted to a list for the
     * reply.
     */
    public List<Double> gdMetricInfo(int devNum, int c) throws TException {
        return RpcUtility.toDoubleList(gd(devNum).gdMetricInfo(c));
    }

    public void gdMode(int devNum, int mode) throws TException {
        gd(devNum).gdMode(mode);
    }

    /**
     * Page start without a graphics context argument; gdNewPage passes gc through.
     */
    public void gdNewPageOld(int devNum) throws TException {
        gd(devNum).gdNewPage();
    }

    public void gdNewPage(int devNum, int gc) throws TException {
        gd(devNum).gdNewPage(gc);
    }

    /**
     * The list arguments are converted to primitive arrays before drawing; count and nper are
     * passed through unchecked.
     */
    public void gdPath(int devNum, int count, List<Integer> nper, List<Double> x, List<Double> y, boolean winding) throws TException {
        gd(devNum).gdPath(count, RpcUtility.toIntegerArray(nper), RpcUtility.toDoubleArray(x), RpcUtility.toDoubleArray(y), winding);
    }

    public void gdPolygon(int devNum, int n, List<Double> x, List<Double> y) throws TException {
        gd(devNum).gdPolygon(n, RpcUtility.toDoubleArray(x), RpcUtility.toDoubleArray(y));
    }

    public void gdPolyline(int devNum, int n, List<Double> x, List<Double> y) throws TException {
        gd(devNum).gdPolyline(n, RpcUtility.toDoubleArray(x), RpcUtility.toDoubleArray(y));
    }

    public void gdRect(int devNum, double x0, double y0, double x1, double y1) throws TException {
        gd(devNum).gdRect(x0, y0, x1, y1);
    }

    /**
     * Only the image bytes between position and limit are passed; the transport may hand a slice
     * of its larger frame buffer.
     */
    public void gdRaster(int devNum, ByteBuffer image, int w, int h, double x, double y, double width, double height, double rot, boolean interpolate) throws TException {
        gd(devNum).gdRaster(TBaseHelper.byteBufferToByteArray(image), w, h, x, y, width, height, rot, interpolate);
    }

    /**
     * The device size comes back as a double array, converted to a list.
     */
    public List<Double> gdSize(int devNum) throws TException {
        return RpcUtility.toDoubleList(gd(devNum).gdSize());
    }

    public double gdStrWidth(int devNum,  String str) throws TException {
        return gd(devNum).gdStrWidth(str);
    }

    public void gdText(int devNum, double x, double y, String str, double rot, double hadj) throws TException {
        gd(devNum).gdText(x, y, str, rot, hadj);
    }

    public void gdcSetColor(int devNum, int col) throws TException {
        gd(devNum).gdcSetColor(col);
    }

    public void gdcSetFill(int devNum, int col) throws TException {
        gd(devNum).gdcSetFill(col);
    }

    public void gdcSetLine(int devNum, double lwd, int lty) throws TException {
        gd(devNum).gdcSetLine(lwd, lty);
    }

    public void gdcSetFont(int devNum, double cex, double ps, double lineHeight, int fontFace, String fontFamily) throws TException {
        gd(devNum).gdcSetFont(cex, ps, lineHeight, fontFace, fontFamily);
    }

    // RSessionManager.RSessionEventHandler

    @Override
    public void onRSessionEvent(RSessionManager.RSessionEvent event) {
        // Event types 2 and 3 drop every device at once, without calling gdClose on each; other
        // types are ignored.
        switch (event.getType()) {
            case 2:
            case 3:
                // clear up GD
                synchronized (gdList) {
                    gdList.clear();
                }
                break;
            default:
                break;
        }
    }


}
