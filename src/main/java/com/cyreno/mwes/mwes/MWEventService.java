/*
 * Keeps one process-wide event queue behind a lazily created singleton: addEvent appends under the
 * instance lock, and uploadEventsWithCallback posts a copy of the queue and removes only what was
 * sent. The upload does blocking network I/O on the calling thread, and the callback runs on that
 * thread too.
 */
package com.cyreno.mwes.mwes;

import com.cyreno.mwes.MWESController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared event service. Events are queued until a player id (MWID) is known, then uploaded in
 * order to EVENTS_URL as {"cyrenoId":…,"events":[…]}; on failure they stay queued for the next
 * upload.
 */
public class MWEventService {

    public static String EVENTS_URL = "https://api.mwid.example/api/events";

    public static MWEventService sharedInstance;

    private final List<JSONObject> events = new ArrayList<>();

    public static synchronized MWEventService sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MWEventService();
        }
        return sharedInstance;
    }

    public synchronized void addEvent(JSONObject event) {
        events.add(event);
    }

    public void uploadEventsWithCallback(MWCallback callback) {
        List<JSONObject> batch;
        synchronized (this) {
            // The queue is copied under the lock, so events added while the upload runs are not in
            // this batch and stay queued for the next call.
            batch = new ArrayList<>(events);
        }
        String mwid = MWESController.getMWID();
        // An empty queue or a not-yet-known MWID counts as success without any request, and the
        // queue is left as it is.
        if (batch.isEmpty() || mwid == null) {
            if (callback != null) callback.onSuccess();
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("cyrenoId", mwid);
            payload.put("events", new JSONArray(batch));

            HttpURLConnection conn = (HttpURLConnection) new URL(EVENTS_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setDoOutput(true);
            int code;
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.toString().getBytes("utf-8"));
                }
                code = conn.getResponseCode();
            } finally {
                // The connection is released even when writing the body or reading the status
                // throws.
                conn.disconnect();
            }
            // Any non-2xx status is turned into an exception, so it takes the same error path as a
            // network failure and the batch stays queued; e.g. 503 / 100 = 5.
            if (code / 100 != 2) {
                throw new java.io.IOException("events upload error " + code);
            }
            synchronized (this) {
                // Only the batch that was sent is removed; events queued during the upload are
                // kept.
                events.removeAll(batch);
            }
            if (callback != null) callback.onSuccess();
        } catch (Throwable t) {
            MWESController.logError("uploadEvents failed: " + t);
            if (callback != null) callback.onError();
        }
    }
}
