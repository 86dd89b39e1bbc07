/*
 * Retrofit interface: getUpdate sends version and versionDate as query parameters to update, and
 * ping calls ping and expects no body.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Update;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The server's changes since a version; 204 when there are none.
 */
public interface UpdateApi {

    @GET("update")
    Call<Update> getUpdate(@Query("version") Long version, @Query("versionDate") String versionDate);

    @GET("ping")
    Call<Void> ping();
}
