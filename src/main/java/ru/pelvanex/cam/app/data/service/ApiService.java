/*
 * Builds one Retrofit client for the mobile API and exposes the request methods declared in Api.
 * Replies are parsed from JSON into the model classes, and each call returns an Observable. With
 * the RxJava call adapter, the HTTP request runs only when that Observable is subscribed.
 * Organization users first request an SMS code with sendAuthCode, then log in with authOrgUser.
 * Registered users log in with authUser. The id and api token from a login reply are then used in
 * the path and in the x-api-token header of the camera and archive calls. For archives, getDates
 * lists the available dates, and getArchiveUrls returns the links for one date and time.
 */
package ru.pelvanex.cam.app.data.service;

import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.pelvanex.cam.app.data.model.Building;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.data.model.Organization;
import ru.pelvanex.cam.app.data.model.Stream;
import ru.pelvanex.cam.app.data.model.archive.ArchiveUrl;
import ru.pelvanex.cam.app.data.model.auth.OrgUserAuthResponse;
import ru.pelvanex.cam.app.data.model.login.OrgUserLoginResponse;
import ru.pelvanex.cam.app.data.model.login.UserLoginResponse;
import ru.pelvanex.cam.app.util.LogUtils;

import rx.Observable;

public class ApiService extends MobileApiService {

    private static final String TAG = LogUtils.makeLogTag(ApiService.class);

    private Api mApi;

    public ApiService() {
        // Relative paths in Api are resolved against API_ENDPOINT. Gson turns each reply into the
        // declared model type, and the RxJava adapter lets methods return Observable instead of
        // Call.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_ENDPOINT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // Creates a proxy that implements Api; each ApiService holds one, and getApi hands out
        // that same proxy.
        this.mApi = retrofit.create(Api.class);
    }

    public Api getApi() {
        return mApi;
    }

    public interface Api {
        @GET("organizations")
        Observable<ArrayList<Organization>> getOrganizations();

        @GET("organizations/{organizationId}/buildings")
        Observable<ArrayList<Building>> getBuildings(@Path("organizationId") int organizationId);

        @GET("cameras/public")
        Observable<ArrayList<Camera>> getPublicCameras();

        /**
         * Each value fills one path segment. Retrofit percent-encodes it, so a slash inside
         * onlineIp is escaped and does not add a segment.
         */
        @GET("streams/{cameraId}/{onlineApp}/{onlineIp}/{quality}")
        Observable<Stream> getStream(@Path("cameraId") int cameraId, @Path("onlineApp") String onlineApp,
                                     @Path("onlineIp") String onlineIp, @Path("quality") String quality);

        // Organization users
        @FormUrlEncoded
        @POST("auth/org_user/send_authcode")
        Observable<OrgUserAuthResponse> sendAuthCode(@Field("organization_id") int organizationId, @Field("building_id") int buildingId,
                                                     @Field("apartment") int apartment, @Field("mobile") String mobile );

        /**
         * Arguments are sent as a form-encoded POST body; code goes in as its decimal int, for
         * example code=4821.
         */
        @FormUrlEncoded
        @POST("auth/org_user/login")
        Observable<OrgUserLoginResponse> authOrgUser(@Field("organization_id") int organizationId, @Field("building_id") int buildingId,
                                                     @Field("apartment") int apartment, @Field("mobile") String mobile, @Field("code") int code );

        /**
         * Unlike the camera and archive calls, this one sends the token as a path segment, not in
         * the x-api-token header.
         */
        @GET("auth/org_user/check/{userId}/{token}")
        Observable<OrgUserAuthResponse> checkLogin(@Path("userId") int id, @Path("token") String token);

        /**
         * userId and apiToken are the id and api_token of the same login reply, one in the path
         * and one in the header.
         */
        @GET("org_user/cameras/{userId}")
        Observable<ArrayList<Camera>> getOrgUserCameras(@Path("userId") int userId, @Header("x-api-token") String apiToken);

        // Registered users
        @GET("user/cameras/{userId}")
        Observable<ArrayList<Camera>> getUserCameras(@Path("userId") int userId, @Header("x-api-token") String apiToken);

        /**
         * The reply carries either an id and token or an error object, so check isOk before using
         * the token.
         */
        @FormUrlEncoded
        @POST("auth/user/login")
        Observable<UserLoginResponse> authUser(@Field("login") String login, @Field("password") String password);

        // Archives
        @GET("org_user/archives/get_dates/{cameraId}/{archiveIp}")
        Observable<ArrayList<String>> getDatesForOrgUser(@Path("cameraId") int orgCameraId, @Path("archiveIp") String ip,
                                            @Header("x-api-token") String apiToken);

        /**
         * fullTime is inserted as one percent-encoded segment, so a space becomes %20 and a slash
         * does not split the path.
         */
        @GET("org_user/archives/get_urls/{cameraId}/{archiveIp}/{dateTime}")
        Observable<ArchiveUrl> getArchiveUrlsForOrgUser(@Path("cameraId") int orgCameraId, @Path("archiveIp") String ip,
                                                        @Path("dateTime") String fullTime,
                                                        @Header("x-api-token") String apiToken);


        /**
         * Same request as the organization-user version, but under the user/ prefix for registered
         * users.
         */
        @GET("user/archives/get_dates/{cameraId}/{archiveIp}")
        Observable<ArrayList<String>> getDatesForUser(@Path("cameraId") int userCameraId, @Path("archiveIp") String ip,
                                         @Header("x-api-token") String apiToken);

        @GET("user/archives/get_urls/{cameraId}/{archiveIp}/{dateTime}")
        Observable<ArchiveUrl> getArchiveUrlsForUser(@Path("cameraId") int userCameraId, @Path("archiveIp") String ip,
                                              @Path("dateTime") String fullTime,
                                              @Header("x-api-token") String apiToken);
    }
}
