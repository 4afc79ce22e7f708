/*
 * Declares the Tidal web API for Retrofit. Each method maps to one HTTP request, and a proxy built
 * by TidalServiceHelper.createService returns an unexecuted Call whose body Gson decodes into the
 * named Tidal type. Catalogue reads authenticate with the app token in X-Tidal-Token, while
 * favorite, playlist, subscription and stream requests carry the X-Tidal-SessionId header, and the
 * {user} path segment names the account. Paged lists take offset and limit as primitives, so both
 * are always sent. A Call does nothing until it is executed or enqueued, and each Call runs only
 * once.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TidalService {

    /**
     * Authenticates with the app token plus the username and password form fields, and needs no
     * session id.
     */
    @POST("login/username")
    @FormUrlEncoded
    Call<TidalLoginInfo> login(
            @Header("X-Tidal-Token") String appToken,
            @Field("username") String userName,
            @Field("password") String password);

    /**
     * Ends the session named in the header; Void means no body is read on success.
     */
    @POST("logout")
    Call<Void> logout(@Header("X-Tidal-SessionId") String sessionId);

    /**
     * The query, countryCode and types strings go out as given. Retrofit leaves out any query
     * parameter whose value is null.
     */
    @GET("search")
    Call<TidalSearchResult> search(
            @Header("X-Tidal-Token") String appToken,
            @Query("query") String query,
            @Query("countryCode") String countryCode,
            @Query("types") String types,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET("users/{user}/subscription")
    Call<TidalSubscriptionInfo> getSubscription(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user
    );

    /**
     * This GET has no path, so the url argument supplies the endpoint, either absolute or relative
     * to the base URL, and one signature serves any track listing. Both tokens are sent, and a
     * null order or orderDirection drops that parameter. getArtists, getAlbums and getPlaylists
     * below follow the same pattern for their item types.
     */
    @GET
    Call<TidalItemList<TidalTrack>> getTracks(
            @Url String url,
            @Header("X-Tidal-Token") String appToken,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET
    Call<TidalItemList<TidalArtist>> getArtists(
            @Url String url,
            @Header("X-Tidal-Token") String appToken,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET
    Call<TidalItemList<TidalAlbum>> getAlbums(
            @Url String url,
            @Header("X-Tidal-Token") String appToken,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET
    Call<TidalItemList<TidalPlaylist>> getPlaylists(
            @Url String url,
            @Header("X-Tidal-Token") String appToken,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * Decodes a bare JSON array rather than a TidalItemList, so there are no paging parameters.
     */
    @GET
    Call<List<TidalCategory>> getCategories(
            @Url String url,
            @Header("X-Tidal-Token") String appToken,
            @Query("countryCode") String countryCode
    );

    /**
     * Paged contributors of one track; trackId is a string like the one TidalTrack.getId returns.
     */
    @GET("tracks/{trackId}/contributors")
    Call<TidalItemList<TidalContributor>> getContributors(
            @Header("X-Tidal-Token") String appToken,
            @Path("trackId") String trackId,
            @Query("countryCode") String countryCode,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * The fixed includeImageLinks=false query is part of the relative path, and Retrofit appends
     * countryCode after it.
     */
    @GET("artists/{artistId}/bio?includeImageLinks=false")
    Call<TidalBiography> getBiography(
            @Header("X-Tidal-Token") String appToken,
            @Path("artistId") String artistId,
            @Query("countryCode") String countryCode
    );


    // favorites
    @GET("users/{user}/favorites/ids")
    Call<TidalFavoriteIds> getFavoriteIds(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user
    );

    /**
     * Favorite listings send only the session id, not the app token, and each item comes wrapped
     * in TidalFavorite. The next three methods differ only in the wrapped element type.
     */
    @GET
    Call<TidalItemList<TidalFavorite<TidalTrack>>> getFavoriteTracks(
            @Url String url,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET
    Call<TidalItemList<TidalFavorite<TidalArtist>>> getFavoriteArtists(
            @Url String url,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET
    Call<TidalItemList<TidalFavorite<TidalAlbum>>> getFavoriteAlbums(
            @Url String url,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @GET
    Call<TidalItemList<TidalFavorite<TidalPlaylist>>> getFavoritePlaylists(
            @Url String url,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * The id string is sent as a single form value. countryCode stays in the query string even
     * though the body is form-encoded.
     */
    @POST("users/{user}/favorites/tracks")
    @FormUrlEncoded
    Call<Void> addFavoriteTracks(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Query("countryCode") String countryCode,
            @Field("trackIds") String trackIds
    );

    @POST("users/{user}/favorites/artists")
    @FormUrlEncoded
    Call<Void> addFavoriteArtists(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Query("countryCode") String countryCode,
            @Field("artistIds") String artistIds
    );

    @POST("users/{user}/favorites/albums")
    @FormUrlEncoded
    Call<Void> addFavoriteAlbums(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Query("countryCode") String countryCode,
            @Field("albumIds") String albumIds
    );

    /**
     * The wire field is named uuids; the Java parameter name playlistIds never reaches the
     * request.
     */
    @POST("users/{user}/favorites/playlists")
    @FormUrlEncoded
    Call<Void> addFavoritePlaylists(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Query("countryCode") String countryCode,
            @Field("uuids") String playlistIds
    );

    /**
     * These DELETE requests put the id string in the path instead of a body.
     */
    @DELETE("users/{user}/favorites/tracks/{trackIds}")
    Call<Void> removeFavoriteTracks(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Path("trackIds") String trackIds
    );

    @DELETE("users/{user}/favorites/artists/{artistIds}")
    Call<Void> removeFavoriteArtists(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Path("artistIds") String artistIds
    );

    @DELETE("users/{user}/favorites/albums/{albumIds}")
    Call<Void> removeFavoriteAlbums(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Path("albumIds") String albumIds
    );

    @DELETE("users/{user}/favorites/playlists/{uuids}")
    Call<Void> removeFavoritePlaylists(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Path("uuids") String playlistsIds
    );


    // playlists
    @GET("playlists/{playlistId}")
    Call<TidalPlaylist> getPlaylist(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("playlistId") String playlistId,
            @Query("countryCode") String countryCode
    );

    /**
     * Lists the playlists under users/{user} through a fixed path, unlike the url-driven listings
     * above.
     */
    @GET("users/{user}/playlists")
    Call<TidalItemList<TidalPlaylist>> getMyPlaylists(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * Entries decode as TidalPlaylistTrack under a caller-supplied url, sorted and paged like the
     * other listings.
     */
    @GET
    Call<TidalItemList<TidalPlaylistTrack>> getPlaylistTracks(
            @Url String url,
            @Header("X-Tidal-SessionId") String sessionId,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * Creates a playlist from form fields and decodes the new TidalPlaylist. A null title or
     * description is left out of the form.
     */
    @POST("users/{user}/playlists")
    @FormUrlEncoded
    Call<TidalPlaylist> addPlaylist(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("user") String user,
            @Field("title") String title,
            @Field("description") String description
    );

    @DELETE("playlists/{playlistId}")
    Call<Void> deletePlaylist(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("playlistId") String playlistId
    );

    /**
     * Uses the same form fields as addPlaylist, posted to an existing playlist id. No response
     * body is read.
     */
    @POST("playlists/{playlistId}")
    @FormUrlEncoded
    Call<Void> updatePlaylist(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("playlistId") String playlistId,
            @Field("title") String title,
            @Field("description") String description
    );

    /**
     * The eTag, such as the value TidalServiceHelper.getETag reads from a response, goes in
     * If-None-Match, and a null eTag omits the header. toIndex is the insert position and is
     * always sent.
     */
    @POST("playlists/{playlistId}/items")
    @FormUrlEncoded
    Call<Void> addPlaylistItems(
            @Header("X-Tidal-SessionId") String sessionId,
            @Header("If-None-Match") String eTag,
            @Path("playlistId") String playlistId,
            @Field("itemIds") String itemIds,
            @Field("toIndex") int toIndex
    );

    /**
     * Removes items by position, with the indices string in the path, and sends the same eTag
     * header as addPlaylistItems.
     */
    @DELETE("playlists/{playlistId}/items/{itemIndices}")
    Call<Void> removePlaylistItems(
            @Header("X-Tidal-SessionId") String sessionId,
            @Header("If-None-Match") String eTag,
            @Path("playlistId") String playlistId,
            @Path("itemIndices") String itemIndices
    );


    // stream url
    @GET("tracks/{trackId}/streamurl")
    Call<TidalStreamUrl> getStreamUrl(
            @Header("X-Tidal-SessionId") String sessionId,
            @Path("trackId") String trackId,
            @Query("soundQuality") String quality
    );

}
