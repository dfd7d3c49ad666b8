/*
 * Forwards each JavaGD drawing callback from R to the application process over Thrift, tagging
 * every call with this device's slot ID. IDs come from one static slot list shared by all
 * instances: the constructor takes the lowest free slot and gdClose frees it. Communication errors
 * are passed to failed, which logs them, and query methods then return fixed fallback values, so R
 * keeps drawing when the application is unreachable. gdLocator blocks on RServerResponseReceiver
 * until the application sends a point back.
 */
package com.cysalix.rflow.core.app.r.base;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;
import org.rosuda.javaGD.GDInterface;

public class RServerGD extends GDInterface {

	private static final Logger LOGGER = Logger.getLogger(RServerGD.class.getName());

	/**
	 * Index is the device ID and a null entry marks a free slot; every read and write is
	 * synchronized on the list itself.
	 */
	private static List<RServerGD> gdList = new ArrayList<RServerGD>();

	private AppRpcInterface.Iface client;
	private int id;
	/**
	 * Number of failures logged by this instance; it stops growing at 101, after the cap notice.
	 */
	private int failedCount = 0;

	/**
	 * Instantiates a new RServerGD for multiple GD devices functions, and assigns an
	 * unique ID to the instance.
	 */
	public RServerGD() {
		client = RSession.getAppClient();

		// Assign ID
		synchronized (gdList) {
			// Scans from slot 0, padding the list with nulls so get(id) stays in range, and claims
			// the first null slot. E.g. with [A, null, B] the new device gets ID 1; with [A, B]
			// the list grows to size 3 and it gets ID 2.
			for (id = 0; id < Integer.MAX_VALUE; id++) {
				// List Size
				while (id >= gdList.size())
					gdList.add(null);

				// Check ID and store instance
				if (gdList.get(id) == null) {
					gdList.set(id, this);
					break;
				}
			}
		}
		// True only when the scan ran to Integer.MAX_VALUE without a free slot; id no longer
		// changes, so the check needs no lock.
		if (id == Integer.MAX_VALUE) {
			throw new RuntimeException("Fail to assign ID.");
		}

		// Open same GD device
		try {
			// A failure here is only logged, so the instance keeps its slot even if the
			// application created no device for it.
			client.createGD(id);
		} catch (TException e) {
			failed(e);
		}
	}

	/**
	 * Logs the first 100 failures at SEVERE, one INFO notice on the 101st, then nothing more,
	 * which also keeps the counter from overflowing.
	 */
	private void failed(Exception e) {
		if (failedCount < 100) {
			if (RSession.debug())
				e.printStackTrace();
			LOGGER.log(Level.SEVERE, "GD failed to communicate with application process", e);
			++failedCount;
		} else if (failedCount == 100) {
			LOGGER.log(Level.INFO, "Too many Exception. Stop logging.", e);
			++failedCount;
		}
	}

	/**
	 * Request to open a GD device with the specified width and height. Returns an int
	 * array containing the final width and height of the opened device.
	 * 
	 * @param width
	 *          The width of the GD device.
	 * @param height
	 *          The height of the GD device.
	 * @return An int array containing the final width and height of the opened
	 *         device.
	 */
	public static int[] openDevice(double width, double height) {
		try {
			// Static, so it uses the session's application client rather than an instance. On
			// failure it falls back to the requested size truncated to ints, e.g. 480.7 x 320.2
			// gives {480, 320}.
			return RpcUtility.toIntegerArray(RSession.getAppClient().openDevice(width, height));
		} catch (Exception e) {
			if (RSession.debug())
				e.printStackTrace();
			LOGGER.log(Level.SEVERE, "GD failed to communicate with application process", e);
			return new int[] { (int) width, (int) height };
		}
	}

	// ///////////////////////////////////////////////////////// //
	// /////////////////// GDInterface ///////////////////////// //
	// ///////////////////////////////////////////////////////// //

	@Override
	public void gdOpen(double w, double h) {
		try {
			client.gdOpen(id, w, h);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdActivate() {
		try {
			client.gdActivate(id);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdCircle(double x, double y, double r) {
		try {
			client.gdCircle(id, x, y, r);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdClip(double x0, double x1, double y0, double y1) {
		try {
			client.gdClip(id, x0, x1, y0, y1);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdClose() {
		try {
			client.gdClose(id);
		} catch (Exception e) {
			failed(e);
		}

		synchronized (gdList) {
			// Runs after the close call whether or not that call succeeded, so the ID is free for
			// the next constructor.
			gdList.set(id, null);
		}
	}

	@Override
	public void gdDeactivate() {
		try {
			client.gdDeactivate(id);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdHold() {
		try {
			client.gdHold(id);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdFlush(boolean flushNow) {
		try {
			client.gdFlush(id, flushNow);
		} catch (Exception e) {
			failed(e);
		}
	}

	public double[] gdLocator() {
		try {
			// Sends the request, then blocks until RServerRpc.gdLocatorResponse posts a point; an
			// answer whose length is not 2 comes back as null.
			client.gdLocator(id);
			double[] result = RpcUtility
				.toDoubleArray(RServerResponseReceiver.getInstance().waitForLocatorPoint());
			return result.length == 2 ? result : null;
		} catch (TException e) {
			failed(e);
			return null;
		}
	}

	@Override
	public void gdLine(double x1, double y1, double x2, double y2) {
		try {
			client.gdLine(id, x1, y1, x2, y2);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public double[] gdMetricInfo(int c) {
		try {
			return RpcUtility.toDoubleArray(client.gdMetricInfo(id, c));
		} catch (Exception e) {
			failed(e);
			// On failure returns fixed fallback metrics instead of throwing.
			return new double[] { 0, 0, 0.8 };
		}
	}

	@Override
	public void gdMode(int mode) {
		try {
			client.gdMode(id, mode);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdNewPage() {
		try {
			// The no-argument variant goes to gdNewPageOld; the overload below passes devNr
			// through to gdNewPage.
			client.gdNewPageOld(id);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdNewPage(int devNr) {
		try {
			client.gdNewPage(id, devNr);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdPath(int npoly, int[] nper, double[] x, double[] y, boolean winding) {
		try {
			// Arrays are turned into lists because the Thrift call takes lists.
			client.gdPath(id, npoly, RpcUtility.toIntegerList(nper), RpcUtility.toDoubleList(x),
				RpcUtility.toDoubleList(y), winding);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdPolygon(int n, double[] x, double[] y) {
		try {
			client.gdPolygon(id, n, RpcUtility.toDoubleList(x), RpcUtility.toDoubleList(y));
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdPolyline(int n, double[] x, double[] y) {
		try {
			client.gdPolyline(id, n, RpcUtility.toDoubleList(x), RpcUtility.toDoubleList(y));
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdRect(double x0, double y0, double x1, double y1) {
		try {
			client.gdRect(id, x0, y0, x1, y1);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdRaster(byte[] image, int w, int h, double x, double y, double width, double height,
		double rot, boolean interpolate) {
		try {
			// ByteBuffer.wrap shares the image array instead of copying it.
			client.gdRaster(id, ByteBuffer.wrap(image), w, h, x, y, width, height, rot, interpolate);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public double[] gdSize() {
		try {
			return RpcUtility.toDoubleArray(client.gdSize(id));
		} catch (Exception e) {
			failed(e);
			// On failure the size is four zeros.
			return new double[4];
		}
	}

	@Override
	public double gdStrWidth(String str) {
		try {
			return client.gdStrWidth(id, str);
		} catch (Exception e) {
			failed(e);
			// Fallback estimate of 8 units per character, e.g. "abc" gives 24.
			return 8 * str.length();
		}
	}

	@Override
	public void gdText(double x, double y, String str, double rot, double hadj) {
		try {
			client.gdText(id, x, y, str, rot, hadj);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdcSetColor(int color) {
		try {
			client.gdcSetColor(id, color);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdcSetFill(int color) {
		try {
			client.gdcSetFill(id, color);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdcSetLine(double lwd, int lty) {
		try {
			client.gdcSetLine(id, lwd, lty);
		} catch (Exception e) {
			failed(e);
		}
	}

	@Override
	public void gdcSetFont(double cex, double ps, double lineHeight, int fontFace, String fontFamily) {
		try {
			client.gdcSetFont(id, cex, ps, lineHeight, fontFace, fontFamily);
		} catch (Exception e) {
			failed(e);
		}
	}
}
