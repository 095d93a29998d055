/*
 * Reads primitive values from a buffered source stream after first draining a leading block of
 * bytes, and switches between two read paths. readHeaderFlag reads a two-byte value and sets
 * headerFlag for three specific values. While headerFlag is set, the byte, short, int, long and
 * array readers go through readBytes and decode from the shared eight-byte buffer with ByteUtil.
 * Otherwise they call the BufferedInput's own typed readers. readHeaderShort hands its two-byte
 * value to the input instead, and any failure while building the input is wrapped in
 * ReadException.
 */
package archive;
/* Unused copy of Apache POI's org.apache.poi.hssf.record.crypto.Biff8DecryptingStream; not compiled.

import app.lookup.LookupTable;

import bytes.ByteUtil;

import common.ByteArrays;
import common.ByteReader;

import data.DataReader;

import errors.ReadException;

import java.io.InputStream;
import java.io.PushbackInputStream;

import sources.SourceStream;

import streams.BufferFactory;
import streams.BufferedInput;
import streams.ReaderConfig;

public final class ArchiveReader implements DataReader, ByteReader {
    public final byte[] buffer;
    public final BufferedInput input;
    public boolean headerFlag;

    public ArchiveReader(final int inputSize, final ReaderConfig configuration, final SourceStream source) {
        // Eight bytes fit the widest value read, a long; every read method shares this buffer, so
        // reads on different threads would overwrite each other's bytes.
        this.buffer = new byte[8];
        try {
            this.input = pushBack(inputSize, configuration, source);
        }
        catch (final Exception e) {
            throw new ReadException(e);
        }
    }

    /**
     * Builds the BufferedInput: when the count is nonzero, the array from ByteArrays.newArray is
     * pushed back in front of the source and, for a positive count, read back out through the new
     * input, leaving it positioned just past those bytes.
     * /
    private BufferedInput pushBack(final int pushBackCount, final ReaderConfig configuration, final SourceStream source) throws Exception {
        int tableSize = LookupTable.size;
        byte[] backBuffer = ByteArrays.newArray(pushBackCount, 100000);

        InputStream streamToUse = source;
        if (pushBackCount != 0) {
            // PushbackInputStream rejects a size of zero or less with IllegalArgumentException, so
            // a negative count fails here and the constructor wraps the failure in ReadException.
            streamToUse = new PushbackInputStream(source, pushBackCount);
            ((PushbackInputStream) streamToUse).unread(backBuffer);
        }
        final BufferFactory poolFactory = configuration.bufferFactory;
        poolFactory.setBufferSize(1024);
        // The factory is given a 1024-byte buffer size before create; the result is cast to
        // BufferedInput, so a factory producing another type fails with a ClassCastException,
        // which the constructor wraps.
        final BufferedInput input = (BufferedInput) poolFactory.create(streamToUse, Integer.MAX_VALUE);
        if (pushBackCount > 0) {
            input.readFully(backBuffer, 0, backBuffer.length);
        }
        return input;
    }


    @Override
    public final int available() {
        final BufferedInput input = this.input;
        // Remaining bytes are length minus position, narrowed to int.
        return (int) (input.length - input.position);
    }

    @Override 
    public int readHeaderFlag() {
        final byte[] buffer = this.buffer;
        readBytes(buffer, 0, 2);
        final int headerCheckValue = ByteUtil.unsignedShortAt(0, buffer);
        // Any other value clears the flag, so every call decides again which path the typed
        // readers below take.
        this.headerFlag = (headerCheckValue == 47 || headerCheckValue == 225 || headerCheckValue == 2057);
        return headerCheckValue;
    }

    @Override 
    public int readHeaderShort() {
        final byte[] buffer = this.buffer;
        readBytes(buffer, 0, 2);
        final int headerValue = ByteUtil.unsignedShortAt(0, buffer);
        // Unlike readHeaderFlag, this leaves headerFlag as it is.
        this.input.applyHeader(headerValue);
        return headerValue;
    }

    @Override 
    public final int readUnsignedShort() { return readShort() & 0xFFFF; }
    @Override 
    public final int readUnsignedByte() { return readByte() & 0xFF; }

    @Override 
    public final byte readByte() {
        if (this.headerFlag) {
            readBytes(this.buffer, 0, 1);
            return this.buffer[0];
        }
        return (byte) this.input.nextByte();
    }

    @Override 
    public final void readFully(final byte[] array) { readFully(array, 0, array.length); }

    @Override 
    public final void readFully(final byte[] array, final int n, final int n2) {
        if (this.headerFlag) {
            readBytes(array, n, n2);
            return;
        }
        this.input.readFully(array, n, n2);
    }

    @Override 
    public final int readInt() {
        if (this.headerFlag) {
            final byte[] buffer = this.buffer;
            readBytes(buffer, 0, 4);
            return ByteUtil.intAt(0, buffer);
        }
        return this.input.readInt();
    }

    @Override 
    public final long readLong() {
        if (this.headerFlag) {
            final byte[] buffer = this.buffer;
            readBytes(buffer, 0, 8);
            return ByteUtil.longAt(0, buffer);
        }
        return this.input.readLong();
    }

    @Override 
    public final short readShort() {
        if (this.headerFlag) {
            final byte[] buffer = this.buffer;
            readBytes(buffer, 0, 2);
            return ByteUtil.shortAt(0, buffer);
        }
        return (short) this.input.nextShort();
    }

    @Override 
    public void readBytes(final byte[] array, final int n, final int n2) {
        this.input.readBytes(array, n, n2);
    }

    @Override
    public final double readDouble() {
        // Goes through readLong, so it follows the same headerFlag path, then rejects any NaN bit
        // pattern with IllegalStateException.
        final double longBitsToDouble = Double.longBitsToDouble(this.readLong());
        if (Double.isNaN(longBitsToDouble)) {
            throw new IllegalStateException("Did not expect to read NaN");
        }
        return longBitsToDouble;
    }
}
*/
