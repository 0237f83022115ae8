/*
 * Creates a Retrofit client for the given interface over an OkHttp client that traces full request
 * and response bodies to the caller's logger and uses 30-second connect, read and write timeouts.
 */
package daltetec.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.Logger;

import retrofit2.Retrofit;

public final class RetrofitAPI {

    public static <T> T createAPI(Class<T> apiType, String url, Logger logger, Consumer<Retrofit.Builder> builderOverride) {
        HttpLoggingInterceptor interceptor =  new HttpLoggingInterceptor(str -> logger.trace(str));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(interceptor);
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);

        // Retrofit rejects a base URL without a trailing slash, so one is added when missing.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                                            .baseUrl(url.endsWith("/") ? url : url + "/")
                                            .client(httpClientBuilder.build());
        // Runs before build, so the caller can still change the builder, for example to add
        // converters.
        if (builderOverride != null) {
            builderOverride.accept(retrofitBuilder);
        }
        return retrofitBuilder.build().create(apiType);
    }

}
