/*
 * Posts QoS records in the background. connect queues each map on a pool of five daemon threads.
 * Each task builds a form body and POSTs it through one shared OkHttpClient with 20-second connect
 * and read timeouts and a User-Agent taken from the http.agent property. IOExceptions are logged
 * and the record is dropped. In debug mode the params are also logged as a query string, with
 * values containing "|" split into repeated keys.
 */
package com.garlavo.android.tracking.qos;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.text.TextUtils;

import com.garlavo.android.tracking.core.tracker.NLTrackerLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

class QoSHttpConnection {

    public static final String SEPERATOR_DATA = "|";
    /**
     * String.split takes a regex, where a bare "|" means alternation, so the escaped form is
     * needed to split on a literal bar.
     */
    public static final String SEPERATOR_DATA_FORMATTED = "\\|";
    private static final String TAG = "QoS_HttpConnection";

    private static final int DEFAULT_TIMEOUTMILLIS = 20 * 1000;
    private static OkHttpClient sOkHttpClient;

    static {
        // One client is built at class load and shared by every request, so they share its
        // connection pool and settings.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_TIMEOUTMILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUTMILLIS, TimeUnit.MILLISECONDS)
                .addInterceptor(new UserAgentInterceptor(System.getProperty("http.agent")))
                .sslSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());

        sOkHttpClient = builder.build();
    }
    /**
     * At most five posts run at once; newFixedThreadPool queues the rest without a bound.
     */
    private static ExecutorService sExecutorService = Executors.newFixedThreadPool(5, new QosThreadFactory());

    public static void connect(String serverUrl, Map<String, String> datas) {
        sExecutorService.execute(new QosRunnable(serverUrl, datas));
    }

    /**
     * Each value becomes key=value, joined by "&". For example, key k with values ["a","b"] gives
     * "k=a&k=b".
     */
    private static void appendKeyValue(StringBuilder sb, String key, String[] values, boolean encode) {
        if (values == null || values.length == 0) return;

        for (int i = 0, size = values.length; i < size; i ++) {
            String value = values[i];
            appendKeyValue(sb, key, value, encode);
            if (value!=null && i<size-1) sb.append("&");
        }
    }

    private static void appendKeyValue(StringBuilder sb, String key, String value, boolean encode) {
        if (value == null) return;
        // If the encoder throws, the raw value is appended instead.
        if (encode) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        sb.append(key).append("=").append(value);
    }

    private static class QosThreadFactory implements ThreadFactory {
        private int index = 0;
        private static final String TAG = "thread_";
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Threads are named thread_0, thread_1 and so on. Being daemon threads, they don't
            // keep the process alive.
            t.setName(TAG + (index ++));
            t.setDaemon(true);
            return t;
        }
    }

    private static class UserAgentInterceptor implements Interceptor {
        /**
         * "Android" is used when http.agent is null or empty.
         */
        private String mUserAgent = "Android";
        public UserAgentInterceptor(String userAgent) {
            if (!TextUtils.isEmpty(userAgent)) {
                mUserAgent = userAgent;
            }
        }
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any User-Agent already on the request rather than adding a second
            // one.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", mUserAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    private static class QosRunnable implements Runnable {
        private String mServerUrl;
        private Map<String, String> mParams;
        public QosRunnable(String serverUrl, Map<String, String> params) {
            this.mServerUrl = serverUrl;
            this.mParams = params;
            // The debug line is built on the caller's thread when the task is created, with values
            // unencoded.
            if(NLTrackerLog.isDebugMode())
                NLTrackerLog.d(TAG, "[POST] "+mServerUrl+"?"+parseParams2String(mParams, false));
        }

        @Override
        public void run() {
            // An empty URL or an empty map ends the task without any request.
            if (TextUtils.isEmpty(mServerUrl)) return;
            if (mParams == null || mParams.size() == 0) return;

            long startTimes = System.currentTimeMillis();
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(mServerUrl);
                requestBuilder.post(getBodyIfExists(mParams));
                Request request = requestBuilder.build();
                Call call = sOkHttpClient.newCall(request);
                // execute() blocks this pool thread until the response arrives or a timeout fires.
                // The status code is not inspected.
                Response response = call.execute();
                if (NLTrackerLog.isDebugMode()) {
                    // Elapsed time is whole seconds by integer division: 1500 ms logs as 0s and
                    // 2500 ms as 2s. The body is read only in debug mode.
                    long costTime = (System.currentTimeMillis() - startTimes) / 1000;
                    NLTrackerLog.d(TAG, "[" + response.body().string() + "]" + "[" + costTime +"s]");
                }
                // Closing gives the connection back to the client's pool, read or not.
                response.close();
            } catch (IOException e) {
                // Connection failures and timeouts land here; the record is not retried.
                e.printStackTrace();
                NLTrackerLog.w(TAG, e.toString());
            }
        }

        private RequestBody getBodyIfExists(Map<String, String> postParams) {
            FormBody.Builder builder = new FormBody.Builder();

            // Fields are added in map iteration order, which is key order for the TreeMap passed
            // in by the tracker.
            for( Map.Entry<String, String> entry : postParams.entrySet() ) {
                builder.add(entry.getKey(), entry.getValue());
            }
            return builder.build();
        }

        /**
         * Used only for logging. For example, {a:"1|2", b:"3"} gives "a=1&a=2&b=3".
         */
        private String parseParams2String(Map<String, String> params, boolean encode) {
            if (params==null || params.size()==0) {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            Set<String> keySet = params.keySet();
            String[] keyArray = keySet.toArray(new String[keySet.size()]);
            for (int i = 0, size = keyArray.length; i < size; i++) {
                String key = keyArray[i];
                String value = params.get(key);

                if(!value.contains(SEPERATOR_DATA)) {
                    appendKeyValue(builder, key, value, encode);
                }else{
                    String[] sValues = value.split(SEPERATOR_DATA_FORMATTED);
                    appendKeyValue(builder, key, sValues, encode);
                }
                if (i < size - 1) builder.append("&");
            }
            return builder.toString();
        }
    }
}
