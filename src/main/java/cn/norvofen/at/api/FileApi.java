/*
 * Declares the file endpoints for chunked upload: checking a file by identifier and conversion
 * type, sending chunks, querying a chunk, merging and deleting. Every method sends the session
 * token in the auth-token header.
 */
package cn.norvofen.at.api;

import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface FileApi {

    @POST("file/check/{identifier}/{convertType}")
    Call<JsonObjectDataResponse> checkFile(@Header("auth-token") String authToken, @Path("identifier") String identifier, @Path("convertType") int convertType);

    /**
     * Each named part becomes a separate multipart field holding a RequestBody that the caller
     * builds. The chunk bytes go in the unnamed MultipartBody.Part, which carries its own field
     * name and filename, as Retrofit requires for that type.
     */
    @Multipart
    @POST("file/chunkupload")
    Call<DefaultResponse> uploadChunk(@Header("auth-token") String authToken,
                                        @Part("chunkNumber") RequestBody chunkNumber,
                                        @Part("chunkSize") RequestBody chunkSize,
                                        @Part("currentChunkSize") RequestBody currentChunkSize,
                                        @Part("totalSize") RequestBody totalSize,
                                        @Part("identifier") RequestBody identifier,
                                        @Part("fileName") RequestBody fileName,
                                        @Part("totalChunks") RequestBody totalChunks,
                                        @Part("sourceExt") RequestBody sourceExt,
                                        @Part MultipartBody.Part file);

    /**
     * Int path values are inserted as their decimal text; for example, chunk 3 becomes /3.
     */
    @GET("file/chunk/{identifier}/{chunkNumber}")
    Call<DefaultResponse> getChunk(@Header("auth-token") String authToken, @Path("identifier") String identifier, @Path("chunkNumber") int chunkNumber);

    @DELETE("file/{identifier}")
    Call<DefaultResponse> deleteFile(@Header("auth-token") String authToken, @Path("identifier") String identifier);

    /**
     * Unlike the upload, merge takes a single caller-built body rather than multipart fields.
     */
    @POST("file/merge")
    Call<JsonObjectDataResponse> mergeFile(@Header("auth-token") String authToken,@Body RequestBody requestBody);

}
