/*
 * Converts between strings and byte streams: strings are written as bytes in a given charset or
 * UTF-8, and whole streams are read back into a string. Reading wraps the stream in an
 * InputStreamReader inside try-with-resources, so the caller's stream is closed afterwards, then
 * copies chars through a 4096-char buffer into a StringWriter.
 */
package ai.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class IOUtils {
    private static final int    DEFAULT_BUFFER_SIZE = 4096;
    private static final String DEFAULT_CHARSET = "UTF-8";

    public static void writeAll(String data, final OutputStream outputStream, final Charset charset) throws IOException {
        // Null or empty data writes nothing, and the stream is never flushed or closed here, so
        // the caller owns it.
        if ((data != null) && (data.length() > 0)) {
            outputStream.write(data.getBytes(charset));
        }
    }

    /** Writes in UTF-8. */
    public static void writeAll(String data, final OutputStream outputStream) throws IOException {
        writeAll(data, outputStream, Charset.forName(DEFAULT_CHARSET));
    }

    public static String readAll(final InputStream inputStream, final Charset charset) throws IOException {
        // Closing the reader also closes the wrapped inputStream, even when reading throws.
        try (final InputStreamReader streamReader = new InputStreamReader(inputStream, charset)) {
            return readAll(streamReader);
        }
    }

    /** Reads in UTF-8, and closes the stream. */
    public static String readAll(final InputStream inputStream) throws IOException {
        return readAll(inputStream, Charset.forName(DEFAULT_CHARSET));
    }

    /**
     * Unlike the InputStream overloads, this one leaves the reader open.
     */
    public static String readAll(final InputStreamReader streamReader) throws IOException {
        final StringWriter result = new StringWriter();
        copy(streamReader, result);
        return result.toString();
    }

    private static long copy(final Reader reader, final Writer writer) throws IOException {
        return copy(reader, writer, new char[DEFAULT_BUFFER_SIZE]);
    }

    private static long copy(final Reader reader, final Writer writer, final char[] buffer)
            throws IOException {
        assert buffer != null;
        assert buffer.length > 0;

        long result = 0;
        // With a non-empty buffer, read blocks until it has at least one char and returns -1 at
        // end of stream, so the loop ends only at end of input.
        int read = reader.read(buffer);
        while(read > 0) {
            writer.write(buffer, 0, read);
            // Counts chars, not bytes: 5000 chars arrive as reads of 4096 and 904 and return 5000.
            result += read;
            read = reader.read(buffer);
        }

        return result;
    }
}
