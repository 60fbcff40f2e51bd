/*
 * Client for the server's login, loc, comment and suggest endpoints, each request built on a
 * freshly created Retrofit instance. User and Location replies go through the protobuf converter,
 * while comment and suggest replies are read as plain strings through the scalars converter. The
 * asynchronous methods reduce every outcome to the Response interface: a 2xx reply yields
 * onSuccess with the body, and both non-2xx replies and transport errors yield a bare onFailure. A
 * blocking login variant returns the user directly.
 */
package com.evroren.schoolbus.proto;

import retrofit2.converter.protobuf.ProtoConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class Session {
    /**
     * The base URL can be overridden with the schoolbus.host system property; every Retrofit
     * instance built here uses it.
     */
    private static final String HOST = System.getProperty("schoolbus.host", "http://203.0.113.10:10005");

    public static void login(int language, String phone, String password, final Response<Protoc.User> response) {
        ILoginService loginService = retrofit().create(ILoginService.class);
        Call<Protoc.User> call = loginService.get(language, phone, password);
        call.enqueue(new Callback<Protoc.User>() {
            @Override
            public void onResponse(Call<Protoc.User> call, retrofit2.Response<Protoc.User> httpResponse) {
                // A non-2xx status is reported as failure without the status code or error body.
                if (httpResponse.isSuccessful()) {
                    response.onSuccess(httpResponse.body());
                } else {
                    response.onFailure();
                }
            }
            @Override
            public void onFailure(Call<Protoc.User> call, Throwable t) {
                response.onFailure();
            }
        });
    }

    /**
     * Blocks the calling thread until the reply arrives, so it must not run on Android's main
     * thread. Returns null both on an IOException and on a non-2xx reply, since body() is null
     * then; callers cannot tell those apart.
     */
    public static Protoc.User login(int language, String phone, String password) {
        ILoginService loginService = retrofit().create(ILoginService.class);
        Call<Protoc.User> call = loginService.get(language, phone, password);

        Protoc.User user = null;
        try {
            retrofit2.Response<Protoc.User> response = call.execute();
            user = response.body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Asynchronous location lookup for one line of one school; result handling matches the
     * asynchronous login.
     */
    public static void locate(int language, int schoolId, String lineName, final Response<Protoc.Location> response) {
        ILocationService locationService = retrofit().create(ILocationService.class);
        Call<Protoc.Location> call = locationService.get(language, schoolId, lineName);
        call.enqueue(new Callback<Protoc.Location>() {
            @Override
            public void onResponse(Call<Protoc.Location> call, retrofit2.Response<Protoc.Location> httpResponse) {
                if (httpResponse.isSuccessful()) {
                    response.onSuccess(httpResponse.body());
                } else {
                    response.onFailure();
                }
            }
            @Override
            public void onFailure(Call<Protoc.Location> call, Throwable t) {
                response.onFailure();
            }
        });
    }

    /**
     * Posts a comment as form fields with three integer ratings; the server's reply text is passed
     * to onSuccess unparsed.
     */
    public static void comment(int language, String phone, int schoolId, String lineName, String content,int bus_environment, int bus_arrive_time, int service_quality,
                               final Response<String> response) {
        ICommentService commentService = scalarsRetrofit().create(ICommentService.class);

        Call<String> call = commentService.post(language, phone, schoolId, lineName, content, bus_environment, bus_arrive_time, service_quality);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> httpResponse) {
                if (httpResponse.isSuccessful()) {
                    response.onSuccess(httpResponse.body());
                } else {
                    response.onFailure();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                response.onFailure();
            }
        });
    }

    /**
     * Posts free-text feedback for the given phone; the reply body arrives as a raw string.
     */
    public static void suggest(int language, String phone, String content, final Response<String> response) {
        ISuggestService suggestService = scalarsRetrofit().create(ISuggestService.class);
        Call<String> call = suggestService.post(language, phone, content);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> httpResponse) {
                if (httpResponse.isSuccessful()) {
                    response.onSuccess(httpResponse.body());
                } else {
                    response.onFailure();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                response.onFailure();
            }
        });
    }

    /**
     * Builds a new OkHttpClient and Retrofit on every call, with 15-second connect, write and read
     * timeouts; nothing is cached between requests.
     */
    private static Retrofit retrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(HOST)
                .addConverterFactory(ProtoConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Same client settings as retrofit(), but with the scalars converter so String responses are
     * returned as text instead of being parsed as protobuf.
     */
    private static Retrofit scalarsRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    private interface ILoginService {
        /**
         * The phone number is sent in the user query parameter and the password in pwd, both as
         * plain query values in the URL.
         */
        @GET("login")
        Call<Protoc.User> get(@Query("lang") int language, @Query("user") String phone, @Query("pwd") String password);
    }

    private interface ILocationService {
        @GET("loc")
        Call<Protoc.Location> get(@Query("lang") int language, @Query("school") int schoolId, @Query("line") String lineName);
    }

    private interface ICommentService {
        /**
         * FormUrlEncoded sends the fields as a form body; some wire names differ from the Java
         * parameter names, such as schoolId sent as school.
         */
        @FormUrlEncoded
        @POST("comment")
        Call<String> post(@Field("lang") int language, @Field("phone") String phone, @Field("school") int schoolId, @Field("line") String lineName, @Field("content") String content, @Field("bus_environment") int bus_environment
                , @Field("bus_arrive_time") int bus_arrive_time, @Field("service_quality") int service_quality);
    }

    private interface ISuggestService {
        @FormUrlEncoded
        @POST("suggest")
        Call<String> post(@Field("lang") int language, @Field("phone") String phone, @Field("content") String content);
    }

    /**
     * Callback contract for the asynchronous calls; with Retrofit on Android these callbacks are
     * delivered on the main thread.
     */
    public interface Response<T> {
        void onSuccess(T data);
        void onFailure();
    }
}
