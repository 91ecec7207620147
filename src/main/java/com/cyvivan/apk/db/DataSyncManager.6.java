package com.cyvivan.apk.db;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.local_settingDao;

import bus.RxBus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.model.local_setting;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.sync.word_histories;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.Boast;
import com.cyvivan.apk.utils.SPUtils;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 数据中心:
 * 主要包含数据库更新和跟服务器的交互
 */
public class DataSyncManager implements Serializable {
    public static final float SCALE_SMALL = 0.28f;
    public static final float RATIO_HIGH = 0.8f;

    public static final String BASE_URL = "https://www.writing-app.example/";

    public Context context;
    public DaoSession daoSession;
    /**
     * This value is used as the AES key for the server-time payload in login and resetEmail.
     */
    public static String DB_KEY = "";
    private ObjectCache cache;

    private long lastId;

    public static ObjectMapper jsonMapper;

    private static Boast toast;
    public static int TOAST_ALERT_TYPE = 2;

    private boolean isSyncing = false;

    int counter = 1;

    private static final int MAX_CONFLICT_TRIES = 5;

    private static final int DEFAULT_ALERT_TYPE = 1;

    /**
     * 上传文件的结果回调
     */
    public interface UploadCallback {
        /**
         * msg is either the server's message or a fixed local text, and it may be empty.
         */
        void onError3(String msg);

        void onSuccess(Map<String, Object> response);
    }

    public boolean isVip2()
    {
        users loginUser = getLoginUser();
        // Only vip_forever == 1 counts here.
        return (loginUser.getVip_forever() == 1);
    }

    public void fetchTokenList(){
        RetrofitClient.getApi().getTokenList("").
                subscribeOn(Schedulers.io()).//子线程中进行网络请求
                observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                subscribe(new BaseObserver<JsonElement>() {
            @Override
            protected void handleFailure(ApiResponse<JsonElement> error) {
                Toasty.u(context, error.getMsg(), Toast.LENGTH_SHORT, true).show();
            }

            @Override
            protected void handleSuccess(ApiResponse<JsonElement> data) {
                // The token list is not returned from this method. Listeners receive it through
                // RxBus under notify_token_listDone.
                RxBus.getDefault().post(new MessageEvent(R.string.notify_token_listDone, data.getData()));
            }

        });
    }

    /**
     * 向服务器请求书籍uuid,需要网络
     */
    public void requestBookUuid() {
        // The network check comes first, so no request is made while offline.
        if (!TOOLS.isNetworkAvailable(context)) {
            showToast("需要网络", 2);
            return;
        }
        RetrofitClient.getApi().getBookUuid("whatEver").
                subscribeOn(Schedulers.io()).//子线程中进行网络请求
                observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                subscribe(new BaseObserver<JsonElement>() {
            @Override
            protected void handleFailure(ApiResponse<JsonElement> error) {
                showToast(error.getMsg(), 0);
            }

            @Override
            protected void handleSuccess(ApiResponse<JsonElement> data) {
                String responseData = data.getData().toString();
                try {
                    // The result is taken from the "book_uuid" key of the response. A response
                    // that cannot be parsed is only logged.
                    String bookUuid = (String) jsonMapper.readValue(responseData, Map.class).get("book_uuid");
                    handleBookUuid(bookUuid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public void uploadUserInfo(Map<String, RequestBody> map) {
        RetrofitClient.getApi().uploadAvatar(map).
                subscribeOn(Schedulers.io()).//子线程中进行网络请求
                observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                subscribe(new BaseObserver<JsonElement>() {
            @Override
            protected void handleFailure(ApiResponse<JsonElement> error) {
                showToast(error.getMsg(), TOAST_ALERT_TYPE);
            }

            @Override
            protected void handleSuccess(ApiResponse<JsonElement> data) {
                String responseData = data.getData().toString();
                try {
                    Map<String, Object> jsonMap = jsonMapper.readValue(responseData, Map.class);
                    Map<String, Object> userObj = (Map<String, Object>) jsonMap.get("user");
                    // Null values in the returned user map are turned into strings before the map
                    // is merged into the logged-in user.
                    TOOLS.nullToStringValue(userObj);
                    users loginUser = getLoginUser();
                    String newUserJson = new Gson().toJson(userObj);
                    TOOLS.jsonForModel(loginUser, newUserJson);
                    // The merged user is written both to the database and to SharedPreferences via
                    // saveUserInfo.
                    daoSession.update(loginUser);
                    saveUserInfo(newUserJson);
                    RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadAvatarDone, "done"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public boolean insertAndSync(Object model, Boolean syncOrNot) {

        daoSession.insert(model);

        // syncOrNot is unboxed here, so it must not be null. The same rule holds in
        // deleteOrMarkDeleted.
        if (syncOrNot) {
            startSync();
        }
        return true;
    }

    public Object getSpValue(String key, Object defaultValue) {
        return SPUtils.get(context, key, defaultValue);
    }

    public void uploadBookCover(RequestBody description, MultipartBody.Part avatar) {
        // "book_details" is sent as the model-name part of the upload, and uploadRoleImage sends
        // "roles" in the same place.
        uploadFile("book_details", description, avatar, new UploadCallback() {
            @Override
            public void onError3(String msg) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadBookCoverImgErr, null));
                // The error event is always posted, but a toast is shown only for a non-empty
                // message.
                if (!TextUtils.isEmpty(msg)) {
                    Toasty.W(context, msg, Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadBookCoverImgDone, response));
            }
        });
    }

    public String getAuthHeader() {
        // With no stored localToken, this yields the bare string "Bearer ".
        String bearerToken = "Bearer " + SPUtils.get(context, "localToken", new String()).toString();
        return bearerToken;
    }

    public void uploadFile(String modelName, RequestBody description, MultipartBody.Part avatar, UploadCallback callback) {
        MultipartBody.Part mediaFile = wrapMediaFile(avatar);

        // If modelName is empty, description is null, or the wrapped file is null, no request is
        // made. The callback gets onError3 instead.
        if (!TextUtils.isEmpty(modelName) && description != null && mediaFile != null) {
            RequestBody modelNamePart = RequestBody.create(modelName,
                    MediaType.i("multipart/form-data"));
            RetrofitClient.getApi().uploadImage(modelNamePart, description, mediaFile).
                    subscribeOn(Schedulers.io()).//子线程中进行网络请求
                    observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                    subscribe(new BaseObserver<JsonElement>() {
                @Override
                protected void handleFailure(ApiResponse<JsonElement> error) {
                    // callback may be null. Every use of it is guarded.
                    if (callback != null) {
                        callback.onError3(error.getMsg());
                    }
                }

                @Override
                protected void handleSuccess(ApiResponse<JsonElement> data) {
                    String responseData = data.getData().toString();
                    try {
                        Map<String, Object> jsonMap = jsonMapper.readValue(responseData, Map.class);

                        if (callback != null) {
                            callback.onSuccess(jsonMap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError3("上传图片失败");
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError3("上传失败,请检查文件格式");
            }
        }
    }
    public String getLocalSettingJson(String name) {
        // At most one local_setting row whose UUID equals name is read. None found returns null.
        local_setting targetSetting = daoSession.getLocal_settingDao().queryBuilder().M(local_settingDao.Properties.UUID.b(name)).u(1).K();
        if (targetSetting == null) {
            return null;
        } else {
            return targetSetting.getJsonDataStr();
        }
    }

    public void uploadRoleImage(RequestBody description, MultipartBody.Part avatar) {
        uploadFile("roles", description, avatar, new UploadCallback() {
            @Override
            public void onError3(String msg) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadRoleImgErr, null));
                if (!TextUtils.isEmpty(msg)) {
                    Toasty.W(context, msg, Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadRoleImgDone, response));
            }
        });
    }

    public boolean deleteOrMarkDeleted(Object model, Boolean syncOrNot) {
        // The caller must pass a basicModel subclass, or this cast throws ClassCastException.
        basicModel basicModel = (basicModel) model;
        // A record whose USN is 0 is deleted from the database outright. Any other value keeps the
        // row and only flags it with is_delete = 1, so the deletion still exists as data.
        if (basicModel.getUSN() == 0) {
            daoSession.delete(model);
            return true;
        }
        //从可见行逻辑上抹去,保留数据库中的原始数据
        basicModel.setIs_delete(1L);

        // The record is marked dirty with the delete flag already set, and only then copied to the
        // trash. The trash copy therefore carries is_delete = 1.
        updateDirtyModel(model, false);
        saveToTrash(model);

        if (syncOrNot) {
            startSync();
        }
        return true;
    }

    public String getUserInfoJson() {
        String userInfo = SPUtils.get(context, "userInfo", new String()).toString();
        return userInfo;
    }

    public String truncateIfNotVip(String str) {
        Boolean isVip = getInstance().isVip();
        if (isVip) {
            return str;
        } else {
            // Non-VIP users see the text shortened by strShowLimit with limit 1 and a ".." suffix.
            return TOOLS.strShowLimit(str, 1, "..");
        }
    }

    /**
     * 读取全部word_histories记录并展开为WordsHistoryItem列表
     */
    public List<WordsHistoryItem> loadWordHistories() {
        List<word_histories> historiesList = daoSession.getWord_historiesDao().
                queryBuilder()
                .e()
                .n();
        List<Map<String, Object>> objects = new ArrayList<>();

        for (word_histories h : historiesList) {
            String objStr = h.getDate_list();
            try {
                // Each row's date_list holds a JSON array. A row that fails to parse is skipped
                // silently.
                ArrayList objList = jsonMapper.readValue(objStr, ArrayList.class);
                objects.addAll(objList);
            } catch (IOException e) {

            }
        }
        List<WordsHistoryItem> wordsHistoryItems = new ArrayList<>();
        for (Map<String, Object> h : objects) {
            WordsHistoryItem item = new WordsHistoryItem();
            try {
                // Each element is written back to JSON and mapped onto a WordsHistoryItem.
                // Elements that fail to convert are left out.
                TOOLS.jsonForModel(item, DataSyncManager.getInstance().jsonMapper.writeValueAsString(h));
                wordsHistoryItems.add(item);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        }
        // The result follows row order first, then array order within each row.
        return wordsHistoryItems;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 服务器相关
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 查找旧用户
     */
    public void findOldUser(String emailOrUsername, String pwdMD5) {
        RetrofitClient.getApi().findOldUser(emailOrUsername, pwdMD5).subscribeOn(Schedulers.io())//子线程中进行网络请求
                .observeOn(AndroidSchedulers.mainThread())//主线程中进行回调
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> error) {
                        Toasty.u(context, error.getMsg(), Toast.LENGTH_SHORT, true).show();
                        // On failure the toast is shown and the error event is still posted, so
                        // listeners can reset their state.
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_wx_FindOldUserErr, null));
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> data) {
                        String responseData = data.getData().toString();
                        try {
                            Map<String, Object> jsonMap = jsonMapper.readValue(responseData, Map.class);
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_wx_FindOldUserDone, jsonMap));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * 重置邮箱
     */
    public void resetEmail(String email) {
        RetrofitClient.getApi().getServerTime().flatMap(new ApplyFunction<ApiResponse<JsonElement>, c0_2<ApiResponse<JsonElement>>>() {
            @Override
            public c0_2<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> response) throws Exception {
                // This is the same server-time step as in login. The reset request is sent only
                // once the encrypted time is ready.
                String str = response.getData().toString();
                String plain = TOOLS.getJsonValueByKey("ServerTime", str);
                String encrypted = new AesEncryptor(DB_KEY).encrypt(plain.getBytes());
                return RetrofitClient.getApi().resetEmail(email, encrypted);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> error) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_resetEmailErr, error.getMsg()));
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> data) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_resetEmailDone, data.getMsg()));
                    }
                });
    }

    /**
     * 登陆请求
     */
    public void login(String emailOrUserName, String pwdMD5) {
        RetrofitClient.getApi().getServerTime().flatMap(new ApplyFunction<ApiResponse<JsonElement>, c0_2<ApiResponse<JsonElement>>>() {
            @Override
            public c0_2<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> response) throws Exception {
                // The server time is fetched first. flatMap sends the login request only after
                // that time arrives, with the time AES-encrypted under DB_KEY.
                String str = response.getData().toString();
                String plain = TOOLS.getJsonValueByKey("ServerTime", str);
                String encrypted = new AesEncryptor(DB_KEY).encrypt(plain.getBytes());
                return RetrofitClient.getApi().login(emailOrUserName, pwdMD5, encrypted, TOOLS.getDeviceName());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> error) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_loginErr, error.getMsg()));
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> data) {
                        try {
                            Map<String, Object> jsonMap = jsonMapper.readValue(data.getData().toString(), Map.class);
                            // The response must contain a numeric email_verify. The value 0 stops
                            // the login here and posts notify_emailNeedVerify instead.
                            int email_verify = Integer.parseInt(jsonMap.get("email_verify").toString());
                            if (email_verify == 0) {
                                showToast("该账户邮箱未验证", TOAST_ALERT_TYPE);
                                RxBus.getDefault().post(new MessageEvent(R.string.notify_emailNeedVerify, data.getMsg()));
                            } else {
                                String responseData = data.getData().toString();
                                handleLoginResponse(responseData);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                });
    }

    /**
     * 迁移旧用户
     */
    public void migrateOldUser(String emailOrUserName, String pwdMD5) {
        RetrofitClient.getApi()
                .migrateOldUser(emailOrUserName, pwdMD5).subscribeOn(Schedulers.io())//子线程中进行网络请求
                .observeOn(AndroidSchedulers.mainThread())//主线程中进行回调
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> error) {
                        Toasty.u(context, error.getMsg(), Toast.LENGTH_SHORT, true).show();
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> data) {
                        Log.d("DataSync", data.getData().toString());
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_wx_MigrateOldUserDone, null));
                    }

                });
    }

    ///////////////////////////////////////////////////////////////////////////
    // 树目录
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 分层级产生树目录rolesList
     */
    public TreeNode buildRoleTree(TreeNode rootNode, String bookUuid) {
        // 1. 获取所有关联roleList节点
        List<roles> allRolesInBook = getAllRolesInBook(bookUuid);
        // A book with no roles returns rootNode unchanged, and the book's order setting is not
        // read.
        if (allRolesInBook.isEmpty()) {
            return rootNode;
        }
        // Parents are repaired before bucketing, because the root/child split below reads
        // parent_uuid as it stands after repair.
        repairRoleParents(allRolesInBook);

        // 2. 带守卫的分桶策略
        List<roles> rootCandidates = new ArrayList<>();
        List<roles> childCandidates = new ArrayList<>();
        for (roles role : allRolesInBook) {
            // 自引用节点作为根节点
            if (role.getUuid().equals(role.getParent_uuid())) {
                rootCandidates.add(role);
            } else {
                childCandidates.add(role);
            }
        }

        // 3. 构建树结构（带循环检测）
        //设置根节点
        for (roles rootRole : rootCandidates) {
            TreeNode rootTreeNode = new TreeNode(rootRole, 0);
            rootNode.addChild(rootTreeNode);
            // The visited set starts with the root's uuid, so a cycle that leads back to it stops
            // instead of recursing forever.
            Set<String> visited = new HashSet<>(Collections.singleton(rootRole.getUuid()));
            attachChildRoles(rootTreeNode, childCandidates, rootRole, 0, visited);
        }

        // 4. 收集未处理的节点
        List<roles> unprocessed = new ArrayList<>();
        Set<String> processedUuids = new HashSet<>();
        // Every uuid reachable from rootNode counts as placed. A role missing from this set had no
        // path to any self-parented root.
        for (TreeNode node : TreeUtils.getAllNodes(rootNode)) {
            processedUuids.add(((roles) node.getValue()).getUuid());
        }

        // 找出所有未被处理的节点
        for (roles role : allRolesInBook) {
            if (!processedUuids.contains(role.getUuid())) {
                unprocessed.add(role);
            }
        }

        // 5. 处理孤儿节点（无父节点或父节点不存在的节点）
        if (!unprocessed.isEmpty()) {
            //设置为孤儿节点和新的根节点
            System.out.println("发现 " + unprocessed.size() + " 个未处理的节点");
            for (roles node : unprocessed) {
                // An unplaced role is made self-parented so it stands as a new top-level node. The
                // change is made only in memory here.
                node.setParent_uuid(node.getUuid());
                // The "❓" prefix is added at most once, so building the tree again does not stack
                // prefixes.
                if (!node.getTitle().startsWith("❓")) {
                    node.setTitle("❓" + node.getTitle());
                }


                //设置为孤儿节点和新的根节点
                TreeNode rootTreeNode = new TreeNode(node, 0);
                rootNode.addChild(rootTreeNode);

                // 查找这个节点的子节点（可能存在）
                List<roles> orphanChildren = new ArrayList<>();
                for (roles child : unprocessed) {
                    if (child.getParent_uuid().equals(node.getUuid())) {
                        orphanChildren.add(child);
                    }
                }

                if (!orphanChildren.isEmpty()) {
                    Set<String> newVisited = new HashSet<>(Collections.singleton(node.getUuid()));
                    attachChildRoles(rootTreeNode, orphanChildren, node, 0, newVisited);
                }
            }
        }

        // 按照用户配置设置兄弟列表顺序
        //首先准备作为根节点下的直接子节点的顺序
        book_details book = (book_details) findItemByUuid(bookUuid);
        // The order stored on the book applies to the top-level children of rootNode. Each role's
        // own role_order then orders that role's children.
        String order = book.getRole_1st_order();
        applyRoleOrder(order, rootNode);
        //再设置内部结构
        for (TreeNode node : TreeUtils.getAllNodes(rootNode)) {
            roles curRole = (roles) node.getValue();
            String orderNext = curRole.getRole_order();
            applyRoleOrder(orderNext, node);
        }

        //刷新缓存释放内存
        daoSession.clear();
        return rootNode;
    }

    /**
     * 扫描登录
     */
    public void confirmScanLogin(String scan_uuid) {
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("scan_uuid", scan_uuid);
        String jsonData;
        try {
            jsonData = jsonMapper.writeValueAsString(objectMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            jsonData = null;
        }
        RequestBody body = RequestBody.create(MediaType.i("application/json;charset=UTF-8"), jsonData);
        RetrofitClient.getApi().scanLogin(body).
                subscribeOn(Schedulers.io()).//子线程中进行网络请求
                observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                subscribe(new BaseObserver<JsonElement>() {
            @Override
            protected void handleFailure(ApiResponse<JsonElement> error) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_scanLoginErr, "扫码错误"));
            }

            @Override
            protected void handleSuccess(ApiResponse<JsonElement> data) {
                data.getData().toString();
                RxBus.getDefault().post(new MessageEvent(R.string.notify_scanLoginDone, "登录成功"));
            }

        });
    }
}
