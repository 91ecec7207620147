package com.cyvivan.apk.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import zenrabex.greendao.dao.gen.DaoMaster;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_draft_rtsDao;
import zenrabex.greendao.dao.gen.book_draftsDao;
import zenrabex.greendao.dao.gen.book_mapsDao;
import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.inspirationsDao;
import zenrabex.greendao.dao.gen.rolesDao;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.treeview_graphics_mode.Activity_outline_graphics_mode;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;

import org.greenrobot.greendao.database.Database;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据库单例管理类
 */
public class DataSyncManager implements Serializable {

    private static final String OUTLINE_GRAPHICS_MODE = "outline_graphics_mode";
    private ObjectCache cache;
    public static final float LARGE_RATIO = 0.87f;
    public static final String BASE_URL = "http://www.app-host.example/";
    public static String DB_KEY = "";
    public static String EXTRA_KEY = "";

    public static ObjectMapper jsonMapper;
    static long lastSyncTime;
    public DaoSession daoSession;
    public Context context;
    private boolean isSyncing = false;

    public static int MSG_TYPE_SUCCESS = 1;

    public static int MSG_TYPE_CONFLICT;

    public static int TOAST_ERROR = 2;

    public void syncUserDatabase(Map login_json) {

        // The database file is named per user from the login uuid, so each account gets its own
        // encrypted file. The key passed is DB_KEY repeated twice.
        MySQLiteOpenHelper encry = new MySQLiteOpenHelper(context, login_json.get("uuid") + "_Encrypted.sqlite", null);
        Database encryDb = encry.getEncryptedWritableDb(DB_KEY + DB_KEY);
        DaoMaster master_temp = new DaoMaster(encryDb);
        daoSession = master_temp.newSession();
        // The cache is bound to this session, so it must be rebuilt whenever daoSession is
        // replaced.
        cache = new ObjectCache(daoSession);

        //应用版本变化时,升级数据库版本
        String updateDBversion = (String) getSpValue("updateDBversion", "");
        String nowDBversion = TOOLS.getAppVersionName(context);
        // The upgrade runs on first launch (no stored version) and on any change of the app
        // version name, including a downgrade. It always passes 1 to 2, whatever the real schema
        // versions are.
        if ("".equals(updateDBversion) || !updateDBversion.equals(nowDBversion)) {
            Log.d("hantu", "升级数据库版本为----> " + nowDBversion);
            encry.onUpgrade(master_temp.getDatabase(), 1, 2);
            // The new version is saved only after onUpgrade returns, so an upgrade that throws is
            // retried on the next launch.
            saveSetting("updateDBversion", nowDBversion);
        } else {
            Log.d("hantu", "无需升级数据库,当前数据库版本: " + TOOLS.getAppVersionName(context));
        }

        //加密相关。
        daoSession.getDatabase().execSQL("PRAGMA temp_store = MEMORY; ");
        daoSession.getDatabase().execSQL("PRAGMA cipher_memory_security = OFF;");

        users login_user = getLoginUser();

        try {
            String json = jsonMapper.writeValueAsString(login_json);
            // For an existing user, the login fields are written onto the stored row. A new user
            // is inserted with isFirstSync set to 1.
            if (login_user != null) {
                TOOLS.jsonForModel(login_user, json);
                daoSession.update(login_user);
            } else {
                users temp = jsonMapper.readValue(json, users.class);
                temp.setIsFirstSync(1L);
                daoSession.getUsersDao().insert(temp);
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initMaterialDatabase();
        onDatabaseOpened();
    }

    public void toggleArticleCreateTimeSort() {
        // Defaults to false when unset. Each call flips the stored value.
        boolean sort = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), !sort);
    }

    //获取草稿 default
    public List<book_drafts> getDraftsInOrder(String book_uuid) {

        Date d_start = new Date(System.currentTimeMillis());

        String tag = "getDraftsInOrder" + book_uuid;

        if (cache.isCacheValid(tag)) {

            Log.d("hantu", " --缓存-- getDraftsInOrder: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");
            return (List<book_drafts>) cache.getCached(tag);
        }

        // Drafts come in ascending Draft_index order. Equal indexes show the newest first.
        List<book_drafts> drafts = daoSession.getBook_draftsDao().queryBuilder().where(book_draftsDao.Properties.Is_delete.eq(0))
                .where(book_draftsDao.Properties.Book_uuid.eq(book_uuid))
                .orderAsc(book_draftsDao.Properties.Draft_index)//按照序号正序排序
                .orderDesc(book_draftsDao.Properties.Created_at) // 创建顺序
                .build().list();
        Log.d("hantu", " ------ getDraftsInOrder: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");
        // Results are cached per book under the tag, so a later call returns the cached result
        // until the cache marks the tag invalid.
        return (List<book_drafts>) cache.putCached(drafts, tag);
    }

    public void toggleArticleReverse() {

        boolean sort = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), !sort);

    }

    //获取草稿 rt
    public List<book_draft_rts> getDraftRtsInOrder(String book_uuid) {


        Date d_start = new Date(System.currentTimeMillis());

        String tag = "getDraftsInOrder_Rt" + book_uuid;

        if (cache.isCacheValid(tag)) {

            Log.d("hantu", " --缓存-- getDraftsInOrder_Rt: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");
            return (List<book_draft_rts>) cache.getCached(tag);
        }

        List<book_draft_rts> drafts = daoSession.getBook_draft_rtsDao().queryBuilder().where(book_draft_rtsDao.Properties.Is_delete.eq(0))
                .where(book_draft_rtsDao.Properties.Book_uuid.eq(book_uuid))
                .orderAsc(book_draft_rtsDao.Properties.Draft_index)
                .orderDesc(book_draft_rtsDao.Properties.Created_at)
                .build().list();
        Log.d("hantu", " ------ getDraftsInOrder_Rt: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");

        return (List<book_draft_rts>) cache.putCached(drafts, tag);
    }

    public void toggleArticleSerialNumber() {

        // The serial-number setting defaults to true, so the first toggle turns it off.
        boolean sn = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), !sn);


    }

    /**
     * Moves the roles named in orderString to the front, in that order, working in place on the
     * given list. Roles not named keep what is left of their order after the swaps. For example,
     * roles [A,B,C] with order "C,A" become [C,B,A] and then [C,A,B].
     */
    public List<roles> sortRolesByOrder(String orderString, List<roles> roles) {
        // A null or empty order returns the list untouched.
        if (orderString == null || orderString.equals("")) {
            return roles;
        }

        String[] orderList = orderString.split(",");
        int index = 0;
        for (int i = 0; i < orderList.length; i++) {
            String uuid = orderList[i];
            // Stop once every slot has been filled.
            if (index == roles.size()) {
                break;
            }
            for (int j = 0; j < roles.size(); j++) {
                if (uuid.equals(roles.get(j).getUuid())) {
                    Collections.swap(roles, index, j);
                    index += 1;
                    break;
                }
            }
        }
        return roles;
    }


    public boolean toggleInspirationFold() {
        // Returns the value that was just saved.
        boolean currentIsReverse = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_Inspiration_fold), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_Inspiration_fold), !currentIsReverse);


        return !currentIsReverse;
    }
//获取灵感列表

    public List<inspirations> getInspirationsByBookUuid(String book_uuid, String parent_uuid) {

        Date d_start = new Date(System.currentTimeMillis());
        List<inspirations> list = new ArrayList<>();
        // Null is treated as "", so both values share one cache tag. An empty parent returns every
        // inspiration in the book.
        if (parent_uuid == null) {
            parent_uuid = "";
        }

        String tag = "getInspirationByBookUUID" + book_uuid + parent_uuid;
        if (cache.isCacheValid(tag)) {
            Log.d("hantu", " --缓存-- getInspirationByBookUUID: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");
            return (List<inspirations>) cache.getCached(tag);
        }

        if (TextUtils.isEmpty(parent_uuid)) {
            list = daoSession.getInspirationsDao().queryBuilder().where(inspirationsDao.Properties.Is_delete.eq(0))
                    .where(inspirationsDao.Properties.Book_uuid.eq(book_uuid))
                    .orderDesc(inspirationsDao.Properties.Is_top)
                    .orderDesc(inspirationsDao.Properties.Modify_at) //按照修改时间逆序排序
                    .build().list();
        } else {
            list = daoSession.getInspirationsDao().queryBuilder().where(inspirationsDao.Properties.Is_delete.eq(0))
                    .where(inspirationsDao.Properties.Book_uuid.eq(book_uuid))
                    .where(inspirationsDao.Properties.Parent_uuid.eq(parent_uuid))
                    .orderDesc(inspirationsDao.Properties.Is_top)
                    .orderDesc(inspirationsDao.Properties.Modify_at) //按照修改时间逆序排序
                    .build().list();
        }

        Log.d("hantu", " ------ getInspirationByBookUUID: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");

        return (List<inspirations>) cache.putCached(list, tag);
    }


    public void removeParent(basicModel mData, String target_uuid, boolean sync) {
        Set<String> parentList = TOOLS.strListToSet(mData.getParent_list());
        parentList.remove(target_uuid);
        String str = TOOLS.setToStr(parentList);
        mData.setParent_list(str);

        // Missing or empty parent data parses to null and is left unchanged. Only the parent_list
        // string is updated then.
        Map<String, String> p_data = JSON.parseObject(mData.getParent_list_data(), Map.class);
        if (p_data != null && p_data.containsKey(target_uuid)) {
            p_data.remove(target_uuid);
            mData.setParent_list_data(JSON.toJSONString(p_data));
        }

        updateDirtyModel(mData, sync);

    }


    public void toggleOutline() {
        boolean current = (boolean) getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_OUTLINE), false);
        saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_OUTLINE), !current);
    }

    /**
     * Collects the non-deleted items of seven tables in this book whose parent_list contains
     * parent_uuid. LIKE "%uuid%" matches any substring of the stored list.
     */
    public List<basicModel> getAllChildList(String parent_uuid, String book_uuid) {

        Date d_start = new Date(System.currentTimeMillis());
        // The tag joins parent and book uuids with no separator.
        String tag = "getAllChildList" + parent_uuid + book_uuid;
        if (cache.isCacheValid(tag)) {
            return (List<basicModel>) cache.getCached(tag);
        }

        List<basicModel> child_list = new ArrayList<>();
        String s = "%" + parent_uuid + "%";
        child_list.addAll(daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Is_delete.eq(0))
                .where(articlesDao.Properties.Book_uuid.eq(book_uuid))
                .where(articlesDao.Properties.Parent_list.like(s))
                .build().list());
        child_list.addAll(daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Is_delete.eq(0))
                .where(rolesDao.Properties.Book_uuid.eq(book_uuid))
                .where(rolesDao.Properties.Parent_list.like(s))
                .build().list());
        child_list.addAll(daoSession.getInspirationsDao().queryBuilder()
                .where(inspirationsDao.Properties.Is_delete.eq(0))
                .where(inspirationsDao.Properties.Book_uuid.eq(book_uuid))
                .where(inspirationsDao.Properties.Parent_list.like(s))
                .build().list());
        child_list.addAll(daoSession.getBook_volumesDao().queryBuilder()
                .where(book_volumesDao.Properties.Is_delete.eq(0))
                .where(book_volumesDao.Properties.Book_uuid.eq(book_uuid))
                .where(book_volumesDao.Properties.Parent_list.like(s))
                .build().list());
        child_list.addAll(daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Is_delete.eq(0))
                .where(book_mapsDao.Properties.Book_uuid.eq(book_uuid))
                .where(book_mapsDao.Properties.Parent_list.like(s))
                .build().list());
        //用于筛选草稿
        child_list.addAll(daoSession.getBook_draftsDao().queryBuilder()
                .where(book_draftsDao.Properties.Is_delete.eq(0))
                .where(book_draftsDao.Properties.Book_uuid.eq(book_uuid))
                .where(book_draftsDao.Properties.Parent_list.like(s))
                .build().list());
        child_list.addAll(daoSession.getBook_draft_rtsDao().queryBuilder()
                .where(book_draft_rtsDao.Properties.Is_delete.eq(0))
                .where(book_draft_rtsDao.Properties.Book_uuid.eq(book_uuid))
                .where(book_draft_rtsDao.Properties.Parent_list.like(s))
                .build().list());
        return (List<basicModel>) cache.putCached(child_list, tag);

    }

    /**
     * 切换旋转屏幕
     */
    public void toggleScreenRotate() {
        // Rotation defaults to enabled, so the first toggle disables it.
        boolean current = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), true);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), !current);
    }


    @Nullable
    public Map<String, String> getParentDataMap(basicModel mBasicModel, String parent_uuid) {
        Map<String, Map<String, String>> mParentList = TOOLS.getMapFormJson_fastJson(mBasicModel.getParent_list_data());
        // A parent with no entry gives a new empty map, so callers do not get null for an unknown
        // parent.
        if (mParentList.containsKey(parent_uuid)) {
            return mParentList.get(parent_uuid);
        }
        return new HashMap<String, String>();
    }


    /*设置大纲标题快捷按钮*/
    public boolean toggleOutlineTitleShortcut() {
        boolean current = isOutlineShortcutEnabled();
        boolean newValue = !current;
        saveSetting(context.getString(R.string.HT_APPSetting_outlineTitleShortcutButton), newValue);

        if (newValue) {
            showToast("已开启标题快捷按钮-支持单双击", MSG_TYPE_SUCCESS);
        } else {
            showToast("已关闭 标题快捷按钮", MSG_TYPE_CONFLICT);
        }

        return newValue;
    }

    int outlineMode = 1;
    int graphicsMode = 1;

//打开大纲页
    public boolean openOutline(Activity activity, String bookUuid, @Nullable Bundle mIntentExtras, int requestCode, boolean replaceExisting) {
        // Starting from a finishing or destroyed activity would fail, so it returns false without
        // a toast.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        if (TextUtils.isEmpty(bookUuid)) {
            showToast("没有提供书籍ID", TOAST_ERROR);
            return false;
        }
//根据模式加载不同的大纲页
        Intent intent = isOutlineGraphicsMode()
                ? new Intent(activity, Activity_outline_graphics_mode.class)
                : new Intent(activity, Activity_outline.class);

        if (mIntentExtras != null) {
            // Extras are copied into a new Bundle first, so the book_uuid below overrides any
            // value in them.
            intent.putExtras(new Bundle(mIntentExtras));
        }
        intent.putExtra("book_uuid", bookUuid);

        try {
            // When replacing, the caller's pending result is forwarded to the outline page,
            // because the caller finishes right after.
            if (replaceExisting) {
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
            } else if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (RuntimeException e) {
            showToast("打开设定页失败：" + e.getMessage(), TOAST_ERROR);
            return false;
        }

        // Transitions and finish run only after a successful start.
        if (replaceExisting) {
            activity.finish();
            activity.overridePendingTransition(R.anim.fade_for_history_in, 0);
        } else {
            activity.overridePendingTransition(R.anim.drop_from_top, R.anim.stable);
        }
        return true;
    }

    public void setParentData(basicModel mData, String target_uuid, Map<String, String> map, boolean sync) {

        Date d_start = new Date(System.currentTimeMillis());
        // An empty target is ignored, and nothing is written.
        if (TextUtils.isEmpty(target_uuid))
            return;
        Set<String> parentList = TOOLS.strListToSet(mData.getParent_list());
        parentList.add(target_uuid);
        // An item must never list itself as a parent, so its own uuid is dropped even when it was
        // the target.
        if (parentList.contains(mData.getUuid())) {
            // BUG!!!
            Log.e("hantu", "parentData_modify_or_add 禁止自己添加自己BUG" + mData.getUuid());
            parentList.remove(mData.getUuid());
        }
        String parent_list_s = TOOLS.setToStr(parentList);
        mData.setParent_list(parent_list_s);

        Map<String, Map<String, String>> p_data = TOOLS.getMapFormJson_fastJson(mData.getParent_list_data());
        // Any existing data for this parent is replaced, not merged.
        p_data.put(target_uuid, map);
        String p_data_js = JSON.toJSONString(p_data);
        mData.setParent_list_data(p_data_js);
        updateDirtyModel(mData, sync);

        // lastSyncTime accumulates elapsed milliseconds across calls and is only logged here.
        lastSyncTime += new Date(System.currentTimeMillis()).getTime() - d_start.getTime();

        Log.d("hantu", "parent_modify_or_add_innerData 用时: " + lastSyncTime + "ms :" + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()));


    }

    // 设置是否隐藏实时计算时长
    public void setHideRealTime(boolean isHideRealTime, String book_uuid) {

        book_details book = (book_details) findItemByUuid(book_uuid);

        BookSetting bookSetting = book.loadBookSetting();
        // The setting is stored as 1 or 0.
        bookSetting.setHideRealTime(isHideRealTime ? 1L : 0L);
        book.saveBookSetting(bookSetting);
        // Saved locally only, with sync set to false.
        updateDirtyModel(book, false);

    }

    public articles getLatestArticle() {
        if (daoSession == null) {
            return null;
        }
        // Clears the identity scope so the query returns rows read from the database rather than
        // entities already held in the session.
        daoSession.clear();
        // Ties on Modify_at fall back to Updated_at and then Uuid, so the pick is deterministic.
        // unique() gives null when there are no rows.
        articles rt0 = daoSession.getArticlesDao().queryBuilder().where(articlesDao.Properties.Is_delete.eq(0))
                .orderDesc(articlesDao.Properties.Modify_at)
                .orderDesc(articlesDao.Properties.Updated_at)
                .orderDesc(articlesDao.Properties.Uuid)
                .limit(1)
                .unique();
        return rt0;
    }


    public book_draft_rts getLatestBookDraftRt() {
        if (daoSession == null) {
            return null;
        }
        // Cleared for the same reason as in getLatestArticle.
        daoSession.clear();
        book_draft_rts rt0 = daoSession.getBook_draft_rtsDao().queryBuilder().where(book_draft_rtsDao.Properties.Is_delete.eq(0))
                .orderDesc(book_draft_rtsDao.Properties.Modify_at)
                .orderDesc(book_draft_rtsDao.Properties.Updated_at)
                .orderDesc(book_draft_rtsDao.Properties.Uuid)
                .limit(1)
                .unique();
        return rt0;
    }

}
