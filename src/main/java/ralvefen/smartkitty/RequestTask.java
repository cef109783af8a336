/*
 * AsyncTask that posts URL-encoded form fields to a base address plus endpoint on a background
 * thread and hands a Result to the listener on the UI thread. The base is the adres_api string
 * unless a subclass passes its own; mode 2 adds the session's bearer token. Only HTTP 200 counts
 * as success, with the whole body as the message; any other code or I/O error yields the
 * connection-failure text.
 */
package ralvefen.smartkitty;

import android.app.Activity;
import android.os.AsyncTask;

import gbp.smartkitty.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts form fields to the API and hands the answer to the listener. Mode 2 sends the session's
 * access token, mode 1 sends none.
 */
public class RequestTask extends AsyncTask<Void, Void, Result> {

    /**
     * Used for both connecting and reading, so a silent server fails after about 10 s at either
     * step.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final String endpoint;
    private final List<Param> params;
    private final ResultListener listener;
    private final int mode;
    private final String failureMessage;

    public RequestTask(Activity activity, String endpoint, List<Param> params, ResultListener listener, int mode) {
        this(activity, activity.getString(R.string.adres_api), endpoint, params, listener, mode);
    }

    protected RequestTask(Activity activity, String baseUrl, String endpoint, List<Param> params, ResultListener listener, int mode) {
        // Plain concatenation: a base ending in "/" plus "register" gives ".../register", so the
        // base must carry the separator.
        this.url = baseUrl + endpoint;
        this.endpoint = endpoint;
        this.params = params;
        this.listener = listener;
        this.mode = mode;
        // Read here on the calling thread so doInBackground never touches the activity.
        this.failureMessage = activity.getString(R.string.brak_polaczenia);
    }

    @Override
    protected Result doInBackground(Void... voids) {
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Param param : params) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Name and value are UTF-8 encoded: email "a b" and haslo "x&y" give the body
                    // email=a+b&haslo=x%26y, and a null value is sent as an empty one.
                    body.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (mode == 2) {
                    connection.setRequestProperty("Authorization", "Bearer " + App.getInstance().session.getAccessToken());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any code other than 200, 201 included, reports the same message as a lost
                // connection.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new Result(endpoint, false, failureMessage);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        answer.write(buffer, 0, n);
                    }
                    return new Result(endpoint, true, answer.toString("UTF-8"));
                }
            } finally {
                // Runs on every way out, including the returns inside.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Timeouts and malformed URLs land here too, as their exceptions are IOExceptions.
            return new Result(endpoint, false, failureMessage);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        listener.onResult(result);
    }

    @Override
    protected void onCancelled() {
        // Called instead of onPostExecute after cancel, so the listener can restore its view.
        listener.onCancel();
    }
}
