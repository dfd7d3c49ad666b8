// Stand-in for the JavaGD class of the same name (R package JavaGD, not served by any registry
// here): written from its callers GDInterface.gdLocator and ui.app.r.gd.GDView.
package org.rosuda.javaGD;

/**
 * Hands the point of one locator request from the view to the waiting device.
 */
public class LocatorSync
{
	private double[]	result;
	private boolean		done;

	/** Blocks until triggerAction; null means the request was cancelled. */
	public synchronized double[] waitForAction()
	{
		// Unlike JavaGD, done never resets here, so each instance answers one request.
		while (!done)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return result;
	}

	/** Answers the request with {x, y} in device units, or null to cancel it. */
	public synchronized void triggerAction(double[] xy)
	{
		result = xy;
		done = true;
		notifyAll();
	}
}
