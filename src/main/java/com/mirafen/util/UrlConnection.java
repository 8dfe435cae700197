/*
 * Wraps one URLConnection that the constructor opens and sets up for both sending and receiving,
 * as a POST of raw bytes when the URL is HTTP. Callers write the request body through
 * getOutputStream before calling readResultString, whose getInputStream fetches the reply.
 */
package com.mirafen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends a file to a URL: the file is written to getOutputStream, readResultString takes the
 * server's answer, and disconnect ends the exchange.
 */
public class UrlConnection
{
    private final URLConnection connection;

    public UrlConnection(URL url) throws IOException
    {
        connection = url.openConnection();
        // URLConnection setters must run before the connection is made, so all of them come before
        // any stream is taken.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        }
    }

    public OutputStream getOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }

    /**
     * The server's answer as text.
     */
    public String readResultString() throws IOException
    {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; it gives 0 only for an empty buffer, which this
            // 4096-byte one never is.
            for (int n; (n = in.read(buf)) > 0; )
                bytes.write(buf, 0, n);
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public void disconnect() throws IOException
    {
        // A plain URLConnection has no disconnect, so closing its output stream is how the
        // exchange is ended there.
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).disconnect();
        else
            connection.getOutputStream().close();
    }
}
