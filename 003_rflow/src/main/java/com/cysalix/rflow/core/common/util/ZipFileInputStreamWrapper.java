package com.cysalix.rflow.core.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Stream of an entry of a zip file that closes the zip file when it is closed.
 */
public class ZipFileInputStreamWrapper extends FilterInputStream {

	private final ZipFile zipFile;

	public ZipFileInputStreamWrapper(ZipFile zipFile, InputStream in) {
		super(in);
		this.zipFile = zipFile;
	}

	@Override
	public void close() throws IOException {
		// The zip file is closed in finally, so it is released even when closing the entry stream
		// throws.
		try {
			super.close();
		} finally {
			zipFile.close();
		}
	}
}
