package app.net;

import org.apache.http.NameValuePair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.AppUtils;

/**
 * Plain HTTP calls for the API. Each returns the response body as UTF-8 text, or null when there
 * is no answer: no connection, a timeout, a bad URL or a status outside 2xx. Callers treat null as
 * "no connection to the centre". Never throws.
 */
public class HttpUtils {

    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    public static String get(String url) {
        byte[] body = getBytes(url);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * GET that keeps the body as bytes (files, images); null on any failure or a non-2xx status.
     */
    public static byte[] getBytes(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setRequestMethod("GET");
            return read(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POST with the pairs form-encoded (application/x-www-form-urlencoded, UTF-8) in the body.
     */
    public static String post(String url, ArrayList<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (NameValuePair pair : params) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                    form.append('=');
                    form.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            byte[] bytes = form.toString().getBytes(StandardCharsets.UTF_8);

            connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            byte[] body = read(connection);
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        return connection;
    }

    /** The body of a 2xx answer, or null for any other status. */
    private static byte[] read(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            return null;
        }
        return AppUtils.readAll(connection.getInputStream());
    }
}
