/*
 * Exports drawings to raster and vector files. The caller supplies a Paintable, which draws itself
 * into whatever Graphics2D each export method creates at the given size. writeEmf, writePs and
 * writeSvg send that same drawing through the EMF, PostScript and SVG backends, while writeJpeg
 * and createCircleIcon work on BufferedImages. The EMF path builds the whole file in memory, then
 * patches its header so the picture reports a physical size.
 */
package com.cysalix.rcommons.ui.common;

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

public class GraphicsUtility{
	public static interface Paintable{
		void paintToGraphics(Graphics2D g, Dimension size);
	}
	/**
	 * w is the side of the square icon and sp the margin on every side; w 16 with sp 3 fills a 10
	 * by 10 circle at (3,3).
	 */
	public static ImageIcon createCircleIcon(int w, int sp, Color c){
		BufferedImage bi = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c);
		g.fillOval(sp, sp, w - sp * 2, w - sp * 2);
		g.dispose();
		bi.flush();
		return new ImageIcon(bi);
	}
	
	public static void writeJpeg(
			BufferedImage bufferedImage, File file, float quality)
			throws IOException {
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
		// Throws IOException when no ImageIO writer for jpeg is available.
		if(!iter.hasNext()){
			throw new IOException("Do not support jpeg export.");
		}
		ImageWriter writer = iter.next();
		FileImageOutputStream output = new FileImageOutputStream(file);
		try{
			writer.setOutput(output);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// quality, from 0 to 1, is applied only when the writer supports compression;
			// otherwise the writer's default settings are used.
			if(param.canWriteCompressed()){
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
			}
			IIOImage image = new IIOImage(bufferedImage, null, null);
			writer.write(null, image, param);
		}finally{
			writer.dispose();
			if(output != null){
				output.close();
			}
		}
	}
	
	public static byte[] writeEmfToBytes(Dimension size, Paintable paintable){
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		EMFGraphics2D g2d = new EMFGraphics2D(bout, size);
		g2d.setDeviceIndependent(true);
		g2d.startExport();
		paintable.paintToGraphics(g2d, size);
		g2d.endExport();

		// Header sizes assume a 96 dpi, 1024 by 768 reference screen: 1024 / 96 * 25.4 gives about
		// 270.93 mm wide, and 768 / 96 * 25.4 gives 203.2 mm high.
		int dpi = 96;
		Dimension screenSizeInPixels = new Dimension(1024, 768);
		double screenWidthInMillimeters =
			(double)screenSizeInPixels.width / (double)dpi * 25.4;
		double screenHeightInMillimeters =
			(double)screenSizeInPixels.height / (double)dpi * 25.4;
		// The frame is in hundredths of a millimetre, which works out to pixels / 96 * 2540; a
		// width of 400 pixels becomes 10583.
		int frameWidthInLoMetric = (int)(
				size.width * 100 * screenWidthInMillimeters /
				screenSizeInPixels.width);
		int frameHeightInLoMetric = (int)(
				size.height * 100 * screenHeightInMillimeters /
				screenSizeInPixels.height);
		// The header can only be patched here, because the bytes exist only once endExport has
		// finished.
		byte[] data = bout.toByteArray();
		try{
			bout.close();
		}catch(IOException ex){}

		// header frame: right and bottom
		setInt(data, 32, frameWidthInLoMetric);
		setInt(data, 36, frameHeightInLoMetric);
		
		// header reference device size in millimeters
		setInt(data, 80, (int)screenWidthInMillimeters);
		// Truncation gives 270 and 203 here, and 270933 and 203200 in the micrometre fields below.
		setInt(data, 84, (int)screenHeightInMillimeters);

		// header reference device size in micrometers
		setInt(data, 100, (int)(screenWidthInMillimeters*1000));
		setInt(data, 104, (int)(screenHeightInMillimeters*1000));

		return data;
	}
	
	public static void writeEmf(File file, Dimension size, Paintable paintable)
			throws IOException {

		// The EMF is fully built in memory before the file is opened.
		BufferedOutputStream os = new BufferedOutputStream(
				new FileOutputStream(file));
		try{
			os.write(writeEmfToBytes(size, paintable));
		}finally{
			os.close();
		}
	}
	
	public static void writePs(File file, Dimension size, Paintable paintable)
			throws IOException {
		// PSGraphics2D writes to the file between startExport and endExport, so painting has to
		// happen between those two calls.
		PSGraphics2D g = new PSGraphics2D(file, size);
		g.startExport();
		paintable.paintToGraphics(g, size);
		g.endExport();
	}

	public static void writeSvg(File file, Dimension size, Paintable paintable)
			throws IOException {
		DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
		Document doc = impl.createDocument("http://www.w3.org/2000/svg", "svg", null);
		Element svg = doc.getDocumentElement();
		svg.setAttribute("color-rendering", "optimizeQuality");
		svg.setAttribute("shape-rendering", "geometricPrecision");
		svg.setAttribute("text-rendering", "geometricPrecision");
		SVGGraphics2D g = new SVGGraphics2D(doc);
		// The canvas size becomes the SVG width and height, in pixels.
		g.setSVGCanvasSize(size);
		paintable.paintToGraphics(g, size);
		g.dispose();

		TransformerFactory tfactory = TransformerFactory.newInstance();
		try{
			Transformer transformer = tfactory.newTransformer();
			Writer writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			try{
				transformer.transform(
						new DOMSource(g.getRoot()), new StreamResult(writer));
			}finally{
				writer.close();
			}
		}catch(Exception ex){
			// Any failure while transforming or writing is rethrown as an IOException, with the
			// original exception kept as its cause.
			throw new IOException(ex);
		}
	}
	private static void setInt(byte[] dest, int destPos, int source){
		// Stores source little-endian, as EMF headers require: reversing the bytes and then
		// emitting the high byte first puts 0x01020304 at destPos as 04 03 02 01.
		int swap = Integer.reverseBytes(source);
		byte[] data = new byte[]{
				(byte)(swap >>> 24),
				(byte)((swap >> 16) & 255),
				(byte)((swap >> 8) & 255),
				(byte)(swap & 255),
		};
		System.arraycopy(data, 0, dest, destPos, data.length);		
	}
}
