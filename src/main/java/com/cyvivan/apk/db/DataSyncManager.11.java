package com.cyvivan.apk.db;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.inspirationsDao;
import zenrabex.greendao.dao.gen.local_settingDao;
import zenrabex.greendao.dao.gen.rolesDao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.relationship.Relationship;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.local_setting;
import com.cyvivan.apk.model.role_relationship;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;

import common.AesEncryptor;
import common.MessageEvent;
import es.dmoral.toasty.Toasty;
import events.EventDispatcher;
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

import functions.ApplyFunction;

/**
 * Singleton that pairs server calls with local greenDAO queries. context and daoSession are public
 * and are read without null checks, so they must be assigned before any method that uses them
 * runs.
 */
public class DataSyncManager implements Serializable {
    
    // 私有静态内部类实现单例模式
    private static class InstanceHolder {
        /**
         * Holder idiom: the JVM creates the instance once, lazily and thread-safely, on the first
         * access to InstanceHolder.
         */
        static final DataSyncManager instance = new DataSyncManager();
    }
    public static ObjectMapper jsonMapper;
    private long timestamp;
    private ObjectCache cache;
    private boolean isSyncing = false;

    public static final float LARGE_RATIO = 0.8f;
    public static final float SIZE_RATIO_4 = 0.38f;

    public static final String BASE_URL = "https://www.api-host.example/";
    int graphicsMode=1;


    public Context context;
    public  DaoSession daoSession;
    public static int MSG_TYPE_SUCCESS=1,TOAST_ERROR=2;//toast的type

    public static String DB_KEY="";



    /**
     * jsonMapper is static but set here, so it is ready only once the singleton has been built.
     */
    private DataSyncManager() {
        jsonMapper=new ObjectMapper();
        // 设置忽略未知属性
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }


    public void thirdPartyLogin(Map<String,String> qqOrWxUserInfo,String appName,String currentTourist) {
        // The server time is fetched first and used to build privateStr, so each login request
        // carries a fresh encrypted timestamp.
        RetrofitClient.getApi().getServerTime()
                .flatMap((ApplyFunction<ApiResponse<JsonElement>, c0_2<ApiResponse<JsonElement>>>) apiResponse -> {
                    String uuid = "";
                    String serverTimeStr = TOOLS.getJsonValueByKey("ServerTime", apiResponse.getData().toString());
                    AesEncryptor aesEncryptor = new AesEncryptor(DB_KEY);
                    String encrypted_signStr = aesEncryptor.encrypt(serverTimeStr.getBytes());
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("privateStr", encrypted_signStr);
                    paramsMap.put("name", qqOrWxUserInfo.get("name"));//第三方账号的昵称
                    paramsMap.put("iconurl", qqOrWxUserInfo.get("iconurl"));//第三方账号的头像链接
                    paramsMap.put("appName", appName);//第三方平台名，如 weixin、qq、weibo
                    paramsMap.put("phone_type", TOOLS.getDeviceName());
                    // For any appName other than weixin, qq or weibo, uuid stays "" and is still
                    // sent.
                    if(appName.equals("weixin")){
                        uuid=qqOrWxUserInfo.get("unionid");
                    }else if(appName.equals("qq")){
                        uuid=qqOrWxUserInfo.get("uid");
                    }else if(appName.equals("weibo")){
                        uuid=qqOrWxUserInfo.get("uid");
                    }
                    paramsMap.put("uuid", uuid);//微信的unionid、qq和weibo的uid
                    paramsMap.put("newUserUUID", currentTourist);//currentTourist 当前新游客的uuid

                    // The substring needs at least 47 characters. For example, a 36-character
                    // tourist UUID plus "weixin_" makes 43, so uuid must add at least 4 more or
                    // substring throws StringIndexOutOfBoundsException.
                    paramsMap.put("sign", TOOLS.getSign((currentTourist+"weixin_"+uuid).substring(0,47)));
                    RequestBody NewBody = RequestBody.create(jsonMapper.writeValueAsString(paramsMap), MediaType.i("application/json;charset=UTF-8"));
                    return RetrofitClient.getApi().wxLoginUpdateOrCreateUser(NewBody);
                }).subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    // This runs on the Android main thread, which the Context and toast calls here
                    // rely on.
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        try {
                            Map<String, Object> jo = jsonMapper.readValue(response.getData().toString(),Map.class);
                            // A response without "msg" does nothing. Any "msg" value reaches the
                            // toast below, even when it is not "loginDone".
                            if(jo.containsKey("msg")){
                                if(jo.get("msg").toString().equals("loginDone")) {
                                    if(jo.containsKey("new_register_uuid")){
                                        saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), jo.get("new_register_uuid"));
                                    }
                                    String jsonString =new Gson().toJson(jo.get("user"));
                                    handleLoginResponse(jsonString);
                                }
                                // The presence of "upgradeDone" picks the upgrade message; its
                                // value is never read.
                                if(jo.containsKey("upgradeDone")) {
                                    showToast("升级完成", MSG_TYPE_SUCCESS);
                                }else{
                                    showToast("注册成功, 请尽快绑定邮箱", MSG_TYPE_SUCCESS);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        EventDispatcher.getDefault().post(new MessageEvent(R.string.notify_loginErr, response.getMsg()));
                    }
                });
    }

    
    
    
    /**
     * 从上到下从左到右前面的roleUUID作为key 后面的roleUUID作为++key
     */
    
    public Map<String, role_relationship> getRoleRelationshipMap(String bookUUID) {
        Map<String,role_relationship> relationshipMap=new HashMap<>();

        // bookUUID must resolve to a book_details. A null result fails at getRole_relationship,
        // and any other type fails the cast.
        book_details bd=(book_details)findItemByUuid(bookUUID);
        String book_detail_role_relationship=bd.getRole_relationship();
        List<Object> relationshiplist=new ArrayList<>();
        if(!TOOLS.isNullOrEmpty(book_detail_role_relationship)) {
            try {
                // If parsing fails, relationshiplist stays empty and an empty map is returned.
                relationshiplist = jsonMapper.readValue(book_detail_role_relationship, List.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for(int i=0;i<relationshiplist.size();i++){
            role_relationship role_relationship1=new role_relationship();
            try {
                DataSyncManager.getInstance();
                TOOLS.jsonForModel(role_relationship1,jsonMapper.writeValueAsString(relationshiplist.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            // 两个角色都存在时才收录该关系
            if(findItemByUuid(role_relationship1.getRoleUUID_1()) == null || findItemByUuid(role_relationship1.getRoleUUID_2()) == null) {
                continue;
            }
            // The key is roleUUID_1 followed by roleUUID_2, e.g. "r1" and "r2" give "r1r2".
            // Direction therefore matters: r2→r1 is a separate entry. A repeated pair overwrites
            // the earlier one.
            relationshipMap.put(role_relationship1.getRoleUUID_1()+role_relationship1.getRoleUUID_2(),role_relationship1);
        }

        return relationshipMap;
    }






    public void registerByEmail(String emailUserName,String userEmail,String emailPWD) {
        RetrofitClient.getApi().getServerTime()
                .flatMap((ApplyFunction<ApiResponse<JsonElement>, c0_2<ApiResponse<JsonElement>>>) apiResponse -> {
                    String serverTimeStr = TOOLS.getJsonValueByKey("ServerTime", apiResponse.getData().toString());
                    AesEncryptor aesEncryptor = new AesEncryptor(DB_KEY);
                    String encrypted_signStr = aesEncryptor.encrypt(serverTimeStr.getBytes());
                    return RetrofitClient.getApi().registerUser(emailUserName,userEmail,emailPWD,emailPWD,encrypted_signStr, TOOLS.getDeviceName());
                }).subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        try {
                            Map<String, Object> jo = jsonMapper.readValue(response.getData().toString(),Map.class);
                            // email_verify must be present and numeric, or this throws. Only 0
                            // saves the setting and posts the done event; other values do nothing.
                            if(Integer.parseInt(jo.get("email_verify").toString())==0){
                                Toasty.Q(context,"已发送一封验证邮件到您的邮箱，请前往激活",Toast.LENGTH_LONG,true).show();
                                // A null new_register_uuid is not stored; saveSetting shows an
                                // error toast instead.
                                saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter),jo.get("new_register_uuid"));
                                EventDispatcher.getDefault().post(new MessageEvent(R.string.notify_emailRegisterDone, response.getMsg()));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        EventDispatcher.getDefault().post(new MessageEvent(R.string.notify_regsiterErr, response.getMsg()));
                    }
                });
    }



    /**
     * The result is cached per book under "getRoleRelationshipCount" + BookUuid.
     */
    public  int getRoleRelationshipCount(String BookUuid){
        Date date = new Date(System.currentTimeMillis());
        String cacheKey = "getRoleRelationshipCount" + BookUuid;

        // date is taken just before this check, so timeDiff here measures only the cache lookup.
        if (cache.isCacheValid(cacheKey)) {
            long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
            Log.d("hantu", " --缓存-- getRoleRelationshipCount: " + timeDiff + "ms");
            Map<String , Object> map = (Map<String, Object>) cache.getCached(cacheKey);
            Object val = map.get("count");
            if(val != null) {
                // The cached map holds an Integer under "count", and the cast unboxes it. A
                // missing value counts as 0.
                return (int)val;
            }else {
                return 0;
            }
        }

        // Only roles of this book with Is_delete 0 and Role_relationship data are read.
        List<roles> listRole=daoSession.getRolesDao().queryBuilder().M(rolesDao.Properties.Is_delete.b(0))
                .M(rolesDao.Properties.Book_uuid.b(BookUuid)).M(rolesDao.Properties.Role_relationship.g())
                .M(rolesDao.Properties.Role_relationship.l("")).B(rolesDao.Properties.Created_at).e().n();
        int count = 0;

        // Each visible entry with a target is counted once per owning role. A link recorded on
        // both roles therefore counts twice.
        for (roles role : listRole) {
            List<Relationship> rellist = Relationship.parseList(role.getRole_relationship());
            for (Relationship r: rellist) {
                if(r.hidden) {
                    continue;
                }

                if(TextUtils.isEmpty(r.targetRoleUuid)) {
                    continue;
                }

                count++;
            }
        }

        Map<String , Integer> map = new HashMap<>();
        map.put("count", count);
        cache.putCached(map, cacheKey);
        long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
        Log.d("hantu", " ------ getRoleRelationshipCount: " + timeDiff + "ms");
        return count;
    }

    /**
     * Returns the roles that have relationships plus any live roles they point to, cached per
     * book.
     */
    public List<roles> getRoleRelationshipGraphRoles(String BookUuid){
        Date date = new Date(System.currentTimeMillis());
        String cacheKey = "getRoleRelationshipGraphRoles" + BookUuid;

        if (cache.isCacheValid(cacheKey)) {
            long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
            Log.d("hantu", " --缓存-- getRoleRelationshipGraphRoles: " + timeDiff + "ms");
            return (List<roles>) cache.getCached(cacheKey);
        }

        List<roles> rolesList=daoSession.getRolesDao().queryBuilder().M(rolesDao.Properties.Is_delete.b(0))
                .M(rolesDao.Properties.Book_uuid.b(BookUuid)).M(rolesDao.Properties.Role_relationship.g())
                .M(rolesDao.Properties.Role_relationship.l("")).B(rolesDao.Properties.Created_at).e().n();
        // Keying by uuid keeps each role once, even when several relationships point to it.
        Map<String, roles> rolesMap = new HashMap<>();

        for (roles role : rolesList) {
            rolesMap.put(role.getUuid(), role);
        }

        for (roles role : rolesList) {
            List<Relationship> rellist = Relationship.parseList(role.getRole_relationship());
            for (Relationship r: rellist) {
                if(r.hidden) {
                    continue;
                }

                if(TextUtils.isEmpty(r.targetRoleUuid)) {
                    continue;
                }

                // Roles already in the map need no lookup.
                if(rolesMap.containsKey(r.targetRoleUuid)) {
                    continue;
                }

                Object role2 = findItemByUuid(r.targetRoleUuid);
                // instanceof is false for null and for other item types, so both are skipped.
                if(role2 instanceof roles) {
                    roles ro = (roles)role2;
                    // Deleted target roles are left out of the graph.
                    if(ro.getIs_delete() == 0) {
                        rolesMap.put(r.targetRoleUuid, ro);
                    }
                }
            }
        }

        // The order follows HashMap iteration, not the Created_at order of the query.
        List<roles> newList = new ArrayList<>(rolesMap.values());
        long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
        Log.d("hantu", " ------ getRoleRelationshipGraphRoles: " + timeDiff + "ms");
        return (List<roles>) cache.putCached(newList, cacheKey);
    }

    /**
     * Null values are never written; the user sees an error toast instead.
     */
    public void saveSetting(String key, Object value) {
        if (value!=null) {
            SPUtils.put(context,key,value);
        } else {
            showToast("保存设置失败", TOAST_ERROR);
        }
    }
    
    /**
     * 检查同步状态
     */
    public boolean isInitialized() {
        return this.isSyncing;
    }

    /**
     * 获取时间轴项目列表
     *
     * <p>该方法根据提供的书籍ID和项目类型列表，从数据库中检索并返回相应的时间轴项目列表。
     *
     * @param bookUUID 书籍的UUID，用于标识特定的书籍。
     * @param items 包含时间轴项目名称的列表，用于确定哪些类型的项目需要被包含在最终结果中。
     * @return 包含所有符合条件的时间轴项目的列表。
     */
    public List<basicModel> getTimeLineItems(String bookUUID, List<String> items) {
        // 初始化结果列表
        List<basicModel> timeLineItems = new ArrayList<>();

        // 检查是否需要包含文章类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB01_Articles))) {
            // 查询并添加满足条件的文章项目
            timeLineItems.addAll(daoSession.getArticlesDao()
                    .queryBuilder()
                    .M(articlesDao.Properties.Is_on_time_line.b(1))
                    .M(articlesDao.Properties.Book_uuid.b(bookUUID))
                    .M(articlesDao.Properties.Is_delete.b(0))
                    .e()
                    .n());
        }

        // 检查是否需要包含角色类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB02_Roles))) {
            // 查询并添加满足条件的角色项目
            timeLineItems.addAll(daoSession.getRolesDao()
                    .queryBuilder()
                    .M(rolesDao.Properties.Is_on_time_line.b(1))
                    .M(rolesDao.Properties.Book_uuid.b(bookUUID))
                    .M(rolesDao.Properties.Is_delete.b(0))
                    .e()
                    .n());
        }

        // 检查是否需要包含灵感类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB03_Inspirations))) {
            // 查询并添加满足条件的灵感项目
            timeLineItems.addAll(daoSession.getInspirationsDao()
                    .queryBuilder()
                    .M(inspirationsDao.Properties.Is_on_time_line.b(1))
                    .M(inspirationsDao.Properties.Book_uuid.b(bookUUID))
                    .M(inspirationsDao.Properties.Is_delete.b(0))
                    .e()
                    .n());
        }

        // 检查是否需要包含书籍卷扎类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB04_BookVolumes))) {
            // 查询并添加满足条件的书籍卷扎项目
            timeLineItems.addAll(daoSession.getBook_volumesDao()
                    .queryBuilder()
                    .M(book_volumesDao.Properties.Is_on_time_line.b(1))
                    .M(book_volumesDao.Properties.Book_uuid.b(bookUUID))
                    .M(book_volumesDao.Properties.Is_delete.b(0))
                    .e()
                    .n());
        }

        // 返回包含所有符合条件的时间轴项目的列表
        return timeLineItems;
    }

    
    public void fetchUniqueBookUUID() {
        // Without a network, no request is sent. Type 2 equals TOAST_ERROR.
        if (!TOOLS.isNetworkAvailable(context)) {
            showToast("需要网络", 2);
            return;
        }
        
        RetrofitClient.getApi().getUniqueBookUuid("whatEver")
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        // The parsed map is posted as the event payload. A parse failure posts
                        // nothing.
                        Map<String, Object> jo = null;
                        String jsonStr = response.getData().toString();
                        try {
                            jo = jsonMapper.readValue(jsonStr, Map.class);
                            EventDispatcher.getDefault().post(new MessageEvent(R.string.notify_getUniqueBookUUIDDone, jo));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        EventDispatcher.getDefault().post(new MessageEvent(R.string.notify_getUniqueBookUUIDErr, response.getMsg()));
                        // Type 0 matches neither MSG_TYPE_SUCCESS nor TOAST_ERROR.
                        showToast(response.getMsg(), 0);
                    }
                });
    }
    
    /**
     * 保存本地token
     */
    public void saveLocalToken(String token) {
        SPUtils.put(context, "localToken", token);
    }
    
    public users getLoginUser() {
        return daoSession.getUsersDao().queryBuilder().u(1).K();
    }

    public void saveLocalSetting(String key, String value) {
        // local_setting rows are keyed by their UUID property. An existing row is updated in
        // place; otherwise a new one is inserted, so each key keeps one row.
        local_setting local_setting_obj = daoSession.getLocal_settingDao().queryBuilder()
                .M(local_settingDao.Properties.UUID.b(key)).u(1).K();
        if (local_setting_obj != null) {
            local_setting_obj.setJsonDataStr(value);
            // updated_at is refreshed on every save, even when the value is unchanged.
            local_setting_obj.setUpdated_at(TOOLS.getNowDateTimeTOMilliSeconds());
            daoSession.update(local_setting_obj);
        } else {
            // Arguments are key, value and the creation time in milliseconds.
            local_setting_obj = new local_setting(key, value, TOOLS.getNowDateTimeTOMilliSeconds());
            daoSession.insert(local_setting_obj);
        }
    }
    
    
    /**
     * 结果回调接口
     */
    public interface UploadCallback {
        void onSuccess(Map<String, Object> jo);

        void onError3(String msg);
    }
}
