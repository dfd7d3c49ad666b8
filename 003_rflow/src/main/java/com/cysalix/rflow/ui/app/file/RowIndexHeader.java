/*
 * Holds a row index header, checks it against a file's size and modification time, and computes
 * row entry offsets.
 */
package com.cysalix.rflow.ui.app.file;

import java.io.File;
import java.nio.ByteBuffer;

public class RowIndexHeader {
	
	public long dataSize;
	
	public int type;
	public int size; 
	public long lastModified;
	
	public RowIndexHeader(int type, int size, long lastModified) {
		this.type = type;
		this.size = size;
		this.lastModified = lastModified;
	}
	
	public boolean isIndexVaild(File file) {
		
		long fileSize = file.length();
		long fileLastModified = file.lastModified();
		
		// Size is compared as unsigned, so files up to 4 GiB can match.
		if(fileSize != toUnsingedIntValue(size)) {
			return false;
		}
		
		// Times match at whole-second precision.
		if(fileLastModified / 1000 != lastModified / 1000) {
			return false;
		}
		
		return true;
	}
	
	public long getRowNum(File file) {
		return (file.length() - 32) / 4;
	}
	
	public long getPosOfRow(long rowNum) {
		// Rows are 1-based after a 32-byte header: row 3 starts at byte 40.
		return 32 + (rowNum - 1) * 4;
	}
	
	private static long toUnsingedIntValue(int i) {
		
		if(i < 0) {			
			ByteBuffer b = ByteBuffer.allocateDirect(8);
			b.putInt(0);
			b.putInt(i);
			b.rewind();
			return b.getLong();
		} else {
			return i;
		}
		
	}
	
}
