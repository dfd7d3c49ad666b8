/*
 * Wraps an R parser error message and tries to pull a row, column and detail text from its first
 * line. getMessage then builds a localized header, formatted with the row when that parse
 * succeeded.
 */
package com.cysalix.rcommons.script;

import com.cysalix.rcommons.resource.Messages;

import java.text.MessageFormat;

public class RSyntaxError{
	
	private String message;
	private int row = -1;
	private int column = -1;
	private String detailMessage = null;
	
	public RSyntaxError(String message) {
		super();
		this.message = message;
		int nlIndex = message.indexOf('\n');
		String firstLine = nlIndex < 0 ? message : message.substring(0, nlIndex);
		// A limit of 4 keeps colons inside the detail text, so "x:3:5: unexpected 'a:b'" gives row
		// 3, column 5 and detail "unexpected 'a:b'".
		String[] m = firstLine.split(":", 4);
		if( m.length == 4 ) {
			try {
				this.row = Integer.parseInt(m[1]);
				this.column = Integer.parseInt(m[2]);
				this.detailMessage = m[3].trim();
			} catch (NumberFormatException e) {
				this.row = -1;
				this.column = -1;
			}
		}
	}

	public String getMessage() {
		if(isDetailedInfomation()) {
			String s = Messages.getString("error.syntax_error_at");
			String header = MessageFormat.format(s, getRow());
			return header + "\n" + detailMessage;
		}else {
			return Messages.getString("error.syntax_error") + "\n" + this.message;
		}
	}
	
	public boolean isDetailedInfomation() {
		return detailMessage != null;
	}
	
	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public String getDetailMessage() {
		return detailMessage;
	}
	 
}
