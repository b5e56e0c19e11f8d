package com.melnetor.mfdf29a397;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's now-playing API: each call is a GET of the API's base URL followed by its name.
 */
public class APIManager {

    /** Returns the parsed answer, or null when the server can't be reached, fails or sends no JSON. */
    public static JSONObject getDataFromServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ConfigSingleton.getInstance().apiUrl + name).openConnection();
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            input.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
