/*
 * Sends a map of text fields as a multipart/form-data POST and gives back the reply body. Each
 * field becomes one part, separated by a random boundary, and the body is written in UTF-8.
 */
package uk.org.minerio.swing.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Sends form fields to a URL as a multipart/form-data POST.
 */
public final class ClientHttpRequest {

    private ClientHttpRequest() {
    }

    /**
     * Posts the parameters and returns the body of the reply.
     */
    public static InputStream post(URL url, Map<String, String> parameters) throws IOException {
        // A random UUID in the boundary makes it unlikely that any field value contains the
        // separator.
        final String boundary = "----MineRio" + UUID.randomUUID().toString().replace("-", "");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        final StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            body.append("--").append(boundary).append("\r\n");
            body.append("Content-Disposition: form-data; name=\"").append(parameter.getKey()).append("\"\r\n");
            body.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            // A null value is sent as an empty part.
            body.append(parameter.getValue() == null ? "" : parameter.getValue()).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        final OutputStream out = connection.getOutputStream();
        try {
            out.write(body.toString().getBytes("UTF-8"));
        } finally {
            // Closing the output stream ends the request body before the reply is read.
            out.close();
        }
        // For an HTTP error status, HttpURLConnection throws an IOException here instead of
        // returning a stream. The caller must close the returned stream.
        return connection.getInputStream();
    }
}
