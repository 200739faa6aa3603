package com.mivorio.dev403604.app1024675;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Copies an HTTP resource to a file, reporting its progress to a TransferListener. */
final class HttpDownloader
{
    interface TransferListener
    {
        /** Bytes to read between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long bytes);

        /** The size the server announces, or -1. */
        void setTotalBytes(long bytes);
    }

    private HttpDownloader()
    {
    }

    /**
     * Throws IOException on an HTTP error or a content type in unacceptableMimeTypes, before
     * anything is written. A transfer that is stopped or fails leaves no file behind.
     */
    static void download(String from, File to, String accept, Collection<String> unacceptableMimeTypes,
        TransferListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try
        {
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
            {
                throw new IOException("Unacceptable content type " + mimeType + ": " + from);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytes = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to))
            {
                boolean stopped = false;
                int read = 0;
                while (!stopped && read >= 0)
                {
                    int filled = 0;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0)
                    {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    stopped = listener.onProgress(bytes);
                }
                complete = !stopped;
            }
            finally
            {
                if (!complete)
                {
                    to.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
