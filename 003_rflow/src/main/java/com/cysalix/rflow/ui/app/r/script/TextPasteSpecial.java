/*
 * Paste source that splits copied text into elements when it is built and later joins them with a
 * delimiter and quote chosen by the caller. split guesses the separator from the text, and unquote
 * strips one layer of double and then single quotes from each element; the text must not be null.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextPasteSpecial implements PasteSpecial {

	protected String[] elements;

	public TextPasteSpecial(String text) {
		this.elements = split(text);
	}

	// Splitting text by tab/newline, semicolon, comma or space and removing enclosing quote characters
	private String[] split(String text) {

		final int KIND_TAB = 1;
		final int KIND_SEMICOLON = 2;
		final int KIND_COMMA = 4;
		final int KIND_SPACE = 8;

		int kind = 0;

		// Trailing newlines are left out of the scan, so a single copied line that ends in a
		// newline is not treated as tab-separated.
		int position = text.length();
		while (position > 0 && text.charAt(position - 1) == '\n') {
			position--;
		}

		for (int i = 0; i < position; i++) {
			char ch = text.charAt(i);
			// The scan stops at the first tab or newline. A tab or newline takes priority over a
			// semicolon, then a comma, then a space, so "a; b,c" splits on the semicolon into a
			// and b,c.
			if (ch == '\t' || ch == '\n') {
				kind |= KIND_TAB;
				break;
			}
			switch (ch) {
			case ',':
				kind |= KIND_COMMA;
				break;
			case ';':
				kind |= KIND_SEMICOLON;
				break;
			case ' ':
				kind |= KIND_SPACE;
				break;
			default:
				break;
			}
		}

		String delimiter = "\n";
		if ((kind & KIND_TAB) > 0) {
			delimiter = "\n\t";
		} else if ((kind & KIND_SEMICOLON) > 0) {
			delimiter = ";";
		} else if ((kind & KIND_COMMA) > 0) {
			delimiter = ",";
		} else if ((kind & KIND_SPACE) > 0) {
			delimiter = " ";
		}

		// Each character of the delimiter acts as a separator, and runs of separators produce no
		// empty elements; empty text gives zero elements.
		String[] elements = StringUtils.split(text, delimiter);
		for (int i = 0; i < elements.length; i++) {
			String item = elements[i];
			
			// Tab-separated cells keep their spaces, while other elements are trimmed before
			// unquoting, so the comma-separated text "x", 'y' yields x and y.
			if ((kind & KIND_TAB) <= 0) {
				item = item.trim();
			}
			elements[i] = unquote(unquote(item, "\""), "'");
		}

		return elements;
	}
	public static String unquote(String str, String quoteChar) {
		// A length above one is required so that a lone quote character is kept. Inside the
		// quotes, an escaped quote and a doubled backslash each lose one backslash.
		if (str.startsWith(quoteChar) && str.endsWith(quoteChar) && str.length() > 1) {
			if (str.length() == 2) {
				return "";
			}
			else {
				return str.substring(1, str.length() - 1).replaceAll("\\\\" + quoteChar, quoteChar).replaceAll("\\\\\\\\", "\\\\");
			}
		} else {
			return str;
		}
	}
	
	@Override
	public int getElementCount() {
		return elements.length;
	}

	@Override
	public String joinWith(String delimiter, String quote, boolean fullObjectName) {
		if (quote.isEmpty()) {
			return StringUtils.join(elements, delimiter);
		} else {
			List<String> quoted = new ArrayList<>();
			for (String element : elements) {
				quoted.add(quote + element + quote);
			}
			return StringUtils.join(quoted, delimiter);
		}
	}

	@Override
	public String columnSelection() {
		// not supported
		return null;
	}

	@Override
	public boolean isFullObjectNameSupported() {
		return false;
	}

	@Override
	public boolean isColumnSelectionSupported() {
		return false;
	}

}
