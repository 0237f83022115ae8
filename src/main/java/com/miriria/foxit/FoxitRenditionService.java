package com.miriria.foxit;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The client of the Foxit Rendition service: the REST calls (foxitApi), the plain HTTP client for
 * uploads and downloads (httpClient), both built by ensureFoxitIsReady.
 */
public class FoxitRenditionService {

	private static final Logger LOG = Logger.getLogger(FoxitRenditionService.class);
	private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

	private final FoxitRenditionConfig config;
	public OkHttpClient httpClient;
	public FoxitRenditionApi foxitApi;

	public FoxitRenditionService(FoxitRenditionConfig config) {
		this.config = config;
	}

	/**
	 * Builds the clients on first use, with the global timeout on every call and the HTTP traffic
	 * in the debug log when enabled.
	 */
	public synchronized void ensureFoxitIsReady() {
		if (foxitApi != null)
			return;
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor(LOG::debug);
		logging.setLevel(config.isEnableHTTPTrafficDebugLogs() ? HttpLoggingInterceptor.Level.HEADERS
				: HttpLoggingInterceptor.Level.NONE);
		httpClient = new OkHttpClient.Builder().callTimeout(config.getGlobalTimeoutSec(), TimeUnit.SECONDS)
				.readTimeout(config.getGlobalTimeoutSec(), TimeUnit.SECONDS).addInterceptor(logging).build();
		foxitApi = new Retrofit.Builder().baseUrl(config.getBaseApiUrl()).client(httpClient)
				.addConverterFactory(GsonConverterFactory.create()).build().create(FoxitRenditionApi.class);
	}

	/**
	 * Sends the content of an input file announced by addInputFile, streamed from disk, with up to
	 * the given number of attempts.
	 */
	public void uploadFileAsStream(String path, String uuid, long fileIndex, int retries) throws IOException {
		File file = new File(path);
		Request request = new Request.Builder()
				.url(config.getBaseApiUrl() + "conversions/" + uuid + "/inputs/" + fileIndex + "/content")
				.put(RequestBody.create(file, OCTET_STREAM)).build();
		IOException last = new IOException("No upload attempt for " + path);
		for (int i = 0; i < retries; i++) {
			try (Response response = httpClient.newCall(request).execute()) {
				if (response.isSuccessful())
					return;
				last = new IOException("Upload of " + path + " refused: HTTP " + response.code());
			} catch (IOException e) {
				last = e;
			}
			LOG.warn("Upload of " + path + " failed, attempt " + i + ": " + last.getMessage());
		}
		throw last;
	}
}
