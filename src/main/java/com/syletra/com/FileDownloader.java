/*
 * Streams one HTTP or HTTPS response into a file on the worker thread. It rejects a non-2xx status
 * or a listed content type before writing. While reading, it throttles progress broadcasts by byte
 * thresholds. On cancellation or any IOException it deletes the target file, and every outcome is
 * reported through AudioCacheWorker's result broadcast.
 */
package com.syletra.com;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP or HTTPS. Each step is reported as a local broadcast
 * that carries back every extra the download was started with: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED when the service is stopped first, or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends AudioCacheWorker
{
    public FileDownloader()
    {
        // 0: this worker does not go to the foreground.
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.syletra.com.extra.TO_PATH"));
        // An existing file with OVERWRITE unset ends in ERROR before any DOWNLOADING broadcast,
        // and the file is left alone.
        if (file.exists() && !intent.getBooleanExtra("com.syletra.com.extra.OVERWRITE", false))
        {
            send(resultIntent("ERROR", intent).putExtra("com.syletra.com.extra.ERROR_MESSAGE", file + " already exists"));
            return;
        }
        send(resultIntent("DOWNLOADING", intent));
        try
        {
            download(intent, file);
            if (cancelled)
            {
                // The partial file from a stopped download is removed, but CANCELLED is still
                // sent.
                file.delete();
            }
            send(resultIntent(cancelled ? "CANCELLED" : "DOWNLOADED", intent));
        }
        catch (IOException e)
        {
            // Deletes the target even when it existed before and OVERWRITE allowed replacing it,
            // so a failed overwrite loses the old file.
            file.delete();
            send(resultIntent("ERROR", intent).putExtra("com.syletra.com.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void download(Intent intent, File file) throws IOException
    {
        // openConnection does not contact the server yet; getResponseCode below sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.syletra.com.extra.FROM_URI")).openConnection();
        try
        {
            String accept = intent.getStringExtra("com.syletra.com.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode also throws IOException when the server cannot be reached, which
            // ends in ERROR.
            int code = connection.getResponseCode();
            // Integer division keeps 200 to 299: 206 / 100 is 2 and passes, while 304 and 404
            // fail.
            if (code / 100 != 2)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The type's parameters, such as "; charset=utf-8", do not count.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syletra.com.extra.UNACCEPTABLE_MIME_TYPES");
            // For example, Audio/MPEG; charset=x becomes audio/mpeg before the lookup, so the
            // list's entries must be lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength gives -1 when the length is unknown, which makes the step 1 MiB.
            long total = connection.getContentLength();
            // About a hundred PROGRESS broadcasts at most, or one a MiB when the size is unknown.
            long step = total > 0 ? Math.max(total / 100, 1) : 1 << 20;
            // For 250,000 bytes the step is 2,500; for 50 bytes, 50 / 100 is 0 and max makes it 1,
            // so every read is reported.
            long received = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // The loop ends at end of stream or at the first check after the service is
                // stopped, leaving a partial file for the caller to delete.
                for (int count = in.read(buffer); count != -1 && !cancelled; count = in.read(buffer))
                {
                    out.write(buffer, 0, count);
                    received += count;
                    // Reports once whenever a step boundary was crossed. With a step of 2,500,
                    // going from 2,000 to 10,192 bytes gives 4 against 0, so one broadcast is sent
                    // for several boundaries.
                    if (received / step != (received - count) / step)
                    {
                        send(resultIntent("PROGRESS", intent)
                                .putExtra("com.syletra.com.extra.PROGRESS_BYTES", received)
                                .putExtra("com.syletra.com.extra.TOTAL_BYTES", total));
                    }
                }
            }
        }
        finally
        {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }
}
