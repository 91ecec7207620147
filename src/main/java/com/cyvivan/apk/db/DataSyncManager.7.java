package com.cyvivan.apk.db;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_detailsDao;
import zenrabex.greendao.dao.gen.book_mapsDao;
import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.rolesDao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.material.material_tags;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.HappySQL;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.greendao.query.QueryBuilder;

import es.dmoral.toasty.Toasty;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import bus.MessageBus;
import event.MessageEvent;

/**
 * Entry point for local data queries and server calls. Query helpers keep their results in cache
 * and return the value handed back by putCached.
 */
public class DataSyncManager implements Serializable {

    public DaoSession daoSession;//数据库引用
    private static final int DEFAULT_ALERT_TYPE = 1;
    public Context context;
    public static ObjectMapper jsonMapper;
    private long lastId;
    public static final float RATIO_HIGH = 0.8f;

    public static int MSG_TYPE_SUCCESS = 1;
    public static int TOAST_ERROR = 2;
    private ObjectCache cache;

    public void checkWxPayStatus(String wxBillNo) {
        RetrofitClient.getApi()
                .queryWxPayStatus(wxBillNo)
                .subscribeOn(Schedulers.c())// 在子线程中进行 Http 访问
                .observeOn(AndroidSchedulers.mainThread())// UI 线程处理返回接口
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        // A failed status query posts the same getBillErr event as a failed bill
                        // creation, so subscribers cannot tell the two apart by id.
                        MessageBus.getDefault().post(
                                new MessageEvent(
                                        R.string.notify_wx_getBillErr,
                                        "done"
                                )
                        );
                        Toasty.u(
                                context,
                                apiResponse.getMsg(),
                                Toast.LENGTH_SHORT,
                                true
                        ).show();

                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        String jsoncontent = apiResponse.getData().toString();
                        try {
                            Map map = jsonMapper.readValue(jsoncontent, Map.class);
                            String result = (String) map.get("result");
                            // Only a "SUCCESS" result posts an event. Any other result is just
                            // logged, and subscribers receive nothing for that bill number.
                            if (result.equals("SUCCESS")) {
                                Log.d("hantu", "支付成功 " + result + "");
                                MessageBus.getDefault().post(
                                        new MessageEvent(
                                                R.string.notify_wx_payBillDone,
                                                map));
                            } else {
                                Log.d("hantu", "订单号查询结果: " + wxBillNo + " " + result + "");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    public List<roles> getAllRolesInBook(String bookUUID) {
        Date dd = new Date(System.currentTimeMillis());
        // The cache key is the method name plus the book UUID, so each book has its own entry.
        String cacheKey = "getAllRolesInBook" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getAllRolesInbook: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<roles>) cache.getCached(cacheKey);
        }
        QueryBuilder<roles> query = daoSession.getRolesDao().queryBuilder()
                .M(rolesDao.Properties.Is_delete.b(0))
                .M(rolesDao.Properties.Book_uuid.b(bookUUID))
                .B(rolesDao.Properties.Created_at);
        List<roles> allRolesList = query.e().n();
        Log.d("hantu", " ------ getAllRolesInBook: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
        // 将查询结果放入缓存中
        return (List<roles>) cache.putCached(allRolesList, cacheKey);
    }

    public void fetchWxBill(String bookId) {
        String userAgent = TOOLS.getDeviceName();
        RetrofitClient.getApi()
                .createWxBill(bookId,userAgent)
                .subscribeOn(Schedulers.c())// 在子线程中进行 Http 访问
                .observeOn(AndroidSchedulers.mainThread())// UI 线程处理返回接口
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        MessageBus.getDefault().post(
                                new MessageEvent(
                                        R.string.notify_wx_getBillErr,
                                        "done"
                                )
                        );
                        Toasty.u(
                                context,
                                apiResponse.getMsg(),
                                Toast.LENGTH_SHORT,
                                true
                        ).show();

                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                       String jsoncontent = apiResponse.getData().toString();
                        try {
                            Map map = jsonMapper.readValue(jsoncontent, Map.class);
                            // The parsed bill map is handed on whole to subscribers.
                            MessageBus.getDefault().post(
                                    new MessageEvent(
                                            R.string.notify_wx_getBillDone,
                                            map)
                            );
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    public List<articles> getArticleArrInOrder(String bookUUID) {
        Date dd = new Date(System.currentTimeMillis());
        String cacheKey = "getArticleArrInOrder" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getArticleArrInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<articles>) cache.getCached(cacheKey);
        }
        if (!hasBookVolumes(bookUUID)) {
            QueryBuilder<articles> query = daoSession.getArticlesDao().queryBuilder()
                    .M(articlesDao.Properties.Is_delete.b(0))
                    .M(articlesDao.Properties.Book_uuid.b(bookUUID))
                    .B(articlesDao.Properties.Created_at);
            List<articles> allArticleList = query.e().n();
            //自己没有分组
            QueryBuilder<book_details> bookDetailsQuery = daoSession.getBook_detailsDao().queryBuilder()
                    .M(book_detailsDao.Properties.Uuid.b(bookUUID))
                    .u(1);

            // A book_details row must exist for bookUUID, since m1 is dereferenced straight away.
            book_details m1 = bookDetailsQuery.K();
            // With no stored order, the list comes back in query order. This path returns without
            // calling putCached, so the next call queries again.
            if (TOOLS.isNullOrEmpty(m1.getArticle_order())) {
                //如果没有排序，直接返回正序的
                return allArticleList;
            } else {
                String[] orderArr = m1.getArticle_order().split(",");
                // _ts counts how many articles already sit at the front in stored order, and each
                // uuid from article_order that matches an article is swapped to index _ts.
                // Example: articles A,B,C in query order with order "C,A" give C,B,A after the
                // first swap and C,A,B after the second.
                int _ts = 0;
                for (int i = 0; i < orderArr.length; i++) {
                    String currentOrder = orderArr[i];
                    // Once every article has been placed, the rest of the order string cannot move
                    // anything, so the loop stops early.
                    if (_ts == allArticleList.size()) break;
                    // Uuids in the order string that match no article are skipped. Articles
                    // missing from the string stay behind the ordered ones, in whatever positions
                    // the swaps left them (B in the example above).
                    for (int xx = 0; xx < allArticleList.size(); xx++) {
                        if (currentOrder.equals(allArticleList.get(xx).getUuid())) {
                            Collections.swap(allArticleList, _ts, xx);
                            _ts += 1;
                            break;
                        }
                    }
                }
                Log.d("hantu", " ------ getArticleArrInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");

            }
            // 将查询结果放入缓存中
            return (List<articles>) cache.putCached(allArticleList, cacheKey);

        } else {
            //有分组，那么
            QueryBuilder<book_volumes> bookVolumesQuery = daoSession.getBook_volumesDao().queryBuilder()
                    .M(book_volumesDao.Properties.Is_delete.b(0))
                    .M(book_volumesDao.Properties.Book_uuid.b(bookUUID))
                    .B(book_volumesDao.Properties.Volume_index)
                    .B(book_volumesDao.Properties.Created_at);
            List<book_volumes> volumes = bookVolumesQuery.e().n();

            QueryBuilder<articles> query = getInstance().daoSession.getArticlesDao().queryBuilder()
                    .M(articlesDao.Properties.Is_delete.b(0))
                    .M(articlesDao.Properties.Book_uuid.b(bookUUID))
                    .B(articlesDao.Properties.Created_at);
            List<articles> allArticleList = query.e().n();
            List<articles> sortedArticles = new ArrayList<>();

            // Volumes are walked in the order the volume query returns them, so article order
            // follows volume order first and then each volume's own articles_order.
            for (int i = 0; i < volumes.size(); i++) {
                // A volume with an empty or null order string adds nothing here, and its articles
                // end up in the leftover tail.
                if (TextUtils.isEmpty(volumes.get(i).getArticles_order())) continue;
                String[] index = volumes.get(i).getArticles_order().split(",");
                for (String s : index) {
                    for (int x = 0; x < allArticleList.size(); x++) {
                        if (allArticleList.get(x).getUuid().equals(s)) {
                            sortedArticles.add(allArticleList.get(x));
                            // Removing the match means an article named in two volumes is placed
                            // only once, under the first volume that lists it. Later lookups also
                            // scan a shorter list.
                            allArticleList.remove(allArticleList.get(x));
                            break;
                        }
                    }
                }
            }
            // Articles not named in any volume's order keep their query order and go after all
            // volume content.
            if (allArticleList.size() > 0) {
                //经过排序后如果还有文章剩余的话，追加到末尾
                for (int z = 0; z < allArticleList.size(); z++) {
                    sortedArticles.add(allArticleList.get(z));
                }
            }
            Log.d("hantu", " ------ getArticleArrInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");

            // 将查询结果放入缓存中
            return (List<articles>) cache.putCached(sortedArticles, cacheKey);
        }
    }


    /**
     * Login info and the session are cleared on every call. Files and preferences are wiped only
     * when andReboot is true.
     */
    public void clearAllData(boolean andReboot) {
        SPUtils.remove(context, "userInfo");
        clearSession();
        if (andReboot) {
            // commit writes synchronously, so the cleared preferences reach disk before the data
            // folder is deleted and the app restarts.
            SharedPreferences.Editor editor = context.getSharedPreferences("share_data", 0).edit();
            editor.clear();
            editor.commit();

            // The parent of the files directory is the app's whole data directory, so this removes
            // databases and shared preference files as well as plain files.
            String path = context.getFilesDir().getParent();

            TOOLS.deleteFolder(new File(path));

            TOOLS.clearHistoryCacheAction(context);

            Toasty.Q(context, "已清空所有缓存", Toast.LENGTH_SHORT, true).show();

            // The restart comes last, after every wipe step has run.
            restartApp();
        }
    }


    public void searchMaterialTags(String requestText) {
        // The begin event goes out before any query runs, and one end event follows when the
        // method finishes normally.
        MessageBus.getDefault().post(new MessageEvent(R.string.notify_materialSearchingBegin, "开始查询: 素材库"));
        long time1 = System.currentTimeMillis();
        Map<String, String> nameMaps = getMaterialTypeNames();
        //得到素材名称集合
        Set<String> materialNames = nameMaps.keySet();
        // 单引号转义，避免破坏 SQL 语句
        requestText = "%" + String.valueOf(requestText).replace("'", "''") + "%";

        //第一步，找出tag的id
        String _sql = "SELECT * FROM aDB.material_tags where tags like '" + requestText + "' ";
        List<material_tags> tagRes = HappySQL.sql2VOList((SQLiteDatabase) daoSession.getDatabase().getRawDatabase(), _sql, material_tags.class);

        if (tagRes.size() != 0) {
            Map<String, Map<String, List<Object>>> dataRet = new HashMap<>();

            // Each material name is used three ways: as a class name under model.material, as a
            // table in aDB, and inside the join table name material_tag2<name>. All three have to
            // exist for every key returned by getMaterialTypeNames.
            for (String materialName : materialNames) {
                List<String> tagses = new ArrayList<>();
                //第二步，找出tag对应的素材id
                String _vv = "";
                // Builds an OR list of every matching tag id. For example, ids 3 and 7 give
                // "tags_id = 3 or tags_id = 7 ". The list depends only on tagRes, so it comes out
                // the same for every material name.
                for (int c = 0; c < tagRes.size(); c++) {
                    String qId = tagRes.get(c).my_id.toString();
                    tagses.add(qId);
                    if (c != tagRes.size() - 1) {
                        _vv += "tags_id = " + qId + " or ";
                    } else {
                        _vv += "tags_id = " + qId + " ";
                    }
                }
                Object _instance = null;
                try {
                    _instance = Class.forName("com.cyvivan.apk.model.material." + materialName).newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                String _tableName = "material_tag2" + materialName;
                String _sql2 = "SELECT * FROM aDB." + materialName + " where my_id IN(SELECT material_id FROM " + _tableName + " where " + _vv + ")";

                List<?> materialRes = HappySQL.sql2VOList((SQLiteDatabase) daoSession.getDatabase().getRawDatabase(), _sql2, _instance.getClass());
                Map<String, List<Object>> mDataObj = new HashMap<>();
                //第二步得出每个素材里字段是tag的
                for (int q = 0; q < materialRes.size(); q++) {
                    try {
                        // tags_id is read back from the JSON form of the row and split on commas.
                        // A material whose tags_id is "3,7" is therefore listed under both tag 3
                        // and tag 7.
                        List _ttaarrr = Arrays.asList(TOOLS.getJsonValueByKey("tags_id", jsonMapper.writeValueAsString(materialRes.get(q))).split(","));
                        for (int ww = 0; ww < tagRes.size(); ww++) {
                            String curID = tagRes.get(ww).my_id.toString();
                            String curName = tagRes.get(ww).tags;
                            List<Object> dataObj = new ArrayList<>();
                            if (_ttaarrr.contains(curID)) {
                                //有就追加,没有就新建
                                if (mDataObj.containsKey(curName)) {
                                    dataObj = mDataObj.get(curName);
                                }
                                dataObj.add(materialRes.get(q));
                                mDataObj.put(curName, dataObj);
                            }
                        }

                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                        Log.d("hantu", "对象转json错误" + e.getMessage());
                    }
                }

                // Material types with no match are left out, so dataRet can be empty even when
                // tags were found.
                if (mDataObj.size() > 0) dataRet.put(materialName, mDataObj);
            }
            // The end event carries a map here but a String in the else branch, so subscribers
            // must check the payload type.
            MessageBus.getDefault().post(new MessageEvent(R.string.notify_materialSearchingEnd, dataRet));
        } else {
            MessageBus.getDefault().post(new MessageEvent(R.string.notify_materialSearchingEnd, "查询不到Tag"));
        }

    }


    public List<book_maps> getBookMapsInOrder(String bookUUID) {

        Date dd = new Date(System.currentTimeMillis());
        // The cache key is the method name plus the book UUID, so each book has its own entry.
        String cacheKey = "getBookMapsInOrder" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getBookMapsInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<book_maps>) cache.getCached(cacheKey);
        }
        QueryBuilder<book_maps> mapsQueryBuilder = daoSession.getBook_mapsDao().queryBuilder()
                .M(book_mapsDao.Properties.Is_delete.b(0))
                .M(book_mapsDao.Properties.Book_uuid.b(bookUUID))
                .B(book_mapsDao.Properties.Map_index)
                .B(book_mapsDao.Properties.Created_at);

        List<book_maps> allMapsList = mapsQueryBuilder.e().n();
        // 将查询结果放入缓存中
        return (List<book_maps>) cache.putCached(allMapsList, cacheKey);
    }

    /**
     * obj must be a basicModel or the cast throws. isRemote must not be null, because it is
     * unboxed in the if. The method always returns true.
     */
    public boolean updateDirtyModel(Object obj, Boolean isRemote) {
        //改脏
        basicModel filesModel = (basicModel) obj;
        // The dirty flag, modify time and editing device are set before the update, so the stored
        // row already carries them when startSync runs.
        filesModel.setIs_dirty(1L);
        filesModel.setModify_at(TOOLS.getNowDateTimeTOMilliSeconds());
        filesModel.setEditDevice(getDeviceName());

        //更新表
        daoSession.update(obj);

        //执行同步
        if (isRemote) startSync();

        return true;
    }

    public boolean isOutlineShortcutEnabled() {
        // Defaults to true when the setting has never been stored.
        return (boolean) getSpValue(context.getString(R.string.HT_APPSetting_outlineTitleShortcutButton), true);
    }

    public List<book_volumes> getBookVolumesByBookUUID(String bookUUID) {
        // 首先尝试从缓存中获取查询结果
        Date dd = new Date(System.currentTimeMillis());
        String cacheKey = "getBookVolumesByBookUUID" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getBookVolumesByBookUUID: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<book_volumes>) cache.getCached(cacheKey);
        }
        QueryBuilder<book_volumes> volumesWhere = getInstance().daoSession.getBook_volumesDao().queryBuilder()
                .M(book_volumesDao.Properties.Is_delete.b(0))
                .M(book_volumesDao.Properties.Book_uuid.b(bookUUID))
                .B(book_volumesDao.Properties.Volume_index)
                .B(book_volumesDao.Properties.Created_at);
        List<book_volumes> allVolumesList = volumesWhere.e().n();
        // 将查询结果放入缓存中
        return (List<book_volumes>) cache.putCached(allVolumesList, cacheKey);
    }

    public void modifyUserName(String newName) {
        RetrofitClient.getApi()
                .modifyUserName(newName)
                .subscribeOn(Schedulers.c())// 在子线程中进行 Http 访问
                .observeOn(AndroidSchedulers.mainThread())// UI 线程处理返回接口
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        MessageBus.getDefault().post(
                                new MessageEvent(
                                        R.string.notify_modifyUserNameErr,
                                        apiResponse.getMsg()));
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        // The local user is renamed only after the server accepts the change, so a
                        // failure leaves the stored name as it was.
                        users _cu = DataSyncManager.getInstance().getLoginUser();
                        _cu.setName(newName);
                        daoSession.update(_cu);
                        MessageBus.getDefault().post(new MessageEvent(R.string.notify_modifyUserNameDone, "done"));
                    }

                });
    }

    public boolean isCalendarBadgeShown() {
        // Defaults to false when the setting has never been stored.
        return (boolean) getSpValue(context.getString(R.string.HT_APPSetting_word_calendar_show_badges), false);
    }

    public List<book_details> getBooksInOrder() {
        Date dd = new Date(System.currentTimeMillis());
        // 首先尝试从缓存中获取查询结果
        if (cache.isCacheValid("getBooksInOrder")) {
            Log.d("hantu", " --缓存-- getBooksInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<book_details>) cache.getCached("getBooksInOrder");
        }
        QueryBuilder<book_details> builder = daoSession.getBook_detailsDao().queryBuilder()
                .M(book_detailsDao.Properties.Is_delete.b(0))
                .B(book_detailsDao.Properties.Book_index)
                .E(book_detailsDao.Properties.Created_at);
        List<book_details> allBooksList = builder.e().n();
        Log.d("hantu", " ------ getBooksInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
        // 将查询结果放入缓存中
        return (List<book_details>) cache.putCached(allBooksList, "getBooksInOrder");
    }
}
