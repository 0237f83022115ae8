package com.miriria.importd.box;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * Calls of the Box content API: its address and the metadata written on files (the global
 * "properties" instance of a file).
 */
public class BoxMetadataUtils {

    private static final Logger LOG = Logger.getLogger(BoxMetadataUtils.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType JSON_PATCH = MediaType.parse("application/json-patch+json; charset=utf-8");
    static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    /** The system property that points the Box API address elsewhere (a stand-in on this machine). */
    public static final String PROP_BOX_API_URL = "importd.box.api.url";

    public static String getApiUrl() {
        return System.getProperty(PROP_BOX_API_URL, "https://api.box.com/2.0");
    }

    /**
     * Sets key to value in the file's global properties metadata: creates the instance, or, when
     * the file has one already (409), adds the key to it. Failures are logged.
     */
    public static void addDownloadedMetadata(String writeToken, String fileId, String key, String value) {
        String url = getApiUrl() + "/files/" + fileId + "/metadata/global/properties";
        JsonObject create = new JsonObject();
        create.addProperty(key, value);
        try (Response response = HTTP_CLIENT.newCall(new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + writeToken)
                .post(RequestBody.create(JSON, create.toString())).build()).execute()) {
            if (response.isSuccessful()) {
                LOG.debug(String.format("Metadata %s=%s created on file %s", key, value, fileId));
                return;
            }
            if (response.code() != 409) {
                LOG.error(String.format("Could not write metadata on file %s: HTTP %d", fileId, response.code()));
                return;
            }
        } catch (IOException e) {
            LOG.error("Could not write metadata on file " + fileId, e);
            return;
        }
        JsonObject op = new JsonObject();
        op.addProperty("op", "add");
        op.addProperty("path", "/" + key);
        op.addProperty("value", value);
        JsonArray patch = new JsonArray();
        patch.add(op);
        try (Response response = HTTP_CLIENT.newCall(new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + writeToken)
                .put(RequestBody.create(JSON_PATCH, patch.toString())).build()).execute()) {
            if (!response.isSuccessful()) {
                LOG.error(String.format("Could not update metadata on file %s: HTTP %d", fileId, response.code()));
            }
        } catch (IOException e) {
            LOG.error("Could not update metadata on file " + fileId, e);
        }
    }
}
