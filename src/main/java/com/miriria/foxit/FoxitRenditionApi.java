package com.miriria.foxit;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The calls of a conversion on the Foxit Rendition service, relative to its base API URL:
 * prepare, add and check inputs, start, poll, list the output and delete.
 */
public interface FoxitRenditionApi {

	@POST("conversions")
	Call<UUID> prepareConversion();

	@POST("conversions/{uuid}/inputs")
	Call<Long> addInputFile(@Path("uuid") String uuid, @Body DTOs.ConversionFileForCreation file);

	@GET("conversions/{uuid}/inputs/{index}")
	Call<DTOs.ConversionFile> getInputFileStats(@Path("uuid") String uuid, @Path("index") long index);

	@POST("conversions/{uuid}/start")
	Call<UUID> startConversion(@Path("uuid") String uuid, @Body DTOs.ConversionParameters parameters);

	@GET("conversions/{uuid}")
	Call<DTOs.ConversionRequest> getConversionInfo(@Path("uuid") String uuid, @Query("includeFiles") String includeFiles);

	@GET("conversions/{uuid}/outputs")
	Call<DTOs.ConversionFileCollection> getOutput(@Path("uuid") String uuid);

	@DELETE("conversions/{uuid}")
	Call<Void> deleteConversion(@Path("uuid") String uuid);
}
