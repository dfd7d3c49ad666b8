/*
 * Renders drawings to images and files. Vector exporters take a Paintable callback: each creates a
 * library Graphics2D of the requested size (EMF and PostScript from FreeHEP, SVG from Batik),
 * calls paintToGraphics once, then ends the export, so the same painting code serves every vector
 * format. JPEG export takes a finished BufferedImage instead, and createCircleIcon builds a
 * filled-circle icon.
 */
package com.cysalix.rflow.ui.common.util;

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
	public static interface Paintable {
		public void paintToGraphics(Graphics2D g2d, Dimension size);
	}

	public static ImageIcon createCircleIcon(int diameter, int margin, Color backColor) {
		// The circle is inset by margin on every side; diameter 12 with margin 2 draws an 8 pixel
		// circle at (2,2) on a transparent image.
		BufferedImage base = new BufferedImage(diameter, diameter, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = base.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(backColor);
		g2d.fillOval(margin, margin, diameter - margin * 2, diameter - margin * 2);
		g2d.dispose();
		base.flush();
		return new ImageIcon(base);
	}

	public static void writeJpeg(BufferedImage image, File file, float quality) throws IOException {
		Iterator<ImageWriter> i = ImageIO.getImageWritersByFormatName("jpeg");
		if (!i.hasNext()) {
			throw new IOException("Do not support jpeg export.");
		}
		ImageWriter writer = i.next();
		FileImageOutputStream stream = new FileImageOutputStream(file);
		try {
			writer.setOutput(stream);
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			// Quality, from 0 to 1, is applied only when the chosen JPEG writer supports
			// compression; otherwise the writer's defaults are used.
			if (iwp.canWriteCompressed()) {
				iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				iwp.setCompressionQuality(quality);
			}
			writer.write(null, new IIOImage(image, null, null), iwp);
		} finally {
			writer.dispose();
			if (stream != null) stream.close();
		}
	}

	public static byte [] writeEmfToBytes(Dimension size, Paintable paintable) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
		EMFGraphics2D g2d = new EMFGraphics2D(output, size);
		g2d.setDeviceIndependent(true);
		g2d.startExport();
		paintable.paintToGraphics(g2d, size);
		g2d.endExport();

		// The header is patched as if the drawing were scaled from a 1024x768 frame at 96 DPI,
		// which is 270.93 by 203.2 mm. For a 512x384 drawing the first pair becomes 13546 and
		// 10160 (hundredths of a millimetre), while the other two pairs stay fixed at 270, 203 and
		// 270933, 203200.
		final int UNIT_DPI = 96;
		Dimension damnDefaultEmfSize = new Dimension(1024, 768);
		double emfWidthByMm = (double)damnDefaultEmfSize.width / UNIT_DPI * 25.4;
		double emfHeightByMm = (double)damnDefaultEmfSize.height / UNIT_DPI * 25.4;
		int emfWidthByCm = (int)(size.width * 100 * emfWidthByMm / damnDefaultEmfSize.width);
		int emfHeightByCm = (int)(size.height * 100 * emfHeightByMm / damnDefaultEmfSize.height);

		byte [] content = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			//Never
		}
		// Overwrites header bytes in place, so the exported stream must be at least 108 bytes long
		// or arraycopy throws.
		setInt(content, 32, emfWidthByCm);
		setInt(content, 36, emfHeightByCm);
		setInt(content, 80, (int)emfWidthByMm);
		setInt(content, 84, (int)emfHeightByMm);
		setInt(content, 100, (int)(emfWidthByMm * 1000));
		setInt(content, 104, (int)(emfHeightByMm * 1000));
		return content;
	}

	public static void writeEmf(File file, Dimension size, Paintable paintable) throws IOException {
		BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
		try {
			// The whole EMF is built in memory first, then written in one call.
			output.write(writeEmfToBytes(size, paintable));
		} finally {
			output.close();
		}
	}

	public static void writePs(File file, Dimension size, Paintable paintable) throws IOException {
		PSGraphics2D g2d = new PSGraphics2D(file, size);
		g2d.startExport();
		paintable.paintToGraphics(g2d, size);
		g2d.endExport();
	}

	public static void writeSvg(File file, Dimension size, Paintable paintable)
		throws IOException
	{
		DOMImplementation dom = SVGDOMImplementation.getDOMImplementation();
		Document document = dom.createDocument(SVGDOMImplementation.SVG_NAMESPACE_URI, "svg", null);
		Element svgRoot = document.getDocumentElement();
		svgRoot.setAttribute("color-rendering", "optimizeQuality");
		svgRoot.setAttribute("shape-rendering", "geometricPrecision");
		svgRoot.setAttribute("text-rendering", "geometricPrecision");

		SVGGraphics2D g2d = new SVGGraphics2D(document);
		// Sets the width and height written on the SVG root to the requested size.
		g2d.setSVGCanvasSize(size);
		paintable.paintToGraphics(g2d, size);
		g2d.dispose();

		// Serializes the generator's root element as UTF-8; any failure here, including a
		// transformer error, reaches the caller wrapped in an IOException.
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			Transformer transformer = factory.newTransformer();
			Writer out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			try {
				transformer.transform(new DOMSource(g2d.getRoot()), new StreamResult(out));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void setInt(byte [] content, int offset, int value) {
		// Stores value in little-endian order: reversing then taking bytes high to low turns
		// 0x01020304 into the bytes 04 03 02 01.
		value = Integer.reverseBytes(value);
		byte [] intv = new byte [] {
			(byte)(value >>> 24),
			(byte)(value >> 16 & 0xff),
			(byte)(value >> 8 & 0xff),
			(byte)(value & 0xff),
		};
		System.arraycopy(intv, 0, content, offset, intv.length);
	}
}
