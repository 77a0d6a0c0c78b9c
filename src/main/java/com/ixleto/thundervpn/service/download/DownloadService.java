/*
 * Downloads a file from a URL passed in an intent extra, saves it to the public Downloads folder
 * and reports progress as a notification and as local broadcasts. onHandleIntent posts the
 * notification, stores the URL in a static field and calls startDownload. startDownload splits the
 * URL into a Retrofit base URL and path, runs a streaming GET synchronously on the IntentService
 * worker thread and hands the body to downloadFile. Progress reaches updateNotification two ways:
 * from the ProgressResponseBody listener on each source read, and from a per-second check in
 * downloadFile's copy loop. All notifications share id 0, so each state replaces the one before.
 */
package com.ixleto.thundervpn.service.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class DownloadService extends IntentService {
    /**
     * Set from each handled intent and shared by all instances through getUrl, so it holds the
     * most recently requested URL.
     */
    private static String url = "";


    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    public DownloadService() {
        super("Download Service");
    }

    public static String getUrl() {
        return url;
    }

    public static String getProtocolAndHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            URL parsedUrl = new URL(url);
            return parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority() + "/";
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getPathAfterHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            URL parsedUrl = new URL(url);
            return url.replace(parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority() + "/", "");
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Both arguments are ignored, so every download gets the same name and replaces the previous
     * file.
     */
    public static String getFileName(String url, boolean isAPK) {
        return "vpn.apk";
    }

    /**
     * IntentService calls this on its worker thread one intent at a time, so the synchronous
     * download below blocks only that thread and later intents wait.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Download")
                .setContentText("Downloading APK...")
                .setAutoCancel(true);
        notificationManager.notify(0, notificationBuilder.build());
        DownloadService.url = intent.getStringExtra("url");
        startDownload(url);

    }

    private void broadcastFinished() {
        Intent intent = new Intent("MESSAGE_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies the body to the public Downloads folder in 4 KB reads from an 8 KB buffered stream.
     * Any IOException propagates to startDownload, which reports failure.
     */
    private void downloadFile(String fileName, ResponseBody responseBody) throws IOException {

        int count;
        byte[] data = new byte[1024 * 4];
        long fileSize;
        long total = 0;
        int totalMbs=0;

        fileSize = responseBody.contentLength();

        Logger.debug(DownloadService.class.getSimpleName(), "downloadFile: fileSize: " + fileSize);
        InputStream inputStream = new BufferedInputStream(responseBody.byteStream(), 1024 * 8); // 8KB
        File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (outputFile.exists()) {
            outputFile.delete();
        }

        OutputStream outputStream = new FileOutputStream(outputFile);
        try {
            long startTime = System.currentTimeMillis();
            int timeCount = 1;
            while ((count = inputStream.read(data)) != -1) {

                total += count;
                // Whole megabytes by truncation: 5,242,880 bytes gives 5, and an unknown length of
                // -1 gives 0.
                totalMbs = (int) (fileSize / (Math.pow(1024, 2)));
                // Math.round rounds to the nearest megabyte, unlike the truncated total, so 1.6 MB
                // shows as 2.
                double current = Math.round(total / (Math.pow(1024, 2)));
                Logger.debug(DownloadService.class.getSimpleName(), "downloadFile: downloadedSize: " + total);
                // A chunked response has no content length (-1), so no percent is known.
                int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

                long currentTime = System.currentTimeMillis() - startTime;

                DownloadProgress download = new DownloadProgress();
                download.setTotalMb(totalMbs);

                // timeCount is the next one-second mark. At 1500 ms with timeCount 1 an update
                // fires and the mark moves to 2000 ms. After a stall, consecutive reads fire until
                // the mark catches up.
                if (currentTime > 1000 * timeCount) {

                    download.setDownloadedMb((int) current);
                    download.setPercent(progress);
                    updateNotification(download);
                    timeCount++;
                }

                outputStream.write(data, 0, count);
            }
            showCompleted();

            outputStream.flush();
        } finally {
            outputStream.close();
            inputStream.close();
        }

    }

    private void startDownload(String url) {
        String baseUrl = getProtocolAndHost(url);
        String path = getPathAfterHost(url);
        String name = getFileName(url, true);
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {
                // For example, 3,670,016 of 7,340,032 bytes gives 50%, with megabytes truncated to
                // 3 and 7. The done flag is unused, and this runs on every source read with no
                // throttling.
                int progress = contentLength > 0 ? (int) ((bytesRead * 100) / contentLength) : 0;
                double tot = contentLength / (Math.pow(1024, 2));
                double loaded = bytesRead / (Math.pow(1024, 2));
                DownloadProgress download = new DownloadProgress();
                download.setTotalMb((long) tot);
                download.setDownloadedMb((long) loaded);
                download.setPercent(progress);

                updateNotification(download);
            }
        };

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes this interceptor log nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .build();
        DownloadApi downloadApi = retrofit.create(DownloadApi.class);
        Call<ResponseBody> downloadCall = downloadApi.download(path);
        ResponseBody response;
        try {
            showPreparing();
            // For a non-2xx response body() is null, so downloadFile throws NullPointerException,
            // and the catch below turns that into the failure notification and broadcast.
            response = downloadCall.execute().body();
            downloadFile(name, response);
        } catch (Exception ex) {
            ex.printStackTrace();
            showFailed();
        }
    }

    private void broadcastFailed() {
        Intent intent = new Intent("MESSAGE_FAILED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Each show method sends its broadcast, cancels id 0, hides the bar with setProgress(0, 0,
     * false) and reposts with new text.
     */
    private void showPreparing() {
        broadcastStarting();
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.preparing));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void broadcastStarting() {
        Intent intent = new Intent("MESSAGE_STARTING");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showFailed() {
        broadcastFailed();
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.download_failed));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showCompleted() {
        broadcastFinished();
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.download_completed));
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Broadcasts the snapshot, then sets a 0..100 bar and fills the downloading_ format with
     * downloaded and total megabytes as longs.
     */
    private void updateNotification(DownloadProgress download) {
        broadcastProgress(download);
        notificationBuilder.setProgress(100, download.getPercent(), false);
        notificationBuilder.setContentText(String.format(getString(R.string.downloading_), download.getDownloadedMb(), download.getTotalMb()));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void broadcastProgress(DownloadProgress download) {
        Intent intent = new Intent("MESSAGE_PROGRESS");
        // DownloadProgress is Serializable, so it travels as an extra to receivers registered with
        // LocalBroadcastManager in this process.
        intent.putExtra("download", download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removes the id 0 notification when the app's task is removed.
        notificationManager.cancel(0);
    }

    public interface DownloadApi {
        @Streaming
        @GET
        Call<ResponseBody> download(@Url String path);
    }

    interface ProgressListener {
        /**
         * done is true on the read that returns -1 at end of stream.
         */
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates length and type to the wrapped body and only adds a counting layer over its
     * source.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource source;

        public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                // Running total across reads; a -1 end-of-stream read adds nothing.
                long bytesSoFar = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {

                    long bytesRead = super.read(sink, byteCount);
                    bytesSoFar += (bytesRead != -1) ? bytesRead : 0;

                    listener.onProgress(bytesSoFar, body.contentLength(), (bytesRead == -1));

                    return bytesRead;
                }
            };
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and cached, so all reads share one bytesSoFar
            // counter.
            if (source == null) {
                source = Okio.buffer(wrapSource(body.source()));
            }
            return source;
        }

    }
}
