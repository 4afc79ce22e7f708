/*
 * Builds the shared Retrofit instance that turns TidalService into working HTTP calls, and offers
 * small helpers for reading responses. All static state is created once at class load: an OkHttp
 * builder with a wrapped DNS resolver, a Gson-backed Retrofit builder aimed at the API base URL,
 * and the built mRetrofit. createService and parseError both use mRetrofit, so error JSON is
 * decoded with the same Gson setup as successful bodies.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import com.pribenix.upnp.log.LogUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("unused")
public class TidalServiceHelper {

    private static boolean DEBUG = false;
    /**
     * Delegates to the system resolver but rethrows IllegalArgumentException as
     * UnknownHostException. A failed lookup then surfaces as an IOException, which a Retrofit Call
     * reports as a failure rather than as an unchecked exception.
     */
    private static Dns SAMSUNG_SAFE_DNS = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            try {
                return Dns.SYSTEM.lookup(hostname);
            } catch (IllegalArgumentException ex) {
                throw new UnknownHostException(ex.getMessage());
            }
        }
    };

    private static OkHttpClient.Builder mHttpClient = new OkHttpClient.Builder().dns(SAMSUNG_SAFE_DNS);
    private static HttpLoggingInterceptor mLogging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
    /**
     * Relative paths in TidalService resolve against this URL. The trailing slash keeps the v1
     * segment in the resolved paths. The system property akconnect.tidal.api points it at another
     * server (a test stand-in).
     */
    private static Retrofit.Builder mBuilder = new Retrofit.Builder()
            .baseUrl(System.getProperty("akconnect.tidal.api", "https://api.tidal.com/v1/"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(mHttpClient.build());
    private static Retrofit mRetrofit = mBuilder.build();

    /**
     * Returns a new proxy for the given interface from the shared mRetrofit. The DEBUG branch can
     * rebuild mRetrofit with another client, after which every later service and parseError use
     * that instance.
     */
    public static <S> S createService(Class<S> serviceClass) {
        if (DEBUG && LogUtil.isEnabled()) {
            if (mHttpClient.interceptors().contains(mLogging)) {
                mHttpClient.addInterceptor(mLogging);
                mRetrofit = mBuilder.client(mHttpClient.build()).build();
            }
        }
        return mRetrofit.create(serviceClass);
    }

    /**
     * Returns the response's ETag for the If-None-Match header of the playlist item edits, or null
     * when the response or the header is missing.
     */
    public static String getETag(Response<?> response) {
        return getHeader(response, "ETag");
    }

    /**
     * Null-safe: a null response, null name or absent header all return null.
     */
    private static String getHeader(Response<?> response, String name) {
        String header = null;
        if (response != null && name != null) {
            Headers headers = response.headers();
            if (headers != null) {
                header = headers.get(name);
            }
        }
        return header;
    }

    /**
     * Decodes the error body into TidalError through the shared Gson converter. Returns null when
     * the response or its error body is null, or when reading throws IOException.
     */
    public static TidalError parseError(Response<?> response) {
        if (response != null && response.errorBody() != null) {
            Converter<ResponseBody, TidalError> converter =
                    mRetrofit.responseBodyConverter(TidalError.class, new Annotation[0]);
            try {
                return converter.convert(response.errorBody());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
