/*
 * Sends a JSON object as a UTF-8 POST body to the URL in the registration_url string resource and
 * returns the reply body as text. A status outside 2xx becomes an IOException, as do connection
 * and stream failures, so a caller gets either the body or an exception.
 */
package com.obreno.apps.pregnancy.service;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.BaseApplication;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the registration JSON to the registration server named by the registration_url setting
 * and returns the body of its reply.
 */
public class ReminderJsonConverter implements JsonStringConverter {

    @Override
    public String convertToString(JSONObject jsonObject) throws IOException {
        URL url = new URL(BaseApplication.getAppContext().getString(R.string.registration_url));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Closing this stream ends the request body before the status is read below.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps the first digit: 201/100 is 2 and passes, while 404/100 is 4
            // and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("Registration server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on failure alike, releasing the connection after the body is
            // read or the error is thrown.
            connection.disconnect();
        }
    }
}
