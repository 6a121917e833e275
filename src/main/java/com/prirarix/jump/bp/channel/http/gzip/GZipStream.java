/*
 * Adapts a gzip compressor to the servlet output-stream type, so that a response body can be
 * compressed on its way to the stream it wraps. Writes, flush and close pass to the compressor.
 * finish ends the gzip data but leaves the wrapped stream open. Only blocking output is supported.
 */
package com.prirarix.jump.bp.channel.http.gzip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Gzip-compresses what is written into the stream it wraps.
 */
public class GZipStream extends ServletOutputStream {

    private final GZIPOutputStream output;

    /**
     * Creating the compressor writes the gzip header to the wrapped stream at once, so
     * construction can throw IOException.
     */
    public GZipStream(OutputStream output) throws IOException {
        this.output = new GZIPOutputStream(output);
    }

    @Override
    public void write(int b) throws IOException {
        this.output.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.output.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        this.output.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing also finishes the gzip data and closes the wrapped stream, so no finish call is
        // needed first.
        this.output.close();
    }

    /**
     * Ends the gzip data without closing the wrapped stream.
     */
    public void finish() throws IOException {
        this.output.finish();
    }

    @Override
    public boolean isReady() {
        // Always ready, since every write blocks until it is done.
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        // Registering a write listener always fails, because non-blocking output is not supported.
        throw new UnsupportedOperationException("non-blocking output not supported");
    }
}
