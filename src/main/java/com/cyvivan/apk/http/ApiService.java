/*
 * Declares the Retrofit endpoints of the server API, grouped by area: auth, user state, data sync,
 * sharing, media, payment, updates and history. Every method returns an Observable of ApiResponse
 * wrapping a raw JsonElement, so each caller picks the data apart itself. The Observable is cold,
 * so nothing is sent until someone subscribes. Requests are either GETs with query parameters or
 * POSTs sent one of three ways: form-encoded fields, a caller-built JSON RequestBody with explicit
 * JSON headers, or multipart parts. Paths have no leading slash, so Retrofit resolves them under
 * the client's base URL.
 */
package com.cyvivan.apk.http;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ApiService {

    // ==================== 认证相关 ====================

    @FormUrlEncoded
    @POST("api/login_3")
    Observable<ApiResponse<JsonElement>> login(
            @Field("email") String email,
            @Field("password") String password,
            @Field("privateStr") String privateStr,
            @Field("phone_type") String phoneType
    );

    /**
     * Both password and c_password are sent exactly as given; nothing here compares them.
     */
    @FormUrlEncoded
    @POST("api/register_3")
    Observable<ApiResponse<JsonElement>> registerUser(
            @Field("name") String name,
            @Field("email") String email,
            @Field("password") String password,
            @Field("c_password") String cPassword,
            @Field("privateStr") String privateStr,
            @Field("phone_type") String phoneType
    );

    @FormUrlEncoded
    @POST("api/forgotPassWord_2")
    Observable<ApiResponse<JsonElement>> forgotPassword(
            @Field("email") String email,
            @Field("privateStr") String privateStr
    );

    @FormUrlEncoded
    @POST("api/bindEmail_3")
    Observable<ApiResponse<JsonElement>> bindEmail(
            @Field("email") String email,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("api/modifyUserName")
    Observable<ApiResponse<JsonElement>> modifyUserName(
            @Field("name") String name
    );

    /**
     * Posts the caller's randomStr; any token comes back inside data as raw JSON for the caller to
     * read.
     */
    @FormUrlEncoded
    @POST("api/getTokenForUser")
    Observable<ApiResponse<JsonElement>> getToken(
            @Field("randomStr") String randomStr
    );

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/delTokenForUser")
    Observable<ApiResponse<JsonElement>> deleteToken(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/thirdPartyLogin_5")
    Observable<ApiResponse<JsonElement>> thirdPartyLogin(@Body RequestBody body);

    @FormUrlEncoded
    @POST("api/close_account_action")
    Observable<ApiResponse<JsonElement>> closeAccount(
            @Field("email") String email,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("api/close_account_check")
    Observable<ApiResponse<JsonElement>> checkCloseAccount(
            @Field("whatEver") String whatEver
    );

    // ==================== 用户设置与状态 ====================

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/WXLoginUpdateOrCreateUser")
    Observable<ApiResponse<JsonElement>> wxLoginUpdateOrCreateUser(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/scanLogin")
    Observable<ApiResponse<JsonElement>> scanLogin(@Body RequestBody body);

    /**
     * Each map key becomes the name of one multipart part, so the caller decides which fields and
     * which file part are sent.
     */
    @Multipart
    @POST("api/uploadAvatar")
    Observable<ApiResponse<JsonElement>> uploadAvatar(
            @PartMap Map<String, RequestBody> params
    );

    @FormUrlEncoded
    @POST("api/getSyncState_2")
    Observable<ApiResponse<JsonElement>> getSyncState(@Field("anything") String anything);

    @FormUrlEncoded
    @POST("api/getAuthenticate_2")
    Observable<ApiResponse<JsonElement>> getAuthenticate(@Field("anything") String anything);

    /**
     * Plain GET with no parameters. The shared interceptor still adds Accept, and Authorization
     * when user info is stored.
     */
    @GET("api/getServerTime_2")
    Observable<ApiResponse<JsonElement>> getServerTime();

    // ==================== 数据同步 ====================

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/sendModify_3")
    Observable<ApiResponse<JsonElement>> sendModify(@Body RequestBody body);

    /**
     * Like sendModify, this takes a prebuilt JSON body whose layout is defined by the caller, not
     * by this interface.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/pullDate_3")
    Observable<ApiResponse<JsonElement>> pullData(@Body RequestBody body);

    // ==================== 分享功能 ====================

    @FormUrlEncoded
    @POST("api/sharePageCreator")
    Observable<ApiResponse<JsonElement>> createSharePage(
            @Field("json_data") String jsonData
    );

    @FormUrlEncoded
    @POST("api/shareBoxGet")
    Observable<ApiResponse<JsonElement>> getShareBox(@Field("randomStr") String randomStr);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/shareBoxDel")
    Observable<ApiResponse<JsonElement>> deleteShareBox(@Body RequestBody body);

    // ==================== 媒体 ====================

    @Multipart
    @POST("api/media/upload")
    Observable<ApiResponse<JsonElement>> uploadMedia(
            @Part("owner_type") RequestBody ownerType,
            @Part("owner_uuid") RequestBody ownerUuid,
            @Part MultipartBody.Part file
    );

    // ==================== UUID 生成 ====================

    @FormUrlEncoded
    @POST("api/get_unique_book_uuid")
    Observable<ApiResponse<JsonElement>> getUniqueBookUuid(@Field("whatEver") String whatEver);

    // ==================== 微信 ====================

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/WXLogin")
    Observable<ApiResponse<JsonElement>> wxLogin(@Body RequestBody body);

    /**
     * Form post of the VIP type and phone type. checkVipBills and checkBillBackGroup then look the
     * order up by out_trade_no.
     */
    @FormUrlEncoded
    @POST("api/wx_pay_get_bill")
    Observable<ApiResponse<JsonElement>> getWxPayBill(
            @Field("vip_type") String vipType,
            @Field("phone_type") String phoneType
    );

    /**
     * The trade number goes into the query string, URL-encoded by Retrofit; a null value leaves
     * the parameter out.
     */
    @GET("api/vip_pay_checkVipBills")
    Observable<ApiResponse<JsonElement>> checkVipBills(@Query("out_trade_no") String outTradeNo);

    @GET("api/vip_pay_checkBillBackGroup")
    Observable<ApiResponse<JsonElement>> checkBillBackGroup(@Query("out_trade_no") String outTradeNo);

    // ==================== 版本更新 ====================

    @GET("api/check_android_update")
    Observable<ApiResponse<JsonElement>> checkAndroidUpdate(@Query("page") int page);

    // ==================== 连接测试 ====================

    @GET("api/test")
    Observable<ApiResponse<JsonElement>> ping();

    // ==================== 写作历史 ====================

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/handleWordHistory")
    Observable<ApiResponse<JsonElement>> handleWordHistory(@Body RequestBody body);

    // ==================== 文章历史 ====================

    @FormUrlEncoded
    @POST("api/article_history_count_2")
    Observable<ApiResponse<JsonElement>> getArticleHistoryCount(
            @Field("article_uuid") String articleUuid
    );

    /**
     * The three article history calls each post only article_uuid and differ only in their path:
     * count, body or list.
     */
    @FormUrlEncoded
    @POST("api/article_history_body_2")
    Observable<ApiResponse<JsonElement>> getArticleHistoryBody(
            @Field("article_uuid") String articleUuid
    );

    @FormUrlEncoded
    @POST("api/article_history_list_2")
    Observable<ApiResponse<JsonElement>> getArticleHistoryList(
            @Field("article_uuid") String articleUuid
    );

    // ==================== 其他 ====================

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/userResponses_2")
    Observable<ApiResponse<JsonElement>> getUserResponses(@Body RequestBody body);

    /**
     * Sends the old user's uuid with a sign value computed by the caller; findOldWxUser posts the
     * same two fields to its own path.
     */
    @FormUrlEncoded
    @POST("api/wxMigrateOldUser")
    Observable<ApiResponse<JsonElement>> migrateOldWxUser(
            @Field("old_user_uuid") String oldUserUuid,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("api/wxFindOldUser")
    Observable<ApiResponse<JsonElement>> findOldWxUser(
            @Field("old_user_uuid") String oldUserUuid,
            @Field("sign") String sign
    );

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api/checkIsBookFirstVolume")
    Observable<ApiResponse<JsonElement>> checkIsBookFirstVolume(@Body RequestBody body);
}
