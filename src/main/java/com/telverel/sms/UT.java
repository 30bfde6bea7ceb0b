package com.telverel.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks to the vendor's server, whose base address is the "api_url" setting in "MyPrefs".
 */
public class UT {

    public static final String DEFAULT_API_URL = "https://sites.example/api/";

    public interface ValidityCallback {
        void onResult(boolean isValid);
    }

    /**
     * Asks the server off the main thread whether this device's account is valid. The callback runs
     * on the main thread with the server's success flag; any failure gives false. A refusal also
     * opens NoticeActivity.
     */
    public static void checkCustomerValidityAsync(Context context, ValidityCallback callback) {
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean valid;
            try {
                String deviceId = DevicesUtils.getDeviceId(appContext);
                ApiResponse<JsonObject> response = request(appContext, "GET",
                        "customers/validity?device_id=" + Uri.encode(deviceId), null, JsonObject.class);
                valid = response.success;
                if (!valid) {
                    // A refusal opens the account notice with the answer's message and the fields
                    // of its first data item.
                    Intent notice = new Intent(appContext, NoticeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("message", response.message);
                    JsonObject item = response.data == null || response.data.isEmpty() ? new JsonObject() : response.data.get(0);
                    for (String key : new String[]{"status", "dealer_name", "dealer_number", "dealer_email", "customer_id"}) {
                        if (item.has(key)) notice.putExtra(key, item.get(key).getAsString());
                    }
                    appContext.startActivity(notice);
                }
            } catch (Exception e) {
                valid = false;
            }
            boolean result = valid;
            mainHandler.post(() -> callback.onResult(result));
        }).start();
    }

    /**
     * Sends one request on the calling thread and reads the ApiResponse envelope, whose data holds
     * items of itemType. A body, when given, goes as JSON. The envelope of an error status is read
     * too; no answer at all throws.
     */
    static <T> ApiResponse<T> request(Context context, String method, String path, Map<String, String> body,
                                      Class<T> itemType) throws IOException {
        String base = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("api_url", DEFAULT_API_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        Gson gson = new Gson();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in == null) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            ApiResponse<T> response = gson.fromJson(bytes.toString(StandardCharsets.UTF_8.name()),
                    TypeToken.getParameterized(ApiResponse.class, itemType).getType());
            if (response == null) throw new IOException("HTTP " + connection.getResponseCode());
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
