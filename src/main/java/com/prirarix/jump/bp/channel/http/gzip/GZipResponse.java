/*
 * Wraps a response so that bytes written through its output stream or writer pass through a
 * GZipStream over the original response stream. The writer, once requested, wraps that same stream
 * using the response's character encoding. Callers must invoke flush when writing is done; it
 * flushes the writer first and then calls finish on the stream.
 */
package com.prirarix.jump.bp.channel.http.gzip;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GZipResponse extends HttpServletResponseWrapper {

    private GZipStream gzipStream;
    private PrintWriter writer;

    public GZipResponse(HttpServletResponse response) throws IOException {
        super(response);
        this.gzipStream = new GZipStream(response.getOutputStream());
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return this.gzipStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (this.writer == null) {
            this.writer = new PrintWriter(new OutputStreamWriter(this.getOutputStream(),
                    this.getCharacterEncoding()));
        }
        return this.writer;
    }

    public void flush() throws IOException {
        if (this.writer != null) {
            this.writer.flush();
        }
        this.gzipStream.finish();
    }
}
