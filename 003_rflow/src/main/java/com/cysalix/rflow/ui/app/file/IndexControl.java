/*
 * Reads the fixed 32-byte header of a row index file and looks up row offsets stored after it.
 * readRowIndexHeader takes a big-endian row count and row width from bytes 0–7. It then parses a
 * 14-character ASCII timestamp at bytes 8–21 as yyyyMMddHHmmss, in the JVM default time zone, into
 * epoch millis. getPosOfRow seeks to the position the header computes for a row and reads a 4-byte
 * offset widened as unsigned.
 */
package com.cysalix.rflow.ui.app.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexControl {
    public static RowIndexHeader readRowIndexHeader(File path) throws IOException {
        DataInputStream input = new DataInputStream(new FileInputStream(path));

        RowIndexHeader result;
        try {
            byte[] headerBuf = new byte[32];
            // A single read returning fewer than 32 bytes is rejected, even if more bytes might
            // follow on a later read.
            if (input.read(headerBuf) != headerBuf.length) {
                throw new IOException("short read");
            }

            ByteBuffer header = ByteBuffer.wrap(headerBuf);
            int rowCount = header.getInt();
            int rowWidth = header.getInt();
            String timestamp = new String(headerBuf, 8, 14, "US-ASCII");

            Date modified;
            try {
                modified = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(timestamp);
            } catch (ParseException e) {
                // Wrapping the parse failure lets callers handle only IOException.
                throw new IOException(e);
            }

            result = new RowIndexHeader(rowCount, rowWidth, modified.getTime());
        } finally {
            input.close();
        }

        return result;
    }

    public static long getPosOfRow(RandomAccessFile raf, RowIndexHeader header, long row) throws IOException {
        raf.seek(header.getPosOfRow(row));
        return toUnsingedIntValue(raf.readInt());
    }

    /**
     * Putting 0 and then val into an 8-byte buffer makes val the low 32 bits of a non-negative
     * long; for example, -1 (0xFFFFFFFF) becomes 4294967295, so offsets above 2^31-1 stay
     * positive.
     */
    private static long toUnsingedIntValue(int val) {
        long lval;
        if (val < 0) {
            ByteBuffer intToLong = ByteBuffer.allocateDirect(8);
            intToLong.putInt(0);
            intToLong.putInt(val);
            intToLong.rewind();
            lval = intToLong.getLong();
        } else {
            lval = (long)val;
        }

        return lval;
    }
}
