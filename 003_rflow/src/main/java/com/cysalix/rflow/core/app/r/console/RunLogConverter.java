/*
 * Turns a DocBook XML run log into plain text, HTML or PDF by applying XSLT stylesheets found
 * through Utility.getPathStr under lib/docbook, and lists the fonts available for PDF output. Text
 * and HTML each take one transformation straight into the target file. PDF takes two passes:
 * DocBook to an XSL-FO file, then that FO file rendered by Apache FOP configured from fop.xconf.
 * Each converter wraps any failure in an IOException and closes its output stream in a finally
 * block. The font methods return either three generic family names or the families FOP detects
 * under the same configuration.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.common.util.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontEventListener;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.tools.fontlist.FontListGenerator;

public class RunLogConverter {

	private static final Logger LOGGER = Logger.getLogger(RunLogConverter.class
			.getName());

	/**
	 * Generic family names, usable as font settings without any installed font lookup.
	 */
	public static final String SANSSERIF = "sans-serif";
	public static final String SERIF = "serif";
	public static final String MONOSPACE = "monospace";

	/**
	 * The encoding goes in as an XSLT output property, so the text report is written in that
	 * charset rather than the stylesheet's default.
	 */
	public static void convertDocbookToText(File docbookXml, File textFile,
			String encoding) throws IOException {
		// The target is opened before the stylesheet loads, so a failed conversion still leaves an
		// empty or partial file.
		FileOutputStream fos = new FileOutputStream(textFile);
		try {
			File xsl = new File(
					Utility.getPathStr("lib/docbook/text/docbook2txt.xsl"));
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer(new StreamSource(xsl));
			transformer.setOutputProperty("encoding", encoding);
			StreamResult result = new StreamResult(fos);
			transformer.transform(new StreamSource(docbookXml), result);
		} catch (Exception e) {
			// Any checked or runtime failure from the XSLT engine reaches the caller as a single
			// IOException type.
			throw new IOException(e);
		} finally {
			fos.close();
		}
	}

	public static void convertDocbookToHtml(File docbookXml, File htmlFile)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(htmlFile);
		try {
			File xsl = new File(
					Utility.getPathStr("lib/docbook/html/docbook2html.xsl"));
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer(new StreamSource(xsl));
			// The generated HTML links style.css by a relative name, which is why the CSS is
			// copied beside the HTML file below.
			transformer.setParameter("html.stylesheet", "style.css");
			transformer.setParameter("para.propagates.style", "1");
			StreamResult result = new StreamResult(fos);
			transformer.transform(new StreamSource(docbookXml), result);
			File css = new File(Utility.getPathStr("lib/docbook/html/style.css"));
			// The copy happens only when the packaged stylesheet exists; REPLACE_EXISTING lets a
			// rerun into the same directory overwrite the earlier copy.
			if (css.exists()) {
				Files.copy(css.toPath(),
						new File(htmlFile.getParentFile(), "style.css")
								.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			fos.close();
		}
	}

	/**
	 * scriptFont becomes the monospace family used for code, and bodyFont is used for titles and
	 * body text; foFile is an intermediate result that stays on disk.
	 */
	public static void convertDocbookToPdf(File docbookXml, File foFile,
			File pdfFile, String scriptFont, String bodyFont) throws IOException {
		FileOutputStream fos = new FileOutputStream(foFile);
		try {
			File xsl = new File(
					Utility.getPathStr("lib/docbook/pdf/docbook2fo.xsl"));
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer(new StreamSource(xsl));
			transformer.setParameter("monospace.font.family", scriptFont);
			transformer.setParameter("title.font.family", bodyFont);
			transformer.setParameter("body.fontset", bodyFont);
			transformer.setParameter("fop1.extensions", "1");

			StreamResult result = new StreamResult(fos);
			transformer.transform(new StreamSource(docbookXml), result);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			fos.close();
		}

		// This second pass runs only when the first pass did not throw, so FOP always reads a
		// completely written FO file.
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(pdfFile));
		try {
			FopFactory fopFactory = FopFactory.newInstance();
			File confFile = new File(Utility.getPathStr("lib/docbook/pdf/fop.xconf"));
			fopFactory.setUserConfig(confFile);
			Fop fop = fopFactory.newFop("application/pdf", out);
			// An identity transformer streams the FO file as SAX events into FOP's handler, which
			// writes the PDF to out.
			TransformerFactory.newInstance().newTransformer()
					.transform(new StreamSource(foFile),
							new SAXResult(fop.getDefaultHandler()));
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}

	/**
	 * A new list is built on each call, so callers may modify it.
	 */
	public static List<String> getDefaultFontSet() {
		ArrayList<String> result = new ArrayList<String>();
		result.add(SANSSERIF);
		result.add(SERIF);
		result.add(MONOSPACE);
		return result;
	}

	/**
	 * Returns null rather than an empty list when FOP setup or font detection fails; the error is
	 * logged.
	 */
	public static List<String> getFontSet() {
		List<String> result = null;
		try {
			FopFactory fopFactory = FopFactory.newInstance();
			File confFile = new File(Utility.getPathStr("lib/docbook/pdf/fop.xconf"));
			fopFactory.setUserConfig(confFile);

			// Font events raised during detection are ignored, so only the resulting family list
			// matters.
			FontEventListener listener = new FontEventListener() {
				@Override
				public void glyphNotAvailable(Object font,
						char ch, String script) {
				}

				@Override
				public void fontSubstituted(Object font,
						FontTriplet requested, FontTriplet effective) {
				}

				@Override
				public void fontLoadingErrorAtAutoDetection(
						Object font, String source,
						Exception e) {
				}
			};

			// The keys of the map returned by listFonts are taken as the family names, and the
			// list follows the set's iteration order.
			Set<String> families = (Set<String>) Utility
					.cast(new FontListGenerator().listFonts(fopFactory,
							"application/pdf", listener).keySet());
			result = new ArrayList<String>(families);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to get font set.", e);
		}
		return result;
	}
}
