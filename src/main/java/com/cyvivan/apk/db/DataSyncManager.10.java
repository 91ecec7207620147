package com.cyvivan.apk.db;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_detailsDao;
import zenrabex.greendao.dao.gen.book_draft_rtsDao;
import zenrabex.greendao.dao.gen.book_draftsDao;
import zenrabex.greendao.dao.gen.book_mapsDao;
import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.inspirationsDao;
import zenrabex.greendao.dao.gen.rolesDao;
import zenrabex.greendao.dao.gen.word_historiesDao;

import bus.EventBus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.material.material_allegorical;
import com.cyvivan.apk.model.material.material_common_saying;
import com.cyvivan.apk.model.material.material_famous;
import com.cyvivan.apk.model.material.material_guwen;
import com.cyvivan.apk.model.material.material_idioms;
import com.cyvivan.apk.model.material.material_joke;
import com.cyvivan.apk.model.material.material_sentences;
import com.cyvivan.apk.model.material.material_sentences_metaphor;
import com.cyvivan.apk.model.role_relationship;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.Boast;
import com.cyvivan.apk.utils.TOOLS;

import common.AesEncryptor;
import common.MessageEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.c0_2;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import functions.ApplyFunction;

/**
 * app的一些设置功能
 */
public class DataSyncManager implements Serializable
{
    public static final String BASE_URL="http://www.app-host.example/";

    public static ObjectMapper jsonMapper;
    public static String DB_KEY="";

    public static final float SIZE_RATIO_4 = 0.38f;
    public static final float SIZE_RATIO_7 = 0.1f;

    private static Boast boast;

    public Context context;
    public DaoSession daoSession;
    private ObjectCache cache;

    private long lastId;
    private boolean isSyncing = false;

    // 为1时允许统计字数，统计进行中为0
    int outlineMode = 1;

    public static final float RATIO_HIGH = 0.8f;

    public static final float SCALE_SMALL = 0.28f;

    public static final float RATIO_LOW = 0.18f;

    public static final float RATIO_MID = 0.54f;

    /**
     * 1.获取较新的文章或文稿
     */
    public Object getNewerArticleOrDraft() {
        articles article = getLatestArticle();
        book_draft_rts bookDraftRt = getLatestBookDraftRt();
        if(article == null) {
            return bookDraftRt;
        } else {
            if(bookDraftRt == null) {
                return article;
            } else if(bookDraftRt.getModify_at() > article.getModify_at()) {
                return bookDraftRt;
            } else if(bookDraftRt.getModify_at() < article.getModify_at()) {
                return article;
            } else if(bookDraftRt.getUpdated_at() > article.getUpdated_at()) {
                return bookDraftRt;
            } else {
                return article;
            }
        }
    }

    /**
     * 1.提交用户反馈
     */
    public void postUserResponse(String body) {
        Map<String, String> innerMap = new HashMap<>();
        innerMap.put("body", body);
        Map<String, Object> outerMap = new HashMap<>();
        outerMap.put("userResponse", innerMap);

        // 序列化
        String jsonString = null;
        try {
            jsonString = jsonMapper.writeValueAsString(outerMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // 创建RequestBody
        RequestBody requestBody = RequestBody.create(
                MediaType.i("application/json;charset=UTF-8"),
                jsonString
        );
        RetrofitClient.getApi().postUserResponse(requestBody)
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {

                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        response.getData().toString();
                        EventBus.getDefault().post(new MessageEvent(R.string.notify_userResponseDone, "done"));
                    }
                });
    }

    /**
     * 1.切换指纹保护的开启或关闭
     */
    public void toggleTouchIdProtection() {
        boolean touchIdProtection = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_touch_id_protection), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_touch_id_protection), !touchIdProtection);
    }

    /**
     * 1.统计APP字数：读取（或从缓存取得）未删除的文章、灵感、角色、文稿，在新线程中处理
     */
    public void refreshWordsHistory() {
        if(daoSession == null) {
            return;
        }
        if(outlineMode == 1) { //上次统计已完成
            outlineMode = 0;
            Date date = new Date(System.currentTimeMillis());
            Map<String, Object> fourDbs = new HashMap<>();
            if(cache.isCacheValid("postWordsHistory")) {
                Log.d("writer_app", " --缓存-- postWordsHistory: " + (new Date(System.currentTimeMillis()).getTime()-date.getTime()) + "ms");
                //从缓存中获取。
                fourDbs = (Map<String, Object>) cache.getCached("postWordsHistory");
            } else {
                List<articles> article = daoSession.getArticlesDao().queryBuilder()
                        .M(articlesDao.Properties.Is_delete.b(0)).v();
                List<inspirations> inspiration = daoSession.getInspirationsDao().queryBuilder()
                        .M(inspirationsDao.Properties.Is_delete.b(0)).v();
                List<roles> role = daoSession.getRolesDao().queryBuilder()
                        .M(rolesDao.Properties.Is_delete.b(0)).v();
                List<book_draft_rts> bookDraftRt = daoSession.getBook_draft_rtsDao().queryBuilder()
                        .M(book_draft_rtsDao.Properties.Is_delete.b(0)).v();
                fourDbs.put("findArticles", article);
                fourDbs.put("findInspirations", inspiration);
                fourDbs.put("findRoles", role);
                fourDbs.put("findDraftRts", bookDraftRt);
                cache.putCached(fourDbs, "postWordsHistory");
                new Date(System.currentTimeMillis()).getTime();
                date.getTime();
            }
            Map<String, Object> finalFourDbs = fourDbs;
            new Thread(() -> DataSyncManager.this.restoreFromMap(finalFourDbs)).start();
        } else {
            Log.d("writer_app", " ❌ 不统计APP字数,上次未完成");
        }
    }



    /**
     * 1.切换日历中角标的显示开关，保存设置并返回新值
     */
    public boolean toggleWordCalendarBadges() {
        boolean badgeShown = !isCalendarBadgeShown();
        saveSetting(context.getString(R.string.HT_APPSetting_word_calendar_show_badges), badgeShown);
        return badgeShown;
    }

    /**
     * 1.获取素材的题目
     */
    public String getMaterialTitle(Object material) {
        String strTitle = "";
        String type = material.getClass().getSimpleName();
        if (type.equals("material_idioms")) {
            material_idioms xMaterial = (material_idioms) material;
            strTitle = xMaterial.title;
        } else if (type.equals("material_sentences")) { //美句
            material_sentences xMaterial = (material_sentences) material;
            strTitle = xMaterial.content;
        }else if (type.equals("material_allegorical")) {
            material_allegorical xMaterial = (material_allegorical) material;
            strTitle = xMaterial.riddle + "\n ——" + xMaterial.answer;
        } else if (type.equals("material_common_saying")) {
            material_common_saying xMaterial = (material_common_saying) material;
            String contentExplain = xMaterial.content_explain;
            if (contentExplain == null || contentExplain.equals("")) {
                strTitle = xMaterial.content;
            } else {
                strTitle = xMaterial.content + "\n ——" + xMaterial.content_explain;
            }
        } else if (type.equals("material_famous")) {
            material_famous xMaterial = (material_famous) material;
            String people = xMaterial.people;
            if (people == null || people.equals("")) {
                strTitle = xMaterial.content;
            } else {
                strTitle = xMaterial.content + "\n ——" + xMaterial.people;
            }
        } else if (type.equals("material_guwen")) {
            material_guwen xMaterial = (material_guwen) material;
            strTitle = xMaterial.content + "\n ——" + xMaterial.people;
        } else if (type.equals("material_joke")) {
            material_joke xMaterial = (material_joke) material;
            strTitle = xMaterial.content;
        } else if (type.equals("material_sentences_metaphor")) {
            material_sentences_metaphor xMaterial = (material_sentences_metaphor) material;
            strTitle = xMaterial.content;
        }
        if (!isVip()) {
            strTitle = TOOLS.strShowLimit(strTitle, 1, "...");
        }
        return strTitle;
    }

    /**
     * 1.保存写作格式KH的开关
     */
    public void setWriteFormatKh(boolean status) {
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_WRITE_FORMAT_KH), status);
    }


    // 1.获取所有素材分类+分类名称
    public Map<String, String> getMaterialTypeNames() {
        Map<String, String> result = new HashMap<>();
        result.put("material_idioms", "成语");
        result.put("material_sentences", "美句");
        result.put("material_famous", "名言");
        result.put("material_common_saying", "俗语");
        result.put("material_allegorical", "歇后语");
        result.put("material_guwen", "古文");
        result.put("material_sentences_metaphor", "比喻");
        result.put("material_joke", "幽默");
        return result;
    }

    /**
     * 1.保存写作格式LOOP_SJ的开关
     */
    public void setWriteFormatLoopSj(boolean status) {
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_WRITE_FORMAT_LOOP_SJ), status);
    }

    /**
     * 1.按固定顺序返回subTypes中包含的素材分类
     */
    public List<String> filterMaterialTypes(List<String> subTypes) {
        List<String> allStrings = new ArrayList<>(Arrays.asList("material_idioms", "material_sentences", "material_famous", "material_common_saying", "material_allegorical", "material_guwen", "material_sentences_metaphor", "material_joke"));
        List<String> differentStrings = new ArrayList<>(allStrings);
        differentStrings.removeAll(subTypes);
        allStrings.removeAll(differentStrings);
        return allStrings;
    }

    /**
     * 1.保存写作格式SJ的开关
     */
    public void setWriteFormatSj(boolean status) {
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_WRITE_FORMAT_SJ), status);
    }

    /**
     * 1.按uuid在各表中查找并返回本地实体
     */
    public Object findItemByUuid(String curUuid) {
        daoSession.clear();
        //1.articles列表中查询
        Object find_article = daoSession.getArticlesDao().queryBuilder()
                .M(articlesDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(find_article)) {
            return find_article;
        }
        //2.book_detail表中中查询
        Object find_bookDetail = daoSession.getBook_detailsDao().queryBuilder()
                .M(book_detailsDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(find_bookDetail)) {
            return find_bookDetail;
        }
        //3.roles列表中查询
        Object find_role = daoSession.getRolesDao().queryBuilder()
                .M(rolesDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(find_role)) {
            return find_role;
        }
        //4.inspirations列表中查询
        Object find_inspiration = daoSession.getInspirationsDao().queryBuilder()
                .M(inspirationsDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(find_inspiration)) {
            return find_inspiration;
        }
        //5.book_volumes表中中查询
        Object find_bookVolume = daoSession.getBook_volumesDao().queryBuilder()
                .M(book_volumesDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(find_bookVolume)) {
            return find_bookVolume;
        }
        //6.book_map表中中查询
        Object findDraftMapObj = daoSession.getBook_mapsDao().queryBuilder()
                .M(book_mapsDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(findDraftMapObj)) {
            return findDraftMapObj;
        }
        //7.word_history表中中查询
        Object findWordHistoryObj = daoSession.getWord_historiesDao().queryBuilder()
                .M(word_historiesDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(findWordHistoryObj)) {
            return findWordHistoryObj;
        }
        //8.book_draft表中中查询
        Object findDraftObj = daoSession.getBook_draftsDao().queryBuilder()
                .M(book_draftsDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(findDraftObj)) {
            return findDraftObj;
        }
        //9.book_draft_rts表中中查询
        Object findDraftObjRts = daoSession.getBook_draft_rtsDao().queryBuilder()
                .M(book_draft_rtsDao.Properties.Uuid.b(curUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(findDraftObjRts)) {
            return findDraftObjRts;
        }
        //10.都没有返回null.
        return null;
    }

    /**
     * 1.退出应用重启app
     */
    public void restartApp() {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent restartIntent = Intent.makeRestartActivityTask(i.getComponent());
        restartIntent.setPackage(context.getPackageName());
        context.startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }


    /**
     * 1.三方登录
     */
    public void thirdPartyLogin(Map<String, String> user, String way, int companyIndex) {
        RetrofitClient.getApi().getServerTime()
                .flatMap(new ApplyFunction<ApiResponse<JsonElement>, c0_2<ApiResponse<JsonElement>>>() {
                    @Override
                    public c0_2<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> response) throws Exception {
                        //服务器时间
                        String returnContent = TOOLS.getJsonValueByKey("ServerTime", response.getData().toString());
                        AesEncryptor aesEncryptor = new AesEncryptor(DB_KEY);
                        String encrypteByte = aesEncryptor.encrypt(returnContent.getBytes()); //加密
                        Map<String, Object> registerUser = new HashMap<>();
                        registerUser.put("privateStr", encrypteByte);
                        registerUser.put("name", user.get("name"));
                        registerUser.put("iconurl", user.get("iconurl"));
                        registerUser.put("appName", way);
                        registerUser.put("phone_type", TOOLS.getDeviceName());
                        //微信登录用unionid，qq与微博用uid
                        String unionServerUuid = "";
                        if (way.equals("weixin")) {
                            unionServerUuid = user.get("unionid");
                        } else if(way.equals("qq")) {
                            unionServerUuid = user.get("uid");
                        } else if(way.equals("weibo")) {
                            unionServerUuid = user.get("uid");
                        }
                        registerUser.put("uuid", unionServerUuid);
                        registerUser.put("companyIndex", companyIndex);
                        String now_sign2 = unionServerUuid + encrypteByte;
                        if(now_sign2.length()<47) {
                            now_sign2 = now_sign2 + encrypteByte;
                        }
                        //签名取前47位
                        now_sign2 = TOOLS.getSign(now_sign2.substring(0, 47));
                        registerUser.put("sign", now_sign2);
                        String payload = jsonMapper.writeValueAsString(registerUser);
                        RequestBody body2 = RequestBody.create(payload, MediaType.i("application/json;charset=UTF-8"));
                        return RetrofitClient.getApi().loginByThirdParty(body2);
                    }
                })
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        EventBus.getDefault().post(new MessageEvent(R.string.notify_loginErr, response.getMsg()));
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        try {
                            Map<String, Object> values = jsonMapper.readValue(response.getData().toString(), Map.class);
                            if(values.containsKey("msg")) {
                                String msg = values.get("msg").toString();
                                if(msg.equals("loginDone")) {
                                    Gson gson = new Gson();
                                    String update_content = gson.toJson(values.get("user"));
                                    DataSyncManager.this.handleLoginResponse(update_content);
                                } else if(msg.equals("checkUpdateOldUser")) { //告知客户端进行旧数据更新
                                    EventBus.getDefault().post(new MessageEvent(R.string.notify_WXCheckUpdateOldUser, values.get("newUserUUID")));
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 1.获取角色关系实体list （跳过角色不存在的关系）
     */
    public List<role_relationship> getRoleRelationships(String bookUUID) {
        book_details bookDetail = (book_details) getInstance().findItemByUuid(bookUUID);
        String jsonBatchRoles = bookDetail.getRole_relationship();
        //角色树，用于校验关系中的角色是否存在
        RoleTree roleTree = new RoleTree(bookUUID);
        List<Object> objectList = new ArrayList<>();
        if (!TOOLS.isNullOrEmpty(jsonBatchRoles)) {
            try {
                objectList = jsonMapper.readValue(jsonBatchRoles, List.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        List<role_relationship> roleRelationships = new ArrayList<>();
        for (int i = 0; i < objectList.size(); i++) {
            role_relationship roleRela = new role_relationship();
            try {
                TOOLS.jsonForModel(roleRela, getInstance().jsonMapper.writeValueAsString(objectList.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            if (roleTree.findStagedRoleByUuid(roleRela.getRoleUUID_1()) == null
                    || roleTree.findStagedRoleByUuid(roleRela.getRoleUUID_2()) == null) { //数据异常-跳过
                continue;
            }
            roleRelationships.add(roleRela);
        }
        return roleRelationships;
    }

}
