package com.galvolix.kumpulanlaguminang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status of the SHOUTcast (v1) server of a stream address from the status page
 * "7.html" at the server's root (http://host:port/7.html). The callback gets the status on the
 * main thread. On a failure it first gets onMetadataError with the stream address and one of the
 * codes below, then ShoutcastInfo.empty(), so the track's title and description show alone.
 * <ul>
 * <li>{@link #ERROR_BAD_PAGE} (-1): the page has text, but no status line;</li>
 * <li>{@link #ERROR_UNREACHABLE} (-2): the server could not be reached or read (an IOException),
 * which may pass, so it may be tried again;</li>
 * <li>{@link #ERROR_NOT_STATUS_PAGE} (-3): there is no status page to read: the address is no
 * HTTP address, or the server answered with no text (not HTTP, such as a stream's "ICY 200"
 * answer, not text, such as a stream, or an empty body);</li>
 * <li>an HTTP status code: the server answered other than 200 OK.</li>
 * </ul>
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Callback {
        void onMetadataFetched(ShoutcastInfo shoutcastInfo);
        void onMetadataError(String address, int responseCode);
    }

    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final Callback callback;
    private String address;
    private int errorCode;

    public MetadataFetchTask(final Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the status of the server of the first stream address.
     */
    @Override
    protected ShoutcastInfo doInBackground(final String... uris) {
        address = uris.length > 0 ? uris[0] : null;
        HttpURLConnection connection = null;
        try {
            final URLConnection urlConnection = new URL(new URL(address), "/7.html").openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                return failWith(ERROR_NOT_STATUS_PAGE);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server answers other clients with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int responseCode = connection.getResponseCode();
            if (responseCode == -1) {
                return failWith(ERROR_NOT_STATUS_PAGE);
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return failWith(responseCode);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && !contentType.toLowerCase(Locale.US).startsWith("text/")) {
                return failWith(ERROR_NOT_STATUS_PAGE);
            }
            final String text = readText(connection.getInputStream()).replaceAll("<[^>]*>", "").trim();
            if (text.length() == 0) {
                return failWith(ERROR_NOT_STATUS_PAGE);
            }
            final ShoutcastInfo info = ShoutcastInfo.parse(text, connection.getHeaderField("icy-genre"));
            return info != null ? info : failWith(ERROR_BAD_PAGE);
        } catch (MalformedURLException e) {
            return failWith(ERROR_NOT_STATUS_PAGE);
        } catch (IOException e) {
            return failWith(ERROR_UNREACHABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo failWith(final int code) {
        errorCode = code;
        fail();
        return null;
    }

    private static String readText(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onLoaded(final ShoutcastInfo shoutcastInfo) {
        callback.onMetadataFetched(shoutcastInfo);
    }

    @Override
    protected void onFailed() {
        callback.onMetadataError(address, errorCode);
        callback.onMetadataFetched(ShoutcastInfo.empty());
    }
}
