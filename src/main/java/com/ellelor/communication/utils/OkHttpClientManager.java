/*
 * Process-wide HTTP helper built on OkHttp. One lazily created instance holds a client with
 * 60-second connect, read and write timeouts and a hostname check that accepts a single fixed
 * host. postJson and get enqueue asynchronous calls, and their results pass through onSuccess or
 * onError, which post to a main-looper Handler before invoking the caller's HttpCallback. Response
 * bodies from get, and from postJson on license URLs, are split into 128-byte blocks. Each block
 * goes through GenerateKap.decrypt, and the pieces are joined into the delivered string.
 */
package com.ellelor.communication.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ellelor.communication.ins.GenerateKap;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpClientManager {

    private static final String TAG = "OkHttpClientManager";

    private static OkHttpClientManager mInstance;

    private static final int TIMEOUT = 60;

    private OkHttpClient mOkHttpClient;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private Handler handler;

    private OkHttpClientManager() {
        // The Handler is bound to the main looper so every HttpCallback method runs on the UI
        // thread, whatever thread OkHttp delivers its result on.
        handler = new Handler(Looper.getMainLooper());
        try {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Only this one hostname is accepted, and only when the platform's
                            // default verifier also accepts the session. Any other host fails
                            // verification and the connection is refused.
                            if ("dev.vendor.example".equals(hostname)) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            } else {
                                return false;
                            }
                        }
                    })
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Double-checked lock: the unsynchronized test avoids locking once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static OkHttpClientManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpClientManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpClientManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Callers must implement onSuccess, while onError does nothing unless overridden.
     */
    public static abstract class HttpCallback {
        public abstract void onSuccess(String data);

        public void onError(String errorMsg) {
        }
    }

    /**
     * A null callback means the result is dropped without posting anything, and the same rule
     * holds in onError.
     */
    private void onSuccess(final HttpCallback callback, final String data) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data);
                }
            });
        }

    }

    private void onError(final HttpCallback callback, final String errorMsg) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(errorMsg);
                }
            });
        }

    }

    /**
     * POST json格式的数据
     * @param url
     * @param json
     * @param callback
     */
    public void postJson(final String url, final String json, final HttpCallback callback) {

        // The body is sent with the JSON media type, which declares UTF-8.
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError(callback, e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // License responses are gated by a "success" response header. Anything but
                        // exactly "1", including a missing header, sends the body text to onError.
                        if (url.contains("/api/license")) {
                            String success = response.header("success");
                            if (TextUtils.isEmpty(success) || !success.equals("1")) {
                                onError(callback, response.body().string());
                                return;
                            }
                            byte[] result = response.body().bytes();
                            int offset = 0;
                            int index = 0;
                            StringBuilder sb = new StringBuilder();
                            // decrypt in blocks of 128 bytes
                            while (result.length - offset > 0) {
                                byte[] bytes;
                                // Blocks are 128 bytes except the last. A 300-byte body gives
                                // blocks of 128, 128 and 44 at offsets 0, 128 and 256, after which
                                // offset becomes 384 and the loop ends.
                                if (result.length - offset > 128) {
                                    bytes = new byte[128];
                                    System.arraycopy(result, offset, bytes, 0, 128);
                                } else {
                                    bytes = new byte[result.length - offset];
                                    System.arraycopy(result, offset, bytes, 0, result.length - offset);
                                }
                                String tmp = GenerateKap.decrypt(bytes);
                                sb.append(tmp);
                                // The offset is recomputed from the block count rather than
                                // incremented by the block length.
                                offset = (++index) * 128;
                            }
                            onSuccess(callback, new String(sb));
                        } else {
                            // Other URLs receive the body text as is, with no decryption.
                            onSuccess(callback, response.body().string());
                        }

                    } catch (IOException e) {
                        // If reading or decrypting throws, the exception is printed or dropped and
                        // the callback receives neither onSuccess nor onError.
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                } else {
                    // HTTP error statuses report the status message, not the body.
                    onError(callback, response.message());
                }
            }
        });
    }

    /**
     * GET 获取数据
     * @param url
     * @param callback
     */
    public void get(String url, final HttpCallback callback) {

        Request request = new Request.Builder()
                .url(url)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures and cancellations deliver the exception message to onError.
                onError(callback, e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        InputStream inputStream = response.body().byteStream();
                        // The buffer size comes from available(), the number of bytes the stream
                        // reports as readable without blocking, and a single read fills it.
                        int size = inputStream.available();
                        byte[] result = new byte[size];
                        inputStream.read(result);
                        inputStream.close();
                        int offset = 0;
                        int index = 0;
                        StringBuilder sb = new StringBuilder();

                        // decrypt in blocks of 128 bytes
                        while (size - offset > 0) {
                            byte[] bytes;
                            if (size - offset > 128) {
                                bytes = new byte[128];
                                System.arraycopy(result, offset, bytes, 0, 128);
                            } else {
                                bytes = new byte[size - offset];
                                System.arraycopy(result, offset, bytes, 0, size - offset);
                            }
                            // Unlike postJson, every successful GET body is decrypted in the same
                            // 128-byte blocks with no header check.
                            String tmp = GenerateKap.decrypt(bytes);
                            sb.append(tmp);
                            offset = (++index) * 128;
                        }
                        onSuccess(callback, new String(sb));
                    } catch (Exception e) {
                        // Exceptions here only print a stack trace, and no callback is invoked.
                        e.printStackTrace();
                    }
                } else {
                    onError(callback, response.message());
                }
            }
        });
    }
}
