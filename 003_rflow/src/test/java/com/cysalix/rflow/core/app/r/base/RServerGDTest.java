package com.cysalix.rflow.core.app.r.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.ui.app.r.gd.GD;
import com.cysalix.rflow.ui.app.r.gd.GDHandler;
import com.cysalix.rflow.ui.app.r.gd.GDView;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.AfterClass;
import org.junit.Test;
import org.rosuda.javaGD.GDObject;

/**
 * A plot made in R in the child process reaches a graphics view as drawing objects: the R package
 * JavaGD, RServerGD, Thrift, AppRpc, GD and GDView.
 */
public class RServerGDTest {

	@Test(timeout = 180000)
	public void plotReachesViewAndResizeRedrawsIt() throws Exception {
		GDView[] view = new GDView[1];
		JFrame frame = new JFrame();
		GDHandler handler = (r, width, height) -> {
			view[0] = new GDView(r, new Dimension(width, height), true);
			view[0].setCloseParentView(false);
			frame.add(view[0]);
			frame.setSize(500, 400);
			frame.setVisible(true);
			return view[0];
		};
		GD.addGDHandler(handler);
		try {
			RSessionTest.start(true);
			RSessionTest.run("plot(1:10, main = 'plot')");
			int drawn = view[0].getGdObjects().size();
			assertTrue(drawn > 20);
			// GDView numbers devices from 0 (the null device), dev.cur() from 1
			assertEquals(R.client().evalGet("dev.cur()").asInteger(), view[0].getDeviceNumber() + 1);

			// a new page starts from an empty view; a resize replays the page into it
			RSessionTest.run("plot(1:10, main = 'plot')");
			R.client().gdResize(view[0].getDeviceNumber());
			// the replayed objects come over Thrift after the call returns
			for (int i = 0; i < 100 && view[0].getGdObjects().size() != drawn; i++) {
				Thread.sleep(50);
			}
			assertEquals(drawn, view[0].getGdObjects().size());

			// grid graphics (lattice too) draw on the device: a new page and one rectangle
			RSessionTest.run("grid::grid.newpage(); grid::grid.rect()");
			int grid = view[0].getGdObjects().size();
			assertTrue(grid > 0 && grid < drawn);

			// a raster comes over Thrift as its own bytes, not the whole message frame
			RSessionTest.run("plot.new(); rasterImage(as.raster(matrix(c('red', 'blue'), 1)), 0, 0, 1, 1)");
			BufferedImage image = null;
			for (int i = 0; i < 100 && image == null; i++) {
				for (GDObject o : view[0].getGdObjects()) {
					if (o.getClass().getSimpleName().equals("Raster")) {
						image = (BufferedImage) FieldUtils.readField(o, "img", true);
					}
				}
				Thread.sleep(50);
			}
			assertEquals(0xFFFF0000, image.getRGB(0, 0));
			assertEquals(0xFF0000FF, image.getRGB(1, 0));
		} finally {
			GD.removeGDHandler(handler);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@AfterClass
	public static void stopR() {
		R.sessionManager().shutdown();
	}
}
