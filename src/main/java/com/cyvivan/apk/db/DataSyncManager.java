package com.cyvivan.apk.db;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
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

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.Boast;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the local sync pass. Dirty rows from every table are pushed to the server one per request,
 * and conflict handling rewrites local rows so that no local edit is dropped.
 */
public class DataSyncManager implements Serializable {
    // 当前服务器
    public final static String BASE_URL = "http://www.app-host.example/";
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
     * Has no initializer, so it starts at 0, distinct from MSG_TYPE_SUCCESS (1) and TOAST_ERROR
     * (2).
     */
    public static int MSG_TYPE_CONFLICT;
    // 弹窗状态类型
    public static int TOAST_ERROR = 2;

    public Context context;
    private static Boast toast;
    private static final int MAX_CONFLICT_TRIES = 5;
    private static final int DEFAULT_ALERT_TYPE = 1;
    static long lastTimestamp;
    public DaoSession daoSession;
    public static ObjectMapper jsonMapper;
    private long syncStamp;

    private ObjectCache cache;
    private boolean stateFlag = false;
    int primaryIndex = 1;
    int secondaryIndex = 1;

    private static final String OUTLINE_GRAPHICS_MODE = "outline_graphics_mode";

    /**
     * Inserts the article found under cloudUuid directly after the one found under localUuid in
     * the article order. For example, order "a,b,c" with resolved "b" and other "x" becomes
     * "a,b,x,c". If no article exists under cloudUuid, nothing changes and no toast is shown. An
     * article must exist under localUuid, because its book uuid is read before any null check.
     */
    private void resolveArticleConflict(String localUuid, String cloudUuid) {
        articles resolvedArticle;
        articles localArticle;
        localArticle = (articles) findItemByUuid(cloudUuid);
        resolvedArticle = (articles) findItemByUuid(localUuid);

        String bookUuid = resolvedArticle.getBook_uuid();
        if (localArticle != null) {
            // A book without volumes keeps its order on book_details. Otherwise each volume holds
            // its own articles_order.
            if (!hasBookVolumes(bookUuid)) {
                // 从数据库获取 book_detail 对象
                book_details bookDetail = (book_details) DataSyncManager.getInstance()
                        .findItemByUuid(bookUuid);
                String articleOrder = bookDetail.getArticle_order();
                String replaceFrom = resolvedArticle.getUuid();
                String replaceTo = resolvedArticle.getUuid() + ","
                        + localArticle.getUuid();
                // String.replace rewrites every occurrence of the uuid in the order string.
                String replacedOrder = articleOrder.replace(replaceFrom, replaceTo);
                bookDetail.setArticle_order(replacedOrder);
                updateDirtyModel(bookDetail, false);
            } else {
                List<book_volumes> bookVolumeList = DataSyncManager.getInstance().daoSession
                        .getBook_volumesDao().queryBuilder()
                        .where(book_volumesDao.Properties.Is_delete.b(0))
                        .where(book_volumesDao.Properties.Book_uuid.b(bookUuid))
                        .B(book_volumesDao.Properties.Volume_index)
                        .B(book_volumesDao.Properties.Created_at)
                        .e().n();
                for (int i = 0; i < bookVolumeList.size(); i++) {
                    // An empty order on any volume returns from the whole method, so later volumes
                    // are not checked and no conflict toast is shown.
                    if (TextUtils.isEmpty(bookVolumeList.get(i).getArticles_order())) {
                        return;
                    }
                    String articlesOrder = bookVolumeList.get(i).getArticles_order();
                    int numCandidate = TOOLS.appearNumber(articlesOrder,
                            localUuid);
                    // Only volumes whose order contains localUuid, as counted by appearNumber, are
                    // rewritten and marked dirty.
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

            String msg = "编辑冲突:"
                    + TOOLS.strShowLimit(resolvedArticle.getTitle(), 10, "..");
            showToast(msg, MSG_TYPE_CONFLICT);
        }
    }

    /**
     * Writes one txt per role with its title and brief ("无" when the brief is empty), plus a jpg
     * when a preview bitmap exists. The file name is level + "┊" + the cleaned title cut to 50
     * chars; a level 2 role "Alice" gives "2┊Alice.txt". Siblings with the same title at the same
     * level get the same names, so the later one overwrites the earlier one.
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
                // Children go into a directory named like the parent's file with "→" appended.
                // mkdir creates only the last path segment, so `path` must already exist. The
                // isDirectory check makes the repeated call for each child harmless.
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
        // An unknown uuid is a no-op. Both parent fields are cleared together and the row is
        // marked dirty for the next sync.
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
                // A document with no media references is left untouched and is not marked dirty.
                if (mediaIds.isEmpty()) {
                    return;
                }
                markConflictMedia(json.optJSONObject("media_map"), mediaIds);
                markConflictMedia(json.optJSONObject("media_meta"), mediaIds);
                String jsonStr = json.toString();
                draftRt.setJson_data(jsonStr);
                // The size is recomputed because each rewritten reference grows by 9 bytes
                // ("conflict-").
                draftRt.setTotal_size_bytes(jsonStr.getBytes(StandardCharsets.UTF_8).length);
                updateDirtyModel(draftRt, false);
            } catch (JSONException e) {
                // On a parse error, json_data keeps its stored value. Changes made to the parsed
                // object are discarded.
                Log.e("hantu", "处理富文本文档冲突图片失败", e);
            }
        }
    }

    private void sendModifiedChunks() {
        List<book_details> modifiedBookDetails;
        List<articles> modifiedArticles;
        List<roles> modifiedRoles;
        List<?> modifiedInspirations;
        List<book_maps> modifiedBookMaps;
        List<book_volumes> modifiedBookVolumes;
        List<book_drafts> modifiedBookDrafts;
        List<book_draft_rts> modifiedBookDraftRts;

        modifiedBookDetails = daoSession.getBook_detailsDao().queryBuilder()
                .where(book_detailsDao.Properties.Is_dirty.b(1)).e().n();
        modifiedArticles = daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Is_dirty.b(1)).e().n();
        modifiedRoles = daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Is_dirty.b(1)).e().n();
        modifiedInspirations = daoSession.getInspirationsDao()
                .queryBuilder().where(inspirationsDao.Properties.Is_dirty.b(1)).e().n();
        modifiedBookVolumes = daoSession.getBook_volumesDao()
                .queryBuilder().where(book_volumesDao.Properties.Is_dirty.b(1)).e().n();
        modifiedBookMaps = daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Is_dirty.b(1)).e().n();
        modifiedBookDrafts = daoSession.getBook_draftsDao()
                .queryBuilder()
                .where(book_draftsDao.Properties.Is_dirty.b(1))
                .e().n();
        modifiedBookDraftRts = daoSession.getBook_draft_rtsDao()
                .queryBuilder()
                .where(book_draft_rtsDao.Properties.Is_dirty.b(1)).e().n();

        // 把改动过的数据都加进来 ，发送的是带chunkType的字典，
        // 使服务器能准确寻找到其实体类；
        List<Map<String, Object>> modifiedChunks = new ArrayList<>();
        try {
            for (int i = 0; i < modifiedArticles.size(); i++) {
                Map<String, Object> map1 = new HashMap<>();
                // These key strings go into the request JSON exactly as written, so their spelling
                // must not change.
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

                    // modify_at must be non-null on every dirty row, or compareTo throws.
                    // Collections.sort is stable, so rows with equal times keep the order they
                    // were added in: article, role, inspiration, bookVolume, bookMap, bookDraft,
                    // bookDraftRt.
                    Long createAt0 = ((basicModel) map0.get("chunkDate")).getModify_at();
                    Long createAt1 = ((basicModel) map1.get("chunkDate")).getModify_at();
                    return createAt0.compareTo(createAt1);
                }
            });

            // book_detail 必须放在后面！！！这样才能实现限制发送条数
            for (int i = 0; i < modifiedBookDetails.size(); i++) {
                // Appended after the sort, so book_details always come after every other type
                // whatever their modify time. With one chunk per request, a book detail is sent
                // only when no other sendable dirty row is left.
                Map<String, Object> map0 = new HashMap<>();
                map0.put("chunkType", "bookDetail");
                map0.put("chunkDate", modifiedBookDetails.get(i));
                modifiedChunks.add(map0);
            }

            List<Map<String, Object>> sendChunks = new ArrayList<>();

            for (int i = 0; i < modifiedChunks.size(); i++) {
                Object samplaModel = ((Map<String, Object>) modifiedChunks.get(i)).get("chunkDate");

                String chunkSign = (((basicModel) samplaModel).getUuid()
                        + ((basicModel) samplaModel).getUuid());
                // The sign input is the uuid written twice, cut to 47 chars. The uuid must be at
                // least 24 chars or substring throws. A 36-char uuid contributes all of its first
                // copy plus the first 11 chars of the second.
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
                    // USN 0 is sent as a full create, even when is_delete is already 1.
                    Log.d("hantu", " ------✅新建【" + TOOLS.getModelCNName(((basicModel) samplaModel),
                            DataSyncManager.DEFAULT_ALERT_TYPE) + "】：" + title);
                } else {
                    ((Map<String, Object>) modifiedChunks.get(i)).put(
                            "action", "update");

                    if (((basicModel) samplaModel).getIs_delete() == 1) {
                        Log.d("hantu", " ------❌软删【" + TOOLS.getModelCNName(((basicModel) samplaModel),
                                DataSyncManager.DEFAULT_ALERT_TYPE) + "】：" + title);
                        // Only the chunkDate entry is swapped for the three-field map. samplaModel
                        // still points at the full entity, so the is_delete checks below still see
                        // the row.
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
                    // Compression overwrites the field on the entity object itself before
                    // jsonMapper serialises it.
                    String zipResult = TOOLS.zipBase64Str(((book_maps) samplaModel).getBase64Str());
                    ((book_maps) samplaModel).setBase64Str(zipResult);
                }


                if (((Map) modifiedChunks.get(i)).get("chunkType").equals(
                        "bookDraft")
                        && ((basicModel) samplaModel).getIs_delete() != 1) {

                    // A row that isTooLarge or isRejected flags is never added to sendChunks, and
                    // the loop moves on to the next chunk. If every dirty row is skipped, the else
                    // branch below reports success.
                    boolean goDelete = isTooLarge(((book_drafts) samplaModel).getStroke_data(), title);
                    if (goDelete == true) {
                        continue;
                    }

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

                    String zipResult = DrawGeometry.zipToBase64(((book_draft_rts) samplaModel).getJson_data());
                    ((book_draft_rts) samplaModel).setJson_data(zipResult);
                }
                sendChunks.add(modifiedChunks.get(i));
                // Caps each request at a single chunk. The success handler calls
                // sendModifiedChunks again, so the remaining dirty rows go out one at a time.
                if (sendChunks.size() >= 1) {
                    break;
                }
            }

            // Nothing sendable is left, so the whole recursive chain finishes here.
            if (sendChunks.size() > 0) {
                Map<String, Object> data = new HashMap<>();
                data.put("modifyChunkArr", sendChunks);
                String modifiedArticlesJSON = jsonMapper
                        .writeValueAsString(data);
                RequestBody requestBody = RequestBody.create(
                        modifiedArticlesJSON,
                        MediaType.i("application/json;charset=UTF-8"));
                RetrofitClient.getService()
                        .sendModify(requestBody)
                        .subscribeOn(Schedulers.c())
                        .observeOn(
                                AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<JsonElement>() {

                            @Override
                            protected void handleSuccess(ApiResponse<JsonElement> body) {

                                String returnedArrayStr = body.getData().toString();
                                Map<String, List<Object>> arrData = new HashMap<>();
                                List<Object> map2;
                                try {
                                    map2 = (ArrayList<Object>) jsonMapper.readValue(returnedArrayStr, Map.class)
                                            .get("returnModifyArr");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    map2 = new ArrayList<>();
                                }

                                // An empty returnModifyArr, which includes a response that failed
                                // to parse, ends the chain here. Neither sendModifiedChunks nor
                                // onSyncSucceeded is called.
                                if (map2.size() > 0) {
                                    for (int i = 0; i < map2.size(); i++) {

                                        String modifyUuid = ((Map) map2.get(i)).get("uuid").toString();

                                        Object updataModel = findItemByUuid(modifyUuid);

                                        if (((Map) map2.get(i)).get("state").equals("done")) {

                                            // USN is parsed from its string form, so the server
                                            // may send it as a number or as a numeric string.
                                            long USN = Long.valueOf(((Map) map2.get(i)).get("USN").toString());
                                            ((basicModel) updataModel).setIs_dirty(0L);
                                            ((basicModel) updataModel).setUSN(USN);
                                            updateLastUsn(USN);
                                            // Once the server confirms a soft delete, the local
                                            // row is removed instead of kept.
                                            if (((basicModel) updataModel).getIs_delete() == 1) {
                                                daoSession.delete(updataModel);
                                            } else {
                                                daoSession.update(updataModel);
                                            }
                                        } else if (((Map) map2.get(i)).get("state").equals("conflict")) {
                                            // Conflict: the row is cloned through a Jackson round
                                            // trip and given a fresh uuid. The old row is deleted
                                            // and the copy inserted. The copy keeps is_dirty, so a
                                            // later pass sends it as a separate row.
                                            Object createdModel = null;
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

                                    // Fetches the next dirty row. Rows just confirmed are no
                                    // longer dirty, so each call sends a different chunk.
                                    sendModifiedChunks();
                                }

                            }

                            @Override
                            public void onError(Throwable t) {
                                finishSync();
                                basicModel basicModel = (basicModel) ((Map<String, Object>) modifiedChunks.get(0)).get("chunkDate");
                                checkModelLimits(basicModel.getUuid());
                                String errorMsg = "sendModify 错误: 服务器拒绝此数据 → " + basicModel.getClass().getSimpleName();
                                showToast(errorMsg, TOAST_ERROR);
                                Log.d("hantu", errorMsg);
                            }


                            @Override
                            protected void handleFailure(ApiResponse<JsonElement> errorResult) {

                                finishSync();
                                try {
                                    // 记录错误
                                    Log.d("hantu", "handFailed 错误: " + errorResult.getMsg());
                                    // 显示用户友好提示
                                    showToast(errorResult.getMsg(), 2);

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
     * An unknown uuid is a no-op. Otherwise the head image is emptied and the row is marked dirty.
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
     * Attaches to root every role whose parent_uuid equals parentRole's uuid, recursing into each
     * one. Children get level depth + 1. parentRole itself is not added to visited here; the
     * caller's set decides whether it counts.
     */
    private void buildRoleTree(
            TreeNode root,
            List<roles> roleDatas,
            roles parentRole,
            int depth,
            Set<String> visited) {

        // ⚠️ 无限递归保护（防死循环）
        if (depth > 50) {
            // Depth 50 stops a cycle that visited cannot catch.
            System.out.println("⚠️ 递归深度超过50，中断递归，可能存在循环引用");
            return;
        }

        for (roles role : roleDatas) {

            // parent_uuid must be non-null on every role, or equals throws.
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
                // visited is copied for each branch, so a role blocks only a repeat of itself
                // further down its own path. Other branches are not affected.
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

}
