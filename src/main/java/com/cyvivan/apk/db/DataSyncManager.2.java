package com.cyvivan.apk.db;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import zenrabex.greendao.dao.gen.DaoSession;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_outline;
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
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.sync.word_histories;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.Boast;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DataSyncManager implements Serializable  {
    public static String DB_KEY = "";
    public static String EXTRA_KEY = "";
    public static final float DEFAULT_SCALE = 0.8F;
    private long lastId;
    public static int MSG_TYPE_CONFLICT;

    public static ObjectMapper jsonMapper;


    private void initMaterialDatabase() {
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
            // This is saved even if the copy threw, so a failed copy is not retried until the
            // version name changes.
            saveSetting(tagName, tagName);
            Log.d("hantu", "------------ 已升级素材库 materialVersion " + version + " -------");
        }
        try {
            String path = context.getApplicationInfo().dataDir + "/databases/material_db_encrypted.sqlite";
            // Runs on every call, even when the copy above was skipped, so the attached alias aDB
            // is always set up. A failure is only logged, and later queries against aDB would then
            // fail. The key is DB_KEY written twice in a row.
            daoSession.getDatabase().g("ATTACH DATABASE ? AS aDB KEY '" + DB_KEY + DB_KEY + "'", new String[]{path});
        } catch (Exception E) {
            Log.d("hantu", "ATTACH DATABASE : " + E.getMessage());
        }
    }

    private void checkModelLimits(String uuid) {
        basicModel model = (basicModel) findItemByUuid(uuid);
        if (model == null) {
            showToast("查询不到被拒数据", TOAST_ERROR);
            return;
        }

        String title = model.getTitle();
        String brief = model.getBrief();

        // TextUtils.isEmpty is true for null, so the length checks below never see null.
        if (TextUtils.isEmpty(title)) title = "";
        if (TextUtils.isEmpty(brief)) brief = "";

        // The title is cut to 10 characters plus "…" for the messages.
        String titleShow = TOOLS.strShowLimit(title, 10, "…");

        if (model instanceof roles) {
            if (title.length() > 20000) {
                showToast("设定标题过长┊" + titleShow, TOAST_ERROR);
            }
            if (brief.length() > 20000) {
                showToast("设定简介过长┊" + titleShow, TOAST_ERROR);
            }
            // A role with neither title nor brief is deleted. One with only a brief gets a
            // placeholder title instead.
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
        // Fetched again because the checks above may have deleted or changed the row. It is
        // resaved only if it still exists.
        model = (basicModel) findItemByUuid(uuid);
        if (model != null) {
            updateDirtyModel(model, false);
        }
    }

    private boolean isTooLarge(String text, String tipTitle) {
        if (TextUtils.isEmpty(text)) return false;
        // This counts characters, not bytes: the limit is 10 × 1,048,576 = 10,485,760 characters.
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
        if (isFirstSync()) {
            Log.d("hantu", "-------- isFirstSync 第一次同步 完成 --------");
            users loginUser = getLoginUser();
            // Clearing the flag also stops the per-record download toasts.
            loginUser.setIsFirstSync(0L);
            // The stored USN only ever moves forward, never back.
            if (loginUser.getLastUSN() < lastId) {
                loginUser.setLastUSN(lastId);
            }
            daoSession.update(loginUser);
        }
        Log.d("hantu", "◀◀◀◀◀◀同步成功,当前USN为: " + getLocalLastUsn());
        finishSync();
    }

    private boolean isFirstSync() {
        return getLoginUser().getIsFirstSync() == 1;
    }

    /** 复制素材库数据库文件到 套件数据库文件夹内 */
    private void copyMaterialDatabase() throws IOException {
        InputStream myInput;
        OutputStream myOutput;
        myInput = context.getAssets().open("material_db_encrypted.sqlite");

        File file = context.getDatabasePath("material_db_encrypted.sqlite");
        // Creates the databases folder on a fresh install, where it may not exist yet.
        file.getParentFile().mkdirs();

        myOutput = new FileOutputStream(file);
        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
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
        uploadWordHistory(userDataMap);
    }

    /** 重新创建数据库同步的触发器 */
    private void createSyncTriggers() {
        if (daoSession == null) return;
        String table;
        /** 初始化 数据库表的触发器 ,以记录需要同步的表 */
        daoSession.getDatabase().b("drop table if exists db_info;");
        // Dropping the table resets the change counter to zero each time the triggers are rebuilt.
        daoSession.getDatabase().b("CREATE TABLE db_info(ID INT PRIMARY KEY NOT NULL,last_update_flag INT NOT NULL DEFAULT 0);");
        String[] ops = new String[]{"update", "insert", "delete"};
        // Only changes to these tables move the counter. A synced table left out of this list
        // would change without being noticed.
        List<String> arr = Arrays.asList(new String[]{"articles", "roles", "inspirations", "book_details", "book_volumes", "book_maps", "word_histories", "book_drafts", "book_draft_rts"});
        for (String tableName : arr) {
            table = tableName;
            for (String op : ops) {
                String triggerName = "db_info_trigger_" + op + "_" + table;
                daoSession.getDatabase().b("drop TRIGGER if exists " + triggerName + ";");
                // Every inserted, updated or deleted row adds one to last_update_flag in row ID=1.
                // INSERT OR IGNORE creates that row once. For example, inserting three articles
                // raises the flag by 3.
                daoSession.getDatabase().b("CREATE TRIGGER " + triggerName + " AFTER " + op + " ON " + table + " FOR EACH ROW BEGIN INSERT OR IGNORE  INTO db_info (ID,last_update_flag) VALUES(1, 0);update db_info set last_update_flag=last_update_flag+1 where ID=1;END; ");
            }
        }
    }

    /** 应用 远程服务器上 传过来的一条数据 */
    private void applyRemoteRecord(Map resonseRecord, String type) {
        TOOLS.nullToStringValue(resonseRecord);
        // Download progress is shown only during the first sync, and only for records that carry a
        // title.
        if (isFirstSync() && resonseRecord.containsKey("title")) {
            if (TOOLS.isNullOrEmpty(toast)) {
                toast = Boast.makeText(context, "正在下载 " + resonseRecord.get("title").toString(), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // The previous toast is cancelled so titles replace each other instead of
                // queueing.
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
            // Deleted records skip unpacking. is_delete must be present as an integer here, or the
            // cast fails.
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
        // Unknown record types are ignored.
        if (thisModel == null) return;
        // 使用 响应的数据Map 覆盖掉模型的内容
        try {
            TOOLS.jsonForModel(thisModel, jsonMapper.writeValueAsString(resonseRecord));
            // Data that comes from the server is stored as clean, so it is not uploaded again.
            thisModel.setIs_dirty(0L);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        Object item = findItemByUuid(thisModel.getUuid());

        // 重置设定图片
        if (item instanceof roles && thisModel instanceof roles) {
            // The cached preview is removed whenever the local role has a head image and the
            // remote one differs, including when the remote one is empty. Nothing is removed when
            // the local image is empty.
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

        // No local row: a remote deletion for an unknown uuid is dropped, and anything else is
        // inserted.
        if (TOOLS.isNullOrEmpty(item)) {
            if (thisModel.getIs_delete() != 1) {
                daoSession.insert(thisModel);
            }
        } else {
            item = (basicModel) item;
            // Local row is clean, so the server version wins: it is either deleted or overwritten
            // field by field.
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
                    if (thisModel.getIs_delete() != 1) {
                        // 本地数据 为 脏 +  远程数据 没删除
                        if (((basicModel) item).getEditDevice().equals(thisModel.getEditDevice())) {
                            //完全相同 以本地为主
                            Log.d("hantu", "编辑冲突:设备号一致,以本地版本为准");
                            ((basicModel) item).setUSN(thisModel.getUSN());
                            daoSession.update(item);
                        } else {
                            Log.d("hantu", "编辑冲突:设备号不一致,新建本地数据");
                            // Different devices: the local edit is copied to a new row with a
                            // fresh uuid, dirty and USN 0, so it uploads as a new record. The
                            // server version then takes the original uuid.
                            Class clazz = item.getClass();
                            Object newBasicModel = null;
                            try {
                                newBasicModel = clazz.newInstance();
                                TOOLS.jsonForModel(newBasicModel, jsonMapper.writeValueAsString(item));
                                ((basicModel) newBasicModel).setUuid(TOOLS.createNewUUID());
                                ((basicModel) newBasicModel).setIs_dirty(1L);
                                ((basicModel) newBasicModel).setUSN(0L);
                                // For example, a title "Ch1" becomes "⏰Ch1【编辑冲突 " followed by the
                                // current time and "】".
                                String title = "⏰" + ((basicModel) newBasicModel).getTitle() + "【编辑冲突 " + TOOLS.getNowDateTime() + "】";
                                ((basicModel) newBasicModel).setTitle(title);
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            // The old row must be deleted before thisModel is inserted, because
                            // both share the same uuid.
                            daoSession.delete(item);
                            daoSession.insert(newBasicModel);
                            daoSession.insert(thisModel);
                            // Type-specific follow-up that runs on the renamed copy's uuid.
                            if (type.equals("article")) {
                                resolveArticleConflict(thisModel.getUuid(), ((basicModel) newBasicModel).getUuid());
                            } else if (type.equals("bookDraft")) {
                                clearDraftParents(((basicModel) newBasicModel).getUuid());
                            } else if (type.equals("bookDraftRt")) {
                                resolveMediaConflicts(((basicModel) newBasicModel).getUuid());
                            } else if (type.equals("role")) {
                                clearRoleHeadImg(((basicModel) newBasicModel).getUuid());
                            }
                        }
                    }
                }
            }
        }
    }

    public Context context;

    public DaoSession daoSession;
    private static Boast toast;

    public static int TOAST_ERROR = 2;

    private ObjectCache cache;

    private void clearSession() {
        // After this, daoSession is null, so createSyncTriggers returns without doing anything.
        lastId = 0L;
        cache.clear();

        if (daoSession != null) {
            daoSession.clear();
            daoSession = null;
        }
    }

    private void handleLoginResponse(String userData) {
        try {
            Map map = jsonMapper.readValue(userData, Map.class);
            syncUserDatabase(map);
            String key = context.getResources().getString(R.string.HT_APPSetting_deviceName);
            // The device name is created once and then kept. The random UUID suffix tells apart
            // devices that share a model name.
            if (!SPUtils.contains(context, key)) {
                String deviceName = TOOLS.getDeviceName() + "_" + TOOLS.createNewUUID();
                DataSyncManager.getInstance().saveSetting(key, deviceName);
            }
            saveUserInfo(userData);
            saveLocalToken(map.get("token").toString());
            // The stored value holds the uuid of a newly registered user. The fetch runs once for
            // that user, and then the value is cleared.
            if (((String) getSpValue(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), "")).equals(map.get("uuid"))) {
                fetchBookUuid();
                saveSetting(context.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), "");
            }
            if (map.containsKey("email") && !TOOLS.isNullOrEmpty(map.get("email"))) {
                saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastLoginUserEmail), map.get("email"));
                saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastThirdPartyTag), "");
            } else {
                // With no email, the part of the uuid before the first "_" becomes the tag. For
                // example, "p_123" gives "p", while a uuid with no "_" leaves the tag unchanged.
                String[] args = ((String) map.get("uuid")).split("_");
                if (args.length > 1) {
                    saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastThirdPartyTag), args[0]);
                }
                saveSetting(context.getResources().getString(R.string.HT_APPSetting_lastLoginUserEmail), "");
            }
            q0.b_2.a().m(new MessageEvent(R.string.notify_loginDone, "登录成功"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void requestAuthentication() {
        RetrofitClient.getApi().getAuthenticate("anyThing")
                .subscribeOn(io.reactivex.schedulers.a_2.c())
                .observeOn(io.reactivex.android.schedulers.a_2.b())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> response) {
                        // The sync is ended before the message is shown, so a failed check never
                        // leaves a sync running.
                        finishSync();
                        showToast(response.getMsg(), TOAST_ERROR);
                        // Code 3 also posts a logout notice.
                        if (response.getCode() == 3) {
                            q0.b_2.a().m(new MessageEvent(R.string.notify_logout, ""));
                        }
                    }

                    @Override
                    protected void handleSuccess(ApiResponse<JsonElement> response) {
                        String userData = response.getData().toString();
                        try {
                            Map map = DataSyncManager.jsonMapper.readValue(userData, Map.class);
                            Map<String, Map> userMap = (Map<String, Map>) map.get("user");
                            // Null fields are turned into strings before being mapped onto the
                            // user model.
                            TOOLS.nullToStringValue(userMap);

                            users item = getLoginUser();

                            String json = new Gson().toJson(userMap);
                            TOOLS.jsonForModel(item, json);
                            daoSession.update(item);

                            saveUserInfo(json);

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("hantu", "try getAuthenticate 出错");
                        }
                        // Runs even when parsing the user data failed.
                        checkSyncState();
                    }
                });
    }

}
