/*
 * Keeps one process-wide instance that holds the signed-in user's greenDAO session and the Android
 * context, and sends both local queries and server calls through it. A sync pass is a chain of
 * callbacks. startSync sets isSyncing and requestAuthentication refreshes the user row.
 * checkSyncState compares the server's maxUSN with the local lastUSN, and pullChunks fetches
 * remote rows five at a time and merges each one through applyRemoteRecord. sendModifiedChunks
 * then pushes dirty rows until the server has nothing left to acknowledge, and finishSync clears
 * the flag and starts the word-count upload. syncUserDatabase must run first after login, because
 * it creates daoSession and the ObjectCache that the cached list helpers share. Results of
 * asynchronous calls reach screens as RxBus MessageEvents, and the methods at the end map
 * alternative names onto the members above.
 */
package com.cyvivan.apk.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import zenrabex.greendao.dao.gen.DaoMaster;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.articles_backupDao;
import zenrabex.greendao.dao.gen.book_detailsDao;
import zenrabex.greendao.dao.gen.book_draft_rtsDao;
import zenrabex.greendao.dao.gen.book_draftsDao;
import zenrabex.greendao.dao.gen.book_mapsDao;
import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.inspirationsDao;
import zenrabex.greendao.dao.gen.local_settingDao;
import zenrabex.greendao.dao.gen.rolesDao;
import zenrabex.greendao.dao.gen.word_historiesDao;

import com.alibaba.fastjson.JSON;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.calendar.YearReportBuilder;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.map.Activity_map;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.relationship.Relationship;
import com.cyvivan.apk.activity.write.relationship.RoleRelationshipView;
import com.cyvivan.apk.activity.write.time_line.TimeLineNode;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.activity.write.treeview_graphics_mode.Activity_outline_graphics_mode;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.model.articles_backup;
import com.cyvivan.apk.model.local_setting;
import com.cyvivan.apk.model.material.material_allegorical;
import com.cyvivan.apk.model.material.material_common_saying;
import com.cyvivan.apk.model.material.material_famous;
import com.cyvivan.apk.model.material.material_guwen;
import com.cyvivan.apk.model.material.material_idioms;
import com.cyvivan.apk.model.material.material_joke;
import com.cyvivan.apk.model.material.material_sentences;
import com.cyvivan.apk.model.material.material_sentences_metaphor;
import com.cyvivan.apk.model.material.material_tags;
import com.cyvivan.apk.model.role_relationship;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.sync.word_histories;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.Boast;
import com.cyvivan.apk.utils.HappySQL;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.kw.rxbus.RxBus;

import event.MessageEvent;

import common.AesEncryptor;

import es.dmoral.toasty.Toasty;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the local sync pass. Dirty rows from every table are pushed to the server one per request,
 * and conflict handling rewrites local rows so that no local edit is dropped.
 * <p>
 * 数  据  同  步 ┊ 数据同步中心 ┊ 数据库单例管理类 ┊ app的一些设置功能
 * 数据中心:
 * 主要包含数据库更新和跟服务器的交互
 * <p>
 * Entry point for local data queries and server calls. Query helpers keep their results in cache
 * and return the value handed back by putCached.
 * <p>
 * Singleton that pairs server calls with local greenDAO queries. context and daoSession are public
 * and are read without null checks, so they must be assigned before any method that uses them
 * runs.
 */
public class DataSyncManager implements Serializable {
    // 当前服务器; the system property cyvivan.baseUrl (e.g. "http://127.0.0.1:8080/") points it, and
    // every other app host passed through serverUrl, at another server such as a local stand-in
    public final static String BASE_URL = System.getProperty("cyvivan.baseUrl", "http://www.app-host.example/");
    public static String sharedValue = "";
    public static String sharedExtraValue = "";
    public static final float ALPHA_87 = 0.87F;
    public static final float ALPHA_80 = 0.8F;
    public static final float ALPHA_54 = 0.54F;
    public static final float ALPHA_38 = 0.38F;
    public static final float ALPHA_28 = 0.28F;
    public static final float ALPHA_18 = 0.18F;
    public static final float ALPHA_10 = 0.1F;

    public static int MSG_TYPE_SUCCESS = 1;
    /**
     * Has no initializer, so its value is 0, the same as TOAST_INFO. showToast renders both as a
     * plain Toasty.normal toast, so conflict notices and info messages look alike.
     */
    public static int MSG_TYPE_CONFLICT;
    // 弹窗状态类型
    public static int TOAST_ERROR = 2;
    // The same toast types under the names other screens pass to showToast/showMsg/showMessage:
    // 0 plain, 1 success, 2 error.
    public static int TOAST_SUCCESS = 1, MSG_SUCCESS = 1;
    public static int MSG_ERROR = 2, MSG_TOAST_ERROR = 2;
    public static int TOAST_INFO = 0, MSG_INFO = 0, MSG_WARNING = 0;

    public Context context;
    /**
     * The single download toast used by applyRemoteRecord. During a first sync, each incoming
     * titled record cancels the previous toast before showing its own, so titles replace one
     * another instead of queueing.
     */
    private static Boast toast;
    private static final int MAX_CONFLICT_TRIES = 5;
    /**
     * Passed as the second argument of TOOLS.getModelCNName when sendModifiedChunks logs each
     * outgoing chunk.
     */
    private static final int DEFAULT_ALERT_TYPE = 1;
    static long lastTimestamp;
    /**
     * Replaced on every login by syncUserDatabase and set to null by clearSession. Some methods,
     * such as countBookWords, getLatestArticle, refreshWordsHistory and createSyncTriggers, return
     * early when it is null. The rest dereference it directly.
     */
    public DaoSession daoSession;//数据库引用
    /**
     * Static, but assigned only in the private constructor, so it stays null until getInstance has
     * been called once. The constructor turns off FAIL_ON_UNKNOWN_PROPERTIES, so server maps that
     * carry extra keys still bind to the local models.
     */
    public static ObjectMapper jsonMapper;
    // jsonMapper under the name the calendar reads; set together with it in the constructor
    public static ObjectMapper objectMapper;
    private long syncStamp;

    /**
     * Created in syncUserDatabase around the new daoSession, so it is null before the first login,
     * and emptied by clearSession. Each key is the helper's name followed by its arguments; for
     * example, getBookMapsInOrder for book b1 uses "getBookMapsInOrderb1".
     */
    private ObjectCache cache;
    private boolean stateFlag = false;
    int primaryIndex = 1;
    int secondaryIndex = 1;

    /**
     * Preference key read by isOutlineGraphicsMode. setOutlineMode writes the same key as a string
     * literal, so the two must stay identical.
     */
    private static final String OUTLINE_GRAPHICS_MODE = "outline_graphics_mode";

    /**
     * Called by applyRemoteRecord after a conflict between edits from different devices on an
     * article. The first argument is the uuid now held by the server's version; the second is the
     * fresh uuid given to the copy of the local edit. The copy's uuid is inserted right after the
     * original's, either in the book's article_order or in each volume's articles_order that
     * contains the original, so the copy appears next to it. Nothing happens when the copy cannot
     * be found.
     */
    private void resolveArticleConflict(String localUuid, String cloudUuid) {
        articles resolvedArticle;
        articles localArticle;
        // Going by the lookups, localArticle is the copy of the local edit, found by the second
        // argument. resolvedArticle is the server's version, just inserted under the original
        // uuid.
        localArticle = (articles) findItemByUuid(cloudUuid);
        resolvedArticle = (articles) findItemByUuid(localUuid);

        String bookUuid = resolvedArticle.getBook_uuid();
        if (localArticle != null) {
            // A book without volumes keeps one comma-separated order in
            // book_details.article_order. A book with at least one undeleted volume keeps a
            // separate articles_order in each volume, so the rewrite must target one or the other.
            if (!hasBookVolumes(bookUuid)) {
                // 从数据库获取 book_detail 对象
                book_details bookDetail = (book_details) DataSyncManager.getInstance()
                        .findItemByUuid(bookUuid);
                String articleOrder = bookDetail.getArticle_order();
                String replaceFrom = resolvedArticle.getUuid();
                String replaceTo = resolvedArticle.getUuid() + ","
                        + localArticle.getUuid();
                // String.replace rewrites every occurrence. With order "a,b,c", original uuid b
                // and copy x, the result is "a,b,x,c".
                String replacedOrder = articleOrder.replace(replaceFrom, replaceTo);
                bookDetail.setArticle_order(replacedOrder);
                // Marks the book row dirty without starting a sync, because this runs inside a
                // pass that is already pulling. sendModifiedChunks queries dirty rows later in the
                // same pass, so the new order is sent then.
                updateDirtyModel(bookDetail, false);
            } else {
                // Uses the same filter and ordering as getBookVolumesByBookUUID, but queries
                // directly, so the result neither comes from nor goes into the cache.
                List<book_volumes> bookVolumeList = DataSyncManager.getInstance().daoSession
                        .getBook_volumesDao().queryBuilder()
                        .where(book_volumesDao.Properties.Is_delete.eq(0))
                        .where(book_volumesDao.Properties.Book_uuid.eq(bookUuid))
                        .orderAsc(book_volumesDao.Properties.Volume_index)
                        .orderAsc(book_volumesDao.Properties.Created_at)
                        .build().list();
                for (int i = 0; i < bookVolumeList.size(); i++) {
                    // A volume with an empty order is skipped, and later volumes are still
                    // checked.
                    if (TextUtils.isEmpty(bookVolumeList.get(i).getArticles_order())) {
                        continue;
                    }
                    String articlesOrder = bookVolumeList.get(i).getArticles_order();
                    // Only volumes whose order contains the original uuid are rewritten. Several
                    // volumes can match, and each match is saved dirty separately.
                    int numCandidate = TOOLS.appearNumber(articlesOrder,
                            localUuid);
                    if (numCandidate > 0) {
                        String replaceFrom = resolvedArticle.getUuid();
                        String replaceTo = resolvedArticle.getUuid() + ","
                                + localArticle.getUuid();
                        String replacedOrder = articlesOrder.replace(replaceFrom,
                                replaceTo);
                        bookVolumeList.get(i).setArticles_order(replacedOrder);
                        updateDirtyModel(bookVolumeList.get(i), false);
                    }
                }
            }

            // The title is shortened by TOOLS.strShowLimit with a limit of 10 and the marker "..".
            // The toast uses MSG_TYPE_CONFLICT, so it shows as a plain toast.
            String msg = "编辑冲突:"
                    + TOOLS.strShowLimit(resolvedArticle.getTitle(), 10, "..");
            showToast(msg, MSG_TYPE_CONFLICT);
        }
    }

    /**
     * Writes one role node and then, recursively, its subtree under path. Each node gets a text
     * file with its title and brief, using a placeholder when the brief is empty. When
     * Activity_outline has a preview bitmap for the node, a jpg with the same name is written too.
     * Both names start with the node level and ┊, and the title is cleaned by
     * TOOLS.covertFileNameString and limited to 50. Children go into a sibling folder named with
     * that prefix, the file name and →. A level-0 role titled Ember gives 0┊Ember.txt, and its
     * children go into 0┊Ember→/.
     */
    public static void exportRoleTree(TreeNode root, String path) {
        roles role = (roles) root.getValue();
        String str = role.getTitle();
        String fileName = TOOLS
                .strShowLimit(
                        TOOLS.covertFileNameString(((roles) root.getValue())
                                .getTitle()),
                        50, "");
        String prefix = root.getLevel() + "┊";
        TOOLS.saveStringToTxT(str
                + "\n\n●———简介——————————————\n\n"
                + (TextUtils.isEmpty(role.getBrief()) ? "无" : role
                .getBrief()), path + "/" + prefix + fileName + ".txt");

        Bitmap previewBitmap = Activity_outline.loadPreviewBitmap(role.getUuid());
        if (previewBitmap != null) {
            TOOLS.saveBitmapToPath(previewBitmap, path + "/" + prefix + fileName + ".jpg");
        }
        if (root.hasChildren()) {
            for (TreeNode node : root.getChildren()) {
                // Recomputed for each child but always the same folder. File.mkdir creates only
                // this last level, which works because the caller has already created path.
                String childPath = path + "/" + root.getLevel() + "┊" + fileName + "→";
                File file = new File(childPath);
                if (!file.isDirectory()) {
                    file.mkdir();
                }
                exportRoleTree(node, childPath);
            }
        }

    }

    /**
     * 清除 draft表中的parent_list
     *
     * @param draftUuid
     */

    private void clearDraftParents(String draftUuid) {
        // Runs on the copy that applyRemoteRecord makes of a locally edited draft. Emptying
        // parent_list and parent_list_data unlinks the copy from every parent, and the dirty mark
        // makes the next send upload the cleared fields. An unknown uuid is ignored.
        Object draftObj = findItemByUuid(draftUuid);
        if (draftObj == null) {
            return;
        }

        book_drafts draft = (book_drafts) draftObj;
        draft.setParent_list("");
        draft.setParent_list_data("");
        updateDirtyModel(draft, false);
    }

    private void saveUserInfo(String userData) {
        // Stores the raw user JSON under "userInfo". getUserInfoJson reads the same key back, and
        // clearAllData removes it.
        SPUtils.put(context, "userInfo", userData);
    }

    /**
     * 将富文本文档中的 media:// 图片标记为冲突图片
     *
     * @param draftRtUuid
     */
    private void markRichTextMediaConflict(String draftRtUuid) {
        book_draft_rts draftRt = (book_draft_rts) findItemByUuid(draftRtUuid);
        if (draftRt != null && !TextUtils.isEmpty(draftRt.getJson_data())) {
            try {
                JSONObject json = new JSONObject(draftRt.getJson_data());
                JSONArray ops = json.optJSONArray("ops");
                if (ops == null) {
                    return;
                }
                Set<String> mediaIds = new HashSet<>();
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject op = ops.optJSONObject(i);
                    JSONObject insert;
                    if (op == null) {
                        insert = null;
                    } else {
                        insert = op.optJSONObject("insert");
                    }
                    if (insert != null) {
                        String image = insert.optString("image", "");
                        if (image.startsWith("media://")) {
                            String mediaId = image.substring(8);
                            if (!TextUtils.isEmpty(mediaId)) {
                                insert.put("image", "conflict-media://" + mediaId);
                                mediaIds.add(mediaId);
                            }
                        }
                    }
                }
                if (mediaIds.isEmpty()) {
                    return;
                }
                removeKeys(json.optJSONObject("media_map"), mediaIds);
                removeKeys(json.optJSONObject("media_meta"), mediaIds);
                String jsonStr = json.toString();
                draftRt.setJson_data(jsonStr);
                // The size is the UTF-8 byte length of the new JSON, not its character count; a
                // CJK character counts as three bytes.
                draftRt.setTotal_size_bytes(jsonStr.getBytes(StandardCharsets.UTF_8).length);
                updateDirtyModel(draftRt, false);
            } catch (JSONException e) {
                Log.e("hantu", "处理富文本文档冲突图片失败", e);
            }
        }
    }

    /**
     * Sends at most one dirty row per request and calls itself again after each acknowledged
     * reply, so each round re-reads the Is_dirty=1 rows from the database. Rows that the previous
     * reply cleared or replaced drop out on the next query. When no row qualifies, onSyncSucceeded
     * ends the pass. A server rejection or a transport error ends it through finishSync.
     */
    private void sendModifiedChunks() {
        List<book_details> modifiedBookDetails;
        List<articles> modifiedArticles;
        List<roles> modifiedRoles;
        List<?> modifiedInspirations;
        List<book_maps> modifiedBookMaps;
        List<book_volumes> modifiedBookVolumes;
        List<book_drafts> modifiedBookDrafts;
        List<book_draft_rts> modifiedBookDraftRts;

        // word_histories is not queried here, so this method never sends a dirty word-history row.
        modifiedBookDetails = daoSession.getBook_detailsDao().queryBuilder()
                .where(book_detailsDao.Properties.Is_dirty.eq(1)).build().list();
        modifiedArticles = daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Is_dirty.eq(1)).build().list();
        modifiedRoles = daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Is_dirty.eq(1)).build().list();
        modifiedInspirations = daoSession.getInspirationsDao()
                .queryBuilder().where(inspirationsDao.Properties.Is_dirty.eq(1)).build().list();
        modifiedBookVolumes = daoSession.getBook_volumesDao()
                .queryBuilder().where(book_volumesDao.Properties.Is_dirty.eq(1)).build().list();
        modifiedBookMaps = daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Is_dirty.eq(1)).build().list();
        modifiedBookDrafts = daoSession.getBook_draftsDao()
                .queryBuilder()
                .where(book_draftsDao.Properties.Is_dirty.eq(1))
                .build().list();
        modifiedBookDraftRts = daoSession.getBook_draft_rtsDao()
                .queryBuilder()
                .where(book_draft_rtsDao.Properties.Is_dirty.eq(1)).build().list();

        // 把改动过的数据都加进来 ，发送的是带chunkType的字典，
        // 使服务器能准确寻找到其实体类；
        List<Map<String, Object>> modifiedChunks = new ArrayList<>();
        try {
            for (int i = 0; i < modifiedArticles.size(); i++) {
                Map<String, Object> map1 = new HashMap<>();
                map1.put("chunkType", "article");
                map1.put("chunkDate", modifiedArticles.get(i));
                modifiedChunks.add(map1);
            }
            for (int i = 0; i < modifiedRoles.size(); i++) {
                Map<String, Object> map2 = new HashMap<>();
                map2.put("chunkType", "role");
                map2.put("chunkDate", modifiedRoles.get(i));
                modifiedChunks.add(map2);
            }
            for (int i = 0; i < modifiedInspirations.size(); i++) {
                Map<String, Object> map3 = new HashMap<>();
                map3.put("chunkType", "inspiration");
                map3.put("chunkDate", modifiedInspirations.get(i));
                modifiedChunks.add(map3);
            }

            for (int i = 0; i < modifiedBookVolumes.size(); i++) {
                Map<String, Object> map4 = new HashMap<>();
                map4.put("chunkType", "bookVolume");
                map4.put("chunkDate", modifiedBookVolumes.get(i));
                modifiedChunks.add(map4);
            }

            for (int i = 0; i < modifiedBookMaps.size(); i++) {
                Map<String, Object> map5 = new HashMap<>();
                map5.put("chunkType", "bookMap");
                map5.put("chunkDate", modifiedBookMaps.get(i));
                modifiedChunks.add(map5);
            }

            for (int i = 0; i < modifiedBookDrafts.size(); i++) {
                Map<String, Object> map6 = new HashMap<>();
                map6.put("chunkType", "bookDraft");
                map6.put("chunkDate", modifiedBookDrafts.get(i));
                modifiedChunks.add(map6);
            }
            for (int i = 0; i < modifiedBookDraftRts.size(); i++) {
                Map<String, Object> map7 = new HashMap<>();
                map7.put("chunkType", "bookDraftRt");
                map7.put("chunkDate", modifiedBookDraftRts.get(i));
                modifiedChunks.add(map7);
            }

            // 根据修改时间进行排序，先修改的排前面
            Collections.sort(modifiedChunks, new Comparator<Object>() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    Map<String, Object> map0 = (Map<String, Object>) arg0;
                    Map<String, Object> map1 = (Map<String, Object>) arg1;

                    // Sorting is by modify_at ascending, so the oldest edit goes first. Every
                    // dirty row needs a non-null modify_at, because Long.compareTo would throw on
                    // null; updateDirtyModel always sets it.
                    Long createAt0 = ((basicModel) map0.get("chunkDate")).getModify_at();
                    Long createAt1 = ((basicModel) map1.get("chunkDate")).getModify_at();
                    return createAt0.compareTo(createAt1);
                }
            });

            // book_detail 必须放在后面！！！这样才能实现限制发送条数
            for (int i = 0; i < modifiedBookDetails.size(); i++) {
                // Book rows are appended after the sort, and the loop below stops after one chunk.
                // As a result, book details go out only once no sendable row of the other tables
                // is left.
                Map<String, Object> map0 = new HashMap<>();
                map0.put("chunkType", "bookDetail");
                map0.put("chunkDate", modifiedBookDetails.get(i));
                modifiedChunks.add(map0);
            }

            List<Map<String, Object>> sendChunks = new ArrayList<>();

            for (int i = 0; i < modifiedChunks.size(); i++) {
                Object samplaModel = ((Map<String, Object>) modifiedChunks.get(i)).get("chunkDate");

                // The signature input is the uuid written twice and cut to 47 characters; a
                // 36-character uuid gives the uuid plus its own first 11 characters. A uuid
                // shorter than 24 characters leaves fewer than 47, and substring throws.
                String chunkSign = (((basicModel) samplaModel).getUuid()
                        + ((basicModel) samplaModel).getUuid());
                chunkSign = TOOLS.getSign(chunkSign.substring(0, 47));
                ((Map<String, Object>) modifiedChunks.get(i)).put(
                        "chunkSign", chunkSign);

                String title = ((basicModel) samplaModel).getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = "无title内容…";
                }

                // USN 为 0 的是新建，其余的是更新
                if (((basicModel) samplaModel).getUSN() == 0) {
                    ((Map<String, Object>) modifiedChunks.get(i)).put(
                            "action", "create");
                    Log.d("hantu", " ------✅新建【" + TOOLS.getModelCNName(((basicModel) samplaModel),
                            DataSyncManager.DEFAULT_ALERT_TYPE) + "】：" + title);
                } else {
                    ((Map<String, Object>) modifiedChunks.get(i)).put(
                            "action", "update");

                    if (((basicModel) samplaModel).getIs_delete() == 1) {
                        Log.d("hantu", " ------❌软删【" + TOOLS.getModelCNName(((basicModel) samplaModel),
                                DataSyncManager.DEFAULT_ALERT_TYPE) + "】：" + title);
                        // The full entity is still held in samplaModel, so the checks below keep
                        // reading its is_delete and title. The request itself carries only the
                        // reduced map.
                        Map<String, Object> map2 = new HashMap<>();
                        // 软删的只发送uuid、is_delete、editDevice这三个数据
                        map2.put("uuid", ((basicModel) samplaModel).getUuid());
                        map2.put("is_delete", ((basicModel) samplaModel)
                                .getIs_delete());
                        map2.put("editDevice", ((basicModel) samplaModel)
                                .getEditDevice());

                        // 用精简后的Map替换chunkDate
                        (((Map) modifiedChunks.get(i))).put("chunkDate", map2);
                    } else {
                        Log.d("hantu", " ------🔵修改【" + TOOLS.getModelCNName(((basicModel) samplaModel),
                                DataSyncManager.DEFAULT_ALERT_TYPE) + "】：" + title);
                    }
                }

                if (((Map) modifiedChunks.get(i)).get("chunkType").equals(
                        "bookMap")
                        && ((basicModel) samplaModel).getIs_delete() != 1) {
                    // Compression is applied to the entity object that goes into the request, and
                    // no update call follows, so the stored base64Str stays uncompressed. Deleted
                    // maps are skipped, because their chunk no longer carries the entity.
                    String zipResult = TOOLS.zipBase64Str(((book_maps) samplaModel).getBase64Str());
                    ((book_maps) samplaModel).setBase64Str(zipResult);
                }


                if (((Map) modifiedChunks.get(i)).get("chunkType").equals(
                        "bookDraft")
                        && ((basicModel) samplaModel).getIs_delete() != 1) {

                    // A draft over the limit is skipped with a toast and stays dirty. The loop
                    // moves on to the next chunk, and later passes skip the draft again until it
                    // is smaller.
                    boolean goDelete = isTooLarge(((book_drafts) samplaModel).getStroke_data(), title);
                    if (goDelete == true) {
                        continue;
                    }

                    // Stroke data and other data are both compressed with
                    // DrawGeometry.zipToBase64. applyRemoteRecord reverses this with
                    // unzipFromBase64 when the server returns drafts.
                    String block_jsonStr = DrawGeometry.zipToBase64(((book_drafts) samplaModel).getStroke_data());
                    ((book_drafts) samplaModel).setStroke_data(block_jsonStr);

                    String other_jsonStr = DrawGeometry.zipToBase64(((book_drafts) samplaModel).getOther_data());
                    ((book_drafts) samplaModel).setOther_data(other_jsonStr);
                }

                // book_draft_rts 的json_data 提交的时候进行压缩
                if (((Map) modifiedChunks.get(i)).get("chunkType").equals(
                        "bookDraftRt")
                        && ((basicModel) samplaModel).getIs_delete() != 1) {

                    boolean goDelete = isRejected(((book_draft_rts) samplaModel).getJson_data(), title);
                    if (goDelete == true) {
                        continue;
                    }

                    // json_data goes out compressed, and applyRemoteRecord unzips it on the way
                    // back. As with maps, only the object in the request is changed.
                    String zipResult = DrawGeometry.zipToBase64(((book_draft_rts) samplaModel).getJson_data());
                    ((book_draft_rts) samplaModel).setJson_data(zipResult);
                }
                sendChunks.add(modifiedChunks.get(i));
                // Stops after the first chunk that passes the checks, so each request holds one
                // row. The success handler calls sendModifiedChunks again for the next one.
                if (sendChunks.size() >= 1) {
                    break;
                }
            }

            // An empty sendChunks means every dirty row was skipped or none existed; this counts
            // as a finished, successful pass.
            if (sendChunks.size() > 0) {
                Map<String, Object> data = new HashMap<>();
                data.put("modifyChunkArr", sendChunks);
                String modifiedArticlesJSON = jsonMapper
                        .writeValueAsString(data);
                RequestBody requestBody = RequestBody.create(
                        modifiedArticlesJSON,
                        MediaType.parse("application/json;charset=UTF-8"));
                RetrofitClient.getApi()
                        .sendModify(requestBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(
                                AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<JsonElement>() {

                            @Override
                            protected void handleSuccess(ApiResponse<JsonElement> body) {

                                String returnedArrayStr = body.getData().toString();
                                Map<String, List<Object>> arrData = new HashMap<>();
                                List<Object> map2;
                                try {
                                    // The reply's data must be a JSON object whose returnModifyArr
                                    // lists, for each sent row, its uuid, a state of done or
                                    // conflict and, for done, its new USN. An unreadable reply is
                                    // treated as an empty list.
                                    map2 = (ArrayList<Object>) jsonMapper.readValue(returnedArrayStr, Map.class)
                                            .get("returnModifyArr");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    map2 = new ArrayList<>();
                                }

                                // An empty returnModifyArr, which includes a response that failed
                                // to parse, ends the sync here through finishSync. Neither
                                // sendModifiedChunks nor onSyncSucceeded is called.
                                if (map2.size() > 0) {
                                    for (int i = 0; i < map2.size(); i++) {

                                        // The row is loaded fresh from the database, so the update
                                        // below writes the stored content, not the compressed or
                                        // reduced copy that was sent.
                                        String modifyUuid = ((Map) map2.get(i)).get("uuid").toString();

                                        Object updataModel = findItemByUuid(modifyUuid);

                                        // On done, the row takes the server's USN and loses its
                                        // dirty mark, and the user's lastUSN is set to that value.
                                        // A soft-deleted row is removed from its local table at
                                        // this point, which completes deleteOrMarkDeleted.
                                        if (((Map) map2.get(i)).get("state").equals("done")) {

                                            long USN = Long.valueOf(((Map) map2.get(i)).get("USN").toString());
                                            ((basicModel) updataModel).setIs_dirty(0L);
                                            ((basicModel) updataModel).setUSN(USN);
                                            updateLastUsn(USN);
                                            if (((basicModel) updataModel).getIs_delete() == 1) {
                                                daoSession.delete(updataModel);
                                            } else {
                                                daoSession.update(updataModel);
                                            }
                                        } else if (((Map) map2.get(i)).get("state").equals("conflict")) {
                                            Object createdModel = null;
                                            // On conflict, the local row is cloned through a JSON
                                            // round trip into a new instance of the same class
                                            // with a fresh uuid. The original is then deleted and
                                            // the clone inserted. The clone keeps the other
                                            // serialised fields of the local row, including its
                                            // dirty mark, so a later round sends it again.
                                            Class clz = updataModel.getClass();
                                            try {
                                                createdModel = clz.newInstance();
                                                TOOLS.jsonForModel(createdModel,
                                                        jsonMapper.writeValueAsString(updataModel));
                                                ((basicModel) createdModel).setUuid(TOOLS.createNewUUID());
                                            } catch (InstantiationException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            } catch (JsonProcessingException e) {
                                                e.printStackTrace();
                                            }
                                            // 同步冲突的，删除的同时将重传一份新的，以免丢数据；
                                            daoSession.delete(updataModel);
                                            daoSession.insert(createdModel);
                                        }
                                    }

                                    // Recursion continues until the server answers with an empty
                                    // returnModifyArr.
                                    sendModifiedChunks();
                                } else {
                                    finishSync();
                                }

                            }

                            @Override
                            public void onError(Throwable t) {
                                // finishSync runs first, so the pass ends even if the diagnosis
                                // below throws. The uuid is read from the entity, or from the
                                // reduced map when the chunk was a soft delete.
                                finishSync();
                                Map<String, Object> sentChunk = sendChunks.get(0);
                                Object sentDate = sentChunk.get("chunkDate");
                                String sentUuid = sentDate instanceof basicModel
                                        ? ((basicModel) sentDate).getUuid()
                                        : String.valueOf(((Map) sentDate).get("uuid"));
                                // checkModelLimits explains the rejection with toasts, gives empty
                                // role titles a placeholder or deletes empty roles, and marks the
                                // row dirty again with a new modify_at.
                                checkModelLimits(sentUuid);
                                String errorMsg = "sendModify 错误: 服务器拒绝此数据 → " + sentChunk.get("chunkType");
                                showToast(errorMsg, TOAST_ERROR);
                                Log.d("hantu", errorMsg);
                            }


                            @Override
                            protected void handleFailure(ApiResponse<JsonElement> errorResult) {

                                // Ends the pass, then shows the server's message as an error
                                // toast. The dirty rows stay dirty and are tried again on the next
                                // startSync.
                                finishSync();
                                try {
                                    // 记录错误
                                    Log.d("hantu", "handFailed 错误: " + errorResult.getMsg());
                                    // 显示用户友好提示
                                    showToast(errorResult.getMsg(), TOAST_ERROR);

                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
            } else {
                onSyncSucceeded();

            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applied to the copy of a locally edited role after a conflict between devices, so the copy
     * carries no head image of its own. The row is saved dirty without starting a sync.
     */
    private void clearRoleHeadImg(String roleUuid) {
        roles role = (roles) findItemByUuid(roleUuid);
        if (role == null) {
            return;
        }

        role.setHead_img("");
        updateDirtyModel(role, false);
    }

    /**
     * Adds every role in roleDatas whose parent_uuid equals parentRole's uuid as a child of root,
     * then recurses into that child. For roles A (root), B (parent A) and C (parent B), it builds
     * A → B at depth 1 → C at depth 2. Every role must have a non-null parent_uuid. Each level
     * scans the whole list, and visited holds the uuids on the current path, so a role met again
     * on that path is skipped.
     */
    private void buildRoleTree(
            TreeNode root,
            List<roles> roleDatas,
            roles parentRole,
            int depth,
            Set<String> visited) {

        // ⚠️ 无限递归保护（防死循环）
        if (depth > 50) {
            // 50 is the cutoff. Nodes below it are simply not added, and the message goes to
            // standard output rather than the Android log.
            System.out.println("⚠️ 递归深度超过50，中断递归，可能存在循环引用");
            return;
        }

        for (roles role : roleDatas) {

            String parentUuid = parentRole.getUuid();

            // 👉 找子节点
            if (role.getParent_uuid().equals(parentUuid)) {

                String currentUuid = role.getUuid();

                // 防止循环引用
                if (visited.contains(currentUuid)) {
                    System.out.println(
                            "⚠️ 检测到循环引用，跳过节点: "
                                    + role.getTitle()
                                    + "，父节点: "
                                    + parentRole.getTitle()
                    );
                    continue;
                }

                // 创建节点
                TreeNode currentNode = new TreeNode(role, depth + 1);
                root.addChild(currentNode);

                // 复制 visited（每条路径独立，避免误判）
                Set<String> newVisited = new HashSet<>(visited);
                newVisited.add(currentUuid);

                // 递归
                buildRoleTree(
                        currentNode,
                        roleDatas,
                        role,
                        depth + 1,
                        newVisited
                );
            }
        }
    }

    public static String EXTRA_KEY = "";
    public static final float DEFAULT_SCALE = 0.8F;


    private void initMaterialDatabase() {
        // Copies the bundled material database once per app version name, recorded in preferences
        // as "materialVersion" plus the version, then attaches it to the user database as aDB. The
        // flag is saved even when the copy throws, so a failed copy is retried only when the
        // version name changes. searchMaterialTags reads the aDB tables through this attachment.
        String version = TOOLS.getAppVersionName(context);
        String tagName = "materialVersion" + version;
        //如果 SP 里 materialVersion 的值未曾保存，则说明本版本从未复制过素材库
        if (getSpValue(tagName, new String()).toString().equals("")) {
            //需要重新复制 material_db_encrypted.sqlite 数据库文件到 应用数据库文件夹内
            try {
                copyMaterialDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveSetting(tagName, tagName);
            Log.d("hantu", "------------ 已升级素材库 materialVersion " + version + " -------");
        }
        try {
            String path = context.getApplicationInfo().dataDir + "/databases/material_db_encrypted.sqlite";
            // The path is bound as a parameter, while the key is written into the SQL text. The
            // key is DB_KEY written twice, the same form syncUserDatabase uses. An attach failure
            // is only logged, and later aDB queries fail.
            daoSession.getDatabase().execSQL("ATTACH DATABASE ? AS aDB KEY '" + DB_KEY + DB_KEY + "'", new String[]{path});
        } catch (Exception E) {
            Log.d("hantu", "ATTACH DATABASE : " + E.getMessage());
        }
    }

    private void checkModelLimits(String uuid) {
        // Called after the server rejects a sent row. Shows one error toast for each limit the row
        // exceeds: titles over 200 characters for books, articles, volumes, maps and drafts, or
        // over 20000 for roles; briefs and article bodies over 20000. A role whose title and brief
        // are both empty is deleted, and one with only a brief gets a placeholder title. Lengths
        // are Java char counts.
        basicModel model = (basicModel) findItemByUuid(uuid);
        if (model == null) {
            showToast("查询不到被拒数据", TOAST_ERROR);
            return;
        }

        String title = model.getTitle();
        String brief = model.getBrief();

        if (TextUtils.isEmpty(title)) title = "";
        if (TextUtils.isEmpty(brief)) brief = "";

        String titleShow = TOOLS.strShowLimit(title, 10, "…");

        // For a role with both fields empty, deleteOrMarkDeleted removes a never-synced row
        // outright. The later empty-title check still runs on the in-memory object, but its
        // condition needs a brief, so it does not fire.
        if (model instanceof roles) {
            if (title.length() > 20000) {
                showToast("设定标题过长┊" + titleShow, TOAST_ERROR);
            }
            if (brief.length() > 20000) {
                showToast("设定简介过长┊" + titleShow, TOAST_ERROR);
            }
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(brief)) {
                showToast("删除无效数据", MSG_TYPE_CONFLICT);
                deleteOrMarkDeleted(model, false);
            }
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(brief)) {
                model.setTitle("暂无标题…");
                showToast("修复设定里的空标题", MSG_TYPE_CONFLICT);
                updateDirtyModel(model, false);
            }
        } else if (model instanceof book_details) {
            if (title.length() > 200) {
                showToast("书籍标题过长┊" + titleShow, TOAST_ERROR);
            }
            if (brief.length() > 20000) {
                showToast("书籍简介过长┊" + titleShow, TOAST_ERROR);
            }
        } else if (model instanceof articles) {
            // An article's getBody must be non-null, because it is read without an empty check.
            if (((articles) model).getBody().length() > 20000) {
                showToast("文章正文过长┊" + titleShow, TOAST_ERROR);
            }
            if (title.length() > 200) {
                showToast("文章标题过长┊" + titleShow, TOAST_ERROR);
            }
            if (brief.length() > 20000) {
                showToast("文章简介过长┊" + titleShow, TOAST_ERROR);
            }
        } else if (model instanceof book_volumes) {
            if (title.length() > 200) {
                showToast("分卷标题过长┊" + titleShow, TOAST_ERROR);
            }
            if (brief.length() > 20000) {
                showToast("分卷简介过长┊" + titleShow, TOAST_ERROR);
            }
        } else if (model instanceof inspirations) {
            if (brief.length() > 20000) {
                showToast("灵感简介过长┊" + titleShow, TOAST_ERROR);
            }
        } else if (model instanceof book_maps) {
            if (title.length() > 200) {
                showToast("地图标题过长┊" + titleShow, TOAST_ERROR);
            }
            if (brief.length() > 20000) {
                showToast("地图简介过长┊" + titleShow, TOAST_ERROR);
            }
        } else if (model instanceof book_drafts) {
            // Drafts and rich-text documents get a generic rejection toast when the title is
            // within limits, since the title is their only checked field.
            if (title.length() > 200) {
                showToast("手稿标题过长┊" + titleShow, TOAST_ERROR);
            } else {
                showToast("服务器拒绝→" + titleShow, TOAST_ERROR);
            }
        } else if (model instanceof book_draft_rts) {
            if (title.length() > 200) {
                showToast("文档标题过长┊" + titleShow, TOAST_ERROR);
            } else {
                showToast("服务器拒绝→" + titleShow, TOAST_ERROR);
            }
        }
        // Read again because the branches above may have deleted or saved the row; findItemByUuid
        // clears the session first, so the result matches the database. A surviving row is marked
        // dirty again. This refreshes its modify_at and moves it behind the other dirty rows in
        // the next send order.
        model = (basicModel) findItemByUuid(uuid);
        if (model != null) {
            updateDirtyModel(model, false);
        }
    }

    private boolean isTooLarge(String text, String tipTitle) {
        // Measures text.length() in chars and divides by 1024×1024. 11,000,000 chars gives about
        // 10.49 and is rejected; exactly 10,485,760 gives 10.0 and passes, because the test is
        // strictly greater. Empty or null text always passes.
        if (TextUtils.isEmpty(text)) return false;
        if (text.length() / (1024.0d * 1024.0d) > 10) {
            showToast(TOOLS.strShowLimit(tipTitle, 5, "…") + "超系统限制 10MB ,请减小", TOAST_ERROR);
            return true;
        }
        return false;
    }

    private boolean isRejected(String rejected, String uuid) {
        return false;
    }

    private void onSyncSucceeded() {
        // On a user's first sync, clears isFirstSync and raises lastUSN to lastId (the maxUSN read
        // by checkSyncState) if the pulls left it lower. Later syncs only log. In both cases
        // finishSync ends the pass.
        if (isFirstSync()) {
            Log.d("hantu", "-------- isFirstSync 第一次同步 完成 --------");
            users loginUser = getLoginUser();
            loginUser.setIsFirstSync(0L);
            if (loginUser.getLastUSN() < lastId) {
                loginUser.setLastUSN(lastId);
            }
            daoSession.update(loginUser);
        }
        Log.d("hantu", "◀◀◀◀◀◀同步成功,当前USN为: " + getLocalLastUsn());
        finishSync();
    }

    private boolean isFirstSync() {
        // Requires a users row; getLoginUser returns null until syncUserDatabase has inserted one.
        return getLoginUser().getIsFirstSync() == 1;
    }

    /** 复制素材库数据库文件到 套件数据库文件夹内 */
    private void copyMaterialDatabase() throws IOException {
        // Streams the asset into the app's databases folder in 1 KB blocks. FileOutputStream
        // truncates any earlier copy, and mkdirs creates the folder on a fresh install.
        InputStream myInput;
        OutputStream myOutput;
        myInput = context.getAssets().open("material_db_encrypted.sqlite");

        File file = context.getDatabasePath("material_db_encrypted.sqlite");
        file.getParentFile().mkdirs();

        myOutput = new FileOutputStream(file);
        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream, which ends the loop. It returns 0 only for a
        // zero-length buffer, which cannot occur here.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
        Log.d("hantu", "------------ 已复制 material 素材库到databases文件夹 ------------");
    }

    private void restoreFromMap(Map userDataMap) {
        // Runs on the background thread that refreshWordsHistory starts. The map must hold the
        // four lists under the keys uploadWordHistory reads.
        uploadWordHistory(userDataMap);
    }

    /** 重新创建数据库同步的触发器 */
    private void createSyncTriggers() {
        // Recreates the db_info table on every login, so last_update_flag restarts at 0. It then
        // creates an AFTER trigger for each of three operations on nine tables, 27 in all. Each
        // trigger inserts row ID 1 if it is missing and adds 1 to last_update_flag, so three
        // article updates followed by one role insert leave the flag at 4. Each trigger is dropped
        // by name before it is created, so repeated calls do not fail.
        if (daoSession == null) return;
        String table;
        /** 初始化 数据库表的触发器 ,以记录需要同步的表 */
        daoSession.getDatabase().execSQL("drop table if exists db_info;");
        daoSession.getDatabase().execSQL("CREATE TABLE db_info(ID INT PRIMARY KEY NOT NULL,last_update_flag INT NOT NULL DEFAULT 0);");
        String[] ops = new String[]{"update", "insert", "delete"};
        List<String> arr = Arrays.asList(new String[]{"articles", "roles", "inspirations", "book_details", "book_volumes", "book_maps", "word_histories", "book_drafts", "book_draft_rts"});
        for (String tableName : arr) {
            table = tableName;
            for (String op : ops) {
                String triggerName = "db_info_trigger_" + op + "_" + table;
                daoSession.getDatabase().execSQL("drop TRIGGER if exists " + triggerName + ";");
                daoSession.getDatabase().execSQL("CREATE TRIGGER " + triggerName + " AFTER " + op + " ON " + table + " FOR EACH ROW BEGIN INSERT OR IGNORE  INTO db_info (ID,last_update_flag) VALUES(1, 0);update db_info set last_update_flag=last_update_flag+1 where ID=1;END; ");
            }
        }
    }

    /** 应用 远程服务器上 传过来的一条数据 */
    private void applyRemoteRecord(Map resonseRecord, String type) {
        // Merges one pulled record into the local tables. A fresh entity of the chunk type is
        // filled from the record, with compressed fields unzipped first, and matched by uuid. If
        // absent locally, it is inserted unless deleted. If present and clean, it overwrites or
        // deletes the local row; if present and dirty, the conflict rules below decide. Unknown
        // chunk types are ignored. For maps and drafts, is_delete must arrive as an integer,
        // because it is cast to int.
        TOOLS.nullToStringValue(resonseRecord);
        // Only a first sync shows a toast, and only for records that carry a title; later syncs
        // apply records without one.
        if (isFirstSync() && resonseRecord.containsKey("title")) {
            if (TOOLS.isNullOrEmpty(toast)) {
                toast = Boast.makeText(context, "正在下载 " + resonseRecord.get("title").toString(), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                toast.cancel();
                toast = Boast.makeText(context, "正在下载 " + resonseRecord.get("title").toString(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        basicModel thisModel = null;
        if (type.equals("bookDetail")) {
            thisModel = book_details.initNewBookDetail();
        }
        if (type.equals("article")) {
            thisModel = articles.initWithBook_uuid("");
        }
        if (type.equals("role")) {
            thisModel = roles.initWithBook_uuid("", "");
        }
        if (type.equals("inspiration")) {
            thisModel = inspirations.initWithBook_uuid("");
        }
        if (type.equals("bookVolume")) {
            thisModel = book_volumes.initWithBook_uuid("");
        }
        if (type.equals("bookMap")) {
            thisModel = book_maps.initWithBook_uuid("");
            // Only records not marked deleted are unzipped. This matches sendModifiedChunks, which
            // compresses only live rows.
            if ((int) resonseRecord.get("is_delete") != 1) {
                String str = (String) resonseRecord.get("base64Str");
                String base64Str = TOOLS.unzipBase64Str(str);
                resonseRecord.put("base64Str", base64Str);
            }
        }
        if (type.equals("wordHistory")) {
            thisModel = word_histories.initNew();
        }
        if (type.equals("bookDraft")) {
            thisModel = book_drafts.initWithBook_uuid("");
            if ((int) resonseRecord.get("is_delete") != 1) {
                String str = (String) resonseRecord.get("stroke_data");
                String stroke_data = com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry.unzipFromBase64(str);
                String str2 = (String) resonseRecord.get("other_data");
                String other_data = com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry.unzipFromBase64(str2);

                resonseRecord.put("stroke_data", stroke_data);
                resonseRecord.put("other_data", other_data);
            }
        }
        if (type.equals("bookDraftRt")) {
            thisModel = book_draft_rts.initWithBook_uuid("");
            if ((int) resonseRecord.get("is_delete") != 1) {
                String str = (String) resonseRecord.get("json_data");
                String json_data = com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry.unzipFromBase64(str);
                resonseRecord.put("json_data", json_data);
            }
        }
        if (thisModel == null) return;
        // 使用 响应的数据Map 覆盖掉模型的内容
        try {
            // Server values overwrite the fresh entity's defaults, and is_dirty is forced to 0 so
            // an applied record is not sent back. If serialising fails, the entity keeps its
            // defaults and processing continues.
            TOOLS.jsonForModel(thisModel, jsonMapper.writeValueAsString(resonseRecord));
            thisModel.setIs_dirty(0L);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // findItemByUuid searches every synced table, so the record's uuid decides the match, not
        // its chunk type.
        Object item = findItemByUuid(thisModel.getUuid());

        // 重置设定图片
        if (item instanceof roles && thisModel instanceof roles) {
            if (!TextUtils.isEmpty(((roles) thisModel).getHead_img()) || TextUtils.isEmpty(((roles) item).getHead_img())) {
                if (!TextUtils.isEmpty(((roles) item).getHead_img())) {
                    if (!((roles) thisModel).getHead_img().equals(((roles) item).getHead_img())) {
                        Activity_outline.deletePreviewImage(((roles) item).getUuid());
                    }
                }
            } else {
                Activity_outline.deletePreviewImage(((roles) item).getUuid());
            }
        }

        // No local row: a remote deletion of a row this device never had needs no action, and
        // anything else is inserted as received.
        if (TOOLS.isNullOrEmpty(item)) {
            if (thisModel.getIs_delete() != 1) {
                daoSession.insert(thisModel);
            }
        } else {
            item = (basicModel) item;
            // A clean local row has no unsent edits, so the server's version wins. Deleted rows
            // are removed; other rows have every field overwritten from the fresh entity and are
            // updated in place.
            if (((basicModel) item).getIs_dirty() == 0) {
                if (thisModel.getIs_delete() == 1) {
                    daoSession.delete(item);
                } else {
                    try {
                        TOOLS.jsonForModel(item, jsonMapper.writeValueAsString(thisModel));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    daoSession.update(item);
                }
            } else {
                // 冲突：书籍及分卷不处理
                if (!(type.equals("bookDetail") || type.equals("bookVolume"))) {
                    // Dirty books and volumes skip this block entirely: the local version keeps
                    // its old USN and is sent later in the same pass. For other types, a remote
                    // deletion against a dirty row is also ignored, so the local edit survives.
                    if (thisModel.getIs_delete() != 1) {
                        // 本地数据 为 脏 +  远程数据 没删除
                        if (((basicModel) item).getEditDevice().equals(thisModel.getEditDevice())) {
                            //完全相同 以本地为主
                            Log.d("hantu", "编辑冲突:设备号一致,以本地版本为准");
                            ((basicModel) item).setUSN(thisModel.getUSN());
                            // The same editDevice means this device produced both versions. The
                            // local content is kept and only the server's USN is adopted, so the
                            // next send goes out as an update on top of the latest version.
                            daoSession.update(item);
                        } else {
                            Log.d("hantu", "编辑冲突:设备号不一致,新建本地数据");
                            // Different devices: the local edit is cloned under a new uuid with
                            // is_dirty 1 and USN 0, so it is sent as a create. Its title is marked
                            // with ⏰ and the conflict time. The original row is deleted and
                            // replaced by the server's version under the original uuid, so both
                            // versions survive side by side.
                            Class clazz = item.getClass();
                            Object newBasicModel = null;
                            try {
                                newBasicModel = clazz.newInstance();
                                TOOLS.jsonForModel(newBasicModel, jsonMapper.writeValueAsString(item));
                                ((basicModel) newBasicModel).setUuid(TOOLS.createNewUUID());
                                ((basicModel) newBasicModel).setIs_dirty(1L);
                                ((basicModel) newBasicModel).setUSN(0L);
                                String title = "⏰" + ((basicModel) newBasicModel).getTitle() + "【编辑冲突 " + TOOLS.getNowDateTime() + "】";
                                ((basicModel) newBasicModel).setTitle(title);
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            daoSession.delete(item);
                            daoSession.insert(newBasicModel);
                            daoSession.insert(thisModel);
                            // Type-specific follow-up for the clone. An article is placed next to
                            // the original in the book or volume order; a draft loses its parent
                            // links; a rich-text document releases its media ids; a role drops its
                            // head image.
                            if (type.equals("article")) {
                                resolveArticleConflict(thisModel.getUuid(), ((basicModel) newBasicModel).getUuid());
                            } else if (type.equals("bookDraft")) {
                                clearDraftParents(((basicModel) newBasicModel).getUuid());
                            } else if (type.equals("bookDraftRt")) {
                                markRichTextMediaConflict(((basicModel) newBasicModel).getUuid());
                            } else if (type.equals("role")) {
                                clearRoleHeadImg(((basicModel) newBasicModel).getUuid());
                            }
                        }
                    }
                }
            }
        }
    }


    private void clearSession() {
        // Drops per-user state on logout: lastId, every cached query result and the session's
        // identity scope. cache must already exist, so a previous syncUserDatabase is required.
        // Afterwards, methods that dereference daoSession without a null check throw
        // NullPointerException until the next login.
        lastId = 0L;
        cache.clear();

        if (daoSession != null) {
            daoSession.clear();
            daoSession = null;
        }
    }

    private void handleLoginResponse(String userData) {
        // The shared end of every login path. syncUserDatabase runs first, because every later
        // step that touches the database needs the new session. A device name (device name,
        // underscore, new uuid) is generated only when none is saved yet. The demo-book flag is
        // compared with this user's uuid, so only the account that registered gets the sample
        // book. The flag is cleared right after requestBookUuid is issued, without waiting for its
        // reply.
        try {
            Map map = jsonMapper.readValue(userData, Map.class);
            syncUserDatabase(map);
            String key = context.getResources().getString(R.string.HT_APPSetting_deviceName);
            if (!SPUtils.contains(context, key)) {
                String deviceName = TOOLS.getDeviceName() + "_" + TOOLS.createNewUUID();
                DataSyncManager.getInstance().saveSetting(key, deviceName);
            }
            saveUserInfo(userData);
            // The response must contain token, because toString is called on it directly.
            saveLocalToken(map.get("token").toString());
            if (((String) getSpValue(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), "")).equals(map.get("uuid"))) {
                requestBookUuid();
                saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), "");
            }
            if (map.containsKey("email") && !TOOLS.isNullOrEmpty(map.get("email"))) {
                saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastLoginUserEmail), map.get("email"));
                saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastThirdPartyTag), "");
            } else {
                // Without an email, the text before the first underscore of the uuid is stored as
                // the third-party tag when an underscore exists. "abc_123" stores "abc", while
                // "abc" stores nothing; the saved email is then cleared.
                String[] args = ((String) map.get("uuid")).split("_");
                if (args.length > 1) {
                    saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastThirdPartyTag), args[0]);
                }
                saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastLoginUserEmail), "");
            }
            RxBus.getDefault().post(new MessageEvent(R.string.notify_loginDone, "登录成功"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void requestAuthentication() {
        // The first network step of a sync pass. On success, the users row and the saved user JSON
        // are refreshed from the "user" object, and the pass continues to checkSyncState even if
        // parsing failed. On failure the pass ends, and code 3 also posts notify_logout.
        RetrofitClient.getApi().getAuthenticate("anyThing")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        finishSync();
                        showToast(response.getMsg(), TOAST_ERROR);
                        if (response.getCode() == 3) {
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_logout, ""));
                        }
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        String userData = response.getData().toString();
                        try {
                            Map map = DataSyncManager.jsonMapper.readValue(userData, Map.class);
                            Map<String, Map> userMap = (Map<String, Map>) map.get("user");
                            TOOLS.nullToStringValue(userMap);

                            users item = getLoginUser();

                            String json = new Gson().toJson(userMap);
                            TOOLS.jsonForModel(item, json);
                            // The merged user object is also saved as the user JSON, so
                            // getUserInfoJson stays in step with the database.
                            daoSession.update(item);

                            saveUserInfo(json);

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("hantu", "try getAuthenticate 出错");
                        }
                        checkSyncState();
                    }
                });
    }


    /**
     * Set by startSync and cleared by finishSync. A second startSync while it is true returns at
     * once, so only one pass runs at a time.
     */
    private boolean isSyncing = false;

    /**
     * Holds the server's maxUSN from checkSyncState. onSyncSucceeded uses it to raise the user's
     * lastUSN after a first sync, and clearSession resets it to 0.
     */
    private long lastId;        // 同步ID

    public static final float LARGE_RATIO = 0.87f;
    public static final float SMALL_RATIO = 0.8f;

    private void applyRoleOrder(String sOrderUUID, TreeNode root) {
        // Reorders root's children in place by the comma-separated uuid list, then numbers them
        // from 1 with setSortIndex. Each named uuid is swapped into the next front slot, so
        // children [A,B,C] with order "C" become [C,B,A]. Named children lead, but the rest can
        // change their relative order. Unknown uuids are ignored. Uuids should be distinct,
        // because a repeated one is found again and swapped to a later slot.
        if (!root.hasChildren()) return;
        // 记录本次从 sOrderUUID 开始的 uuid 位置,
        int sorted = 0;

        // 如果没有 sOrder 参数, 跳过这一步, sorted 是默认的0
        if (sOrderUUID != null && !sOrderUUID.equals("")) {
            // 用","把多个uuid 分解成数组
            String[] orderArr = sOrderUUID.split(",");

            // 遍历这个 排序 uuidArr
            for (int i = 0; i < orderArr.length; i++) {
                String uuid = orderArr[i];

                // 所有 排序的uuidArr , 和根节点的 Child都对位结束了
                if (sorted == root.getChildren().size()) break;

                // 遍历下面的Child节点
                for (int j = 0; j < root.getChildren().size(); j++) {
                    roles child = (roles) ((TreeNode) root.getChildren().get(j)).getValue();

                    // 找到这个 排序uuid 的位置, 并调整它
                    if ( uuid .equals(child.getUuid() ) ) {
                        // 0, 0,1,2,3
                        // 0, 1,2,3, 0
                        Collections.swap(root.getChildren(), sorted, j);
                        sorted++;
                        break;
                    }
                }
            }
        }

        // 更改排序值,用在按排序显示上
        for (int i = 0; i < root.getChildren().size(); i++) {
            ((TreeNode) root.getChildren().get(i)).setSortIndex(i + 1);
        }
    }

    /**
     * 若接口没有传入 filename, 的默认文件名
     *
     * @param head 上传文件的头
     * @return 文件名
     */
    private String parseFileName(MultipartBody.Part head) {
        // Reads the filename parameter from Content-Disposition. Falls back to "upload.jpeg" when
        // the headers, the header or the parameter are missing, or the name is empty. For
        // form-data; name="x"; filename="cover.jpg", it cuts after filename=, stops at the next
        // semicolon, strips the quotes and returns cover.jpg.
        String defaultFileName = "upload.jpeg";
        if (head.headers() == null)
            return defaultFileName;

        String headDesc = head.headers().get("Content-Disposition");
        if (TextUtils.isEmpty(headDesc))
            return defaultFileName;  // 未定义Content-Disposition, 返回默认名

        // 查找 filename=的 下标
        int startFileName = headDesc.indexOf("filename=");

        // 不包含 filename的下标
        if (startFileName < 0) {
            return defaultFileName;
        } else {
            // 是文件，取出名字来 - 先切出后面一段, 再切出", 前面的值. 再去掉 "
            startFileName += 9;
            // The 9 characters skipped just above are the length of "filename=".
            String tempFileName = headDesc.substring(startFileName).trim(); // 去掉开始的 filename=
            int endFrom = tempFileName.indexOf(";");
            if (endFrom >= 0) tempFileName = tempFileName.substring(0, endFrom).trim();

            // 若有双引号 ,去掉双引号
            if (tempFileName.startsWith("\"") && tempFileName.endsWith("\"") && tempFileName.length() > 1) {
                tempFileName = tempFileName.substring(1, tempFileName.length() - 1);
            }

            // 带后缀的 文件名
            if (!TextUtils.isEmpty(tempFileName)) {
                return tempFileName;
            } else {
                // 未定义名? 随便定义一个
                return defaultFileName;
            }
        }
    }

    private void pullChunks(final long lastUSN, final long maxUSN) {
        // Asks for up to five records after lastUSN, applies them in the order received and sets
        // the user's lastUSN to each record's USN, then asks again from the new value. With a
        // local lastUSN of 10 and a reply holding USNs 11 to 15, the next request starts at 15. An
        // empty or unreadable reply ends pulling and hands over to sendModifiedChunks; a server
        // failure ends the pass.
        Gson gson = new Gson();
        HashMap data = new HashMap();
        data.put("lastUSN", lastUSN + "");
        data.put("limit", "5");  // 每次拉取5个
        // The isFirstSync flag is sent with every batch of the first sync, not just the first
        // request.
        if (isFirstSync()) data.put("isFirstSync", "1");
        String dateString = gson.toJson(data);
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), dateString);

        // 一次只拉5个版本过来--> 处理 --> 再拉下一批5个版本
        RetrofitClient.getApi().pullData(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> result) {
                        String resText = result.getData().toString();

                        List<Map> chunksList = null;
                        try {
                            chunksList = jsonMapper.readValue(resText, List.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // An empty reply means the pull has caught up, so the pass moves on to
                        // sending local edits.
                        if (TOOLS.isNullOrEmpty(chunksList) || chunksList.size() <= 0) {
                            // 没拉取到数据 或 数量=0, 停止拉取, 提交修改
                            sendModifiedChunks();

                        } else {
                            // A: 拉取到数据
                            for (int i = 0; i < chunksList.size(); i++) {
                                String ModelType = chunksList.get(i).get("chunkType").toString();
                                Map ModelData = (Map) (chunksList.get(i).get("chunkDate"));

                                // 存最新版本， 拉取的结果大于0, 才用最后1个USN,否则USN是上一次拉取的
                                applyRemoteRecord(ModelData, ModelType);
                                // The int cast needs the USN to arrive as an Integer, which
                                // Jackson produces for whole numbers within int range. A larger
                                // value would come back as a Long and the cast would fail.
                                updateLastUsn((int) ModelData.get("USN"));

                                String ModelName = TOOLS.isNullOrEmpty(ModelData.get("title")) ? "[删除标识 或 没有title]" : ModelData.get("title").toString();
                                String debugInfo = " ------拉取USN:" + ModelData.get("USN").toString() + " 名称: " + ModelName + " ◉ " + ModelType;
                                Log.d("hantu", debugInfo);
                            }

                            // B:   递归 继续拉取下一批数据
                            pullChunks(getLocalLastUsn(), maxUSN);
                        }
                    }


                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> result) {
                        finishSync();
                        Log.e("hantu", "pullDate 错误: " + result.getMsg());
                    }
                });


    }


    public static DataSyncManager getInstance() {
        // The holder class is loaded on the first call. Class initialisation creates the instance
        // exactly once and, through the constructor, assigns jsonMapper and objectMapper.
        return InstanceHolder.instance;
    }

    /**
     * 每条数据的 id递增, 互相比较就知道 版本新旧
     *
     * @return 本地最大USN
     */
    private long getLocalLastUsn() {
        // Reads the users row on every call, so it reflects updateLastUsn immediately. Needs a
        // signed-in user.
        return getLoginUser().getLastUSN();
    }

    private MultipartBody.Part wrapMediaFile(MultipartBody.Part rawMedia) {
        // Rebuilds the caller's part under the form field media_file, keeping its body and the
        // file name parseFileName extracts. A null part or body yields null, which uploadFile
        // treats as a failed upload.
        if (rawMedia == null || rawMedia.body() == null) return null;
        return MultipartBody.Part.createFormData("media_file", parseFileName(rawMedia), rawMedia.body());
    }


    /**
     * 记录当日码字数,提交到服务器
     */
    private void uploadWordHistory(Map<String, List> chunkDateAll) {
        // Totals today's word counts from the four lists gathered by refreshWordsHistory, compares
        // them with the snapshot saved in preferences and posts to the server only when they
        // differ. The snapshot is saved in every case, and outlineMode is set back to 1 so the
        // next refresh can run. finishSync starts a refresh, so a failure here that calls
        // finishSync triggers one more count; that count matches the saved snapshot, so nothing
        // more is posted.
        WordsHistoryItem today = new WordsHistoryItem();

        // 统计 文章的字数
        List<articles> articleList = chunkDateAll.get("findArticles");
        // Each list must be present under its key; refreshWordsHistory always supplies all four.
        for (articles thisChunk : articleList) {
            today.setAt(today.getAt() + TOOLS.countWord(thisChunk.getTitle()));
            today.setAb(today.getAb() + TOOLS.countWord(thisChunk.getBrief()));
            today.setAo(today.getAo() + TOOLS.countWord(thisChunk.getBody()));
        }

        // 统计 片段的字数
        List<inspirations> InspirationsList = chunkDateAll.get("findInspirations");
        for (inspirations thisChunk : InspirationsList) {
            today.setIb(today.getIb() + TOOLS.countWord(thisChunk.getBrief()));
        }

        // 统计 卡片的字数
        List<roles> rolesList = chunkDateAll.get("findRoles");
        for (roles thisChunk : rolesList) {
            today.setRt(today.getRt() + TOOLS.countWord(thisChunk.getTitle()));
            today.setRb(today.getRb() + TOOLS.countWord(thisChunk.getBrief()));
        }

        // 统计 合稿的字数. 这个比较长, 占大头
        List<book_draft_rts> DraftRtsList = chunkDateAll.get("findDraftRts");
        for (book_draft_rts thisChunk : DraftRtsList) {
            today.setDt(today.getDt() + TOOLS.countWord(thisChunk.getTitle()));
            // Rich-text documents contribute their stored words field rather than a fresh count of
            // their text; only their titles are counted here.
            today.setDb(today.getDb() + thisChunk.getWords());  // 合稿 次数统计的字数
        }

        /** 秒个同步互相抵消了, 本次同步数据 跟上次统计是一样, 不需要提交 */
        Boolean needPushWordDiary = false;
        String todayLastString = (String) getSpValue(context.getString(R.string.HT_APPSetting_word_calendar_today_count), "");
        if (!TextUtils.isEmpty(todayLastString)) {
            try {
                WordsHistoryItem todayLast = jsonMapper.readValue(todayLastString, WordsHistoryItem.class);
                // A snapshot that fails to parse leaves needPushWordDiary false, so nothing is
                // posted on that run. The fresh snapshot saved next lets the following comparison
                // work again.
                needPushWordDiary = !todayLast.isSame(today);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            needPushWordDiary = true;
        }

        /** 无论提交成功与否,都给下次缓存成功 */
        try {
            String todayString = jsonMapper.writeValueAsString(today);
            saveSetting(context.getString(R.string.HT_APPSetting_word_calendar_today_count), todayString);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Releases the guard that refreshWordsHistory set. This happens after the snapshot is
        // stored and before any network call, so a slow or failed post does not block the next
        // count.
        outlineMode = 1;

        if (!needPushWordDiary) { return; }

        // 同步完就提交数据, 字数显示在 "设置" 里
        Log.d("hantu", "→→→→→→ 提交了 今日字数 [" + today.totalWords() + "]");

        String todayJSON = null;
        try {   todayJSON = jsonMapper.writeValueAsString(today);   } catch (JsonProcessingException e) { e.printStackTrace();  }
        if (TextUtils.isEmpty(todayJSON)) return;

        RequestBody dataBody = RequestBody.create(todayJSON, MediaType.parse("application/json;charset=UTF-8"));

        RetrofitClient.getApi().handleWordHistory(dataBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> result) {
                        String resText = result.getData().toString();

                        List<Map> chunksList = null;
                        try {   chunksList = jsonMapper.readValue(resText, List.class); } catch (IOException e) { e.printStackTrace(); }
                        if (!TOOLS.isNullOrEmpty(chunksList) && chunksList.size() > 0) {

                            for (int i = 0; i < chunksList.size(); i++) {
                                String ModelType = chunksList.get(i).get("chunkType").toString();
                                Map ModelData = (Map) (chunksList.get(i).get("chunkDate"));

                                applyRemoteRecord(ModelData, ModelType);
                                // A record returned here advances lastUSN only when it is exactly
                                // the next version. With a local value of 20, record 21 sets 21,
                                // while record 23 leaves 20 and the gap is filled by the next
                                // pull.
                                if ( (int) ModelData.get("USN") == getLocalLastUsn() + 1) {
                                    updateLastUsn((int)ModelData.get("USN"));
                                }
                            }
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> result) {
                        finishSync();
                        Log.d("hantu", "handleWordHistory 错误: " + result.getMsg());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike handleFailure, a transport error is only logged and does not call
                        // finishSync.
                        Log.d("hantu", "handleWordHistory 错误: 服务器拒绝此数据");
                    }
                });
    }


    private void repairRoleParents(List<roles> rolesList) {
        // Walks each role's parent chain. If a chain reaches a missing parent, the last role
        // reached becomes its own parent and its title gets a ❓ prefix. If a chain loops back on
        // itself, the role the walk started from gets the same treatment and is saved dirty. For
        // A→B→A, the walk from A meets A again, so A becomes a root titled ❓A and B's chain then
        // ends at A. Only the cycle case is written to the database; missing-parent changes stay
        // on the in-memory entities.
        if (rolesList.isEmpty()) return;

        Map<String, roles> map = new HashMap<>();
        for (roles r : rolesList) {
            map.put(r.getUuid(), r);
        }

        Set<String> visited = new HashSet<>();

        for (roles time : rolesList) {
            // visited holds only the roles a walk started from, so roles reached inside other
            // walks are still walked from themselves later.
            if (visited.contains(time.getUuid())) continue;
            if (time.getUuid().equals(time.getParent_uuid())) continue;

            boolean isCircular = false;
            Set<String> path = new HashSet<>();
            roles current = time;
            while (!current.getUuid().equals(current.getParent_uuid())) {
                if (path.contains(current.getUuid())) {
                    isCircular = true;
                    break;
                }
                path.add(current.getUuid());
                roles parent = map.get(current.getParent_uuid());
                if (parent == null) {
                    // 父节点不存在，设为自身
                    current.setParent_uuid(current.getUuid());
                    if (!current.getTitle().startsWith("\u2753")) {
                        current.setTitle("\u2753" + current.getTitle());
                    }
                    break;
                }
                current = parent;
            }

            if (isCircular) {
                // 自动修复当前节点，使其成为自身的父节点
                time.setParent_uuid(time.getUuid());
                if (!time.getTitle().startsWith("\u2753")) {
                    time.setTitle("\u2753" + time.getTitle());
                }
                DataSyncManager.getInstance().updateDirtyModel(time, false);
            }
            visited.add(time.getUuid());
        }

        // 为所有父节点不存在的角色设置自身为父节点，防止数据问题
        for (roles r : rolesList) {
            // A second sweep catches any role whose parent is still absent from the book after the
            // cycle handling above.
            if (!r.getUuid().equals(r.getParent_uuid()) && map.get(r.getParent_uuid()) == null) {
                r.setParent_uuid(r.getUuid());
                if (!r.getTitle().startsWith("\u2753")) {
                    r.setTitle("\u2753" + r.getTitle());
                }
            }
        }
    }

    private void saveArticleAsTxt(articles article, String fileName) {
        // 先是标题
        StringBuilder articleString = new StringBuilder();
        articleString.append(article.getTitle());

        // 后是简介
        String briefStr = !TextUtils.isEmpty(article.getBrief()) ? article.getBrief() : "无" ;
        articleString.append("\n\n\u25cf\u2014\u2014\u2014\u7ec6\u7eb2\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\n");
        articleString.append(briefStr);

        // 最后是正文
        String bodyStr = !TextUtils.isEmpty(article.getBody()) ? article.getBody() : "无正文";
        articleString.append("\n\n\u25cf\u2014\u2014\u2014\u6b63\u6587\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\n");
        articleString.append(bodyStr);

        TOOLS.saveStringToTxT(articleString.toString(), fileName);
    }

    private void checkSyncState() {

        RetrofitClient.getApi().getSyncState("任意内容")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> state) {
                        lastId = Long.parseLong(TOOLS.getJsonValueByKey("maxUSN", state.getData().toString()));
                        if (lastId == getLocalLastUsn()) {
                            sendModifiedChunks();
                        } else {
                            pullChunks(getLocalLastUsn(), lastId);
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> fail) {
                        finishSync();
                        Log.d("hantu", "getSyncState 错误: " + fail.getMsg());
                    }
                });
    }

    private Object readResolve() {
        // Deserialisation returns the singleton instead of the copy Java would otherwise build, so
        // only one instance exists even when this Serializable class is read back.
        return getInstance();
    }

    /**
     * 批量删除 指定key
     *
     * @param obj
     * @param removeSet
     */
    private void removeKeys(JSONObject obj, Set<String> removeSet) {
        // A null object, null set or empty set leaves the object unchanged.
        if (obj == null || removeSet == null || removeSet.isEmpty()) {
            return;
        }
        for (String key : removeSet) {
            obj.remove(key);
        }
    }

    /**
     * 把删除的 文章/卡片/片段 存成 txt 放到本地回收站目录
     *
     * @param obj 被删除的数据
     */
    private boolean saveToTrash(Object obj) {
        // Keeps a text copy of a deleted article, role or inspiration; any other type returns
        // false without writing. The file name is the title limited to 20 characters and cleaned
        // for the file system, followed by the current time, so repeated deletes of one title
        // differ by that timestamp. Articles add a separator and their body after the brief. The
        // return value is whatever TOOLS.saveStringToTxT reports.
        if (obj == null) return false;
        if (!(obj instanceof articles || obj instanceof roles || obj instanceof inspirations)) return false;

        String localRoot = context.getApplicationInfo().dataDir + context.getString(R.string.str_local_trash_dir) + "/";

        File dir = new File(localRoot);
        // mkdir creates only the last level of this path.
        if (!dir.exists()) dir.mkdir();

        String dateTimeString = TOOLS.getNowDateTimeForCacheTXT();
        String fileNameString = TOOLS.covertFileNameString(TOOLS.strShowLimit(((basicModel) obj).getTitle(), 20, "…"));
        String fullName = localRoot + fileNameString + dateTimeString + ".txt";

        // 是文章的话才显示正文
        StringBuilder contentString = new StringBuilder("");

        // 简介一定有
        if (!TextUtils.isEmpty(((basicModel) obj).getBrief())) {
            contentString.append(((basicModel) obj).getBrief());

        } else {
            contentString.append("无简介…");
        }

        if (obj instanceof articles) {
            contentString.append("\n\n---------------------\n\n");
            if (!TextUtils.isEmpty(((articles) obj).getBody())) {

                contentString.append(((articles) obj).getBody());
            } else {
                contentString.append("无正文…");
            }
            contentString.append("\n\n");

        }
        return TOOLS.saveStringToTxT(contentString.toString(), fullName);
    }


    private void updateLastUsn(long lastUSN) {
        // Sets the value as given, without comparing it to the current one, and writes the users
        // row at once.
        users me = getLoginUser();
        me.setLastUSN(lastUSN);
        daoSession.update(me);
    }

    public void postMessage(int messageId) {
        // Posts an event with a null payload.
        RxBus.getDefault().post(new MessageEvent(messageId, null));
    }

    public void setOutlineMode(boolean isLargeGraphics) {
        saveSetting("outline_graphics_mode", isLargeGraphics);
    }

    public void loadArticleHistory(String articleUuid) {
        // 先查, 要是本地缓存了, 就直接获取就可以了
        articles_backup cached = (articles_backup) daoSession.getArticles_backupDao().queryBuilder()
                .where(articles_backupDao.Properties.Uuid.eq(articleUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(cached)) {
            Log.d("hantu", "读取本地历史");
            RxBus.getDefault().post(new MessageEvent(R.string.notify_articleHistory_BodyOK, cached));

        } else {
            Log.d("hantu", "读取 web 历史");
            RetrofitClient.getApi().getArticleHistoryBody(articleUuid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        protected void handleSuccess(ApiResponse<JsonElement> r) {
                            String remoteText = r.getData().toString();
                            Object webArticle = new Object();
                            try {
                                Map webChunks = jsonMapper.readValue(remoteText, Map.class);
                                webArticle = webChunks.get("articles");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            articles_backup local = articles_backup.initWithEmpty();
                            try {
                                TOOLS.jsonForModel(local, jsonMapper.writeValueAsString(webArticle));
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            daoSession.insert(local);

                            RxBus.getDefault().post(new MessageEvent(R.string.notify_articleHistory_BodyOK, local));
                        }

                        @Override
                        protected void handleFailure(ApiResponse<JsonElement> remote) {

                        }
                    });
        }
    }

    /**
     * 卡片分享管理 -- 批量删除
     *
     * @param rtsList
     */
    public void revokeShares(List rtsList) {

        // Sends the list under uuidArr in one request. Success shows a toast and posts
        // notify_shareBox_delDone; failure posts notify_shareBox_delErr with the response data.
        try {
            Map maps = new HashMap();
            maps.put("uuidArr", rtsList);
            RequestBody body = RequestBody.create(jsonMapper.writeValueAsString(maps), MediaType.parse("application/json;charset=UTF-8"));

            RetrofitClient.getApi().deleteShareBox(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        protected void handleFailure(ApiResponse<JsonElement> result) {
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_shareBox_delErr, result.getData()));
                        }

                        @Override
                        protected void handleSuccess(ApiResponse<JsonElement> result) {
                            showToast("已成功撤回分享", MSG_TYPE_SUCCESS);
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_shareBox_delDone, result.getData()));
                        }
                    });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public static final float RATIO_HIGH = 0.8f;
    public static final float RATIO_MID = 0.54f;
    public static final float RATIO_LOW = 0.18f;
    private long lastClickTime;


    int syncFlag = 1;
    // 为 0 时表示字数统计尚未完成
    int graphicsMode = 1;

    public void showToast(String msg, int type) {
        // Type 0 shows a plain toast, 1 a success toast and 2 an error toast; any other value
        // shows nothing. context must be set.
        if (type == MSG_TYPE_CONFLICT) {
            Toasty.normal(context, msg, Toast.LENGTH_SHORT).show();
        } else if (type == MSG_TYPE_SUCCESS) {
            Toasty.success(context, msg, Toast.LENGTH_SHORT, true).show();
        } else if (type == TOAST_ERROR) {
            Toasty.error(context, msg, Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * 获取文章历史版本列表
     */
    public void loadArticleHistory2(String uuid) {
        // Offline, answers from the article's articles_backup rows with their version, created_at
        // and uuid. Online, asks the server and posts its "articles" list. Both paths post
        // notify_articleHistory_ListOK, so listeners get a list either way. An unreadable reply
        // posts an empty list, and a server failure posts nothing.
        if (!TOOLS.isNetworkAvailable(context)) {
            List<articles_backup> articleHistoryList = daoSession.getArticles_backupDao().queryBuilder()
                    .where(articles_backupDao.Properties.Article_uuid.eq(uuid))
                    .build().list();
            List repList = new ArrayList<>();
            for (int i = 0; i < articleHistoryList.size(); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("version", articleHistoryList.get(i).getVersion());
                map.put("created_at", articleHistoryList.get(i).getCreated_at());
                map.put("uuid", articleHistoryList.get(i).getUuid());
                repList.add(map);
            }

            RxBus.getDefault().post(new MessageEvent(R.string.notify_articleHistory_ListOK, repList));
            return;
        }

        RetrofitClient.getApi().getArticleHistoryList(uuid)
                .subscribeOn(Schedulers.io())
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

                        RxBus.getDefault().post(new MessageEvent(R.string.notify_articleHistory_ListOK, resArr));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {

                    }
                });
    }

    public void loadShareBoxList() {
        // Posts the raw response data under notify_shareBox_listDone. On failure, shows the
        // message and posts notify_shareBox_listErr.
        RetrofitClient.getApi().getShareBox("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_shareBox_listDone, apiResponse.getData()));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        Toasty.error(context, apiResponse.getMsg(), Toast.LENGTH_SHORT, true).show();
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_shareBox_listErr, apiResponse.getData()));
                    }
                });
    }


    public void bindEmail(String address, String pass) {

        // Only a reply with email_verify 0 produces the toast and notify_bindEmailDone; any other
        // value posts nothing on success.
        RetrofitClient.getApi().bindEmail(address, pass)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {

                        try {
                            Map<String, Object> respMap = jsonMapper.readValue(apiResponse.getData().toString(), Map.class);

                            if (Integer.parseInt(respMap.get("email_verify").toString()) == 0) {
                                Toasty.success(context, "已发送验证邮件到您的邮箱，请尽快激活", Toast.LENGTH_LONG, true).show();
                                RxBus.getDefault().post(new MessageEvent(R.string.notify_bindEmailDone, apiResponse.getMsg()));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_bindEmailErr, apiResponse.getMsg()));
                    }
                });
    }

    public void createShareBox(String box_name, final int requestType) {
        // The result goes out under the caller's requestType, so different screens can share this
        // call and tell their replies apart.
        RetrofitClient.getApi().createSharePage(box_name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        Toasty.success(context, "已建于『分享盒子』", Toast.LENGTH_SHORT, true).show();
                        RxBus.getDefault().post(new MessageEvent(requestType, apiResponse.getData()));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        Toasty.error(context, apiResponse.getMsg(), Toast.LENGTH_SHORT, true).show();
                    }
                });
    }

    public void checkIsBookFirstVolume(String uuid) {
        // The body is nested as {"postData":{"book_uuid":uuid}}.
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

        RequestBody requestBody = RequestBody.create(postStr, MediaType.parse("application/json;charset=UTF-8"));


        RetrofitClient.getApi().checkIsBookFirstVolume(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        String jsonData = apiResponse.getData().toString();

                        try {
                            Map<String, Object> respMap = jsonMapper.readValue(jsonData, Map.class);
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_checkIsBookFirstVolume, respMap));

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
        // Recounts a book's body words on a background thread and saves the total only when it
        // changed, posting notify_countBookWordsDone. graphicsMode acts as a busy flag: it is 0
        // while a count runs, so an overlapping call returns. A valid cache entry for the book
        // returns without counting, so counting happens only after that entry expires. Example: a
        // stored 1200 and a counted 1250 saves 1250 dirty and posts 1250.
        final Date timeBeg = new Date(System.currentTimeMillis());
        if (daoSession == null) {
            return;
        }

        if (graphicsMode == 0) {
            Log.d("AppLog", "❌ 不统计书籍字数,上次未完成");
            return;
        }

        // Set before the cache check; every return path below sets it back to 1.
        graphicsMode = 0;

        String cacheString = "countBookWords" + book_uuid;

        if (cache.isCacheValid(cacheString)) {
            List volumesArr = (List) cache.getCached(cacheString);
            Log.d("AppLog", " --缓存-- countBookWords: " + (new Date(System.currentTimeMillis()).getTime() - timeBeg.getTime()) + "ms");
            graphicsMode = 1;
            return;
        }

        final List<articles> articlesArr = getArticleArrInOrder(book_uuid);
        // The article list is cached under this key before counting, and later calls test that
        // key.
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

                // Reset before the null check, so a missing book does not leave the flag at 0.
                graphicsMode = 1;

                if (bookDet == null) {
                    return;
                }

                if (bookDet.getWords() != bookWords) { // 已改变
                    bookDet.setWords(bookWords);
                    updateDirtyModel(bookDet, false);

                    RxBus.getDefault().post(new MessageEvent(R.string.notify_countBookWordsDone, bookWords));
                    Log.d("AppLog", "→→→→→→→→→→→→→→ countBookWords 《" + bookDet.getTitle() + "》 更新字数为: " + bookWords);
                }
            }
        }.start();

    }

    public boolean isVip() {
        // A lifetime flag of 1 wins; otherwise the vip field decides. Requires a signed-in user.
        users user = getLoginUser();
        if (user.getVip_forever() == 1)
            return true;
        return user.getVip() == 1;
    }

    public boolean hasBookVolumes(String book_uuid) {
        // Counts undeleted volumes of the book without using the cache. One volume is enough to
        // switch to volume-based ordering.
        return daoSession.getBook_volumesDao().queryBuilder()
                .where(book_volumesDao.Properties.Is_delete.eq(0))
                .where(book_volumesDao.Properties.Book_uuid.eq(book_uuid))
                .buildCount().count() > 0;

    }


    /**
     * 同步结束
     */
    public void finishSync() {
        // Called at the end of every pass, success or failure, and also when startSync finds no
        // network. After clearing isSyncing and posting notify_syncEnd, it starts a word count, so
        // each finished sync tries to refresh today's totals.
        isSyncing = false;
        RxBus.getDefault().post(new MessageEvent(R.string.notify_syncEnd, "同步结束"));
        refreshWordsHistory();

    }

    /**
     * 检查app是否需要更新
     */
    public void checkUpdate() {

        // Offline, shows an info toast and stops. An update event is posted only when the server's
        // versionCode is higher than the installed one.
        if (!TOOLS.isNetworkAvailable(context)) {
            Toasty.info(context, "当前无网络", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // (long)(random*1000+1) gives a whole number from 1 to 1000, because Math.random is always
        // below 1.
        long random = (long) (Math.random() * 1000 + 1);

        RetrofitClient.getApi().checkAndroidUpdate((int) random)
                .subscribeOn(Schedulers.io())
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
                                RxBus.getDefault().post(new MessageEvent(R.string.notify_upadteNeed, respMap));
                                Log.d("AppLog", "=== 需要更新 ===  远程VerCode:" + verCodeNew + " 本机VerCode:" + verCodeOld);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_checkUpadteErr, apiResponse.getMsg()));
                    }
                });
    }

    public boolean consumeFlag(String flagName) {
        // Returns the stored flag (true when never set) and then stores false, so the first call
        // for a name returns true and every later call false.
        boolean res = (boolean) DataSyncManager.getInstance().getSpValue(flagName, true);
        DataSyncManager.getInstance().saveSetting(flagName, false);
        return res;
    }

    public void closeAccount(String pass, String phoneCode) {
        // Success and failure each post their own event; the failure message is also shown as a
        // plain toast.
        RetrofitClient.getApi().closeAccount(pass, phoneCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        Log.d("AppLog", apiResponse.getData().toString());
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_closeAccountActionDone, "done"));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_closeAccountActionErr, apiResponse.getMsg()));
                        showToast(apiResponse.getMsg(), TOAST_INFO);
                    }
                });

    }

    /**
     * 开始同步
     */
    public void startSync() {

        // Without a network it calls finishSync, so listeners receive notify_syncEnd without a
        // matching notify_syncStart. A call while a pass is running is ignored.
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
        RxBus.getDefault().post(new MessageEvent(R.string.notify_syncStart, "开始同步"));

        // 同步步骤
        requestAuthentication();
    }


    public void checkCloseAccount() {
        RetrofitClient.getApi().checkCloseAccount("whatEver")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        Log.d("AppLog", apiResponse.getData().toString());
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_closeAccountCheckDone, "done"));
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_closeAccountCheckErr, apiResponse.getMsg()));
                        showToast(apiResponse.getMsg(), TOAST_INFO);
                    }
                });

    }

    public boolean isNightMode() {
        // The stored value 2 means night; any other value, including the default 0, counts as day.
        int nightMode = (int) getInstance().getSpValue(context.getString(R.string.HT_APPSetting_NightDay), 0);
        if (nightMode == 2) {
            return true;
        } else {
            return false;
        }
    }

    public void login(Map<String, String> userDataMap, String type) {

        RetrofitClient.getApi().getServerTime()
                .flatMap(new Function<ApiResponse<JsonElement>, ObservableSource<ApiResponse<JsonElement>>>() {
                    @Override
                    public ObservableSource<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> jsonElementApiResponse) throws Exception {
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
                        // If the joined text is under 47 characters, privateStr is appended once
                        // more, and the result must then reach 47 or substring throws. A
                        // 28-character id and a 24-character privateStr give 52, which is enough
                        // without doubling.
                        String temp = sid + UmengSign;
                        if (temp.length() < 47) {
                            temp = temp + UmengSign;
                        }
                        String checkStr = temp.substring(0, 47);
                        String safetySign = TOOLS.getSign(checkStr);
                        dataMap.put("sign", safetySign);
                        String postStr = jsonMapper.writeValueAsString(dataMap);
                        RequestBody requestBody = RequestBody.create(postStr, MediaType.parse("application/json;charset=UTF-8"));
                        return RetrofitClient.getApi().thirdPartyLogin(requestBody);
                    }


                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> jsonElementApiResponse) {

                        try {
                            Map<String, String> resMap = jsonMapper.readValue(jsonElementApiResponse.getData().toString(), Map.class);
                            if (resMap.containsKey("new_register_uuid")) {
                                // Saved before handleLoginResponse reads the same key, so a
                                // brand-new account gets its sample book on this login.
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
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_loginErr, jsonElementApiResponse.getMsg()));
                    }
                });


    }

    public boolean isOutlineGraphicsMode() {
        // Defaults to false, which selects Activity_outline. openOutline reads this to choose the
        // screen.
        return (boolean) getSpValue(OUTLINE_GRAPHICS_MODE, false);
    }

    /**
     * 登出指定设备
     */
    public void deleteTokens(List list) {
        // Sends the device ids under "id". Success shows a toast and posts notify_token_delDone.
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("id", list);
            RequestBody requestBody = RequestBody.create(jsonMapper.writeValueAsString(map), MediaType.parse("application/json;charset=UTF-8"));
            RetrofitClient.getApi().deleteToken(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                            showToast("已登出该设备", MSG_TYPE_SUCCESS);
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_token_delDone, apiResponse.getData()));
                        }

                        @Override
                        protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_token_delErr, apiResponse.getData()));
                        }
                    });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 创建新书样稿
     */
    public void createSampleBook(String book_uuid) {
        // Builds the demo book locally under the uuid the server issued: one inspiration, two
        // group roles with staged children, seven chapters from raw resources, relationships and a
        // map, all inserted directly without a sync. The book row is inserted last, after every
        // chapter has been added to its article order and word total. The first staged role is
        // inserted only after chapter 3 has linked to it on the time line.
        book_details sample_book = book_details.initNewBookDetail();
        sample_book.setUuid(book_uuid);
        sample_book.setTitle("永生茶");
        sample_book.setBrief("\n" +
                "这是一本包括使用说明的样本，你可以随意删除。\n\n" +
                "在剩下的时间里，无论是爱情还是理想，都要永存初心。\n\n" +
                "欢迎您使用云上写作App\n" +
                "作者:林小木\n" +
                TOOLS.getNowDateTime());

        //默认灵感记忆
        inspirations ins_book = inspirations.initWithBook_uuid(sample_book.getUuid());
        ins_book.setBrief(
                "我知道，我此刻不再爱你了，但我更想知道，如果时光倒流了，我还会不会选择与你同行。" +
                        "\n\n永生茶啊永生茶，请带我回到最初的地方吧。");
        daoSession.insert(ins_book);

        //时间线初始位置与缩放
        saveSetting(context.getString(R.string.HT_APPSetting_time_line_last_time) + sample_book.getUuid(), 1513420200000L);
        getInstance().saveSetting(context.getString(R.string.HT_APPSetting_time_line_last_zoom) + sample_book.getUuid(), 1.2F);
        // Group roles are created with a null parent; their children point at the group's uuid.
        roles group_role = roles.initWithBook_uuid(sample_book.getUuid(), null);
        group_role.setTitle("人物");
        group_role.setIs_expand(1L);
        daoSession.insert(group_role);

        roles boss_role = roles.initWithBook_uuid(sample_book.getUuid(), group_role.getUuid());
        boss_role.setIs_staged(1L);
        boss_role.setTitle("严岩");
        boss_role.setHead_img("node_other_41.png");
        boss_role.setBrief("倩儿的男朋友,脑子简单,为人善良");
        SLTimeModel boss_role_time_model = new SLTimeModel();
        boss_role.setIs_on_time_line(1L);
        boss_role_time_model.setArea(1L);
        boss_role_time_model.setTimeStart(1513429800000L);
        boss_role_time_model.setTimeEnd(1513429800000L);
        boss_role_time_model.setTimeStartStr("发现彭祖密道");

        roles girl_role = roles.initWithBook_uuid(sample_book.getUuid(), group_role.getUuid());
        girl_role.setIs_staged(1L);
        girl_role.setTitle("倩儿");
        girl_role.setBrief("永生茶是倩儿的毕生追寻,智商较高,\n\n具有女孩儿的普遍特点");
        // serverUrl keeps this address unless the cyvivan.baseUrl property points it elsewhere.
        girl_role.setHead_img(serverUrl("http://www.sample-host.example/images/default_role_head_1.jpg"));
        SLTimeModel girl_role_time_model = new SLTimeModel();
        girl_role.setIs_on_time_line(1L);
        girl_role_time_model.setArea(1L);
        girl_role_time_model.setTimeStart(1513447203000L);
        girl_role_time_model.setTimeEnd(1513447203000L);
        girl_role_time_model.setTimeStartStr("领悟永生秘密");
        girl_role_time_model.setBackgroundColor("#f58d10");
        girl_role_time_model.setTextColor("#ffffff");
        girl_role.saveTimeModelToModel(girl_role_time_model);
        daoSession.insert(girl_role);


        roles young_man = roles.initWithBook_uuid(sample_book.getUuid(), group_role.getUuid());
        young_man.setIs_staged(1L);
        young_man.setTitle("少年");
        young_man.setBrief("由狼进化成人的第三角色，个人目标是在今晚夜里直接进化成智慧生物。");
        SLTimeModel young_man_time_model = new SLTimeModel();
        young_man.setIs_on_time_line(1L);
        young_man_time_model.setArea(-1L);
        young_man_time_model.setTimeStart(-14819084965509L);
        young_man_time_model.setTimeEnd(-14819084965509L);
        young_man_time_model.setTimeStartStr("500年前在此修行");
        young_man.saveTimeModelToModel(young_man_time_model);
        daoSession.insert(young_man);

        roles peng_role = roles.initWithBook_uuid(sample_book.getUuid(), group_role.getUuid());
        peng_role.setIs_staged(1L);
        peng_role.setTitle("彭祖");

        peng_role.setBrief("神话里的人物\n\n" +
                "相传彭祖活了八百年之久,《列仙传》载：彭祖者，殷大夫也，姓篯名铿，帝颛顼之孙、陆终氏之中子，历夏至殷末寿八百余岁。常食桂芝，善导引行气。历阳有彭祖仙室，前世祷请风雨，莫不辄应。常有两虎在祠左右，祠讫，地即有虎迹云。后升仙而去。");
        SLTimeModel peng_role_time_model = new SLTimeModel();
        peng_role.setIs_on_time_line(1L);
        peng_role_time_model.setArea(-1L);
        peng_role_time_model.setTimeStart(-144185074864897L);
        peng_role_time_model.setTimeEnd(1513465800000L);
        peng_role_time_model.setTimeStartStr("第一个发现时间秘密的人");
        peng_role_time_model.setTimeEndStr("彭祖最后的选择");
        peng_role.saveTimeModelToModel(peng_role_time_model);
        daoSession.insert(peng_role);

        /**
         * 地点单位
         */
        roles place_role = roles.initWithBook_uuid(sample_book.getUuid(), null);
        place_role.setTitle("地点");
        place_role.setIs_expand(1L);
        daoSession.insert(place_role);

        roles wuyi_role = roles.initWithBook_uuid(sample_book.getUuid(), place_role.getUuid());
        wuyi_role.setIs_staged(1L);
        wuyi_role.setTitle("武夷山");

        wuyi_role.setBrief("武夷山是座历史文化名山。\n\n早在新石器时期，古越人就已在此繁衍生息。如今悬崖绝壁上遗留的\u201C架壑[7]  船\u201D和\u201C虹桥板\u201D，就是古越人特有的葬俗。\n\n" +
                "西汉时,汉武帝曾遣使者到武夷山用干鱼祭祀武夷君。唐代，唐玄宗大封天下名山大川，武夷山也受到封表，并刻石记载。还明令保护山林，不准砍伐。唐末五代初，杜光庭在《洞天福地记》里，把武夷山列为天下三十六洞天之一，称之为“第十六升真元化洞天”。宋绍圣二年（1095年），祷雨获应，又封武夷君为显道真人。\n\n" +
                "武夷山是三教名山。自秦汉以来，武夷山就为羽流禅家栖息之地，留下了不少宫观、道院和庵堂故址。武夷山还曾是儒家学者倡道讲学之地。");
        daoSession.insert(wuyi_role);
        roles runVal = roles.initWithBook_uuid(sample_book.getUuid(), place_role.getUuid());
        runVal.setIs_staged(1L);
        runVal.setTitle("九曲溪");
        runVal.setBrief("九曲溪发源于森林茂密的武夷山自然保护区，全长62.8公里。");
        daoSession.insert(runVal);


        /**
         * 人物关系
         */
        boss_role.setRole_relationship(Relationship.create(girl_role.getUuid(), "情侣", "双方相恋多年", true).toJsonString());
        // This role is updated because it was inserted above. The first staged role has its
        // relationship set before its later insert.
        wuyi_role.setRole_relationship(Relationship.create(girl_role.getUuid(), "目的地", "", false).toJsonString());

        daoSession.update(wuyi_role);

        String chapter_content = "";
        String chapter_title = "";
        String chapter_brief = "";

        List<String> sampleArticle = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            String chapter_start_time = "";
            long chapter_is_on_time_line = 0L;
            long chapter_time_model_time = 0L;

            if (i == 1) {
                chapter_start_time = "冒险开始";
                chapter_title = "寻茶迷路起争执";
                chapter_brief = "倩儿多年来都在寻找永生茶的下落,这次他们来到的武夷山,迷失了在丛林里";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter1));
                chapter_is_on_time_line = 1L;
                chapter_time_model_time = 1513420200000L;
            } else if (i == 2) {
                chapter_title = "彭祖永生茶";
                chapter_brief = "一次意外,恰好发现了通往彭祖秘密的通道";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter2));
            } else if (i == 3) {
                chapter_start_time = "遭遇狼人";
                chapter_title = "武夷自古修仙一条道";
                chapter_brief = "意外碰上狼精,两人疯狂逃命";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter3));
                chapter_is_on_time_line = 1L;
                chapter_time_model_time = 1513438503000L;
            } else if (i == 4) {
                chapter_title = "彭祖永生的秘密";
                chapter_brief = "倩儿揭开彭祖永生的秘密";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter4));
            } else if (i == 5) {
                chapter_start_time = "时光倒流";
                chapter_title = "但愿爱人如初见";
                chapter_brief = "时光倒流,让我们回到最相爱的时候";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter5));
                chapter_is_on_time_line = 1L;
                chapter_time_model_time = 1513458038000L;
            } else if (i == 6) {
                chapter_title = "永生茶";
                chapter_brief = "未来的信";
                chapter_start_time = "再见爱人";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter6));
                chapter_is_on_time_line = 1L;
                chapter_time_model_time = 1513465800000L;
            } else if (i == 7) {
                chapter_title = "❤️ 软件帮助";
                chapter_brief = "欢迎使用云上写作";
                chapter_content = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter7));
            }

            articles sample_article = articles.initWithBook_uuid(sample_book.getUuid());
            sample_article.setTitle(chapter_title.trim());
            sample_article.setBody(chapter_content.trim());
            sample_article.setBrief(chapter_brief.trim());
            // A chapter's words are its content length in chars, and the book total is their sum.
            sample_article.setWords(chapter_content.length());

            if (chapter_is_on_time_line == 1L) {

                sample_article.setIs_on_time_line(chapter_is_on_time_line);
                SLTimeModel time_line_model = new SLTimeModel();
                time_line_model.setArea(1L);
                time_line_model.setTimeStart(chapter_time_model_time);
                time_line_model.setTimeEnd(chapter_time_model_time);
                time_line_model.setTimeStartStr(chapter_start_time);

                // Chapter 3 and the first staged role are linked both ways: the role's time model
                // gets the chapter as its next event, and the chapter gets the role as its
                // previous event.
                if (i == 3) {
                    boss_role_time_model.addNextEventUUID(sample_article.getUuid());
                    time_line_model.addPrevEventUUID(boss_role.getUuid());
                }

                sample_article.saveTimeModelToModel(time_line_model);
            }
            sample_book.addArticleToOrder(sample_article.getUuid());
            sampleArticle.add(sample_article.getUuid());

            sample_book.setWords(sample_book.getWords() + sample_article.getWords());
            daoSession.insert(sample_article);
        }


        // 一个地图
        book_maps book_map = book_maps.initWithBook_uuid(sample_book.getUuid());
        String chapter_map = TOOLS.getInputStreamString(context.getResources().openRawResource(R.raw.chapter_map));
        try {
            Map rootMapObj = jsonMapper.readValue(chapter_map, Map.class);
            List mapElementListOrigin = (List) rootMapObj.get("mapElementList");
            List<MapElement> mapElementRecoverList = new ArrayList<>();
            for (Object mapElementObject : mapElementListOrigin) {
                MapElement referenceObjectHolder = new MapElement();
                Map<String, Object> mapElement = (Map) mapElementObject;
                getInstance();
                TOOLS.jsonForModel(referenceObjectHolder, jsonMapper.writeValueAsString(mapElement));
                // The resource stores elementType as an enum ordinal, and it is written back as an
                // ordinal below, so the order of the MAP_ELEMENT_TYPE constants must not change.
                referenceObjectHolder.elementType = MapElement.MAP_ELEMENT_TYPE.values()[(int) mapElement.get("elementType")];
                mapElementRecoverList.add(referenceObjectHolder);
            }
            // Elements 0, 4, 6, 7 and 8 are bound to the new chapters and roles, so the map
            // resource must hold at least nine elements. Each binding first clears the stored
            // basicModelUUID.
            mapElementRecoverList.get(0).basicModelUUID = "";
            mapElementRecoverList.get(0).addBasicModelUUID(sampleArticle.get(0));
            mapElementRecoverList.get(0).addBasicModelUUID(boss_role.getUuid());
            mapElementRecoverList.get(0).addBasicModelUUID(girl_role.getUuid());

            mapElementRecoverList.get(4).basicModelUUID = "";
            mapElementRecoverList.get(4).addBasicModelUUID(sampleArticle.get(3));
            mapElementRecoverList.get(4).addBasicModelUUID(peng_role.getUuid());

            mapElementRecoverList.get(8).basicModelUUID = "";
            mapElementRecoverList.get(8).addBasicModelUUID(sampleArticle.get(4));

            mapElementRecoverList.get(6).basicModelUUID = "";
            mapElementRecoverList.get(6).addBasicModelUUID(sampleArticle.get(5));

            mapElementRecoverList.get(7).basicModelUUID = "";
            mapElementRecoverList.get(7).addBasicModelUUID(runVal.getUuid());


            List mapElementListFinal = new ArrayList();
            for (MapElement item : mapElementRecoverList) {
                try {
                    Map<String, Object> map = TOOLS.objectToMap(item);
                    map.put("elementType", item.getElementType().ordinal());
                    mapElementListFinal.add(map);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
            rootMapObj.put("mapElementList", mapElementListFinal);

            // The map is stored as Base64 of its Gson JSON, without line breaks.
            // sendModifiedChunks compresses base64Str further when the map is sent.
            book_map.setBase64Str(Base64.encodeToString(new Gson().toJson(rootMapObj).getBytes(), Base64.NO_WRAP));
            book_map.setTitle("寻茶路线图");

            insertAndSync(book_map, false);
        } catch (IOException e) {
        }

        // Reached whether or not the map was built; an IOException while reading the map resource
        // skips only the map.
        boss_role.saveTimeModelToModel(boss_role_time_model);

        daoSession.insert(boss_role);
        daoSession.insert(sample_book);
    }

    public static final float SCALE_SMALL = 0.28f;


    /**
     * Used twice over as the SQLCipher key for the user database and the attached material
     * database. Used once as the AesEncryptor key for the server-time value in the login and
     * registration calls.
     */
    public static String DB_KEY = "";


    /**
     * Value 2, so showToast renders it as an error toast.
     */
    public static int TOAST_ALERT_TYPE = 2;


    int counter = 1;


    /**
     * 上传文件的结果回调
     */
    public interface UploadCallback {
        /**
         * onError3 receives the server's message, or a local message when the upload could not
         * start or the reply failed to parse. onSuccess receives the parsed reply map.
         */
        void onError3(String msg);

        void onSuccess(Map<String, Object> response);
    }

    public boolean isVip2()
    {
        // Unlike isVip, only the lifetime flag counts.
        users loginUser = getLoginUser();
        return (loginUser.getVip_forever() == 1);
    }

    public void fetchTokenList(){
        RetrofitClient.getApi().getToken("").
                subscribeOn(Schedulers.io()).//子线程中进行网络请求
                observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                subscribe(new BaseObserver<JsonElement>() {
            @Override
            protected void handleFailure(ApiResponse<JsonElement> error) {
                Toasty.error(context, error.getMsg(), Toast.LENGTH_SHORT, true).show();
            }

            @Override
            protected void handleSuccess(ApiResponse<JsonElement> data) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_token_listDone, data.getData()));
            }

        });
    }

    /**
     * 向服务器请求书籍uuid,需要网络
     */
    public void requestBookUuid() {
        // Offline, shows an error and stops. The issued uuid goes to handleBookUuid, which builds
        // the sample book and starts a sync. A failure shows a plain toast.
        if (!TOOLS.isNetworkAvailable(context)) {
            showToast("需要网络", TOAST_ERROR);
            return;
        }
        RetrofitClient.getApi().getUniqueBookUuid("whatEver").
                subscribeOn(Schedulers.io()).//子线程中进行网络请求
                observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                subscribe(new BaseObserver<JsonElement>() {
            @Override
            protected void handleFailure(ApiResponse<JsonElement> error) {
                showToast(error.getMsg(), TOAST_INFO);
            }

            @Override
            protected void handleSuccess(ApiResponse<JsonElement> data) {
                String responseData = data.getData().toString();
                try {
                    String bookUuid = (String) jsonMapper.readValue(responseData, Map.class).get("book_uuid");
                    handleBookUuid(bookUuid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public void uploadUserInfo(Map<String, RequestBody> map) {
        // On success, replaces the users row fields and the saved user JSON with the reply's user
        // object, then posts notify_uploadAvatarDone.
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
                    TOOLS.nullToStringValue(userObj);
                    users loginUser = getLoginUser();
                    String newUserJson = new Gson().toJson(userObj);
                    TOOLS.jsonForModel(loginUser, newUserJson);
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

        // Inserts the model as built. Unlike updateDirtyModel, it does not touch is_dirty,
        // modify_at or editDevice, so whether the row is sent depends on how the caller
        // initialised it. Always returns true.
        daoSession.insert(model);

        if (syncOrNot) {
            startSync();
        }
        return true;
    }

    public Object getSpValue(String key, Object defaultValue) {
        // Callers cast the result to the type of defaultValue, so the default must match the type
        // stored under the key.
        return SPUtils.get(context, key, defaultValue);
    }

    public void uploadBookCover(RequestBody description, MultipartBody.Part avatar) {
        // Uploads under the model name book_details. Failures post notify_uploadBookCoverImgErr
        // and show a non-empty message as a warning.
        uploadFile("book_details", description, avatar, new UploadCallback() {
            @Override
            public void onError3(String msg) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadBookCoverImgErr, null));
                if (!TextUtils.isEmpty(msg)) {
                    Toasty.warning(context, msg, Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadBookCoverImgDone, response));
            }
        });
    }

    public String getAuthHeader() {
        // Builds "Bearer " followed by the token that saveLocalToken stored at login.
        String bearerToken = "Bearer " + SPUtils.get(context, "localToken", new String()).toString();
        return bearerToken;
    }

    public void uploadFile(String modelName, RequestBody description, MultipartBody.Part avatar, UploadCallback callback) {
        // Calls the server only when the model name is non-empty, the description is present and
        // the media part could be rebuilt; otherwise the callback gets a local error at once.
        // callback may be null, in which case results are dropped.
        MultipartBody.Part mediaFile = wrapMediaFile(avatar);

        if (!TextUtils.isEmpty(modelName) && description != null && mediaFile != null) {
            RequestBody modelNamePart = RequestBody.create(modelName,
                    MediaType.parse("multipart/form-data"));
            RetrofitClient.getApi().uploadMedia(modelNamePart, description, mediaFile).
                    subscribeOn(Schedulers.io()).//子线程中进行网络请求
                    observeOn(AndroidSchedulers.mainThread()).//主线程中进行回调
                    subscribe(new BaseObserver<JsonElement>() {
                @Override
                protected void handleFailure(ApiResponse<JsonElement> error) {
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
        // Looks up the local_setting row whose UUID equals the name, and returns null when none
        // exists. saveLocalSetting writes rows under the same key.
        local_setting targetSetting = daoSession.getLocal_settingDao().queryBuilder().where(local_settingDao.Properties.UUID.eq(name)).limit(1).unique();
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
                    Toasty.warning(context, msg, Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_uploadRoleImgDone, response));
            }
        });
    }

    public boolean deleteOrMarkDeleted(Object model, Boolean syncOrNot) {
        // A row with USN 0 was never accepted by the server, so it is deleted outright, with no
        // trash copy and no sync, even when syncOrNot is true. Any other row is soft-deleted:
        // is_delete is set to 1, it is marked dirty, copied to the trash folder and optionally
        // synced. sendModifiedChunks removes it locally once the server answers done.
        basicModel basicModel = (basicModel) model;
        if (basicModel.getUSN() == 0) {
            daoSession.delete(model);
            return true;
        }
        //从可见行逻辑上抹去,保留数据库中的原始数据
        basicModel.setIs_delete(1L);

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
        // VIP users get the text unchanged; others get what TOOLS.strShowLimit returns for a limit
        // of 1 with "..".
        Boolean isVip = getInstance().isVip();
        if (isVip) {
            return str;
        } else {
            return TOOLS.strShowLimit(str, 1, "..");
        }
    }

    /**
     * 读取全部word_histories记录并展开为WordsHistoryItem列表
     */
    public List<WordsHistoryItem> loadWordHistories() {
        // Each word_histories row holds a JSON array in date_list. All arrays are concatenated,
        // and each element becomes a WordsHistoryItem. A row whose JSON cannot be read is skipped
        // without a log; an element that cannot be serialised is logged and skipped.
        List<word_histories> historiesList = daoSession.getWord_historiesDao().
                queryBuilder()
                .build()
                .list();
        List<Map<String, Object>> objects = new ArrayList<>();

        for (word_histories h : historiesList) {
            String objStr = h.getDate_list();
            try {
                ArrayList objList = jsonMapper.readValue(objStr, ArrayList.class);
                objects.addAll(objList);
            } catch (IOException e) {

            }
        }
        List<WordsHistoryItem> wordsHistoryItems = new ArrayList<>();
        for (Map<String, Object> h : objects) {
            WordsHistoryItem item = new WordsHistoryItem();
            try {
                TOOLS.jsonForModel(item, DataSyncManager.getInstance().jsonMapper.writeValueAsString(h));
                wordsHistoryItems.add(item);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        }
        return wordsHistoryItems;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 服务器相关
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 查找旧用户
     */
    public void findOldUser(String emailOrUsername, String pwdMD5) {
        // Posts the parsed reply on success. A failure shows the message and posts
        // notify_wx_FindOldUserErr with no payload.
        RetrofitClient.getApi().findOldWxUser(emailOrUsername, pwdMD5).subscribeOn(Schedulers.io())//子线程中进行网络请求
                .observeOn(AndroidSchedulers.mainThread())//主线程中进行回调
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> error) {
                        Toasty.error(context, error.getMsg(), Toast.LENGTH_SHORT, true).show();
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
        // Sends the email with the server time encrypted under DB_KEY, built the same way as in
        // login.
        RetrofitClient.getApi().getServerTime().flatMap(new Function<ApiResponse<JsonElement>, ObservableSource<ApiResponse<JsonElement>>>() {
            @Override
            public ObservableSource<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> response) throws Exception {
                String str = response.getData().toString();
                String plain = TOOLS.getJsonValueByKey("ServerTime", str);
                String encrypted = new AesEncryptor(DB_KEY).encrypt(plain.getBytes());
                return RetrofitClient.getApi().forgotPassword(email, encrypted);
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
        // pwdMD5 is passed through unchanged. An account whose email_verify is 0 gets a toast and
        // notify_emailNeedVerify, and the login stops there. Otherwise handleLoginResponse opens
        // the user's database.
        RetrofitClient.getApi().getServerTime().flatMap(new Function<ApiResponse<JsonElement>, ObservableSource<ApiResponse<JsonElement>>>() {
            @Override
            public ObservableSource<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> response) throws Exception {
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
        // On success, logs the reply and posts notify_wx_MigrateOldUserDone; a failure only shows
        // the message.
        RetrofitClient.getApi()
                .migrateOldWxUser(emailOrUserName, pwdMD5).subscribeOn(Schedulers.io())//子线程中进行网络请求
                .observeOn(AndroidSchedulers.mainThread())//主线程中进行回调
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> error) {
                        Toasty.error(context, error.getMsg(), Toast.LENGTH_SHORT, true).show();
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
        // Builds the book's role tree under rootNode and returns it. Parent chains are checked
        // first, and self-parented roles become top-level nodes with their descendants. Roles that
        // no root reached become extra top-level nodes titled with ❓. Finally, siblings are
        // ordered by the book's role_1st_order and by each role's role_order. A book with no roles
        // returns rootNode unchanged.
        if (allRolesInBook.isEmpty()) {
            return rootNode;
        }
        repairRoleParents(allRolesInBook);

        // 2. 带守卫的分桶策略
        List<roles> rootCandidates = new ArrayList<>();
        List<roles> childCandidates = new ArrayList<>();
        for (roles role : allRolesInBook) {
            // 自引用节点作为根节点
            if (role.getUuid().equals(role.getParent_uuid())) {
                // A role whose parent_uuid equals its own uuid is a root. repairRoleParents has
                // just made every broken chain end in such a role.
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
            Set<String> visited = new HashSet<>(Collections.singleton(rootRole.getUuid()));
            buildRoleTree(rootTreeNode, childCandidates, rootRole, 0, visited);
        }

        // 4. 收集未处理的节点
        List<roles> unprocessed = new ArrayList<>();
        Set<String> processedUuids = new HashSet<>();
        // Every role already placed in the tree is recorded, so the roles no root reached can be
        // found.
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
                // The new parent and the ❓ title are set only on the in-memory entity; nothing
                // here saves them.
                node.setParent_uuid(node.getUuid());
                if (!node.getTitle().startsWith("❓")) {
                    node.setTitle("❓" + node.getTitle());
                }


                //设置为孤儿节点和新的根节点
                TreeNode rootTreeNode = new TreeNode(node, 0);
                rootNode.addChild(rootTreeNode);

                // 查找这个节点的子节点（可能存在）
                List<roles> orphanChildren = new ArrayList<>();
                for (roles child : unprocessed) {
                    // Children are searched only among the roles not yet placed.
                    if (child.getParent_uuid().equals(node.getUuid())) {
                        orphanChildren.add(child);
                    }
                }

                if (!orphanChildren.isEmpty()) {
                    Set<String> newVisited = new HashSet<>(Collections.singleton(node.getUuid()));
                    buildRoleTree(rootTreeNode, orphanChildren, node, 0, newVisited);
                }
            }
        }

        // 按照用户配置设置兄弟列表顺序
        //首先准备作为根节点下的直接子节点的顺序
        book_details book = (book_details) findItemByUuid(bookUuid);
        // The book row must exist, because its order is read without a null check.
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
        // The session's identity scope was just emptied; the tree keeps the role objects it
        // already holds.
        return rootNode;
    }

    /**
     * 扫描登录
     */
    public void confirmScanLogin(String scan_uuid) {
        // Sends the scanned uuid as {"scan_uuid":...}. Success posts notify_scanLoginDone, and any
        // failure posts notify_scanLoginErr.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("scan_uuid", scan_uuid);
        String jsonData;
        try {
            jsonData = jsonMapper.writeValueAsString(objectMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            jsonData = null;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), jsonData);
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


    public void checkWxPayStatus(String wxBillNo) {
        // Only a result of SUCCESS posts notify_wx_payBillDone with the reply; other results are
        // only logged.
        RetrofitClient.getApi()
                .checkVipBills(wxBillNo)
                .subscribeOn(Schedulers.io())// 在子线程中进行 Http 访问
                .observeOn(AndroidSchedulers.mainThread())// UI 线程处理返回接口
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(
                                new MessageEvent(
                                        R.string.notify_wx_getBillErr,
                                        "done"
                                )
                        );
                        Toasty.error(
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
                            if (result.equals("SUCCESS")) {
                                Log.d("hantu", "支付成功 " + result + "");
                                RxBus.getDefault().post(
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
        // Undeleted roles of the book, oldest first, cached per book. buildRoleTree and
        // repairRoleParents work on this list.
        Date dd = new Date(System.currentTimeMillis());
        String cacheKey = "getAllRolesInBook" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getAllRolesInbook: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<roles>) cache.getCached(cacheKey);
        }
        QueryBuilder<roles> query = daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Is_delete.eq(0))
                .where(rolesDao.Properties.Book_uuid.eq(bookUUID))
                .orderAsc(rolesDao.Properties.Created_at);
        List<roles> allRolesList = query.build().list();
        Log.d("hantu", " ------ getAllRolesInBook: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
        // 将查询结果放入缓存中
        return (List<roles>) cache.putCached(allRolesList, cacheKey);
    }

    public void fetchWxBill(String bookId) {
        // Sends the bill id with the device name as the user agent. The parsed reply is posted
        // under notify_wx_getBillDone.
        String userAgent = TOOLS.getDeviceName();
        RetrofitClient.getApi()
                .getWxPayBill(bookId,userAgent)
                .subscribeOn(Schedulers.io())// 在子线程中进行 Http 访问
                .observeOn(AndroidSchedulers.mainThread())// UI 线程处理返回接口
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(
                                new MessageEvent(
                                        R.string.notify_wx_getBillErr,
                                        "done"
                                )
                        );
                        Toasty.error(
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
                            RxBus.getDefault().post(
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
        // Returns undeleted articles in reading order. Without volumes, the book's article_order
        // is applied by swapping each named uuid into the next front slot: created [a1,a2,a3] with
        // order "a3,a1" becomes [a3,a2,a1] and then [a3,a1,a2]. With volumes, the volume orders
        // are concatenated in volume order, and articles they do not name are appended oldest
        // first.
        Date dd = new Date(System.currentTimeMillis());
        String cacheKey = "getArticleArrInOrder" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getArticleArrInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<articles>) cache.getCached(cacheKey);
        }
        if (!hasBookVolumes(bookUUID)) {
            QueryBuilder<articles> query = daoSession.getArticlesDao().queryBuilder()
                    .where(articlesDao.Properties.Is_delete.eq(0))
                    .where(articlesDao.Properties.Book_uuid.eq(bookUUID))
                    .orderAsc(articlesDao.Properties.Created_at);
            List<articles> allArticleList = query.build().list();
            //自己没有分组
            QueryBuilder<book_details> bookDetailsQuery = daoSession.getBook_detailsDao().queryBuilder()
                    .where(book_detailsDao.Properties.Uuid.eq(bookUUID))
                    .limit(1);

            book_details m1 = bookDetailsQuery.unique();
            // A book with no article_order returns the creation-ordered list without caching it,
            // so the next call queries again. The book row must exist.
            if (TOOLS.isNullOrEmpty(m1.getArticle_order())) {
                //如果没有排序，直接返回正序的
                return allArticleList;
            } else {
                String[] orderArr = m1.getArticle_order().split(",");
                int _ts = 0;
                for (int i = 0; i < orderArr.length; i++) {
                    String currentOrder = orderArr[i];
                    if (_ts == allArticleList.size()) break;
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
                    .where(book_volumesDao.Properties.Is_delete.eq(0))
                    .where(book_volumesDao.Properties.Book_uuid.eq(bookUUID))
                    .orderAsc(book_volumesDao.Properties.Volume_index)
                    .orderAsc(book_volumesDao.Properties.Created_at);
            List<book_volumes> volumes = bookVolumesQuery.build().list();

            QueryBuilder<articles> query = getInstance().daoSession.getArticlesDao().queryBuilder()
                    .where(articlesDao.Properties.Is_delete.eq(0))
                    .where(articlesDao.Properties.Book_uuid.eq(bookUUID))
                    .orderAsc(articlesDao.Properties.Created_at);
            List<articles> allArticleList = query.build().list();
            List<articles> sortedArticles = new ArrayList<>();

            for (int i = 0; i < volumes.size(); i++) {
                // Example: volume 1 "a2,a1", volume 2 "a3", and articles created a1 to a4 give
                // [a2,a1,a3,a4]. Removing a matched article keeps it from being listed twice.
                if (TextUtils.isEmpty(volumes.get(i).getArticles_order())) continue;
                String[] index = volumes.get(i).getArticles_order().split(",");
                for (String s : index) {
                    for (int x = 0; x < allArticleList.size(); x++) {
                        if (allArticleList.get(x).getUuid().equals(s)) {
                            sortedArticles.add(allArticleList.get(x));
                            allArticleList.remove(allArticleList.get(x));
                            break;
                        }
                    }
                }
            }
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


    public void clearAllData(boolean andReboot) {
        // Without reboot, only forgets the user info and the session. With reboot, also clears the
        // share_data preferences, deletes the parent of the files folder (and all app data in it),
        // clears the history caches, shows a toast and restarts the process through restartApp.
        SPUtils.remove(context, "userInfo");
        clearSession();
        if (andReboot) {
            SharedPreferences.Editor editor = context.getSharedPreferences("share_data", 0).edit();
            editor.clear();
            editor.commit();

            String path = context.getFilesDir().getParent();

            TOOLS.deleteFolder(new File(path));

            TOOLS.clearHistoryCacheAction(context);

            Toasty.success(context, "已清空所有缓存", Toast.LENGTH_SHORT, true).show();

            restartApp();
        }
    }


    public void searchMaterialTags(String requestText) {
        // Finds tags in aDB.material_tags whose text contains requestText. For each material type,
        // loads the rows linked to any of those tags through material_tag2<type> and groups them
        // by tag text. The result, mapping type → tag text → rows, is posted with
        // notify_materialSearchingEnd. When no tag matches, the same event carries a string
        // instead, so listeners must check the payload type.
        RxBus.getDefault().post(new MessageEvent(R.string.notify_materialSearchingBegin, "开始查询: 素材库"));
        long time1 = System.currentTimeMillis();
        Map<String, String> nameMaps = getMaterialTypeNames();
        //得到素材名称集合
        Set<String> materialNames = nameMaps.keySet();
        // 单引号转义，避免破坏 SQL 语句
        requestText = "%" + String.valueOf(requestText).replace("'", "''") + "%";

        //第一步，找出tag的id
        String _sql = "SELECT * FROM aDB.material_tags where tags like '" + requestText + "' ";
        // Runs on the raw SQLCipher database behind the session, where initMaterialDatabase
        // attached aDB. A null requestText becomes "null" through String.valueOf and is searched
        // as that text.
        List<material_tags> tagRes = HappySQL.sql2VOList((SQLiteDatabase) daoSession.getDatabase().getRawDatabase(), _sql, material_tags.class);

        if (tagRes.size() != 0) {
            Map<String, Map<String, List<Object>>> dataRet = new HashMap<>();

            for (String materialName : materialNames) {
                List<String> tagses = new ArrayList<>();
                //第二步，找出tag对应的素材id
                String _vv = "";
                // Tag ids 3 and 7 give "tags_id = 3 or tags_id = 7 ". The same clause is rebuilt
                // for every type.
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
                    // The type name is also the simple name of a model class in the material
                    // package. That class must exist, because a failure leaves _instance null.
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
                        // A row's tags_id is a comma list. A row tagged "3,9" is filed under the
                        // text of tag 3 only if 3 is among the found tags, and under several texts
                        // when it matches several.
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

                if (mDataObj.size() > 0) dataRet.put(materialName, mDataObj);
            }
            RxBus.getDefault().post(new MessageEvent(R.string.notify_materialSearchingEnd, dataRet));
        } else {
            RxBus.getDefault().post(new MessageEvent(R.string.notify_materialSearchingEnd, "查询不到Tag"));
        }

    }


    public List<book_maps> getBookMapsInOrder(String bookUUID) {

        Date dd = new Date(System.currentTimeMillis());
        String cacheKey = "getBookMapsInOrder" + bookUUID;
        if (cache.isCacheValid(cacheKey)) {
            Log.d("hantu", " --缓存-- getBookMapsInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<book_maps>) cache.getCached(cacheKey);
        }
        QueryBuilder<book_maps> mapsQueryBuilder = daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Is_delete.eq(0))
                .where(book_mapsDao.Properties.Book_uuid.eq(bookUUID))
                .orderAsc(book_mapsDao.Properties.Map_index)
                .orderAsc(book_mapsDao.Properties.Created_at);

        List<book_maps> allMapsList = mapsQueryBuilder.build().list();
        // 将查询结果放入缓存中
        return (List<book_maps>) cache.putCached(allMapsList, cacheKey);
    }

    public boolean updateDirtyModel(Object obj, Boolean isRemote) {
        //改脏
        basicModel filesModel = (basicModel) obj;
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
        // Defaults to true when never set.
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
                .where(book_volumesDao.Properties.Is_delete.eq(0))
                .where(book_volumesDao.Properties.Book_uuid.eq(bookUUID))
                .orderAsc(book_volumesDao.Properties.Volume_index)
                .orderAsc(book_volumesDao.Properties.Created_at);
        List<book_volumes> allVolumesList = volumesWhere.build().list();
        // 将查询结果放入缓存中
        return (List<book_volumes>) cache.putCached(allVolumesList, cacheKey);
    }

    public void modifyUserName(String newName) {
        // The local users row takes the new name only after the server accepts it.
        RetrofitClient.getApi()
                .modifyUserName(newName)
                .subscribeOn(Schedulers.io())// 在子线程中进行 Http 访问
                .observeOn(AndroidSchedulers.mainThread())// UI 线程处理返回接口
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> apiResponse) {
                        RxBus.getDefault().post(
                                new MessageEvent(
                                        R.string.notify_modifyUserNameErr,
                                        apiResponse.getMsg()));
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> apiResponse) {
                        users _cu = DataSyncManager.getInstance().getLoginUser();
                        _cu.setName(newName);
                        daoSession.update(_cu);
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_modifyUserNameDone, "done"));
                    }

                });
    }

    public boolean isCalendarBadgeShown() {
        // Defaults to false when never set.
        return (boolean) getSpValue(context.getString(R.string.HT_APPSetting_word_calendar_show_badges), false);
    }

    public List<book_details> getBooksInOrder() {
        // All undeleted books, by book_index ascending and newest first within the same index. One
        // cache key serves the whole shelf.
        Date dd = new Date(System.currentTimeMillis());
        // 首先尝试从缓存中获取查询结果
        if (cache.isCacheValid("getBooksInOrder")) {
            Log.d("hantu", " --缓存-- getBooksInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
            return (List<book_details>) cache.getCached("getBooksInOrder");
        }
        QueryBuilder<book_details> builder = daoSession.getBook_detailsDao().queryBuilder()
                .where(book_detailsDao.Properties.Is_delete.eq(0))
                .orderAsc(book_detailsDao.Properties.Book_index)
                .orderDesc(book_detailsDao.Properties.Created_at);
        List<book_details> allBooksList = builder.build().list();
        Log.d("hantu", " ------ getBooksInOrder: "+(new Date(System.currentTimeMillis()).getTime() - dd.getTime())+"ms");
        // 将查询结果放入缓存中
        return (List<book_details>) cache.putCached(allBooksList, "getBooksInOrder");
    }


    // Exports the given books as folders of text and images, then zips them into the documents directory.
    public void backupBooks(List<book_details> bookDetailsList, String backupName, Activity activity, boolean wordRecordFlag) {
        // Rebuilds the OneKeyBackup folder from scratch, so an earlier backup tree there is
        // removed first. Each book gets a folder with a report file and numbered subfolders for
        // chapters, roles, inspirations, maps, time line, relationships and documents. The whole
        // tree is then zipped to the SD-card path and, when the shared documents folder exists,
        // moved there. The done event carries the path where the zip ended up. A zip failure is
        // only logged, and the event is still posted.
        String time = TOOLS.getNowDateTime();
        String path = context.getApplicationInfo().dataDir + "/OneKeyBackup";

        File f = new File(path);
        if (f.isDirectory()) TOOLS.deleteFolder(f);
        // Recreated empty, so only this run's books end up in the zip.
        f.mkdir();

        path = path + "/" + TOOLS.covertFileNameString(backupName) + "-" + time;
        new File(path).mkdir();

        if (wordRecordFlag) {
            List<WordsHistoryItem> whList = loadWordHistories();
            Map m2 = new HashMap<>();
            for (WordsHistoryItem i : whList) {
                m2.put(i.getD(), i);
            }
            String wdHistories = new YearReportBuilder(m2).formatHistoryTable();
            TOOLS.saveStringToTxT(wdHistories, path + "/码字历史.txt");
        }

        for (int i = 0; i < bookDetailsList.size(); i++) {
            book_details b = bookDetailsList.get(i);
            RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, "生成书籍 " + b.getTitle()));
            int c = 0;
            String fileTitle = TOOLS.covertFileNameString(b.getTitle());

            String bookPath = path + "/" + fileTitle;
            File f2 = new File(bookPath);
            // Books with the same cleaned title get numbered folders: Title, then Title┊1, Title┊2
            // and so on.
            while (f2.isDirectory() && f2.exists()) {
                bookPath = path + "/" + fileTitle + "┊" + ++c;
                f2 = new File(bookPath);
            }
            f2.mkdir();

            String sourcePath = context.getApplicationInfo().dataDir + "/BookCoverImg/" + b.getUuid() + ".jpg";
            // A cover is copied only when the book has img_cover set, from BookCoverImg/<uuid>.jpg
            // in the app data folder.
            if (!TextUtils.isEmpty(b.getImg_cover())) {
                String targetPath = bookPath + "/" + fileTitle + ".jpg";
                TOOLS.copyFile(new File(sourcePath), new File(targetPath));
            }


            String reportStr = "";
            String line = "\n\u25cf\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014";
            reportStr += line + "\n";

            String report = bookPath + "/" + fileTitle + ".txt";
            reportStr += "\n书名 ┊ " + b.getTitle();
            reportStr += "\n始于 ┊ " + TOOLS.timeStampToDate(b.getCreated_at(), "yyyy-MM-dd HH:mm");
            reportStr += "\n截止 ┊ " + TOOLS.timeStampToDate(TOOLS.getNowDateTimeTOMilliSeconds(), "yyyy-MM-dd HH:mm");

            reportStr += "\n\n\u25cf\u2014\u2014\u2014\u6750\u6599\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014" + "\n";
            String materialsPath = bookPath + "/1┊正文";
            File f3 = new File(materialsPath);
            f3.mkdir();

            List<articles> la = getArticleArrInOrder(b.getUuid());
            List<book_volumes> beforeVOs = getBookVolumesByBookUUID(b.getUuid());
            if (hasBookVolumes(b.getUuid())) {
                // c is reused and reset here, so chapter numbers continue across volumes. Two
                // chapters in volume 1 and one in volume 2 give 第1章 and 第2章, then 第3章.
                c = 0;
                int k;
                for (k = 0; k < beforeVOs.size(); k++) {
                    book_volumes b_v = beforeVOs.get(k);
                    f3 = new File(materialsPath + "/卷" + (k + 1) + "┊" + TOOLS.covertFileNameString(b_v.getTitle()));
                    f3.mkdir();

                    if (!TextUtils.isEmpty(beforeVOs.get(k).getArticles_order())) {
                        List<String> articles_order = Arrays.asList(beforeVOs.get(k).getArticles_order().split(","));
                        for (int j = 0; j < articles_order.size(); j++) {
                            String uuid = articles_order.get(j);
                            for (int i2 = 0; i2 < la.size(); i2++) {
                                articles a = la.get(i2);
                                if (a.getUuid().equals(uuid)) {
                                    c++;
                                    saveArticleAsTxt(a, f3.getPath() + "/" + "第" + c + "章" + "┊" + TOOLS.covertFileNameString(a.getTitle()) + ".txt");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                for (int j = 0; j < la.size(); j++) {
                    articles a = la.get(j);
                    saveArticleAsTxt(a, materialsPath + "/" + "第" + (j + 1) + "章" + "┊" + TOOLS.covertFileNameString(a.getTitle()) + ".txt");
                }
            }

            reportStr += "\n正文 ┊ " + (new DecimalFormat("#,###")).format(b.getWords()) + " 字";
            reportStr += "\n卷数 ┊ " + beforeVOs.size() + " 卷";
            reportStr += "\n章数 ┊ " + la.size() + " 章";

            String roleTreeDir = bookPath + "/2┊设定";
            f3 = new File(roleTreeDir);
            f3.mkdir();

            TreeNode roleTree = TreeNode.createRoot();
            roleTree = buildRoleTree(roleTree, b.getUuid());
            TreeNode tn;
            if (roleTree.hasChildren()) {
                // The for loop's update clause runs after tn is assigned in the body, so each
                // top-level role is exported with its subtree.
                for (Iterator<TreeNode> iterator = roleTree.getChildren().iterator(); iterator.hasNext(); exportRoleTree(tn, roleTreeDir)) {
                    tn = iterator.next();
                }
            }

            reportStr += "\n设定 ┊ " + TreeUtils.collectAllNodes(roleTree).size() + " 条";


            String inspirationsDir = bookPath + "/3┊灵感";
            f3 = new File(inspirationsDir);
            f3.mkdir();

            List<inspirations> ti2 = getInspirationsByBookUuid(b.getUuid(), null);
            for (int k = 0; k < ti2.size(); k++) {
                inspirations inspiration = ti2.get(k);
                // Inspiration files are named by 1-based index, ┊, and the brief shortened by
                // TOOLS.strShowLimit with a limit of 2.
                String fName = TOOLS.covertFileNameString(TOOLS.strShowLimit(inspiration.getBrief(), 2, ""));
                fName = k + 1 + "┊" + fName + ".txt";
                String inspiPath = inspirationsDir + "/" + fName;
                TOOLS.saveStringToTxT(inspiration.getBrief(), inspiPath);
            }

            reportStr += "\n灵感 ┊ " + ti2.size() + " 条";

            String mapDir = bookPath + "/4┊地图";
            f3 = new File(mapDir);
            f3.mkdir();

            List<book_maps> book_mapsArrays = daoSession.getBook_mapsDao().queryBuilder()
                    .where(book_mapsDao.Properties.Is_delete.eq(0))
                    .where(book_mapsDao.Properties.Book_uuid.eq(b.getUuid()))
                    .orderAsc(book_mapsDao.Properties.Map_index)
                    .orderAsc(book_mapsDao.Properties.Created_at)
                    .build().list();

            for (int j = 0; j < book_mapsArrays.size(); j++) {
                book_maps map = book_mapsArrays.get(j);
                RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, "生成地图 " + map.getTitle()));
                Bitmap mapImg = Activity_map.renderMapToBitmap(map.getUuid(), b.getUuid(), activity);
                if (mapImg != null) {
                    String fName = mapDir + "/" + (j + 1) + "┊" + TOOLS.covertFileNameString(map.getTitle()) + ".jpg";
                    TOOLS.saveBitmapToPath(mapImg, fName);
                }
            }

            reportStr += "\n地图 ┊ " + book_mapsArrays.size() + " 张";

            String timeLineDir = bookPath + "/5┊时间轴";
            f3 = new File(timeLineDir);
            f3.mkdir();

            String timeLinePath = timeLineDir + "/时间轴.txt";

            List<String> timeLineTbs = new ArrayList<String>(Arrays.asList(
                    context.getResources().getString(R.string.HT_TLTB01_Articles),
                    context.getResources().getString(R.string.HT_TLTB02_Roles),
                    context.getResources().getString(R.string.HT_TLTB03_Inspirations),
                    context.getResources().getString(R.string.HT_TLTB04_BookVolumes)
            ));

            List<basicModel> tlbArrs = getTimeLineItems(b.getUuid(), timeLineTbs);
            // Reads the book again through findItemByUuid, so the setting reflects the stored row.
            Boolean hideRealTime = ((book_details) findItemByUuid(b.getUuid())).loadBookSetting().getHideRealTime() == 1L;

            List<TimeLineNode> timeLineItems = new ArrayList<>();
            for (basicModel model : tlbArrs) {
                SLTimeModel timeModel = ((SLNodeInterface) model).loadTimeModel();
                timeLineItems.add(new TimeLineNode(model, timeModel, 0));
            }

            Collections.sort(timeLineItems, new Comparator<TimeLineNode>() {
                @Override
                public int compare(TimeLineNode o1, TimeLineNode o2) {
                    // Time-line nodes sort by start time, ascending.
                    return Long.valueOf(o1.timeModel.getTimeStart()).compareTo(o2.timeModel.getTimeStart());
                }
            });

            String timeLineStr = "";

            for (TimeLineNode timeLineItem : timeLineItems) {
                String datetimeStr = "";
                // With real time hidden, only the start label and an optional end label are
                // written, and a node without a start label gets an empty heading. Otherwise dates
                // are written, with a range only when start and end differ.
                if (hideRealTime) {
                    if (!TextUtils.isEmpty(timeLineItem.timeModel.getTimeStartStr())) {
                        datetimeStr = timeLineItem.timeModel.getTimeStartStr();
                        if (!TextUtils.isEmpty(timeLineItem.timeModel.getTimeEndStr())) {
                            datetimeStr += " ~ " + timeLineItem.timeModel.getTimeEndStr();
                        }
                    }
                } else {
                    datetimeStr = TOOLS.timeStampToDate(timeLineItem.timeModel.getTimeStart());
                    if (timeLineItem.timeModel.getTimeStart() != timeLineItem.timeModel.getTimeEnd()) {
                        datetimeStr += " ~ " + TOOLS.timeStampToDate(timeLineItem.timeModel.getTimeEnd());
                    }
                }

                timeLineStr += "\n\n●———" + datetimeStr;
                timeLineStr += "\n\n" + timeLineItem.getModel().getTitle();
            }
            if (!TextUtils.isEmpty(timeLineStr))
                TOOLS.saveStringToTxT(timeLineStr, timeLinePath);

            reportStr += "\n时间 ┊ " + timeLineItems.size() + " 节点";

            String relationShipDir = bookPath + "/6┊关系图谱";
            f3 = new File(relationShipDir);
            f3.mkdir();

            String relationShipPath = relationShipDir + "/关系图谱.txt";

            List<Map<String, String>> list = new ArrayList<>();

            QueryBuilder<roles> qb;
            qb = daoSession.getRolesDao().queryBuilder()
                    .where(rolesDao.Properties.Is_delete.eq(0))
                    .where(rolesDao.Properties.Book_uuid.eq(b.getUuid()));

            // where() adds to qb in place, so this list has all four conditions: undeleted, this
            // book, and a relationship field that is non-null and non-empty.
            List<roles> roleCount = qb.where(rolesDao.Properties.Role_relationship.isNotNull())
                    .where(rolesDao.Properties.Role_relationship.notEq(""))
                    .orderAsc(rolesDao.Properties.Created_at)
                    .build().list();
            for (roles role : roleCount) {
                List<Relationship> relationshipsData = Relationship.parseList(role.getRole_relationship());
                for (Relationship item2 : relationshipsData) {

                    if (item2.nodeOnly) continue;

                    if (TextUtils.isEmpty(item2.targetId)) continue;

                    Object targetItem = findItemByUuid(item2.targetId);
                    roles targetRole = null;
                    if (targetItem instanceof roles) targetRole = (roles) targetItem;

                    // Relations whose target is missing, not a role, or deleted are left out.
                    // nodeOnly entries carry no relation and are skipped as well.
                    if (targetRole == null || targetRole.getIs_delete() != 0) continue;

                    Map<String, String> a = new HashMap<>();
                    a.put("sourceUUID", role.getUuid());
                    a.put("sourceTitle", role.getTitle());
                    a.put("targetTitle", targetRole.getTitle());
                    a.put("title", item2.title);
                    a.put("brief", item2.brief);
                    a.put("disArrow", item2.disArrow ? "1" : "0");

                    list.add(a);
                }
            }

            // Sorting by source uuid puts all relations of one role together. The separator line
            // below is written whenever the source changes.
            Collections.sort(list, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> map1, Map<String, String> map2) {
                    String uuid1 = map1.get("sourceUUID");
                    String uuid2 = map2.get("sourceUUID");
                    return uuid1.compareTo(uuid2);
                }
            });

            String relationShipStr = "";
            for (int j = 0; j < list.size(); j++) {
                Map<String, String> commonMap = list.get(j);
                String RSLabel = "";
                // When disArrow is "1", the label sits between two dots; otherwise it ends in an
                // arrow.
                RSLabel = "1".equals(commonMap.get("disArrow")) ? "●———" + commonMap.get("title") + "———●" : "●———" + commonMap.get("title") + "———>";

                if (j > 0 && !commonMap.get("sourceUUID").equals(list.get(j - 1).get("sourceUUID"))) {
                    relationShipStr += "\n\n\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010\u2010";
                }
                relationShipStr += "\n\n" + commonMap.get("sourceTitle") + " " + RSLabel + " " + commonMap.get("targetTitle");

                if (!TextUtils.isEmpty(commonMap.get("brief")))
                    relationShipStr += "\n关系简介 ┊ " + commonMap.get("brief");
            }
            if (!TextUtils.isEmpty(relationShipStr))
                TOOLS.saveStringToTxT(relationShipStr, relationShipPath);

            reportStr += "\n关系 ┊ " + list.size() + " 条";

            String draftDir = bookPath + "/7┊文档";

            // DraftHtmlExporter writes the documents and returns how many it exported.
            int draftCount = new DraftHtmlExporter().exportDrafts(getDraftRtsInOrder(b.getUuid()), draftDir);

            reportStr += "\n文档 ┊ " + draftCount + " 条";

            reportStr += "\n\n\u25cf\u2014\u2014\u2014\u7b80\u4ecb\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014" + "\n";
            reportStr += "\n" + b.getBrief();

            TOOLS.saveStringToTxT(reportStr, report);

        }

        String zipPath = TOOLS.getSDCardPath(context);
        // The zip name is the cleaned backup name, the literal ┆备份┆, and the same time used for
        // the folder name.
        String zipName = TOOLS.covertFileNameString(backupName) + "┆备份┆" + time + ".zip";
        zipPath = zipPath + "/" + zipName;
        String displayPath = TOOLS.coverSimpleFilePath(zipPath);
        try {
            TOOLS.zipFolder(path, zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File commonDir = TOOLS.commonDocumentDirPath("NovelWriter");
        File oldfile = new File(zipPath);
        // The move happens only when the shared folder exists and the zip was written. Otherwise
        // the event reports the SD-card path shortened by TOOLS.coverSimpleFilePath.
        if (commonDir.exists() && oldfile.exists()) {
            File newfile = new File(commonDir.getPath() + "/" + zipName);
            if (oldfile.renameTo(newfile)) {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_oneKeyBackupDone, "设备目录/Documents/" + zipName));
                return;
            }
        }

        RxBus.getDefault().post(new MessageEvent(R.string.notify_oneKeyBackupDone, displayPath));

    }

    public boolean toggleBookShelfModel() {
        // Flips the stored shelf display flag (default false) and returns the new value.
        boolean flag = (boolean) getSpValue(context.getResources().getString(R.string.HT_APPSetting_display_book_shelf_model), false);
        saveSetting(context.getResources().getString(R.string.HT_APPSetting_display_book_shelf_model), !flag);
        return !flag;
    }

    public String getDeviceName() {
        // Returns the name generated by handleLoginResponse, or an empty string when none was
        // saved.
        String deviceNameSpKey = context.getResources().getString(R.string.HT_APPSetting_deviceName);
        return (String) DataSyncManager.getInstance().getSpValue(deviceNameSpKey, new String());
    }


    /**
     * A running total in milliseconds; setParentData adds its own duration to it for logging. It
     * is never reset.
     */
    static long lastSyncTime;


    public void syncUserDatabase(Map login_json) {

        MySQLiteOpenHelper encry = new MySQLiteOpenHelper(context, login_json.get("uuid") + "_Encrypted.sqlite", null);
        Database encryDb = encry.getEncryptedWritableDb(DB_KEY + DB_KEY);
        DaoMaster master_temp = new DaoMaster(encryDb);
        daoSession = master_temp.newSession();
        cache = new ObjectCache(daoSession);

        //应用版本变化时,升级数据库版本
        String updateDBversion = (String) getSpValue("updateDBversion", "");
        String nowDBversion = TOOLS.getAppVersionName(context);
        if ("".equals(updateDBversion) || !updateDBversion.equals(nowDBversion)) {
            Log.d("hantu", "升级数据库版本为----> " + nowDBversion);
            encry.onUpgrade(master_temp.getDatabase(), 1, 2);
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
            // A new users row starts with isFirstSync 1, which pullChunks sends to the server and
            // onSyncSucceeded clears.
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
        createSyncTriggers();
    }

    public void toggleArticleCreateTimeSort() {
        boolean sort = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), !sort);
    }

    //获取草稿 default
    public List<book_drafts> getDraftsInOrder(String book_uuid) {

        // Undeleted drafts by draft_index ascending, newest first within the same index, cached
        // per book.
        Date d_start = new Date(System.currentTimeMillis());

        String tag = "getDraftsInOrder" + book_uuid;

        if (cache.isCacheValid(tag)) {

            Log.d("hantu", " --缓存-- getDraftsInOrder: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");
            return (List<book_drafts>) cache.getCached(tag);
        }

        List<book_drafts> drafts = daoSession.getBook_draftsDao().queryBuilder().where(book_draftsDao.Properties.Is_delete.eq(0))
                .where(book_draftsDao.Properties.Book_uuid.eq(book_uuid))
                .orderAsc(book_draftsDao.Properties.Draft_index)//按照序号正序排序
                .orderDesc(book_draftsDao.Properties.Created_at) // 创建顺序
                .build().list();
        Log.d("hantu", " ------ getDraftsInOrder: " + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()) + "ms");
        return (List<book_drafts>) cache.putCached(drafts, tag);
    }

    public void toggleArticleReverse() {

        boolean sort = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), !sort);

    }

    //获取草稿 rt
    public List<book_draft_rts> getDraftRtsInOrder(String book_uuid) {


        // Same ordering for rich-text documents, under its own cache key: getDraftsInOrder_Rt plus
        // the book uuid.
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

        boolean sn = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), !sn);


    }

    public List<roles> sortRolesByOrder(String orderString, List<roles> roles) {
        // Reorders the given list in place with the same swap rule as applyRoleOrder and returns
        // that same list. Roles [A,B,C] with order "C,A" become [C,B,A] and then [C,A,B]. A null
        // or empty order returns the list unchanged.
        if (orderString == null || orderString.equals("")) {
            return roles;
        }

        String[] orderList = orderString.split(",");
        int index = 0;
        for (int i = 0; i < orderList.length; i++) {
            String uuid = orderList[i];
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
        // Flips the fold flag (default false) and returns the new value.
        boolean currentIsReverse = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_Inspiration_fold), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_Inspiration_fold), !currentIsReverse);


        return !currentIsReverse;
    }
//获取灵感列表

    public List<inspirations> getInspirationsByBookUuid(String book_uuid, String parent_uuid) {

        // A null parent becomes "", which returns every undeleted inspiration of the book; a
        // non-empty parent filters on parent_uuid. Pinned items come first, then the most recently
        // modified. The cache key is the book uuid followed by the parent; for example, book b1
        // with no parent uses getInspirationByBookUUIDb1.
        Date d_start = new Date(System.currentTimeMillis());
        List<inspirations> list = new ArrayList<>();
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
        // Removes target_uuid from the comma-stored parent set and its entry from
        // parent_list_data, then saves the row dirty, syncing when sync is true. A null
        // parent_list_data, which fastjson parses to null, leaves that field alone.
        Set<String> parentList = TOOLS.strListToSet(mData.getParent_list());
        parentList.remove(target_uuid);
        String str = TOOLS.setToStr(parentList);
        mData.setParent_list(str);

        Map<String, String> p_data = JSON.parseObject(mData.getParent_list_data(), Map.class);
        if (p_data != null && p_data.containsKey(target_uuid)) {
            p_data.remove(target_uuid);
            mData.setParent_list_data(JSON.toJSONString(p_data));
        }

        updateDirtyModel(mData, sync);

    }


    public void toggleOutline() {
        // Flips the outline display flag, which defaults to false.
        boolean current = (boolean) getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_OUTLINE), false);
        saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_OUTLINE), !current);
    }

    public List<basicModel> getAllChildList(String parent_uuid, String book_uuid) {

        Date d_start = new Date(System.currentTimeMillis());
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
        // Flips screen rotation, which defaults to true.
        boolean current = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), true);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), !current);
    }


    @Nullable
    public Map<String, String> getParentDataMap(basicModel mBasicModel, String parent_uuid) {
        Map<String, Map<String, String>> mParentList = TOOLS.getMapFormJson_fastJson(mBasicModel.getParent_list_data());
        if (mParentList.containsKey(parent_uuid)) {
            return mParentList.get(parent_uuid);
        }
        return new HashMap<String, String>();
    }


    /*设置大纲标题快捷按钮*/
    public boolean toggleOutlineTitleShortcut() {
        // Flips the setting and confirms with a success toast when it is turned on and a plain
        // toast when it is turned off. Returns the new value.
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


//打开大纲页
    public boolean openOutline(Activity activity, String bookUuid, @Nullable Bundle mIntentExtras, int requestCode, boolean replaceExisting) {
        // Returns false without navigating when the activity is gone or no book uuid is given. The
        // book uuid is put after the copied extras, so it overrides any book_uuid inside them.
        // replaceExisting forwards the pending result to the new screen and finishes the current
        // one with a fade. Otherwise, a requestCode of 0 or more starts for a result, and a
        // negative one starts plainly.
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
            intent.putExtras(new Bundle(mIntentExtras));
        }
        intent.putExtra("book_uuid", bookUuid);

        try {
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
        if (TextUtils.isEmpty(target_uuid))
            return;
        Set<String> parentList = TOOLS.strListToSet(mData.getParent_list());
        parentList.add(target_uuid);
        if (parentList.contains(mData.getUuid())) {
            // BUG!!!
            Log.e("hantu", "parentData_modify_or_add 禁止自己添加自己BUG" + mData.getUuid());
            parentList.remove(mData.getUuid());
        }
        String parent_list_s = TOOLS.setToStr(parentList);
        mData.setParent_list(parent_list_s);

        Map<String, Map<String, String>> p_data = TOOLS.getMapFormJson_fastJson(mData.getParent_list_data());
        p_data.put(target_uuid, map);
        String p_data_js = JSON.toJSONString(p_data);
        mData.setParent_list_data(p_data_js);
        updateDirtyModel(mData, sync);

        lastSyncTime += new Date(System.currentTimeMillis()).getTime() - d_start.getTime();

        Log.d("hantu", "parent_modify_or_add_innerData 用时: " + lastSyncTime + "ms :" + (new Date(System.currentTimeMillis()).getTime() - d_start.getTime()));


    }

    // 设置是否隐藏实时计算时长
    public void setHideRealTime(boolean isHideRealTime, String book_uuid) {

        // Stores 1 or 0 in the book's settings and saves the book dirty without syncing.
        // backupBooks reads the same setting to choose labels over dates.
        book_details book = (book_details) findItemByUuid(book_uuid);

        BookSetting bookSetting = book.loadBookSetting();
        bookSetting.setHideRealTime(isHideRealTime ? 1L : 0L);
        book.saveBookSetting(bookSetting);
        updateDirtyModel(book, false);

    }

    public articles getLatestArticle() {
        // Clears the session first so the newest stored state is read. Then picks the undeleted
        // article with the highest modify_at, breaking ties by updated_at and then uuid, so the
        // result is stable.
        if (daoSession == null) {
            return null;
        }
        daoSession.clear();
        articles rt0 = daoSession.getArticlesDao().queryBuilder().where(articlesDao.Properties.Is_delete.eq(0))
                .orderDesc(articlesDao.Properties.Modify_at)
                .orderDesc(articlesDao.Properties.Updated_at)
                .orderDesc(articlesDao.Properties.Uuid)
                .limit(1)
                .unique();
        return rt0;
    }


    public book_draft_rts getLatestBookDraftRt() {
        // Same ordering and session clear, applied to rich-text documents.
        if (daoSession == null) {
            return null;
        }
        daoSession.clear();
        book_draft_rts rt0 = daoSession.getBook_draft_rtsDao().queryBuilder().where(book_draft_rtsDao.Properties.Is_delete.eq(0))
                .orderDesc(book_draft_rtsDao.Properties.Modify_at)
                .orderDesc(book_draft_rtsDao.Properties.Updated_at)
                .orderDesc(book_draft_rtsDao.Properties.Uuid)
                .limit(1)
                .unique();
        return rt0;
    }


    public static final float SIZE_RATIO_4 = 0.38f;
    public static final float SIZE_RATIO_7 = 0.1f;

    private static Boast boast;


    // 为1时允许统计字数，统计进行中为0
    int outlineMode = 1;


    /**
     * 1.获取较新的文章或文稿
     */
    public Object getNewerArticleOrDraft() {
        // Returns whichever of the latest article and the latest document was modified later, or
        // the only one that exists. Equal modify_at values fall back to updated_at, and a full tie
        // returns the article. If both are missing, returns null.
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
        // Wraps the text as {"userResponse":{"body":...}}. Only success posts an event.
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
                MediaType.parse("application/json;charset=UTF-8"),
                jsonString
        );
        RetrofitClient.getApi().getUserResponses(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {

                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        response.getData().toString();
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_userResponseDone, "done"));
                    }
                });
    }

    /**
     * 1.切换指纹保护的开启或关闭
     */
    public void toggleTouchIdProtection() {
        // Flips fingerprint protection, which defaults to false.
        boolean touchIdProtection = (boolean) getInstance().getSpValue(context.getResources().getString(R.string.HT_APPSetting_touch_id_protection), false);
        getInstance().saveSetting(context.getResources().getString(R.string.HT_APPSetting_touch_id_protection), !touchIdProtection);
    }

    /**
     * 1.统计APP字数：读取（或从缓存取得）未删除的文章、灵感、角色、文稿，在新线程中处理
     */
    public void refreshWordsHistory() {
        // Runs one word count at a time: outlineMode goes to 0 here and back to 1 in
        // uploadWordHistory. The four undeleted lists come from the postWordsHistory cache entry
        // when it is valid; otherwise they are read from the database and cached. The counting
        // runs on a new thread through restoreFromMap.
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
                        .where(articlesDao.Properties.Is_delete.eq(0)).list();
                List<inspirations> inspiration = daoSession.getInspirationsDao().queryBuilder()
                        .where(inspirationsDao.Properties.Is_delete.eq(0)).list();
                List<roles> role = daoSession.getRolesDao().queryBuilder()
                        .where(rolesDao.Properties.Is_delete.eq(0)).list();
                List<book_draft_rts> bookDraftRt = daoSession.getBook_draft_rtsDao().queryBuilder()
                        .where(book_draft_rtsDao.Properties.Is_delete.eq(0)).list();
                fourDbs.put("findArticles", article);
                fourDbs.put("findInspirations", inspiration);
                fourDbs.put("findRoles", role);
                fourDbs.put("findDraftRts", bookDraftRt);
                cache.putCached(fourDbs, "postWordsHistory");
                new Date(System.currentTimeMillis()).getTime();
                date.getTime();
            }
            Map<String, Object> finalFourDbs = fourDbs;
            // The lambda needs an effectively final variable, and fourDbs is reassigned above, so
            // a final copy is captured.
            new Thread(() -> DataSyncManager.this.restoreFromMap(finalFourDbs)).start();
        } else {
            Log.d("writer_app", " ❌ 不统计APP字数,上次未完成");
        }
    }


    /**
     * 1.切换日历中角标的显示开关，保存设置并返回新值
     */
    public boolean toggleWordCalendarBadges() {
        // Flips the badge setting read by isCalendarBadgeShown and returns the new value.
        boolean badgeShown = !isCalendarBadgeShown();
        saveSetting(context.getString(R.string.HT_APPSetting_word_calendar_show_badges), badgeShown);
        return badgeShown;
    }

    /**
     * 1.获取素材的题目
     */
    public String getMaterialTitle(Object material) {
        // Chooses the display text by the material's simple class name: plain content, a riddle
        // with its answer, or content followed by an explanation or person when one is set. An
        // unknown class gives an empty string. Non-VIP users get the text shortened by
        // TOOLS.strShowLimit.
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
        // Keys are material simple class names, which searchMaterialTags also uses as aDB table
        // names and to load the model classes; values are the display labels. It is a HashMap, so
        // iteration order is not defined.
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
        // Intersects subTypes with the eight known types and keeps the fixed order:
        // [material_joke, material_idioms, other] gives [material_idioms, material_joke]. Unknown
        // names and duplicates in subTypes have no effect.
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
        // Clears the session first so cached entities are not returned, then tries nine tables in
        // a fixed order and returns the first match, or null. The users and articles_backup tables
        // are not searched. A miss costs nine queries, and callers must check the type of the
        // returned object.
        daoSession.clear();
        //1.articles列表中查询
        Object find_article = daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(find_article)) {
            return find_article;
        }
        //2.book_detail表中中查询
        Object find_bookDetail = daoSession.getBook_detailsDao().queryBuilder()
                .where(book_detailsDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(find_bookDetail)) {
            return find_bookDetail;
        }
        //3.roles列表中查询
        Object find_role = daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(find_role)) {
            return find_role;
        }
        //4.inspirations列表中查询
        Object find_inspiration = daoSession.getInspirationsDao().queryBuilder()
                .where(inspirationsDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(find_inspiration)) {
            return find_inspiration;
        }
        //5.book_volumes表中中查询
        Object find_bookVolume = daoSession.getBook_volumesDao().queryBuilder()
                .where(book_volumesDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(find_bookVolume)) {
            return find_bookVolume;
        }
        //6.book_map表中中查询
        Object findDraftMapObj = daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(findDraftMapObj)) {
            return findDraftMapObj;
        }
        //7.word_history表中中查询
        Object findWordHistoryObj = daoSession.getWord_historiesDao().queryBuilder()
                .where(word_historiesDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(findWordHistoryObj)) {
            return findWordHistoryObj;
        }
        //8.book_draft表中中查询
        Object findDraftObj = daoSession.getBook_draftsDao().queryBuilder()
                .where(book_draftsDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
        if (!TOOLS.isNullOrEmpty(findDraftObj)) {
            return findDraftObj;
        }
        //9.book_draft_rts表中中查询
        Object findDraftObjRts = daoSession.getBook_draft_rtsDao().queryBuilder()
                .where(book_draft_rtsDao.Properties.Uuid.eq(curUuid))
                .limit(1)
                .unique();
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
        // Starts the launcher activity in a new task, then ends the process with exit code 0, so
        // nothing after this call runs. The package must have a launch intent.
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
        // The same request as login(Map, String), with companyIndex added. A reply msg of
        // loginDone passes the user object, re-serialised with Gson, to handleLoginResponse.
        // checkUpdateOldUser posts notify_WXCheckUpdateOldUser with newUserUUID. Unlike login(Map,
        // String), new_register_uuid is not saved here.
        RetrofitClient.getApi().getServerTime()
                .flatMap(new Function<ApiResponse<JsonElement>, ObservableSource<ApiResponse<JsonElement>>>() {
                    @Override
                    public ObservableSource<ApiResponse<JsonElement>> apply(ApiResponse<JsonElement> response) throws Exception {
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
                        RequestBody body2 = RequestBody.create(payload, MediaType.parse("application/json;charset=UTF-8"));
                        return RetrofitClient.getApi().thirdPartyLogin(body2);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_loginErr, response.getMsg()));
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
                                    RxBus.getDefault().post(new MessageEvent(R.string.notify_WXCheckUpdateOldUser, values.get("newUserUUID")));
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
        // Parses the book's role_relationship JSON list and keeps only entries whose two roles
        // RoleTree can find as staged roles. The book must exist, and an unreadable list yields an
        // empty result.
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

    
    // 私有静态内部类实现单例模式
    private static class InstanceHolder {
        /**
         * Loaded on the first call to getInstance, so the instance and jsonMapper are created
         * lazily.
         */
        static final DataSyncManager instance = new DataSyncManager();
    }
    private long timestamp;


    /**
     * Private, so the holder's instance is the only one; readResolve maps deserialised copies back
     * to it.
     */
    private DataSyncManager() {
        jsonMapper=new ObjectMapper();
        // 设置忽略未知属性
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper = jsonMapper;
    }


    /**
     * Upgrades the guest account given as currentTourist with a platform identity. The signature
     * covers the first 47 characters of the guest uuid, a fixed literal prefix and the platform
     * id, whatever appName is, so the joined text must reach 47 characters. On loginDone,
     * new_register_uuid is saved before handleLoginResponse. Whenever msg is present a success
     * toast follows: one text when upgradeDone is set, another otherwise.
     */
    public void thirdPartyLogin(Map<String,String> qqOrWxUserInfo,String appName,String currentTourist) {
        RetrofitClient.getApi().getServerTime()
                .flatMap((Function<ApiResponse<JsonElement>, ObservableSource<ApiResponse<JsonElement>>>) apiResponse -> {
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
                    if(appName.equals("weixin")){
                        uuid=qqOrWxUserInfo.get("unionid");
                    }else if(appName.equals("qq")){
                        uuid=qqOrWxUserInfo.get("uid");
                    }else if(appName.equals("weibo")){
                        uuid=qqOrWxUserInfo.get("uid");
                    }
                    paramsMap.put("uuid", uuid);//微信的unionid、qq和weibo的uid
                    paramsMap.put("newUserUUID", currentTourist);//currentTourist 当前新游客的uuid

                    paramsMap.put("sign", TOOLS.getSign((currentTourist+"weixin_"+uuid).substring(0,47)));
                    RequestBody NewBody = RequestBody.create(jsonMapper.writeValueAsString(paramsMap), MediaType.parse("application/json;charset=UTF-8"));
                    return RetrofitClient.getApi().wxLoginUpdateOrCreateUser(NewBody);
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        try {
                            Map<String, Object> jo = jsonMapper.readValue(response.getData().toString(),Map.class);
                            if(jo.containsKey("msg")){
                                if(jo.get("msg").toString().equals("loginDone")) {
                                    if(jo.containsKey("new_register_uuid")){
                                        saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), jo.get("new_register_uuid"));
                                    }
                                    String jsonString =new Gson().toJson(jo.get("user"));
                                    handleLoginResponse(jsonString);
                                }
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
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_loginErr, response.getMsg()));
                    }
                });
    }

    
    /**
     * 从上到下从左到右前面的roleUUID作为key 后面的roleUUID作为++key
     */
    
    public Map<String, role_relationship> getRoleRelationshipMap(String bookUUID) {
        // Keys are the two role uuids joined without a separator, so r1 and r2 give "r1r2". The
        // reversed pair is a different key, and a later entry for the same pair replaces an
        // earlier one. Entries whose roles are not found in any table are skipped; unlike
        // getRoleRelationships, staging is not checked.
        Map<String,role_relationship> relationshipMap=new HashMap<>();

        book_details bd=(book_details)findItemByUuid(bookUUID);
        String book_detail_role_relationship=bd.getRole_relationship();
        List<Object> relationshiplist=new ArrayList<>();
        if(!TOOLS.isNullOrEmpty(book_detail_role_relationship)) {
            try {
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
            relationshipMap.put(role_relationship1.getRoleUUID_1()+role_relationship1.getRoleUUID_2(),role_relationship1);
        }

        return relationshipMap;
    }


    public void registerByEmail(String emailUserName,String userEmail,String emailPWD) {
        // Passes emailPWD in two parameter positions. Only a reply with email_verify 0 shows the
        // verification toast, saves new_register_uuid for the sample book and posts
        // notify_emailRegisterDone.
        RetrofitClient.getApi().getServerTime()
                .flatMap((Function<ApiResponse<JsonElement>, ObservableSource<ApiResponse<JsonElement>>>) apiResponse -> {
                    String serverTimeStr = TOOLS.getJsonValueByKey("ServerTime", apiResponse.getData().toString());
                    AesEncryptor aesEncryptor = new AesEncryptor(DB_KEY);
                    String encrypted_signStr = aesEncryptor.encrypt(serverTimeStr.getBytes());
                    return RetrofitClient.getApi().registerUser(emailUserName,userEmail,emailPWD,emailPWD,encrypted_signStr, TOOLS.getDeviceName());
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        try {
                            Map<String, Object> jo = jsonMapper.readValue(response.getData().toString(),Map.class);
                            if(Integer.parseInt(jo.get("email_verify").toString())==0){
                                Toasty.success(context,"已发送一封验证邮件到您的邮箱，请前往激活",Toast.LENGTH_LONG,true).show();
                                saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter),jo.get("new_register_uuid"));
                                RxBus.getDefault().post(new MessageEvent(R.string.notify_emailRegisterDone, response.getMsg()));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_regsiterErr, response.getMsg()));
                    }
                });
    }


    public  int getRoleRelationshipCount(String BookUuid){
        // Counts relations stored on undeleted roles of the book, leaving out nodeOnly entries and
        // empty targets. Unlike backupBooks, it does not check that the target exists. The total
        // is cached as {"count": n}, and a cached entry without count returns 0.
        Date date = new Date(System.currentTimeMillis());
        String cacheKey = "getRoleRelationshipCount" + BookUuid;

        if (cache.isCacheValid(cacheKey)) {
            long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
            Log.d("hantu", " --缓存-- getRoleRelationshipCount: " + timeDiff + "ms");
            Map<String , Object> map = (Map<String, Object>) cache.getCached(cacheKey);
            Object val = map.get("count");
            if(val != null) {
                return (int)val;
            }else {
                return 0;
            }
        }

        List<roles> listRole=daoSession.getRolesDao().queryBuilder().where(rolesDao.Properties.Is_delete.eq(0))
                .where(rolesDao.Properties.Book_uuid.eq(BookUuid)).where(rolesDao.Properties.Role_relationship.isNotNull())
                .where(rolesDao.Properties.Role_relationship.notEq("")).orderAsc(rolesDao.Properties.Created_at).build().list();
        int count = 0;

        for (roles role : listRole) {
            List<Relationship> rellist = Relationship.parseList(role.getRole_relationship());
            for (Relationship r: rellist) {
                if(r.nodeOnly) {
                    continue;
                }

                if(TextUtils.isEmpty(r.targetId)) {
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

    public List<roles> getRoleRelationshipGraphRoles(String BookUuid){
        // The graph's nodes: every undeleted role with relations, plus each undeleted role they
        // point to, even one with no relations of its own. The map removes duplicates by uuid, and
        // the returned order follows HashMap iteration, so it is not defined.
        Date date = new Date(System.currentTimeMillis());
        String cacheKey = "getRoleRelationshipGraphRoles" + BookUuid;

        if (cache.isCacheValid(cacheKey)) {
            long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
            Log.d("hantu", " --缓存-- getRoleRelationshipGraphRoles: " + timeDiff + "ms");
            return (List<roles>) cache.getCached(cacheKey);
        }

        List<roles> rolesList=daoSession.getRolesDao().queryBuilder().where(rolesDao.Properties.Is_delete.eq(0))
                .where(rolesDao.Properties.Book_uuid.eq(BookUuid)).where(rolesDao.Properties.Role_relationship.isNotNull())
                .where(rolesDao.Properties.Role_relationship.notEq("")).orderAsc(rolesDao.Properties.Created_at).build().list();
        Map<String, roles> rolesMap = new HashMap<>();

        for (roles role : rolesList) {
            rolesMap.put(role.getUuid(), role);
        }

        for (roles role : rolesList) {
            List<Relationship> rellist = Relationship.parseList(role.getRole_relationship());
            for (Relationship r: rellist) {
                if(r.nodeOnly) {
                    continue;
                }

                if(TextUtils.isEmpty(r.targetId)) {
                    continue;
                }

                if(rolesMap.containsKey(r.targetId)) {
                    continue;
                }

                Object role2 = findItemByUuid(r.targetId);
                if(role2 instanceof roles) {
                    roles ro = (roles)role2;
                    if(ro.getIs_delete() == 0) {
                        rolesMap.put(r.targetId, ro);
                    }
                }
            }
        }

        List<roles> newList = new ArrayList<>(rolesMap.values());
        long timeDiff = new Date(System.currentTimeMillis()).getTime() -  date.getTime();
        Log.d("hantu", " ------ getRoleRelationshipGraphRoles: " + timeDiff + "ms");
        return (List<roles>) cache.putCached(newList, cacheKey);
    }

    public void saveSetting(String key, Object value) {
        // A null value saves nothing and shows an error toast instead.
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
        // Returns the sync-running flag, the same value as isSyncing().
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
                    .where(articlesDao.Properties.Is_on_time_line.eq(1))
                    .where(articlesDao.Properties.Book_uuid.eq(bookUUID))
                    .where(articlesDao.Properties.Is_delete.eq(0))
                    .build()
                    .list());
        }

        // 检查是否需要包含角色类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB02_Roles))) {
            // 查询并添加满足条件的角色项目
            timeLineItems.addAll(daoSession.getRolesDao()
                    .queryBuilder()
                    .where(rolesDao.Properties.Is_on_time_line.eq(1))
                    .where(rolesDao.Properties.Book_uuid.eq(bookUUID))
                    .where(rolesDao.Properties.Is_delete.eq(0))
                    .build()
                    .list());
        }

        // 检查是否需要包含灵感类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB03_Inspirations))) {
            // 查询并添加满足条件的灵感项目
            timeLineItems.addAll(daoSession.getInspirationsDao()
                    .queryBuilder()
                    .where(inspirationsDao.Properties.Is_on_time_line.eq(1))
                    .where(inspirationsDao.Properties.Book_uuid.eq(bookUUID))
                    .where(inspirationsDao.Properties.Is_delete.eq(0))
                    .build()
                    .list());
        }

        // 检查是否需要包含书籍卷扎类型的时间轴项目
        if (items.contains(context.getResources().getString(R.string.HT_TLTB04_BookVolumes))) {
            // 查询并添加满足条件的书籍卷扎项目
            timeLineItems.addAll(daoSession.getBook_volumesDao()
                    .queryBuilder()
                    .where(book_volumesDao.Properties.Is_on_time_line.eq(1))
                    .where(book_volumesDao.Properties.Book_uuid.eq(bookUUID))
                    .where(book_volumesDao.Properties.Is_delete.eq(0))
                    .build()
                    .list());
        }

        // 返回包含所有符合条件的时间轴项目的列表
        return timeLineItems;
    }

    
    public void fetchUniqueBookUUID() {
        // Unlike requestBookUuid, builds nothing: the parsed reply is only posted for the caller
        // to use.
        if (!TOOLS.isNetworkAvailable(context)) {
            showToast("需要网络", TOAST_ERROR);
            return;
        }
        
        RetrofitClient.getApi().getUniqueBookUuid("whatEver")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        Map<String, Object> jo = null;
                        String jsonStr = response.getData().toString();
                        try {
                            jo = jsonMapper.readValue(jsonStr, Map.class);
                            RxBus.getDefault().post(new MessageEvent(R.string.notify_getUniqueBookUUIDDone, jo));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_getUniqueBookUUIDErr, response.getMsg()));
                        showToast(response.getMsg(), TOAST_INFO);
                    }
                });
    }
    
    /**
     * 保存本地token
     */
    public void saveLocalToken(String token) {
        // getAuthHeader reads this value back for the Bearer header.
        SPUtils.put(context, "localToken", token);
    }
    
    public users getLoginUser() {
        // Each per-user database holds one users row, so the first row is the signed-in user.
        // Returns null until syncUserDatabase has inserted it.
        return daoSession.getUsersDao().queryBuilder().limit(1).unique();
    }

    public void saveLocalSetting(String key, String value) {
        // Inserts or updates by key: an existing row gets the new JSON and updated_at, and a
        // missing one is inserted with the current time.
        local_setting local_setting_obj = daoSession.getLocal_settingDao().queryBuilder()
                .where(local_settingDao.Properties.UUID.eq(key)).limit(1).unique();
        if (local_setting_obj != null) {
            local_setting_obj.setJsonDataStr(value);
            local_setting_obj.setUpdated_at(TOOLS.getNowDateTimeTOMilliSeconds());
            daoSession.update(local_setting_obj);
        } else {
            local_setting_obj = new local_setting(key, value, TOOLS.getNowDateTimeTOMilliSeconds());
            daoSession.insert(local_setting_obj);
        }
    }

    /**
     * url on one of the app's own hosts, moved to the server that the system property
     * cyvivan.baseUrl names when it is set: "http://www.sample-host.example/images/a.jpg" then
     * becomes BASE_URL + "images/a.jpg". Without the property the url is returned unchanged.
     */
    public static String serverUrl(String url) {
        if (System.getProperty("cyvivan.baseUrl") == null) return url;
        // ^https?://[^/]+/ matches the scheme, the host and the first slash. quoteReplacement
        // keeps any $ or backslash in BASE_URL literal.
        return url.replaceFirst("^https?://[^/]+/", java.util.regex.Matcher.quoteReplacement(BASE_URL));
    }

    /**
     * Builds the sample book of a newly registered user under the book uuid the server handed
     * out, then syncs so the book is uploaded and the shelf refreshes on notify_syncEnd.
     */
    private void handleBookUuid(String bookUuid) {
        createSampleBook(bookUuid);
        startSync();
    }

    // ---- The names the screens call for members above ----

    public void showMsg(String msg, int type) {
        showToast(msg, type);
    }

    public void showMessage(String msg, int type) {
        showToast(msg, type);
    }

    public users getCurrentUser() {
        return getLoginUser();
    }

    public users getUser() {
        return getLoginUser();
    }

    public users getUserInfo() {
        return getLoginUser();
    }

    public Object getModelByUuid(String uuid) {
        return findItemByUuid(uuid);
    }

    public book_details getBookDetails(String bookUuid) {
        return (book_details) findItemByUuid(bookUuid);
    }

    public List<articles> getArticles(String bookUuid) {
        return getArticleArrInOrder(bookUuid);
    }

    public List<articles> getArticleList(String bookUuid) {
        return getArticleArrInOrder(bookUuid);
    }

    public List<book_volumes> getBookVolumes(String bookUuid) {
        return getBookVolumesByBookUUID(bookUuid);
    }

    public List<inspirations> getInspirations(String bookUuid, String parentUuid) {
        return getInspirationsByBookUuid(bookUuid, parentUuid);
    }

    public List<book_maps> getMapsOfBook(String bookUuid) {
        return getBookMapsInOrder(bookUuid);
    }

    public boolean hasVolumes(String bookUuid) {
        return hasBookVolumes(bookUuid);
    }

    public int getRelationCount(String bookUuid) {
        return getRoleRelationshipCount(bookUuid);
    }

    /**
     * The relationship graph's nodes: the roles getRoleRelationshipGraphRoles returns, each with
     * its saved position (its nodeOnly record) and its outgoing relationships. Names go through
     * truncateIfNotVip.
     */
    public List<RoleRelationshipView.NodeItem> getRoleNodes(String bookUuid) {
        List<RoleRelationshipView.NodeItem> nodes = new ArrayList<>();
        for (roles role : getRoleRelationshipGraphRoles(bookUuid)) {
            RoleRelationshipView.NodeItem node = new RoleRelationshipView.NodeItem(role.getUuid(), truncateIfNotVip(role.getTitle()));
            for (Relationship r : Relationship.parseList(role.getRole_relationship())) {
                if (r.nodeOnly) {
                    node.setPoints(r.points);
                } else if (!TextUtils.isEmpty(r.targetId)) {
                    node.relationships.add(r);
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /** Brings the book's word count up to date before its statistics are read. */
    public void prepareBook(String bookUuid) {
        countBookWords(bookUuid);
    }

    public List<WordsHistoryItem> getAllWordsHistory() {
        return loadWordHistories();
    }

    public List<basicModel> loadTimeLineModels(String bookUuid, List<String> types) {
        return getTimeLineItems(bookUuid, types);
    }

    /** Non-VIP users see the text shortened, as truncateIfNotVip does for the other presets. */
    public String convertText(String text) {
        return truncateIfNotVip(text);
    }

    public boolean insert(Object model, boolean syncOrNot) {
        return insertAndSync(model, syncOrNot);
    }

    public boolean insertModel(Object model, boolean syncOrNot) {
        return insertAndSync(model, syncOrNot);
    }

    public boolean addMap(book_maps map, boolean syncOrNot) {
        return insertAndSync(map, syncOrNot);
    }

    public boolean update(Object model, boolean isRemote) {
        return updateDirtyModel(model, isRemote);
    }

    public boolean updateModel(Object model, boolean isRemote) {
        return updateDirtyModel(model, isRemote);
    }

    public boolean updateMap(book_maps map, boolean isRemote) {
        return updateDirtyModel(map, isRemote);
    }

    public boolean deleteModel(Object model, boolean syncOrNot) {
        return deleteOrMarkDeleted(model, syncOrNot);
    }

    public boolean deleteMap(book_maps map, boolean syncOrNot) {
        return deleteOrMarkDeleted(map, syncOrNot);
    }

    /** True while a sync runs (startSync sets it, finishSync clears it). */
    public boolean isSyncing() {
        return isSyncing;
    }

    public boolean isSyncBusy() {
        return isSyncing;
    }

    public boolean isSyncingNow() {
        return isSyncing;
    }

    /** The pull-to-sync gesture is locked while a sync runs. */
    public boolean isDragLocked() {
        return isSyncing;
    }

    public Object getSetting(String key, Object defaultValue) {
        return getSpValue(key, defaultValue);
    }

    public String getSetting(String key) {
        // Casts to String, so a key holding another type throws ClassCastException.
        return (String) getSpValue(key, "");
    }

    public void setSetting(String key, Object value) {
        saveSetting(key, value);
    }

    public void setSpValue(String key, Object value) {
        saveSetting(key, value);
    }

    public void putSpValue(String key, Object value) {
        saveSetting(key, value);
    }

    public void saveSpValue(String key, Object value) {
        saveSetting(key, value);
    }

    public void saveIntSetting(String key, int value) {
        saveSetting(key, value);
    }

    /** mode 2 is night, 1 is day; isNightMode reads it back under the same key. */
    public void setThemeMode(String key, int mode) {
        saveSetting(key, mode);
    }

    public Object getCacheObject(String key, Object defaultValue) {
        return getSpValue(key, defaultValue);
    }

    public void saveCacheObject(String key, Map<String, Object> value) {
        saveSetting(key, value);
    }

    public void setLocalSettingJson(String key, String value) {
        saveLocalSetting(key, value);
    }

    /** A one-time hint: true on the first call for tipKey, false from then on. */
    public boolean shouldShowTip(String tipKey) {
        return consumeFlag(tipKey);
    }

    public boolean isFirstTime(String key) {
        return consumeFlag(key);
    }

    public boolean isOutlineMode() {
        return isOutlineGraphicsMode();
    }

    public boolean isShortcutEnabled() {
        return isOutlineShortcutEnabled();
    }

    public boolean isTitleButtonShown() {
        return isOutlineShortcutEnabled();
    }

    public boolean toggleShortcut() {
        return toggleOutlineTitleShortcut();
    }

    public boolean isShowBadges() {
        return isCalendarBadgeShown();
    }

    public boolean toggleShowBadges() {
        return toggleWordCalendarBadges();
    }

    public void postNotification(int messageId) {
        postMessage(messageId);
    }

    /** Creates a share page for json; the result is posted under requestType. */
    public void postMessage(String json, int requestType) {
        createShareBox(json, requestType);
    }

    public void requestShare(String json, int requestType) {
        createShareBox(json, requestType);
    }

    public void requestUniqueBookUuid() {
        fetchUniqueBookUUID();
    }

    /**
     * A request of the old generator pages (Fragment_gen_*): "action", "getRow" and, by page,
     * "sex" or "placeType". Answered on this device from the bundled gen_* tables; the answer
     * {"code":1,"data":{"nameArr":[...]}} is posted under notify_generatorRetrunDone, a refused
     * or failed request under notify_generatorRetrunErr.
     */
    public void request(Map<String, Object> params) {
        postMessage(R.string.notify_generatorRetrunStart);
        try {
            com.google.gson.JsonObject data = new com.google.gson.JsonObject();
            data.add("nameArr", new Gson().toJsonTree(
                    com.cyvivan.apk.activity.write.generator.NameGenerator.generateForRequest(params)));
            com.google.gson.JsonObject answer = new com.google.gson.JsonObject();
            // The answer is built as JSON and parsed by Gson into ApiResponse, so subscribers
            // receive the same type a server reply would give.
            answer.addProperty("code", ApiResponse.CODE_SUCCESS);
            answer.add("data", data);
            ApiResponse<JsonElement> response = new Gson().fromJson(answer,
                    new com.google.gson.reflect.TypeToken<ApiResponse<JsonElement>>() {}.getType());
            RxBus.getDefault().post(new MessageEvent(R.string.notify_generatorRetrunDone, response));
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here, and the error event is posted with no payload.
            Log.e("DataSyncManager", "generator request " + params, e);
            postMessage(R.string.notify_generatorRetrunErr);
        }
    }

    public void uploadRoleImg(RequestBody description, MultipartBody.Part avatar) {
        uploadRoleImage(description, avatar);
    }

    public void oauthLogin(Map<String, String> userDataMap, String type) {
        login(userDataMap, type);
    }

    public void upgradeThirdPartyAccount(Map<String, String> userInfo, String appName, String currentTourist) {
        thirdPartyLogin(userInfo, appName, currentTourist);
    }
}
