package com.cyvivan.apk.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articles_backupDao;
import zenrabex.greendao.dao.gen.book_volumesDao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.articles_backup;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;

import common.AesEncryptor;
import common.MessageEvent;
import es.dmoral.toasty.Toasty;
import functions.ApplyFunction;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.c0_2;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import q0.b_2;

public class DataSyncManager implements Serializable {

    public static final String BASE_URL = "http://www.app-home.example/";
    private static final String OUTLINE_GRAPHICS_MODE = "outline_graphics_mode";
    public static String DB_KEY = "";
    public static final float RATIO_HIGH = 0.8f;
    public static final float RATIO_MID = 0.54f;
    public static final float RATIO_LOW = 0.18f;
    private static final int DEFAULT_ALERT_TYPE = 1;
    private long lastClickTime;
    public Context context;
    public static ObjectMapper jsonMapper;

    public static int MSG_TYPE_CONFLICT = 0;
    public static int MSG_TYPE_SUCCESS = 1;
    public static int TOAST_ERROR = 2;
    public DaoSession daoSession;

    private boolean isSyncing = false;

    private ObjectCache cache;

    int syncFlag = 1;
    // 为 0 时表示字数统计尚未完成
    int graphicsMode = 1;

    public void showToast(String msg, int type) {
        if (type == MSG_TYPE_CONFLICT) {
            Toasty.H(context, msg, Toast.LENGTH_SHORT).show();
        } else if (type == MSG_TYPE_SUCCESS) {
            Toasty.Q(context, msg, Toast.LENGTH_SHORT, true).show();
        } else if (type == TOAST_ERROR) {
            Toasty.u(context, msg, Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * 获取文章历史版本列表
     */
    public void loadArticleHistory2(String uuid) {
        if (!TOOLS.isNetworkAvailable(context)) {
            List<articles_backup> articleHistoryList = daoSession.getArticles_backupDao().queryBuilder()
                    .M(articles_backupDao.Properties.Article_uuid.b(uuid))
                    .e().n();
            List repList = new ArrayList<>();
            for (int i = 0; i < articleHistoryList.size(); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("version", articleHistoryList.get(i).getVersion());
                map.put("created_at", articleHistoryList.get(i).getCreated_at());
                map.put("uuid", articleHistoryList.get(i).getUuid());
                repList.add(map);
            }

            b_2.a().m(new MessageEvent(R.string.notify_articleHistory_ListOK, repList));
            return;
        }

        RetrofitClient.getApi().getArticleHistory(uuid)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        String jsonData = apiResponse.getData().toString();
                        List resArr = new ArrayList<>();

                        try {
                            Map<String, List> respMap = jsonMapper.readValue(jsonData, Map.class);
                            resArr = respMap.get("articles");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        b_2.a().m(new MessageEvent(R.string.notify_articleHistory_ListOK, resArr));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {

                    }
                });
    }

    public void loadShareBoxList() {
        RetrofitClient.getApi().getShareBoxList("")
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        b_2.a().m(new MessageEvent(R.string.notify_shareBox_listDone, apiResponse.getData()));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        Toasty.u(context, apiResponse.getMsg(), Toast.LENGTH_SHORT, true).show();
                    }
                });
    }


    public void bindEmail(String address, String pass) {

        RetrofitClient.getApi().bindEmail(address, pass)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {

                        try {
                            Map<String, Object> respMap = jsonMapper.readValue(apiResponse.getData().toString(), Map.class);

                            if (Integer.parseInt(respMap.get("email_verify").toString()) == 0) {
                                Toasty.Q(context, "已发送验证邮件到您的邮箱，请尽快激活", Toast.LENGTH_LONG, true).show();
                                b_2.a().m(new MessageEvent(R.string.notify_bindEmailDone, apiResponse.getMsg()));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        b_2.a().m(new MessageEvent(R.string.notify_bindEmailErr, apiResponse.getMsg()));
                    }
                });
    }

    public void createShareBox(String box_name, final int requestType) {
        RetrofitClient.getApi().createShareBox(box_name)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        Toasty.Q(context, "已建于『分享盒子』", Toast.LENGTH_SHORT, true).show();
                        b_2.a().m(new MessageEvent(requestType, apiResponse.getData()));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        Toasty.u(context, apiResponse.getMsg(), Toast.LENGTH_SHORT, true).show();
                    }
                });
    }

    public void checkIsBookFirstVolume(String uuid) {
        Map<String, Object> map = new HashMap<>();
        map.put("book_uuid", uuid);
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("postData", map);
        String postStr = null;
        try {
            postStr = jsonMapper.writeValueAsString(postMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(postStr, MediaType.i("application/json;charset=UTF-8"));


        RetrofitClient.getApi().checkIsBookFirstVolume(requestBody)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        String jsonData = apiResponse.getData().toString();

                        try {
                            Map<String, Object> respMap = jsonMapper.readValue(jsonData, Map.class);
                            b_2.a().m(new MessageEvent(R.string.notify_checkIsBookFirstVolume, respMap));

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {

                    }
                });
    }


    public void countBookWords(final String book_uuid) {
        final Date timeBeg = new Date(System.currentTimeMillis());
        if (daoSession == null) {
            return;
        }

        if (graphicsMode == 0) {
            Log.d("AppLog", "❌ 不统计书籍字数,上次未完成");
            return;
        }

        graphicsMode = 0;

        String cacheString = "countBookWords" + book_uuid;

        if (cache.isCacheValid(cacheString)) {
            List volumesArr = (List) cache.getCached(cacheString);
            Log.d("AppLog", " --缓存-- countBookWords: " + (new Date(System.currentTimeMillis()).getTime() - timeBeg.getTime()) + "ms");
            graphicsMode = 1;
            return;
        }

        final List<articles> articlesArr = getArticleArrInOrder(book_uuid);
        cache.putCached(articlesArr, cacheString);

        Log.d("AppLog", " ------ countBookWords:读取数据库 " + (new Date(System.currentTimeMillis()).getTime() - timeBeg.getTime()) + "ms");

        new Thread() {
            @Override
            public void run() {
                long bookWords = 0;
                for (int i = 0; i < articlesArr.size(); i++) {
                    if (!TextUtils.isEmpty(articlesArr.get(i).getBody())) {
                        bookWords = bookWords + TOOLS.countWord(articlesArr.get(i).getBody());
                    }
                }

                Log.d("AppLog", "→→→→→→→→→→→→→→ countBookWords 完成统计用时: " + (new Date(System.currentTimeMillis()).getTime() - timeBeg.getTime()) + "ms");

                book_details bookDet = (book_details) findItemByUuid(book_uuid);

                graphicsMode = 1;

                if (bookDet == null) {
                    return;
                }

                if (bookDet.getWords() != bookWords) { // 已改变
                    bookDet.setWords(bookWords);
                    updateDirtyModel(bookDet, false);

                    b_2.a().m(new MessageEvent(R.string.notify_countBookWordsDone, bookWords));
                    Log.d("AppLog", "→→→→→→→→→→→→→→ countBookWords 《" + bookDet.getTitle() + "》 更新字数为: " + bookWords);
                }
            }
        }.start();

    }

    public boolean isVip() {
        users user = getLoginUser();
        if (user.getVip_forever() == 1)
            return true;
        return user.getVip() == 1;
    }

    public boolean hasBookVolumes(String book_uuid) {
        return daoSession.getBook_volumesDao().queryBuilder()
                .M(book_volumesDao.Properties.Is_delete.b(0))
                .M(book_volumesDao.Properties.Book_uuid.b(book_uuid))
                .f().f() > 0;

    }


    /**
     * 同步结束
     */
    public void finishSync() {
        isSyncing = false;
        b_2.a().m(new MessageEvent(R.string.notify_syncEnd, "同步结束"));
        refreshWordsHistory();

    }

    /**
     * 检查app是否需要更新
     */
    public void checkUpdate() {

        if (!TOOLS.isNetworkAvailable(context)) {
            Toasty.A(context, "当前无网络", Toast.LENGTH_SHORT, true).show();
            return;
        }

        long random = (long) (Math.random() * 1000 + 1);

        RetrofitClient.getApi().checkUpdate((int) random)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        String jsonData = apiResponse.getData().toString();

                        try {
                            Map<String, Object> respMap = jsonMapper.readValue(jsonData, Map.class);
                            int verCodeNew = Integer.parseInt(respMap.get("versionCode").toString());
                            int verCodeOld = TOOLS.getVersionCode(context);

                            //检测后台版本和本地版本号,判断是否需要更新
                            if (verCodeNew > verCodeOld) {
                                b_2.a().m(new MessageEvent(R.string.notify_upadteNeed, respMap));
                                Log.d("AppLog", "=== 需要更新 ===  远程VerCode:" + verCodeNew + " 本机VerCode:" + verCodeOld);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        b_2.a().m(new MessageEvent(R.string.notify_checkUpadteErr, apiResponse.getMsg()));
                    }
                });
    }

    public boolean consumeFlag(String flagName) {
        boolean res = (boolean) DataSyncManager.getInstance().getSpValue(flagName, true);
        DataSyncManager.getInstance().saveSetting(flagName, false);
        return res;
    }

    public void closeAccount(String pass, String phoneCode) {
        RetrofitClient.getApi().closeAccount(pass, phoneCode)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        Log.d("AppLog", apiResponse.getData().toString());
                        b_2.a().m(new MessageEvent(R.string.notify_closeAccountActionDone, "done"));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        b_2.a().m(new MessageEvent(R.string.notify_closeAccountActionErr, apiResponse.getMsg()));
                        showToast(apiResponse.getMsg(), 0);
                    }
                });

    }

    /**
     * 开始同步
     */
    public void startSync() {

        if (!TOOLS.isNetworkAvailable(context)) {
            Log.d("AppLog", "------>当前无网络 ");
            finishSync();
            return;
        }
        if (isSyncing) {
            return;
        }
        isSyncing = true;
        long lastUsn = getLocalLastUsn();
        Log.d("AppLog", "▶▶▶▶▶▶开始同步,初始USN为: " + lastUsn);
        b_2.a().m(new MessageEvent(R.string.notify_syncStart, "开始同步"));

        // 同步步骤
        requestAuthentication();
    }


    public void checkCloseAccount() {
        RetrofitClient.getApi().checkCloseAccount("whatEver")
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        Log.d("AppLog", apiResponse.getData().toString());
                        b_2.a().m(new MessageEvent(R.string.notify_closeAccountCheckDone, "done"));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        b_2.a().m(new MessageEvent(R.string.notify_closeAccountCheckErr, apiResponse.getMsg()));
                        showToast(apiResponse.getMsg(), 0);
                    }
                });

    }

    public boolean isNightMode() {
        int nightMode = (int) getInstance().getSpValue(context.getString(R.string.HT_APPSetting_NightDay), 0);
        if (nightMode == 2) {
            return true;
        } else {
            return false;
        }
    }

    public void login(Map<String, String> userDataMap, String type) {

        RetrofitClient.getApi().getServerTime()
                .flatMap(new ApplyFunction<ApiResponse<JsonElement>, c0_2<ApiResponse<JsonElement>>>() {
                    @Override
                    public c0_2<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> jsonElementApiResponse) throws Exception {
                        String timeJson = jsonElementApiResponse.getData().toString();
                        String originStr = TOOLS.getJsonValueByKey("ServerTime", timeJson);

                        AesEncryptor aesEncryptor = new AesEncryptor(DB_KEY);

                        String UmengSign = aesEncryptor.encrypt(originStr.getBytes());


                        String sid = "";
                        if (type.equals("weixin")) {
                            sid = userDataMap.get("unionid");
                        } else if (type.equals("qq")) {
                            sid = userDataMap.get("uid");
                        } else if (type.equals("weibo")) {
                            sid = userDataMap.get("uid");
                        }

                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("privateStr", UmengSign);
                        dataMap.put("name", userDataMap.get("name"));
                        dataMap.put("iconurl", userDataMap.get("iconurl"));
                        dataMap.put("appName", type);
                        dataMap.put("phone_type", TOOLS.getDeviceName());
                        dataMap.put("uuid", sid);
                        String temp = sid + UmengSign;
                        if (temp.length() < 47) {
                            temp = temp + UmengSign;
                        }
                        String checkStr = temp.substring(0, 47);
                        String safetySign = TOOLS.getSign(checkStr);
                        dataMap.put("sign", safetySign);
                        String postStr = jsonMapper.writeValueAsString(dataMap);
                        RequestBody requestBody = RequestBody.create(postStr, MediaType.i("application/json;charset=UTF-8"));
                        return RetrofitClient.getApi().thirdPartyLogin(requestBody);
                    }


                })
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> jsonElementApiResponse) {

                        try {
                            Map<String, String> resMap = jsonMapper.readValue(jsonElementApiResponse.getData().toString(), Map.class);
                            if (resMap.containsKey("new_register_uuid")) {
                                saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), resMap.get("new_register_uuid"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String jsonResponseStr = jsonElementApiResponse.getData().toString();
                        handleLoginResponse(jsonResponseStr);
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> jsonElementApiResponse) {
                        b_2.a().m(new MessageEvent(R.string.notify_loginErr, jsonElementApiResponse.getMsg()));
                    }
                });


    }

    public boolean isOutlineGraphicsMode() {
        return (boolean) getSpValue(OUTLINE_GRAPHICS_MODE, false);
    }

    /**
     * 登出指定设备
     */
    public void deleteTokens(List list) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("id", list);
            RequestBody requestBody = RequestBody.create(jsonMapper.writeValueAsString(map), MediaType.i("application/json;charset=UTF-8"));
            RetrofitClient.getApi().deleteToken(requestBody)
                    .subscribeOn(Schedulers.c())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                            showToast("已登出该设备", MSG_TYPE_SUCCESS);
                            b_2.a().m(new MessageEvent(R.string.notify_token_delDone, apiResponse.getData()));
                        }

                        @Override
                        protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                            b_2.a().m(new MessageEvent(R.string.notify_token_delErr, apiResponse.getData()));
                        }
                    });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
}
