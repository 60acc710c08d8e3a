/*
 * Fetches a stream server's status page, turns its body into a StreamMetadata and hands it to a
 * Listener. doInBackground does the request and the parsing, and on any failure records an error
 * code through fail. onPostExecute then reports that code through onError before delivering the
 * result, so a listener always gets onMetadataFetched exactly once, with onError at most once
 * before it. The url and errorCode fields carry one fetch's state from the background step to the
 * result step.
 */
package com.dalvitix.dev22.hindiaudiobible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a stream's Shoutcast status page, {@code <stream url>/7.html}, whose body is the line
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. On success the listener gets the
 * StreamMetadata. On failure it first gets onError(stream url, code), then StreamMetadata.empty():
 * -1 the page is no status line, -2 the server can't be reached (it may be later), -3 the server
 * answers with an HTTP error.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int INVALID_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int HTTP_ERROR = -3;
    /**
     * DOTALL lets the body span several lines and CASE_INSENSITIVE also accepts upper-case tags;
     * the greedy group runs to the last closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Listener {
        void onMetadataFetched(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    /**
     * Zero means success; fail sets it to one of the negative codes above.
     */
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    url.endsWith("/") ? url + "7.html" : url + "/7.html").openConnection();
            // Ten-second limits on connecting and on each read; a timeout throws an IOException
            // and is reported as UNREACHABLE.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request; any status other than 200 is reported as
                // HTTP_ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(HTTP_ERROR);
                }
                StreamMetadata metadata = parse(read(connection.getInputStream()));
                // A server that answers 200 with a page holding no status line is reported as
                // INVALID_PAGE.
                return metadata != null ? metadata : fail(INVALID_PAGE);
            } finally {
                // Runs on every way out of the inner try, including the early HTTP error return
                // and a failed read.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address (MalformedURLException is an IOException), a failed connection
            // and a failed read all end here.
            return fail(UNREACHABLE);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // The error is reported first, and the empty metadata still goes to onMetadataFetched
        // below, so the listener gets a result in every case.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onMetadataFetched(metadata);
    }

    private StreamMetadata fail(int code) {
        errorCode = code;
        return StreamMetadata.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line of the page, or null when the page holds none. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: a body of 3,1,10,100,2,128,Artist,
        // Song gives the title "Artist, Song". Fewer than seven fields means the page holds no
        // status line.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each of the six numeric fields is trimmed before parsing; a non-number in any of
            // them makes the whole page invalid.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
