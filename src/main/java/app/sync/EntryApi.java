package app.sync;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The server's attributes and entries; filter is EntryFilter.toQuery().
 */
public interface EntryApi {

    @GET("attributes")
    Call<List<Attribute>> getAttributes();

    @GET("entries")
    Call<List<Entry>> getEntries(@QueryMap Map<String, String> filter);

    /**
     * With a timeout the server has the entry run by the connected clients and answers with the
     * first response in the entry's socketExecutionResponse.
     */
    @POST("entries")
    Call<Entry> create(@Body Entry entry, @Query("timeout") Integer timeoutSeconds);

    @PUT("entries/{id}")
    Call<Entry> update(@Path("id") long id, @Body Entry entry);

    @PUT("entries")
    Call<List<Entry>> updateAll(@Body List<Entry> entries);

    /**
     * Returns the ids of the deleted entries.
     */
    @HTTP(method = "DELETE", path = "entries")
    Call<List<Long>> delete(@QueryMap Map<String, String> filter);

    /**
     * Hands in the ids of execute-always entries whose time passed on this client.
     */
    @POST("entries/push")
    Call<BulkResponse> push(@Body List<Long> ids);
}
