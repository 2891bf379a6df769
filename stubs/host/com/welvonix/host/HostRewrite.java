/*
 * Points every OkHttp request of the app at the cloud API stand-in (CloudServer): the scheme, host
 * and port become http://127.0.0.1:<port of the running server>, path and query stay. The port is
 * read at each request, so one client (Api.init accepts only one per class loader) keeps working
 * after the server is stopped and started again on another port.
 */
package com.welvonix.host;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class HostRewrite implements Interceptor {
    /** Header carrying the host the app addressed, for the server's log. */
    public static final String ORIGINAL_HOST = "X-Original-Host";

    private static OkHttpClient client;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int port = CloudServer.currentPort();
        if (port <= 0) throw new IOException("cloud server stand-in is not running");
        HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
        return chain.proceed(request.newBuilder()
                .url(url)
                .header(ORIGINAL_HOST, request.url().host())
                .build());
    }

    /** One shared client with the rewrite and the app's own time-outs, for Api.init(client). */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new HostRewrite())
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

}
