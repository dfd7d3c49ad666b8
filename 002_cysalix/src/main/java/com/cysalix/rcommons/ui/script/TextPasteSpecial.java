/*
 * Splits pasted text once, in the constructor, into trimmed elements with their enclosing quotes
 * removed, then joins them on request with a given separator and optional quote character; column
 * selection and full object names are reported as unsupported.
 */
package com.cysalix.rcommons.ui.script;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 文本形式数据的粘贴特殊类.
 *
 */
public class TextPasteSpecial implements PasteSpecial {

	protected String[] elements;

	/**
	 * @param text
	 *            制表符和命令空格将被透明处理.引号将被透明处理，如果只有一列不需要引号，则不需要添加引号
	 */
	public TextPasteSpecial(String text) {
		elements = split(text);
	}

	private String[] split(String text) {
		// When any quote character appears, space stops being a separator, so quoted values keep
		// their inner spaces; StringUtils.split drops empty pieces, so "a,,b" yields two elements.
		boolean quote = StringUtils.containsAny(text, new char[] { '"', '\'', '`' });
		String splitChars = ",\t\n";
		if (!quote) {
			splitChars += " ";
		}
		String[] values = StringUtils.split(text, splitChars);
		for (int i = 0; i < values.length; i++) {
			String v = values[i];
			v = v.trim();
			// Double quotes are stripped before single ones, and backticks are never stripped.
			v = unquote(v, "\"");
			v = unquote(v, "'");
			values[i] = v;
		}
		return values;
	}

	/**
	 * 去除quote.
	 * 
	 * @param s
	 * @param quote
	 * @return 没有被完整quote包裹的不改变
	 */
	public static String unquote(String s, String quote) {
		if (!s.startsWith(quote) || !s.endsWith(quote) || s.length() <= 1) {
			// 不是完整的quote首尾
			return s;
		}

		if (s.length() == 2) {
			return "";
		}

		s = s.substring(1, s.length() - 1);
		// Inside the quotes, a backslash-escaped quote becomes the bare quote and a doubled
		// backslash becomes one, so "a\"b" gives a"b.
		s = s.replaceAll("\\\\" + quote, quote);
		return s.replaceAll("\\\\\\\\", "\\\\");
	}

	@Override
	public int getElementCount() {
		return elements.length;
	}

	@Override
	public String joinWith(String sep, String quote, boolean fullObjectName) {
		if (quote.isEmpty()) {
			return StringUtils.join(elements, sep);
		} else {
			List<String> values = new LinkedList<String>();
			for (String string : elements) {
				// fullObjectName is ignored, and each element is wrapped as it is.
				values.add(quote + string + quote);
			}
			return StringUtils.join(values, sep);
		}
	}

	@Override
	public String columnSelection() {
		// 不支持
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
