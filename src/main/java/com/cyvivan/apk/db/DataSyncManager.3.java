package com.cyvivan.apk.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articles_backupDao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.BaseObserver;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.model.articles_backup;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import event.MessageEvent;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.json.JSONObject;

/**
 * 数  据  同  步
 */

public class DataSyncManager implements Serializable {
    public static final String BASE_URL = "http://www.writing-app.example/";
    public static ObjectMapper jsonMapper;
    private static final int DEFAULT_ALERT_TYPE = 1;
    public static int MSG_TYPE_SUCCESS = 1;
    public Context context;
    public DaoSession daoSession;
    private ObjectCache cache;

    private static class InstanceHolder {
        static final DataSyncManager instance = new DataSyncManager();
    }

    private boolean isSyncing = false;

    private long lastId;        // 同步ID

    int outlineMode = 1;
    public static final float LARGE_RATIO = 0.87f;
    public static final float SMALL_RATIO = 0.8f;

    /**
     * Moves the children whose uuids appear in the comma-separated order string to the front, in
     * that order, then numbers all children from 1. For example, children A,B,C,D with order "C,A"
     * become C,B,A,D after the first swap and C,A,B,D after the second. Unknown uuids are skipped.
     * Children not in the list can change their relative order, because this swaps instead of
     * shifting. With a null or empty string only the sort indexes are rewritten.
     */
    private void applyRoleOrder(String sOrderUUID, TreeNode root) {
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
        // Example: the header form-data; name="f"; filename="a.jpg" yields a.jpg. A header with no
        // usable filename falls back to the default.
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

    /**
     * Pulls in batches. Each successful batch is applied, its USN is stored, and then this calls
     * itself again from the new local USN. An empty batch ends the loop and hands over to
     * sendModifiedChunks. A failure ends the whole sync.
     */
    private void pullChunks(final long lastUSN, final long maxUSN) {
        Gson gson = new Gson();
        HashMap data = new HashMap();
        data.put("lastUSN", lastUSN + "");
        // Keeps each batch small, so every round trip applies and saves only a few records.
        data.put("limit", "5");  // 每次拉取5个
        if (isFirstSync()) data.put("isFirstSync", "1");
        String dateString = gson.toJson(data);
        RequestBody body = RequestBody.create(MediaType.i("application/json;charset=UTF-8"), dateString);

        // 一次只拉5个版本过来--> 处理 --> 再拉下一批5个版本
        RetrofitClient.getApi().pullData(body)
                .subscribeOn(Schedulers.c())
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
                        // A response that cannot be parsed also leaves this null, so it ends the
                        // pull the same way an empty batch does.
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
                                // Jackson reads numbers in int range as Integer, so this cast
                                // relies on USN fitting in an int.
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
                        Log.e("hantu", "pullDate 错误: " + result.getMessage());
                    }
                });


    }


    /**
     * The holder class is initialised on first use, and the JVM's class initialisation makes this
     * single creation thread-safe.
     */
    public static DataSyncManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 每条数据的 id递增, 互相比较就知道 版本新旧
     *
     * @return 本地最大USN
     */
    private long getLocalLastUsn() {
        return getLoginUser().getLastUSN();
    }

    /**
     * Sends the same body under the form field "media_file", with its file name taken from the
     * original part. Returns null when there is no part or no body.
     */
    private MultipartBody.Part wrapMediaFile(MultipartBody.Part rawMedia) {
        if (rawMedia == null || rawMedia.body() == null) return null;
        return MultipartBody.Part.createFormData("media_file", parseFileName(rawMedia), rawMedia.body());
    }


    /**
     * 记录当日码字数,提交到服务器
     */
    private void uploadWordHistory(Map<String, List> chunkDateAll) {
        // Every one of the four keys must map to a non-null list, or the loops below throw. Drafts
        // add their stored word count instead of counting the body text.
        WordsHistoryItem today = new WordsHistoryItem();

        // 统计 文章的字数
        List<articles> articleList = chunkDateAll.get("findArticles");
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
            today.setDb(today.getDb() + thisChunk.getWords());  // 合稿 次数统计的字数
        }

        /** 秒个同步互相抵消了, 本次同步数据 跟上次统计是一样, 不需要提交 */
        Boolean needPushWordDiary = false;
        String todayLastString = (String) getSpValue(context.getString(R.string.HT_APPSetting_word_calendar_today_count), "");
        if (!TextUtils.isEmpty(todayLastString)) {
            try {
                WordsHistoryItem todayLast = jsonMapper.readValue(todayLastString, WordsHistoryItem.class);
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
        outlineMode = 1;

        if (!needPushWordDiary) { return; }

        // 同步完就提交数据, 字数显示在 "设置" 里
        Log.d("hantu", "→→→→→→ 提交了 今日字数 [" + today.totalWords() + "]");

        String todayJSON = null;
        try {   todayJSON = jsonMapper.writeValueAsString(today);   } catch (JsonProcessingException e) { e.printStackTrace();  }
        if (TextUtils.isEmpty(todayJSON)) return;

        RequestBody dataBody = RequestBody.create(todayJSON, MediaType.i("application/json;charset=UTF-8"));

        RetrofitClient.getApi().uploadWordsHistory(dataBody)
                .subscribeOn(Schedulers.c())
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
                                // Advances the local USN only when the returned record is the very
                                // next one. For example, if the local value is 40, a record with
                                // USN 41 moves it to 41, but 43 leaves it at 40. That way a later
                                // pull still fetches 41 and 42.
                                if ( (int) ModelData.get("USN") == getLocalLastUsn() + 1) {
                                    updateLastUsn((int)ModelData.get("USN"));
                                }
                            }
                        }
                    }

                    @Override
                    protected void handleFailure(ApiResponse<JsonElement> result) {
                        finishSync();
                        Log.d("hantu", "handleWordHistory 错误: " + result.getMessage());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("hantu", "handleWordHistory 错误: 服务器拒绝此数据");
                    }
                });
    }


    /**
     * A role is a root when its parent_uuid equals its own uuid. Each chain is walked upward. A
     * role whose parent is missing becomes a root. For a cycle, the role the walk started from
     * becomes a root and is marked dirty. For example, with A→B and B→A, starting at A makes A a
     * root, and B then hangs under A. Titles get a "❓" prefix only once, so repeated runs do not
     * stack it. Titles must not be null.
     */
    private void repairRoleParents(List<roles> rolesList) {
        if (rolesList.isEmpty()) return;

        Map<String, roles> map = new HashMap<>();
        for (roles r : rolesList) {
            map.put(r.getUuid(), r);
        }

        Set<String> visited = new HashSet<>();

        for (roles time : rolesList) {
            if (visited.contains(time.getUuid())) continue;
            // Roots end every chain, so there is nothing to walk.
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
                // Only the cycle repair is marked dirty here. The missing-parent repairs change
                // the objects in the list only.
                DataSyncManager.getInstance().updateDirtyModel(time, false);
            }
            visited.add(time.getUuid());
        }

        // 为所有父节点不存在的角色设置自身为父节点，防止数据问题
        for (roles r : rolesList) {
            if (!r.getUuid().equals(r.getParent_uuid()) && map.get(r.getParent_uuid()) == null) {
                r.setParent_uuid(r.getUuid());
                if (!r.getTitle().startsWith("\u2753")) {
                    r.setTitle("\u2753" + r.getTitle());
                }
            }
        }
    }

    /**
     * Layout: title, a separator line, the brief or a placeholder, a second separator line, then
     * the body or a placeholder.
     */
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

    /**
     * Stores the server's highest USN. If it equals the local one there is nothing to pull, so
     * local changes are sent right away. Otherwise the pull runs first.
     */
    private void checkSyncState() {

        RetrofitClient.getApi().getSyncState("任意内容")
                .subscribeOn(Schedulers.c())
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
                        Log.d("hantu", "getSyncState 错误: " + fail.getMessage());
                    }
                });
    }

    /**
     * The class is Serializable, so deserializing would create a second instance. This returns the
     * singleton instead.
     */
    private Object readResolve() {
        return getInstance();
    }

    /**
     * 批量删除 指定key
     *
     * @param obj
     * @param removeSet
     */
    private void removeKeys(JSONObject obj, Set<String> removeSet) {
        // Does nothing for a null object, a null set or an empty set.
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
        // Only articles, roles and inspirations are written. Anything else, including null,
        // returns false. The cast to basicModel relies on these three types.
        if (obj == null) return false;
        if (!(obj instanceof articles || obj instanceof roles || obj instanceof inspirations)) return false;

        String localRoot = context.getApplicationInfo().dataDir + context.getString(R.string.str_local_trash_dir) + "/";

        File dir = new File(localRoot);
        // mkdir creates only the last directory level, so the app data directory must already
        // exist.
        if (!dir.exists()) dir.mkdir();

        String dateTimeString = TOOLS.getNowDateTimeForCacheTXT();
        // The title is cut to 20 characters with "…" and turned into a usable file name. The
        // timestamp suffix keeps deletions of the same title at different times in separate files.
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

        // Only articles carry a body, so only they get the body section.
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


    /**
     * Written to the database at once, so pull progress survives a restart in the middle of a
     * sync.
     */
    private void updateLastUsn(long lastUSN) {
        users me = getLoginUser();
        me.setLastUSN(lastUSN);
        daoSession.update(me);
    }

    public void postMessage(int messageId) {
        q0.b_2.a().m(new MessageEvent(messageId, null));
    }

    public void setOutlineMode(boolean isLargeGraphics) {
        saveSetting("outline_graphics_mode", isLargeGraphics);
    }

    /**
     * Serves a locally stored backup when one exists. Otherwise it fetches one, stores it so the
     * next call is served locally, and posts the same event either way. A failed fetch posts
     * nothing.
     */
    public void loadArticleHistory(String articleUuid) {
        // 先查, 要是本地缓存了, 就直接获取就可以了
        articles_backup cached = (articles_backup) daoSession.getArticles_backupDao().queryBuilder()
                .M(articles_backupDao.Properties.Uuid.b(articleUuid))
                .u(1)
                .K();
        if (!TOOLS.isNullOrEmpty(cached)) {
            Log.d("hantu", "读取本地历史");
            q0.b_2.a().m(new MessageEvent(R.string.notify_articleHistory_BodyOK, cached));

        } else {
            Log.d("hantu", "读取 web 历史");
            RetrofitClient.getApi().getArticleHistory(articleUuid)
                    .subscribeOn(Schedulers.c())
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

                            q0.b_2.a().m(new MessageEvent(R.string.notify_articleHistory_BodyOK, local));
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

        try {
            Map maps = new HashMap();
            maps.put("uuidArr", rtsList);
            RequestBody body = RequestBody.create(jsonMapper.writeValueAsString(maps), MediaType.i("application/json;charset=UTF-8"));

            RetrofitClient.getApi().deleteShares(body)
                    .subscribeOn(Schedulers.c())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        protected void handleFailure(ApiResponse<JsonElement> result) {
                            q0.b_2.a().m(new MessageEvent(R.string.notify_shareBox_delErr, result.getData()));
                        }

                        @Override
                        protected void handleSuccess(ApiResponse<JsonElement> result) {
                            showToast("已成功撤回分享", MSG_TYPE_SUCCESS);
                            q0.b_2.a().m(new MessageEvent(R.string.notify_shareBox_delDone, result.getData()));
                        }
                    });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
}
