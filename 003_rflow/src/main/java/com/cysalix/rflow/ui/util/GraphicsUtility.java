/*
 * Image and vector export helpers. Callers supply a Paintable that draws a picture at a given size
 * and background, and the helpers run it against EMF, PostScript or SVG graphics to write files.
 * Separate helpers draw a circular icon and write JPEG files with a chosen quality. EMF output is
 * drawn to memory first, then six header integers are overwritten in place so the recorded
 * dimensions follow a fixed 96-dpi, 1024 by 768 display.
 */
package com.cysalix.rflow.ui.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GraphicsUtility {

	public interface Paintable {

		/**
		 * Paint to graphics.
		 * 
		 * @param g2
		 *            target graphics
		 * @param size
		 *            paint size
		 * @param backgroundColor
		 *            background color
		 */
		void paintToGraphics(Graphics2D g2, Dimension size, Color backgroundColor);
	}

	/**
	 * The circle fills the square inside the margin: size 16 with margin 2 draws a 12 by 12 oval
	 * at (2, 2) on a transparent background.
	 */
	public static ImageIcon createCircleIcon(int size, int margin, Color color) {
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.fillOval(margin, margin, size - margin * 2, size - margin * 2);
		g2.dispose();
		bi.flush();
		return new ImageIcon(bi);
	}

	/**
	 * Uses the first JPEG writer found; quality is applied only if the writer supports
	 * compression, and the writer and stream are released even when writing fails.
	 */
	public static void writeJpeg(BufferedImage bi, File out, float quality) throws IOException {

		Iterator<ImageWriter> i = ImageIO.getImageWritersByFormatName("jpeg");
		if (!i.hasNext()) {
			throw new IOException("Do not support jpeg export.");
		}

		ImageWriter w = i.next();
		ImageOutputStream s = new FileImageOutputStream(out);
		try {
			w.setOutput(s);

			ImageWriteParam param = w.getDefaultWriteParam();
			if (param.canWriteCompressed()) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
			}

			w.write(null, new IIOImage(bi, null, null), param);

		} finally {
			w.dispose();
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * The EMF is drawn into memory so its header bytes can be patched before the caller writes
	 * them anywhere.
	 */
	public static byte[] writeEmfToBytes(Dimension size, Color backgroundColor, Paintable paintable) {
		// write
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);

		// setup emf graphics
		EMFGraphics2D g2 = new EMFGraphics2D(bytes, size);
		g2.setDeviceIndependent(true);

		// draw to emf
		g2.startExport();
		paintable.paintToGraphics(g2, size, backgroundColor);
		g2.endExport();

		// adjust emf dimension
		int dpi = 96;
		Dimension displaySize = new Dimension(1024, 768);
		double displayWidthMm = displaySize.width / (double) dpi * 25.4;
		double displayHeightMm = displaySize.height / (double) dpi * 25.4;
		// Converts pixel size to hundredths of a millimetre at 96 dpi; the display is
		// 1024/96*25.4, or about 270.93 mm wide, so a width of 400 gives 400*100*270.93/1024,
		// which truncates to 10583.
		int adjustedWidth = (int) (size.width * 100 * displayWidthMm / displaySize.width);
		int adjustedHeight = (int) (size.height * 100 * displayHeightMm / displaySize.height);

		// create emf binary
		byte[] emfBytes = bytes.toByteArray();
		try {
			bytes.close();
		} catch (IOException e) {
		}

		// modify emf binary header
		setInt(emfBytes, 32, adjustedWidth);
		setInt(emfBytes, 36, adjustedHeight);
		setInt(emfBytes, 80, (int) (displayWidthMm));
		setInt(emfBytes, 84, (int) (displayHeightMm));
		setInt(emfBytes, 100, (int) (displayWidthMm * 1000));
		setInt(emfBytes, 104, (int) (displayHeightMm * 1000));

		return emfBytes;
	}

	public static void writeEmf(File file, Dimension size, Color backgroundColor, Paintable paintable)
			throws IOException {
		// The stream is opened first, so the file is created and then closed even if drawing the
		// EMF throws.
		try (BufferedOutputStream emfStream = new BufferedOutputStream(new FileOutputStream(file))) {
			byte[] emfBytes = writeEmfToBytes(size, backgroundColor, paintable);
			emfStream.write(emfBytes);
		}
	}

	public static void writePs(File file, Dimension size, Color backgroundColor, Paintable paintable)
			throws IOException {

		PSGraphics2D g2 = new PSGraphics2D(file, size);
		g2.startExport();
		paintable.paintToGraphics(g2, size, backgroundColor);
		g2.endExport();
	}

	/**
	 * Drawing happens on Batik's SVG graphics, and the resulting root element is then serialized
	 * as UTF-8; any failure from the transformer or the file is rethrown as an IOException.
	 */
	public static void writeSvg(File file, Dimension size, Color backgroundColor, Paintable paintable)
			throws IOException {

		// configure svg dom
		DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
		String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
		Document document = impl.createDocument(svgNS, "svg", null);
		Element root = document.getDocumentElement();
		root.setAttribute("color-rendering", "optimizeQuality");
		root.setAttribute("shape-rendering", "geometricPrecision");
		root.setAttribute("text-rendering", "geometricPrecision");

		// draw to svg
		SVGGraphics2D g2 = new SVGGraphics2D(document);
		g2.setSVGCanvasSize(size);
		paintable.paintToGraphics(g2, size, backgroundColor);
		g2.dispose();

		// write to file
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			Transformer transformer = factory.newTransformer();
			try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
				transformer.transform(new DOMSource(g2.getRoot()), new StreamResult(out));
			}

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes value little-endian: reverseBytes followed by a high-byte-first write means 1 becomes
	 * the bytes 01 00 00 00 at offset.
	 */
	private static void setInt(byte[] buffer, int offset, int value) {
		int i = Integer.reverseBytes(value);
		byte[] bytes = new byte[] { (byte) (i >>> 24), (byte) ((i >> 16) & 0xFF), (byte) ((i >> 8) & 0xFF),
				(byte) (i & 0xFF) };
		System.arraycopy(bytes, 0, buffer, offset, bytes.length);
	}
}
