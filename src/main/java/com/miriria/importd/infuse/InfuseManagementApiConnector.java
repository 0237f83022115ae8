/*
 * Wraps a remote management HTTP API for listing destination services, listing, registering and
 * updating destination plugins, and listing and updating buttons. The constructor builds one
 * Retrofit proxy of the nested Api interface, and every public method makes a single blocking call
 * through it. Each call authenticates with the parent organization id and API key, and adds a
 * childOrgId query parameter when the configuration has a non-empty child org id. Every public
 * method handles the response the same way: any status other than 200, or a null body, becomes an
 * exception, and each failure reaches the caller as a plain Exception with a prefixed message.
 */
package com.miriria.importd.infuse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miriria.importd.infuse.models.DTOs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class InfuseManagementApiConnector {

    private static final Logger logger = Logger.getLogger(InfuseManagementApiConnector.class);
    /**
     * Owned by this instance and built once, with the base URL read at construction.
     */
    private Api api;
    /**
     * Read through get() at each use, so each request takes its ids, key, name, URL and button id
     * from whatever the supplier returns at that moment. The base URL is the exception, because it
     * is read only once, in the constructor.
     */
    private final Supplier<InfuseManagementApiConfig> configuration;

    /**
     * Shared by all instances through the Retrofit converter, so the date pattern applies both to
     * serialized request bodies and to parsed response bodies. Pretty printing only changes the
     * layout of the JSON sent in request bodies.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .setPrettyPrinting()
            .create();

    /**
     * Calls configuration.get() once here for the base URL, so a supplier that fails or returns
     * null makes the constructor throw. Retrofit's builder rejects a base URL whose path does not
     * end in a slash, because the relative paths in Api are resolved against it.
     */
    public InfuseManagementApiConnector(Supplier<InfuseManagementApiConfig> configuration) {
        this.configuration = configuration;
        api = null;
        // Each of the three 60-second limits applies to its own phase, so one blocking execute()
        // can wait longer than 60 seconds in total.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(configuration.get().getInfuseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        // The proxy turns each Api method into an HTTP request. Calls made on it through execute()
        // run on the caller's thread.
        api = retrofit.create(Api.class);
    }

    /**
     * Always queries as the parent organization, because unlike the other methods there is no
     * child-org variant of this request. Returns the parsed list, which may be empty.
     */
    public List<DTOs.DestinationService> getDestinationServices() throws Exception {

        logger.debug(String.format("getDestinationServices -> with configuration=%s", configuration.toString()));

        List<DTOs.DestinationService> dsList = null;

        try {
            Response<List<DTOs.DestinationService>> response = api.getDestinationServices(configuration.get().getParentOrgId(), configuration.get().getParentApiKey()).execute();

            // Only an exact 200 counts as success. For example, a 201 or 204 reply is treated as
            // an error and its status code is put in the message.
            if (response.code() != 200) {
                String errorDescription = "Unknown";

                if (response.errorBody() != null) {
                    // OkHttp's string() reads and consumes the error body. If there is no error
                    // body, the description stays "Unknown".
                    errorDescription = response.errorBody().string();
                }

                throw new Exception("Code: " + response.code() + ", Description: " + errorDescription);
            }

            dsList = response.body();

            // A null body, for example from an empty 200 reply, is treated as a failure. An empty
            // JSON array gives an empty list, which is returned normally.
            if (dsList == null) {
                throw new Exception("Error: There are no Destination Services configured.");
            }

            logger.debug(String.format("getDestinationServices -> dsList.size: %s", dsList.size()));
        }
        catch(Exception e) {
            throw new Exception("Error while trying to perform request. " + e.getMessage());
        }

        return dsList;
    }

    /**
     * Lists plugins either for the child organization or for the parent organization, depending on
     * the configured child org id. Otherwise it follows the same status and null-body checks as
     * getDestinationServices.
     */
    public List<DTOs.DestinationPlugin> getDestinationPlugins() throws Exception {

        logger.debug(String.format("getDestinationPlugins -> with configuration=%s", configuration.toString()));

        List<DTOs.DestinationPlugin> dpList = null;

        try {
            Response<List<DTOs.DestinationPlugin>> response;
            String childOrgId = configuration.get().getChildOrgId();

            // A null child org id and an empty one are handled the same way: both select the
            // parent-organization request, which sends no childOrgId query parameter.
            if (childOrgId != null && !childOrgId.isEmpty()) {
                response = api.getDestinationPluginsForChildOrg(configuration.get().getParentOrgId(), configuration.get().getParentApiKey(), childOrgId).execute();
            }
            else {
                response = api.getDestinationPluginsForParentOrg(configuration.get().getParentOrgId(), configuration.get().getParentApiKey()).execute();
            }

            if (response.code() != 200) {
                String errorDescription = "Unknown";

                if (response.errorBody() != null) {
                    errorDescription = response.errorBody().string();
                }

                throw new Exception("Code: " + response.code() + ", Description: " + errorDescription);
            }

            dpList = response.body();

            if (dpList == null) {
                throw new Exception("Error: There are no Destination Plugins configured for this organization.");
            }

            logger.debug(String.format("getDestinationPlugins -> dpList.size: %s", dpList.size()));
        }
        catch(Exception e) {
            throw new Exception("Error while trying to perform request. " + e.getMessage());
        }

        return dpList;
    }

    /**
     * Creates a plugin from four configuration values and returns the server's copy as parsed from
     * the reply. Registration succeeds only on status 200, so a server that answers a create with
     * 201 makes this method throw.
     */
    public DTOs.DestinationPlugin registerDestinationPlugin() throws Exception {

        logger.debug(String.format("registerDestinationPlugin -> with configuration=%s", configuration.toString()));

        DTOs.DestinationPlugin dp = null;

        try {
            String childOrgId = configuration.get().getChildOrgId();
            // Gson serializes the map as a JSON object with these four keys. A null value is left
            // out, because the builder does not enable serializeNulls.
            Map<String, Object> body = new HashMap<>();

            body.put("name", configuration.get().getName());
            body.put("description", configuration.get().getDescription());
            body.put("serviceName", configuration.get().getServiceName());
            body.put("url", configuration.get().getUrl());

            Response<DTOs.DestinationPlugin> response;

            if (childOrgId != null && !childOrgId.isEmpty()) {
                response = api.registerDestinationPluginForChildOrg(configuration.get().getParentOrgId(), configuration.get().getParentApiKey(),childOrgId, body).execute();
            }
            else {
                response = api.registerDestinationPluginForParentOrg(configuration.get().getParentOrgId(), configuration.get().getParentApiKey(), body).execute();
            }

            if (response.code() != 200) {
                String errorDescription = "Unknown";

                if (response.errorBody() != null) {
                    errorDescription = response.errorBody().string();
                }

                throw new Exception("Code: " + response.code() + ", Description: " + errorDescription);
            }

            dp = response.body();

            if (dp == null) {
                throw new Exception("Error: Could not create destination plugin.");
            }

            logger.debug(String.format("registerDestinationPlugin -> dp.name: %s", dp.name));
        }
        catch(Exception e) {
            throw new Exception("Error while trying to perform request. " + e.getMessage());
        }

        return dp;
    }

    /**
     * The configured name selects which plugin to update, through the path segment. The name is
     * not sent in the body, so this request cannot rename a plugin.
     */
    public DTOs.DestinationPlugin updateDestinationPlugin() throws Exception {

        logger.debug(String.format("updateDestinationPlugin -> with configuration=%s", configuration.toString()));

        DTOs.DestinationPlugin dp = null;

        try {
            String childOrgId = configuration.get().getChildOrgId();
            Map<String, Object> body = new HashMap<>();

            // Only description, serviceName and url are sent. Their values are read fresh from the
            // supplier, so they may differ from the ones used at registration.
            body.put("description", configuration.get().getDescription());
            body.put("serviceName", configuration.get().getServiceName());
            body.put("url", configuration.get().getUrl());

            Response<DTOs.DestinationPlugin> response;

            if (childOrgId != null && !childOrgId.isEmpty()) {
                response = api.updateDestinationPluginForChildOrg(configuration.get().getParentOrgId(),
                                                             configuration.get().getParentApiKey(),
                                                             configuration.get().getName(),
                                                             childOrgId,
                                                             body).execute();
            }
            else {
                response = api.updateDestinationPluginForParentOrg(configuration.get().getParentOrgId(),
                                                              configuration.get().getParentApiKey(),
                                                              configuration.get().getName(),
                                                              body).execute();
            }

            if (response.code() != 200) {
                String errorDescription = "Unknown";

                if (response.errorBody() != null) {
                    errorDescription = response.errorBody().string();
                }

                throw new Exception("Code: " + response.code() + ", Description: " + errorDescription);
            }

            dp = response.body();

            if (dp == null) {
                throw new Exception("Error: Could not update destination plugin.");
            }

            logger.debug(String.format("updateDestinationPlugin -> dp.name: %s", dp.name));
        }
        catch(Exception e) {
            throw new Exception("Error while trying to perform request. " + e.getMessage());
        }

        return dp;
    }

    /**
     * Sends the caller's Button object as the JSON body unchanged. The target button is chosen by
     * the configured button id, not by any field of the body, and the reply is parsed into a new
     * Button that is returned.
     */
    public DTOs.Button updateButton(DTOs.Button body) throws Exception {

        logger.debug(String.format("updateButton -> with configuration=%s", configuration.toString()));

        DTOs.Button db = null;

        try {

            Response<DTOs.Button> response;
            String childOrgId = configuration.get().getChildOrgId();

            if (childOrgId != null && !childOrgId.isEmpty()) {
                response = api.updateButtonForChildOrg(configuration.get().getParentOrgId(),
                                                       configuration.get().getParentApiKey(),
                                                       configuration.get().getButtonId(),
                                                       childOrgId,
                                                       body).execute();
            }
            else {
                response = api.updateButtonForParentOrg(configuration.get().getParentOrgId(),
                                                        configuration.get().getParentApiKey(),
                                                        configuration.get().getButtonId(),
                                                        body).execute();
            }

            if (response.code() != 200) {
                String errorDescription = "Unknown";

                if (response.errorBody() != null) {
                    errorDescription = response.errorBody().string();
                }

                throw new Exception("Code: " + response.code() + ", Description: " + errorDescription);
            }

            db = response.body();

            if (db == null) {
                throw new Exception("Error: Could not update button.");
            }

            logger.debug(String.format("updateButton -> db.name: %s", db.name));
        }
        catch(Exception e) {
            throw new Exception("Error while trying to perform request. " + e.getMessage());
        }

        return db;
    }

    /**
     * Lists buttons for the child organization or the parent organization, using the same
     * branching rule as the plugin methods. An empty JSON array is returned as an empty list,
     * while a null body throws.
     */
    public List<DTOs.Button> getButtons() throws Exception {

        logger.debug(String.format("getButtons -> with configuration=%s", configuration.toString()));

        List<DTOs.Button> bList = null;

        try {
            Response<List<DTOs.Button>> response;
            String childOrgId = configuration.get().getChildOrgId();

            if (childOrgId != null && !childOrgId.isEmpty()) {
                response = api.getButtonsForChildOrg(configuration.get().getParentOrgId(), configuration.get().getParentApiKey(), configuration.get().getChildOrgId()).execute();
            }
            else {
                response = api.getButtonsForParentOrg(configuration.get().getParentOrgId(), configuration.get().getParentApiKey()).execute();
            }

            if (response.code() != 200) {
                String errorDescription = "Unknown";

                if (response.errorBody() != null) {
                    errorDescription = response.errorBody().string();
                }

                throw new Exception("Code: " + response.code() + ", Description: " + errorDescription);
            }

            bList = response.body();

            if (bList == null) {
                throw new Exception("Error: There are no Buttons configured for this organization.");
            }

            logger.debug(String.format("getButtons -> dsList.size: %s", bList.size()));
        }
        catch(Exception e) {
            throw new Exception("Error while trying to perform request. " + e.getMessage());
        }

        return bList;
    }

    /**
     * Declares the Retrofit endpoints. Paths are relative to the base URL, and each
     * header-annotated parameter becomes a request header. Parent and child variants share a path
     * and method, and differ only in the extra childOrgId query parameter.
     */
    public interface Api {
        /**
         * Every endpoint sends the organization id and API key as headers. A child-org request
         * still carries the parent's credentials in these headers and names the child only in the
         * query string.
         */
        @Headers("Accept: application/json")
        @GET("api/organization/destinationservices")
        Call<List<DTOs.DestinationService>> getDestinationServices(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey);

        @Headers("Accept: application/json")
        @GET("api/organization/destinationplugins")
        Call<List<DTOs.DestinationPlugin>> getDestinationPluginsForParentOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey);

        @Headers("Accept: application/json")
        @GET("api/organization/destinationplugins")
        Call<List<DTOs.DestinationPlugin>> getDestinationPluginsForChildOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Query("childOrgId") String childOrgId);

        /**
         * Declared with a raw Map body, so any map can be passed. Gson writes its entries as JSON
         * object members.
         */
        @Headers("Accept: application/json")
        @POST("api/organization/destinationplugin")
        Call<DTOs.DestinationPlugin> registerDestinationPluginForParentOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Body Map body);

        @Headers("Accept: application/json")
        @POST("api/organization/destinationplugin")
        Call<DTOs.DestinationPlugin> registerDestinationPluginForChildOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Query("childOrgId") String childOrgId, @Body Map body);

        /**
         * Retrofit URL-encodes the pluginName value by default before inserting it into the path.
         */
        @Headers("Accept: application/json")
        @PUT("api/organization/destinationplugin/{pluginName}")
        Call<DTOs.DestinationPlugin> updateDestinationPluginForParentOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Path("pluginName") String pluginName,  @Body Map body);

        @Headers("Accept: application/json")
        @PUT("api/organization/destinationplugin/{pluginName}")
        Call<DTOs.DestinationPlugin> updateDestinationPluginForChildOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Path("pluginName") String pluginName, @Query("childOrgId") String childOrgId, @Body Map body);

        @Headers("Accept: application/json")
        @GET("api/buttons")
        Call<List<DTOs.Button>> getButtonsForParentOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey);

        @Headers("Accept: application/json")
        @GET("api/buttons")
        Call<List<DTOs.Button>> getButtonsForChildOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Query("childOrgId") String childOrgId);

        /**
         * The button id fills the path segment, and the Button DTO is serialized by the shared
         * Gson instance.
         */
        @Headers("Accept: application/json")
        @PUT("api/button/{buttonId}")
        Call<DTOs.Button> updateButtonForParentOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Path("buttonId") String buttonId, @Body DTOs.Button body);

        @Headers("Accept: application/json")
        @PUT("api/button/{buttonId}")
        Call<DTOs.Button> updateButtonForChildOrg(@Header("X-Org-Id") String orgId, @Header("X-Api-Key") String apiKey, @Path("buttonId") String buttonId, @Query("childOrgId") String childOrgId, @Body DTOs.Button body);
    }
}
