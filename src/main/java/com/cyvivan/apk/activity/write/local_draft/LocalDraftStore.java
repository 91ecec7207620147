/*
 * Stores writing drafts as files in a LocalDraftBox folder under the path TOOLS.getSDCardPath
 * returns, and mirrors them to a folder the user picks through the Storage Access Framework. Each
 * draft has a JSON file in a meta subfolder, and an emergency subfolder catches saves that
 * conflict with a recent one. Every file name is built as title_minute-timestamp_owner_type plus
 * .txt or .html. Listing, the recency check and both readers parse that name back, and the meta
 * JSON then overrides the parsed fields. Backup settings live in private SharedPreferences. A
 * single save is pushed to the backup on its own thread, while exportDraftsToBackup runs a full
 * upload pass followed by a download pass, and in each pass the newer modification time wins.
 */
package com.cyvivan.apk.activity.write.local_draft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state is on disk or in preferences. The two public save methods lock on the class monitor,
 * while reading and changing the backup location lock on SYNC_LOCK, a separate lock.
 */
public class LocalDraftStore {
    /**
     * These strings become the last segment of a file name and the chunkType in meta.
     * TYPE_BOOK_DRAFT_RT is the only type written as .html, and readHtmlDraft drops any .html file
     * whose type segment is anything else.
     */
    public static final String TYPE_NONE = "none";
    public static final String TYPE_ARTICLE = "article";
    public static final String TYPE_INSPIRATION = "inspiration";
    public static final String TYPE_BOOK_DRAFT_RT = "bookDraftRt";
    public static final String TYPE_ROLE = "role";
    private static final String LOCAL_DRAFT_DIR_NAME = "LocalDraftBox";
    private static final String META_DIR_NAME = "meta";
    private static final String EMERGENCY_DIR_NAME = "emergency";
    /**
     * Limits only the emergency folder, through trimEmergencyDrafts. Drafts in the main folder are
     * never trimmed here.
     */
    private static final int MAX_KEPT_DRAFTS = 10;
    /**
     * A picked folder with either of these two names is used as the backup root directly. Any
     * other picked folder gets CLOUD_DRAFT_FOLDER created inside it.
     */
    public static final String CLOUD_DRAFT_FOLDER = "云上写作草稿";
    public static final String CLOUD_BOX_FOLDER = "云上草稿箱";
    /**
     * A non-empty KEY_BACKUP_URI is all syncInBackground checks before starting a thread.
     * KEY_BACKUP_PROMPTED is not removed by clearBackupSettings.
     */
    private static final String PREFS_NAME = "local_draft_external_backup_pref";
    private static final String KEY_BACKUP_PROMPTED = "external_backup_prompted";
    private static final String KEY_BACKUP_URI = "external_backup_uri";
    private static final String KEY_BACKUP_ROOT_URI = "external_backup_root_uri";
    private static final String KEY_BACKUP_SELECTED_ROOT = "external_backup_selected_root";
    private static final String KEY_BACKUP_DISPLAY_PATH = "external_backup_display_path";
    /**
     * 300000 ms, compared against the minute-precision time parsed from a file name, so the real
     * window is between four and five minutes.
     */
    private static final long RECENT_WINDOW_MS = 5 * 60 * 1000L;
    /**
     * Guards reading and replacing the stored backup tree, so a background sync never resolves the
     * root halfway through a change of location.
     */
    private static final Object SYNC_LOCK = new Object();

    /**
     * A call with done and total both 0 marks a phase with no known count. Throwing IOException
     * here aborts the whole sync, and exportDraftsToBackup then returns false.
     */
    public interface ProgressCallback {
        void onProgress(String status, int done, int total) throws IOException;
    }

    public static File getLocalDraftDir(Context context) {
        return new File(TOOLS.getSDCardPath(context), LOCAL_DRAFT_DIR_NAME);
    }

    /**
     * Returns null for a null context, which ensureDirectory then turns into a failed save.
     */
    private static File getEmergencyDir(Context context) {
        if (context == null) return null;
        return new File(getLocalDraftDir(context), EMERGENCY_DIR_NAME);
    }

    /**
     * The meta folder sits next to the draft, so an emergency draft gets emergency/meta. For
     * example, "Note_<minute>_u1_article.txt" maps to "meta/Note_<minute>_u1_article.meta.json",
     * because only the last dot is stripped.
     */
    private static File getMetaFile(File draftFile) {
        return new File(new File(draftFile.getParentFile(), META_DIR_NAME), stripExtension(draftFile.getName()) + ".meta.json");
    }

    /**
     * Filled by readTxtDraft and readHtmlDraft. content is always left empty and readDraftContent
     * loads the body on demand; brief is filled only from meta, and only for .txt drafts.
     */
    public static class DraftItem {
        public File file;
        public String path;
        public String title;
        public String type;
        public String ownerUuid;
        public String brief;
        public String content;
        public long saveTime;
        public long size;
        public boolean html;
    }

    /**
     * Needs content or brief; the body written to disk is content, or brief when content is empty.
     * Returns true when the body matches a recent draft, the emergency-save result when it
     * differs, or the write result for a new file. Meta and background sync happen only for a new
     * file in the main folder.
     */
    public static synchronized boolean saveTextDraft(Context context, String title, String brief, String content, String type, String ownerUuid) {
        if (context == null || ((TextUtils.isEmpty(content) && TextUtils.isEmpty(brief)))) {
            return false;
        }
        File dir = getLocalDraftDir(context);
        if (!ensureDirectory(dir)) {
            return false;
        }
        // Type and owner become name segments, so both go through sanitizeFileName, and an empty
        // value becomes "none".
        String normalizedType = sanitizeFileName(TextUtils.isEmpty(type) ? TYPE_NONE : type, TYPE_NONE);
        String normalizedOwner = sanitizeFileName(ownerUuid, TYPE_NONE);
        long now = System.currentTimeMillis();
        String visibleBody = TextUtils.isEmpty(content) ? brief : content;
        // For example, with a draft of the same owner and type named for the minute 10:03, any
        // save before 10:08:00 finds it and does not create a new main file.
        File recentDraft = findRecentDraft(dir, normalizedType, normalizedOwner, now);
        if (recentDraft != null) {
            // An identical body writes nothing. A different body goes to the emergency folder, and
            // the recent main file stays as it was.
            if (isSameTextContent(recentDraft, visibleBody)) {
                return true;
            }
            return saveEmergencyText(context, title, brief, visibleBody, normalizedType, normalizedOwner, now);
        }

        String fileTitle = sanitizeFileName(title, "未命名草稿");
        // Produces names such as "Note_<yyyy-MM-dd-HH-mm>_u1_article.txt", with the title cut to
        // 10 code points.
        File draftFile = new File(dir, buildTxtDraftName(now, normalizedType, normalizedOwner, fileTitle, ".txt"));
        boolean result = TOOLS.saveStringToTxT(visibleBody, draftFile.getAbsolutePath());
        if (result) {
            recordDraftMeta(draftFile, title, brief, normalizedType, normalizedOwner, now);
            syncInBackground(context, draftFile);
        }
        return result;
    }

    /**
     * The body arrives Base64-encoded and is always stored as a TYPE_BOOK_DRAFT_RT .html file. A
     * decode error or zero decoded bytes returns false without touching disk.
     */
    public static synchronized boolean saveEncodedDraft(Context context, String title, String encodedBody, String ownerUuid) {
        if (context == null || TextUtils.isEmpty(encodedBody)) {
            return false;
        }
        File dir = getLocalDraftDir(context);
        if (!ensureDirectory(dir)) {
            return false;
        }
        String normalizedOwner = sanitizeFileName(ownerUuid, TYPE_NONE);
        long now = System.currentTimeMillis();
        String displayTitle = TextUtils.isEmpty(title) ? "未命名文档" : title;
        String fileTitle = sanitizeFileName(displayTitle, "未命名文档");
        byte[] data;
        try {
            data = Base64.decode(encodedBody, Base64.DEFAULT);
        } catch (Exception ignored) {
            return false;
        }

        if (data.length == 0) {
            return false;
        }
        // Same five-minute rule as text drafts, but compared byte for byte on the decoded data.
        File recentDraft = findRecentDraft(dir, TYPE_BOOK_DRAFT_RT, normalizedOwner, now);
        if (recentDraft != null) {
            if (isSameContent(recentDraft, data)) {
                return true;
            }
            return saveEmergencyHtml(context, displayTitle, data, normalizedOwner, now);
        }

        File draftFile = new File(dir, buildTxtDraftName(now, TYPE_BOOK_DRAFT_RT, normalizedOwner, fileTitle, ".html"));
        // Writing to a ".html.tmp" file and renaming it means listings, which match only ".txt"
        // and ".html" endings, never see a half-written draft.
        File tmp = new File(dir, draftFile.getName() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(data);
        } catch (Exception ignored) {
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(draftFile)) {
            tmp.delete();
            return false;
        }
        writeDraftMeta(draftFile, displayTitle, "", TYPE_BOOK_DRAFT_RT, normalizedOwner, now);
        syncInBackground(context, draftFile);
        return true;
    }

    /**
     * Only files directly in the main folder are read: the meta and emergency subfolders fail
     * isFile, and names the readers cannot parse are dropped. The result is sorted newest first by
     * saveTime after meta overrides.
     */
    public static List<DraftItem> listAllDrafts(Context context) {
        List<DraftItem> result = new ArrayList<>();
        File dir = getLocalDraftDir(context);
        if (!dir.exists()) {
            return result;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            DraftItem item = null;
            if (file.isFile() && file.getName().endsWith(".txt")) {
                item = readTxtDraft(file);
            } else if (file.isFile() && file.getName().endsWith(".html")) {
                item = readHtmlDraft(file);
            }
            if (item != null) {
                result.add(item);
            }
        }
        Collections.sort(result, (a, b) -> compareByTimeDesc(a, b));
        return result;
    }

    public static List<DraftItem> listEmergencyDrafts(Context context) {
        return listDrafts(getEmergencyDir(context));
    }

    /**
     * Deletes the emergency folder together with its meta subfolder. The next emergency save
     * recreates it through ensureDirectory.
     */
    public static void clearEmergencyDrafts(Context context) {
        TOOLS.deleteFolder(getEmergencyDir(context));
    }

    public static boolean isBackupPrompted(Context context) {
        return getBackupPrefs(context).getBoolean(KEY_BACKUP_PROMPTED, false);
    }

    public static void markBackupPrompted(Context context) {
        getBackupPrefs(context).edit()
                .putBoolean(KEY_BACKUP_PROMPTED, true)
                .apply();
    }

    /**
     * Only checks for a stored string, not whether the folder is still reachable; hasBackupRoot
     * resolves it for that.
     */
    public static boolean hasBackupUri(Context context) {
        return !TextUtils.isEmpty(getBackupPrefs(context).getString(KEY_BACKUP_URI, ""));
    }

    public static boolean hasBackupRoot(Context context) {
        return getBackupRootDocument(context) != null;
    }

    /**
     * Prefers the cached display path. Otherwise it derives one from the stored tree URI and
     * caches it for later calls.
     */
    private static String getBackupDisplayPath(Context context) {
        SharedPreferences prefs = getBackupPrefs(context);
        String displayPath = prefs.getString(KEY_BACKUP_DISPLAY_PATH, "");
        if (!TextUtils.isEmpty(displayPath)) {
            return displayPath;
        }
        String uriText = prefs.getString(KEY_BACKUP_URI, "");
        if (TextUtils.isEmpty(uriText)) return "";
        displayPath = getTreeDisplayName(Uri.parse(uriText));
        prefs.edit().putString(KEY_BACKUP_DISPLAY_PATH, displayPath).apply();
        return displayPath;
    }

    public static String getBackupStatusText(Context context) {
        if (hasBackupRoot(context)) {
            String displayPath = getBackupDisplayPath(context);
            return "已双保险到 " + (TextUtils.isEmpty(displayPath) ? "外部文件夹" : displayPath);
        }
        return "未启用双保险,软件卸载后草稿将被清空";
    }

    /**
     * For example, picking the tree "primary:Documents" finds or creates Documents/云上写作草稿 and
     * shows "根目录/Documents/云上写作草稿". Fails if a non-folder with that name already exists, or if the
     * folder cannot be created.
     */
    public static boolean selectBackupLocation(Context context, Uri treeUri) {
        if (context == null || treeUri == null) return false;
        synchronized (SYNC_LOCK) {
            DocumentFile selected = DocumentFile.fromTreeUri(context, treeUri);
            if (selected == null || !selected.exists() || !selected.isDirectory()) return false;
            boolean selectedRoot = isCloudRootName(selected.getName());
            DocumentFile root;
            if (selectedRoot) {
                root = selected;
            } else {
                root = selected.findFile(CLOUD_DRAFT_FOLDER);
                if (root != null && !root.isDirectory()) return false;
                if (root == null) {
                    root = selected.createDirectory(CLOUD_DRAFT_FOLDER);
                }
            }
            if (root == null || !root.exists() || !root.isDirectory()) return false;
            String displayPath = getTreeDisplayName(treeUri);
            if (!selectedRoot) {
                displayPath = joinPath(displayPath, CLOUD_DRAFT_FOLDER);
            }
            // All settings are replaced in one edit, and the prompted flag is set so the user is
            // not asked again.
            getBackupPrefs(context).edit()
                    .putString(KEY_BACKUP_URI, treeUri.toString())
                    .putString(KEY_BACKUP_ROOT_URI, root.getUri().toString())
                    .putBoolean(KEY_BACKUP_SELECTED_ROOT, selectedRoot)
                    .putString(KEY_BACKUP_DISPLAY_PATH, displayPath)
                    .putBoolean(KEY_BACKUP_PROMPTED, true)
                    .apply();
            return true;
        }
    }

    /**
     * Releases the persistable grant and ignores any error, such as when no grant is held. Only
     * the location keys are removed: the prompted flag and any files already in the backup folder
     * remain.
     */
    public static void clearBackupSettings(Context context) {
        if (context == null) return;
        SharedPreferences prefs = getBackupPrefs(context);
        String uriText = prefs.getString(KEY_BACKUP_URI, "");
        if (!TextUtils.isEmpty(uriText)) {
            try {
                context.getContentResolver().releasePersistableUriPermission(
                        Uri.parse(uriText),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            } catch (Exception ignored) {
            }
        }
        prefs.edit()
                .remove(KEY_BACKUP_URI)
                .remove(KEY_BACKUP_ROOT_URI)
                .remove(KEY_BACKUP_SELECTED_ROOT)
                .remove(KEY_BACKUP_DISPLAY_PATH)
                .apply();
    }

    /**
     * Deletes every child of the backup root, including its meta folder and files not written by
     * this class. Local drafts are untouched.
     */
    public static void clearBackupDirectory(Context context) {
        DocumentFile root = getBackupRootDocument(context);
        if (root == null) return;
        DocumentFile[] children = root.listFiles();
        for (DocumentFile child : children) {
            child.delete();
        }
    }

    /**
     * Document URI of the Documents folder on primary shared storage in the external storage
     * provider.
     */
    public static Uri getDocumentsRootUri() {
        return DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Documents"
        );
    }

    /**
     * Rescans and parses every main-folder draft on each call, and matches type and owner against
     * the values after meta overrides.
     */
    public static int countDrafts(Context context, String type, String ownerUuid) {
        if (context == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(ownerUuid)) return 0;
        int count = 0;
        for (DraftItem item : listAllDrafts(context)) {
            if (type.equals(item.type) && ownerUuid.equals(item.ownerUuid)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Accepts more type strings than the constants declare. brief selects a one-character label,
     * and unknown or empty types get the "none" label.
     */
    public static String getTypeLabel(String type, boolean brief) {
        String safeType = TextUtils.isEmpty(type) ? TYPE_NONE : type;
        switch (safeType) {
            case "inspiration":
                return brief ? "感" : "灵感";
            case "article":
                return brief ? "章" : "文章";
            case "bookDraftRt":
                return brief ? "档" : "文档";
            case "bookVolume":
                return brief ? "卷" : "分卷";
            case "role":
            case "roleType":
            case "roleTreeNode":
                return brief ? "设" : "设定";
            case "bookMap":
                return brief ? "境" : "地图";
            case "bookDetail":
                return brief ? "书" : "书籍";
            case "bookDraft":
                return brief ? "稿" : "草稿";
            case "none":
            default:
                return brief ? "无" : "无类型";
        }
    }

    /**
     * Covers only main-folder drafts the readers can parse. The emergency folder and the backup
     * copy are left alone.
     */
    public static void deleteAllDrafts(Context context) {
        List<DraftItem> drafts = listAllDrafts(context);
        for (DraftItem item : drafts) {
            deleteDraft(item);
        }
    }

    /**
     * Reads the whole file as text, so an .html draft comes back as raw markup.
     */
    public static String readDraftContent(DraftItem item) {
        if (item == null || item.file == null) {
            return "";
        }
        return TOOLS.readTxtFile(item.file);
    }

    public static void deleteDraft(DraftItem item) {
        if (item == null || item.file == null || !item.file.exists()) {
            return;
        }
        File meta = getMetaFile(item.file);
        if (meta.exists()) {
            meta.delete();
        }
        item.file.delete();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a path that leads outside the draft
     * folder is refused. Files in subfolders such as emergency are accepted.
     */
    public static DraftItem findDraftByPath(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        if (!file.exists()) return null;
        try {
            String rootPath = getLocalDraftDir(context).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        if (file.isFile() && file.getName().endsWith(".txt")) return readTxtDraft(file);
        if (file.isFile() && file.getName().endsWith(".html")) return readHtmlDraft(file);
        return null;
    }

    /**
     * Uploads first and then downloads, so each side ends up with the newer copy of every file.
     * Any exception, including an interrupt or a callback failure, returns false and leaves the
     * work already done in place.
     */
    public static boolean exportDraftsToBackup(Context context, ProgressCallback callback) {
        try {
            File localDir = getLocalDraftDir(context);
            if (!ensureDirectory(localDir) || !localDir.isDirectory()) return false;
            DocumentFile root = getBackupRootDocument(context);
            if (root == null) return false;
            backupDirectory(context, localDir, root, callback);
            restoreDirectory(context, root, localDir, callback);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Looks only at the root and root/meta by file name, so emergency drafts, which live in a
     * subfolder, are not matched.
     */
    public static void deleteFromBackup(Context context, DraftItem item) {
        DocumentFile root = getBackupRootDocument(context);
        if (root == null || item == null || item.file == null) return;
        deleteBackupChild(context, root, item.file.getName());
        DocumentFile meta = root.findFile(META_DIR_NAME);
        if (meta != null && meta.isDirectory()) {
            deleteBackupChild(context, meta, getMetaFile(item.file).getName());
        }
    }

    /**
     * Starts one thread per save and passes only the application context to it. The thread
     * resolves the root again and quietly stops if the folder has gone.
     */
    private static void syncInBackground(Context context, File draftFile) {
        if (context == null || draftFile == null) return;
        if (!hasBackupUri(context)) return;
        Context appContext = context.getApplicationContext();
        new Thread(() -> runSyncToBackup(appContext, draftFile)).start();
    }

    private static void runSyncToBackup(Context context, File draftFile) {
        syncFileToBackup(context, draftFile);
    }

    /**
     * Copies the draft into the root and its meta into root/meta, creating that folder on first
     * use.
     */
    private static void syncFileToBackup(Context context, File draftFile) {
        DocumentFile root = getBackupRootDocument(context);
        if (root == null || draftFile == null || !draftFile.exists()) return;
        copyToBackupTree(context, draftFile, root, true);
        File meta = getMetaFile(draftFile);
        if (meta.exists()) {
            DocumentFile metaDir = root.findFile(META_DIR_NAME);
            if (metaDir == null) {
                metaDir = root.createDirectory(META_DIR_NAME);
            }
            if (metaDir != null && metaDir.isDirectory()) {
                copyToBackupTree(context, meta, metaDir, true);
            }
        }
    }

    /**
     * With overwrite, any document with the same name is deleted first and a fresh one is created;
     * for a folder, the deleted folder is recreated and filled recursively. Failures are
     * swallowed, so a background sync can leave a partial copy.
     */
    private static void copyToBackupTree(Context context, File localFile, DocumentFile parent, boolean overwrite) {
        if (localFile == null || parent == null || !localFile.exists()) return;
        DocumentFile old = parent.findFile(localFile.getName());
        if (overwrite && old != null) {
            old.delete();
        }
        if (localFile.isDirectory()) {
            DocumentFile dir = parent.findFile(localFile.getName());
            if (dir == null || !dir.isDirectory()) {
                dir = parent.createDirectory(localFile.getName());
            }
            if (dir == null) return;
            File[] children = localFile.listFiles();
            if (children == null) return;
            for (File child : children) {
                copyToBackupTree(context, child, dir, overwrite);
            }
            return;
        }
        // The MIME type comes from the extension; .txt and unknown extensions map to text/plain.
        DocumentFile file = parent.createFile(getMimeType(localFile.getName()), localFile.getName());
        if (file == null) return;
        try (InputStream is = new FileInputStream(localFile);
             OutputStream os = context.getContentResolver().openOutputStream(file.getUri(), "wt")) {
            copyStream(is, os);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses the existing document and truncates it with mode "wt", or creates one if none exists.
     * Unlike copyToBackupTree it throws, so a failure aborts the full sync.
     */
    private static void copyFileToBackup(Context context, File localFile, DocumentFile parent, DocumentFile old) throws IOException {
        DocumentFile target = old;
        if (target == null) {
            target = parent.createFile(getMimeType(localFile.getName()), localFile.getName());
        }
        // Also throws when the same name already belongs to a remote folder.
        if (target == null || !target.isFile()) {
            throw new IOException("无法创建外部草稿文件");
        }
        try (InputStream is = new FileInputStream(localFile);
             OutputStream os = context.getContentResolver().openOutputStream(target.getUri(), "wt")) {
            if (os == null) {
                throw new IOException("无法写入外部草稿文件");
            }
            copyStream(is, os);
        }
    }

    /**
     * Mirrors the remote tree into localDir and creates local folders as needed. Local files that
     * exist only on this side are kept, since nothing here deletes.
     */
    private static void restoreDirectory(Context context, DocumentFile source, File localDir, ProgressCallback callback) throws IOException {
        String status = META_DIR_NAME.equals(localDir.getName()) ? "正在恢复草稿信息" : "正在恢复外部草稿";
        reportProgress(callback, status, 0, 0);
        if (!ensureDirectory(localDir) || !localDir.isDirectory()) {
            throw new IOException("无法创建本地草稿目录");
        }
        DocumentFile[] children = source.listFiles();
        int done = 0;
        for (DocumentFile child : children) {
            reportProgress(callback, status, done, children.length);
            String name = child.getName();
            // A name such as "a/b" gives "b" from getName, so it is rejected. One bad name aborts
            // the whole restore, not just that entry.
            if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name) || !name.equals(new File(name).getName())) {
                throw new IOException("外部草稿文件名无效");
            }
            // Skips the emergency folder and leftover restore temp files in both directions, so
            // they are never copied.
            if (isSkippedName(name)) {
                done++;
                continue;
            }
            File local = new File(localDir, name);
            if (child.isDirectory()) {
                restoreDirectory(context, child, local, callback);
            } else if (!local.exists() || child.lastModified() > local.lastModified()) {
                restoreFile(context, child, local);
            }
            done++;
            reportProgress(callback, status, done, children.length);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void restoreFile(Context context, DocumentFile source, File localFile) throws IOException {
        // The temp file is created in the target folder so the rename stays on one file system.
        // Its "draft_restore_" prefix and ".tmp" suffix match isSkippedName.
        File tmp = File.createTempFile("draft_restore_", ".tmp", localFile.getParentFile());
        try {
            try (InputStream is = context.getContentResolver().openInputStream(source.getUri());
                 OutputStream os = new FileOutputStream(tmp)) {
                if (is == null) {
                    throw new IOException("无法读取外部草稿文件");
                }
                copyStream(is, os);
            }
            // Matching times with the remote copy stop backupDirectory from treating the restored
            // file as a newer local edit.
            tmp.setLastModified(source.lastModified());
            if (!tmp.renameTo(localFile)) {
                throw new IOException("无法保存恢复的草稿");
            }
        } finally {
            // Removes the temp file after a failed copy or rename. After a successful rename it no
            // longer exists.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Uploads localDir into parent, matching remote children by exact name. Folders recurse, and a
     * remote file in place of a local folder aborts with an IOException.
     */
    private static void backupDirectory(Context context, File localDir, DocumentFile parent, ProgressCallback callback) throws IOException {
        String status = META_DIR_NAME.equals(localDir.getName()) ? "正在备份草稿信息" : "正在备份本地草稿";
        reportProgress(callback, status, 0, 0);
        File[] files = localDir.listFiles();
        if (files == null) {
            throw new IOException("无法读取本地草稿目录");
        }
        Map<String, DocumentFile> remoteFiles = new HashMap<>();
        // Calling reportProgress while listing lets an interrupt stop a slow provider query. If
        // two remote names are equal, the later one replaces the earlier in the map.
        for (DocumentFile remote : parent.listFiles()) {
            reportProgress(callback, status, 0, 0);
            remoteFiles.put(remote.getName(), remote);
        }
        int done = 0;
        for (File local : files) {
            reportProgress(callback, status, done, files.length);
            if (isSkippedName(local.getName())) {
                done++;
                continue;
            }
            DocumentFile remote = remoteFiles.get(local.getName());
            if (local.isDirectory()) {
                if (remote == null) {
                    remote = parent.createDirectory(local.getName());
                }
                if (remote == null || !remote.isDirectory()) {
                    throw new IOException("无法访问外部草稿子目录");
                }
                backupDirectory(context, local, remote, callback);
            } else {
                long remoteModified = remote == null ? 0L : remote.lastModified();
                // Copies when there is no remote copy, the local file is newer, or the times are
                // equal but the sizes differ. For example, equal times with 1200 and 1180 bytes
                // still upload.
                if (remote == null || local.lastModified() > remoteModified
                        || local.lastModified() == remoteModified && local.length() != remote.length()) {
                    copyFileToBackup(context, local, parent, remote);
                }
            }
            done++;
            reportProgress(callback, status, done, files.length);
        }
    }

    /**
     * Checks the interrupt flag without clearing it, so every later call in the same pass also
     * throws.
     */
    private static void reportProgress(ProgressCallback callback, String status, int done, int total) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("草稿同步已停止");
        }
        if (callback != null) {
            callback.onProgress(status, done, total);
        }
    }

    /**
     * Returns without copying if either stream is null.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        if (is == null || os == null) return;
        byte[] buffer = new byte[8192];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        os.flush();
    }

    private static void deleteBackupChild(Context context, DocumentFile parent, String name) {
        if (parent == null || TextUtils.isEmpty(name)) return;
        DocumentFile child = parent.findFile(name);
        if (child != null) {
            child.delete();
        }
    }

    private static String getMimeType(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        return "text/plain";
    }

    /**
     * "primary:Documents/Novel" becomes "根目录/Documents/Novel" and a bare "primary:" becomes "根目录".
     * Other volume IDs simply have ":" replaced by "/". Any parse error falls back to a generic
     * label.
     */
    private static String getTreeDisplayName(Uri treeUri) {
        try {
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            if (TextUtils.isEmpty(documentId)) return "外部文件夹";
            String decoded = URLDecoder.decode(documentId, "UTF-8");
            if (decoded.startsWith("primary:")) {
                String path = decoded.substring("primary:".length());
                return TextUtils.isEmpty(path) ? "根目录" : "根目录/" + path;
            }
            return decoded.replace(":", "/");
        } catch (Exception ignored) {
            return "外部文件夹";
        }
    }

    private static String joinPath(String base, String appendix) {
        if (TextUtils.isEmpty(base)) return appendix;
        if (base.endsWith("/")) return base + appendix;
        return base + "/" + appendix;
    }

    /**
     * Uses the application context, so any Context passed in reaches the same preference file.
     */
    private static SharedPreferences getBackupPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isCloudRootName(String name) {
        return TextUtils.equals(CLOUD_DRAFT_FOLDER, name) || TextUtils.equals(CLOUD_BOX_FOLDER, name);
    }

    /**
     * Resolves the folder again on every call and never creates anything. It returns null if the
     * tree is gone, or if a non-root pick no longer contains CLOUD_DRAFT_FOLDER.
     */
    private static DocumentFile getBackupRootDocument(Context context) {
        if (context == null) return null;
        synchronized (SYNC_LOCK) {
            SharedPreferences prefs = getBackupPrefs(context);
            String uriText = prefs.getString(KEY_BACKUP_URI, "");
            if (TextUtils.isEmpty(uriText)) return null;
            DocumentFile selected = DocumentFile.fromTreeUri(context, Uri.parse(uriText));
            if (selected == null || !selected.exists() || !selected.isDirectory()) return null;
            if (prefs.getBoolean(KEY_BACKUP_SELECTED_ROOT, false)) {
                return selected;
            }
            DocumentFile root = selected.findFile(CLOUD_DRAFT_FOLDER);
            return root != null && root.isDirectory() ? root : null;
        }
    }

    /**
     * True when the folder already exists or mkdirs made it. Null gives false.
     */
    private static boolean ensureDirectory(File dir) {
        return dir != null && (dir.exists() || dir.mkdirs());
    }

    /**
     * Same parsing as listAllDrafts but for any folder, newest first. A missing folder yields an
     * empty list.
     */
    private static List<DraftItem> listDrafts(File dir) {
        List<DraftItem> result = new ArrayList<>();
        if (dir == null || !dir.exists()) return result;
        File[] files = dir.listFiles();
        if (files == null) return result;
        for (File file : files) {
            DraftItem item = null;
            if (file.isFile() && file.getName().endsWith(".txt")) item = readTxtDraft(file);
            else if (file.isFile() && file.getName().endsWith(".html")) item = readHtmlDraft(file);
            if (item != null) result.add(item);
        }
        Collections.sort(result, LocalDraftStore::compareByRecency);
        return result;
    }

    private static int compareByRecency(DraftItem a, DraftItem b) {
        return Long.compare(b.saveTime, a.saveTime);
    }

    private static int compareByTimeDesc(DraftItem a, DraftItem b) {
        return Long.compare(b.saveTime, a.saveTime);
    }

    /**
     * listDrafts sorts newest first, so this returns the latest draft matching both type and
     * owner.
     */
    private static DraftItem findExistingDraft(File dir, String type, String ownerUuid) {
        for (DraftItem item : listDrafts(dir)) {
            if (TextUtils.equals(type, item.type) && TextUtils.equals(ownerUuid, item.ownerUuid)) {
                return item;
            }
        }
        return null;
    }

    // Finds a draft of the same owner and type whose timestamp lies within the recent window.
    private static File findRecentDraft(File dir, String type, String ownerUuid, long now) {
        // A file saved at 10:03:40 is named for 10:03, so it counts as recent only until 10:08:00,
        // 4 minutes 20 seconds later. The first match in listFiles order is returned.
        File[] files = dir.listFiles();
        if (files == null) return null;
        // Matched by suffix, so the name must end with "_<owner>_<type>" plus the extension,
        // exactly as the name builders write it.
        String marker = "_" + ownerUuid + "_" + type;
        for (File file : files) {
            // .html is expected only for TYPE_BOOK_DRAFT_RT; every other type is looked up as
            // .txt.
            boolean matchesExt = TYPE_BOOK_DRAFT_RT.equals(type) ? file.getName().endsWith(".html") : file.getName().endsWith(".txt");
            if (!file.isFile() || !matchesExt || !file.getName().endsWith(marker + (TYPE_BOOK_DRAFT_RT.equals(type) ? ".html" : ".txt"))) continue;
            // The file's lastModified is used only when the name's timestamp segment cannot be
            // parsed.
            long saveTime = parseSaveTime(file.getName(), file.lastModified());
            if (now - saveTime < RECENT_WINDOW_MS) return file;
        }
        return null;
    }

    /**
     * Compares against the UTF-8 bytes, matching the encoding TOOLS.saveStringToTxT is expected to
     * produce for the file.
     */
    private static boolean isSameTextContent(File draftFile, String content) {
        try {
            return isSameContent(draftFile, content.getBytes("UTF-8"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rejects on a length mismatch before reading, then compares block by block and stops at the
     * first differing byte.
     */
    private static boolean isSameContent(File draftFile, byte[] data) {
        if (draftFile == null || data == null || !draftFile.exists() || draftFile.length() != data.length) return false;
        try (FileInputStream is = new FileInputStream(draftFile)) {
            byte[] buffer = new byte[8192];
            int read;
            int offset = 0;
            while ((read = is.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    if (buffer[i] != data[offset + i]) return false;
                }
                offset += read;
            }
            return offset == data.length;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void recordDraftMeta(File draftFile, String title, String brief, String type, String ownerUuid, long saveTime) {
        writeDraftMeta(draftFile, title, brief, type, ownerUuid, saveTime);
    }

    /**
     * Errors are ignored, so a draft can exist without meta. The readers then use the name fields
     * alone, and the title defaults to "未命名草稿".
     */
    private static void writeDraftMeta(File draftFile, String title, String brief, String type, String ownerUuid, long saveTime) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("title", TextUtils.isEmpty(title) ? "未命名草稿" : title);
            obj.put("brief", TextUtils.isEmpty(brief) ? "" : brief);
            obj.put("chunkType", type);
            obj.put("ownerUUID", ownerUuid);
            obj.put("saveTime", saveTime);
            File metaFile = getMetaFile(draftFile);
            ensureDirectory(metaFile.getParentFile());
            TOOLS.saveStringToTxT(obj.toString(), metaFile.getAbsolutePath());
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares only with the newest emergency draft of the same type and owner. An identical body
     * there writes nothing.
     */
    private static boolean saveEmergencyText(Context context, String title, String brief, String content, String type, String ownerUuid, long now) {
        byte[] data;
        try {
            data = content.getBytes("UTF-8");
        } catch (Exception ignored) {
            return false;
        }
        File dir = getEmergencyDir(context);
        if (!ensureDirectory(dir)) {
            return false;
        }
        DraftItem existing = findExistingDraft(dir, type, ownerUuid);
        if (existing != null && isSameContent(existing.file, data)) {
            return true;
        }
        String fileTitle = sanitizeFileName(title, "未命名草稿");
        // Names look like "Note-E<millis>_<minute>_u1_article.txt". The milliseconds keep
        // same-minute saves apart, and the title is cut to 6 code points.
        File emergencyFile = new File(dir, buildHtmlDraftName(now, type, ownerUuid, fileTitle, ".txt"));
        if (!writeFileAtomically(emergencyFile, data, now)) {
            return false;
        }
        recordDraftMeta(emergencyFile, title, brief, type, ownerUuid, now);
        // Trimming runs after each new emergency file, so at most ten readable ones remain.
        trimEmergencyDrafts(dir);
        return true;
    }

    private static boolean saveEmergencyHtml(Context context, String title, byte[] data, String ownerUuid, long now) {
        File dir = getEmergencyDir(context);
        if (!ensureDirectory(dir)) {
            return false;
        }
        DraftItem existing = findExistingDraft(dir, TYPE_BOOK_DRAFT_RT, ownerUuid);
        if (existing != null && isSameContent(existing.file, data)) {
            return true;
        }
        String fileTitle = sanitizeFileName(title, "未命名文档");
        // The HTML variant of the same flow: no brief is stored, and the type is always
        // TYPE_BOOK_DRAFT_RT.
        File emergencyFile = new File(dir, buildHtmlDraftName(now, TYPE_BOOK_DRAFT_RT, ownerUuid, fileTitle, ".html"));
        if (!writeFileAtomically(emergencyFile, data, now)) {
            return false;
        }
        writeDraftMeta(emergencyFile, title, "", TYPE_BOOK_DRAFT_RT, ownerUuid, now);
        trimEmergencyDrafts(dir);
        return true;
    }

    /**
     * Writes to target.tmp and then renames it. The modification time is set to the same now that
     * goes into the name and the meta.
     */
    private static boolean writeFileAtomically(File target, byte[] data, long now) {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(data);
            os.flush();
        } catch (Exception ignored) {
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            return false;
        }
        target.setLastModified(now);
        return true;
    }

    /**
     * The list is newest first, so with 12 drafts indices 10 and 11 are deleted, together with
     * their meta. Files with unparseable names are neither counted nor removed.
     */
    private static void trimEmergencyDrafts(File dir) {
        List<DraftItem> drafts = listDrafts(dir);
        for (int i = MAX_KEPT_DRAFTS; i < drafts.size(); i++) {
            deleteDraft(drafts.get(i));
        }
    }

    private static boolean isSkippedName(String name) {
        // && binds tighter than ||, so the check means the emergency folder, or any name that both
        // starts with draft_restore_ and ends with .tmp.
        return EMERGENCY_DIR_NAME.equals(name) || name.startsWith("draft_restore_") && name.endsWith(".tmp");
    }

    private static long parseSaveTime(String fileName, long fallback) {
        String[] nameParts = parseDraftFileName(fileName);
        if (nameParts == null) return fallback;
        return parseTimestamp(nameParts[1], fallback);
    }

    /**
     * The regex checks the shape first, and the strict parse then rejects values such as month 13
     * or minute 60.
     */
    private static boolean isTimestampName(String value) {
        return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}") && parseTimestamp(value, -1L) >= 0L;
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. It uses
     * the default time zone, as formatTimestamp does, so a name parses back to the start of its
     * minute.
     */
    private static long parseTimestamp(String value, long fallback) {
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
            format.setLenient(false);
            Date date = format.parse(value);
            return date == null ? fallback : date.getTime();
        } catch (ParseException ignored) {
            return fallback;
        }
    }

    /**
     * Gives main-folder names. The title is cut to 10 code points before the timestamp, owner and
     * type segments are added.
     */
    private static String buildTxtDraftName(long saveTime, String type, String ownerUuid, String title, String extension) {
        String fileTitle = truncateTitle(title, 10);
        return fileTitle + "_" + formatTimestamp(saveTime) + "_" + ownerUuid + "_" + type + extension;
    }

    /**
     * Used for emergency files of both extensions. It adds "-E" and the exact milliseconds after a
     * title cut to 6 code points.
     */
    private static String buildHtmlDraftName(long saveTime, String type, String ownerUuid, String title, String extension) {
        String fileTitle = truncateTitle(title, 6);
        return fileTitle + "-E" + saveTime + "_" + formatTimestamp(saveTime) + "_" + ownerUuid + "_" + type + extension;
    }

    private static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date(timestamp));
    }

    /**
     * Counts code points so a surrogate pair is never split. For example, a 12-character title
     * keeps its first 10 at length 10.
     */
    private static String truncateTitle(String title, int length) {
        String sourceTitle = TextUtils.isEmpty(title) ? "未命名草稿" : title;
        int codePointCount = sourceTitle.codePointCount(0, sourceTitle.length());
        if (codePointCount <= length) return sourceTitle;
        return sourceTitle.substring(0, sourceTitle.offsetByCodePoints(0, length));
    }

    /**
     * Falls back when the input is empty or TOOLS.covertFileNameString returns an empty string.
     */
    private static String sanitizeFileName(String value, String fallback) {
        String result = TOOLS.covertFileNameString(TextUtils.isEmpty(value) ? fallback : value);
        return TextUtils.isEmpty(result) ? fallback : result;
    }

    /**
     * Fills fields from the name first, then lets meta override title, type, owner, brief and
     * saveTime. A meta file that cannot be parsed leaves the name values in place.
     */
    private static DraftItem readTxtDraft(File file) {
        String[] nameParts = parseDraftFileName(file.getName());
        if (nameParts == null) return null;
        DraftItem item = new DraftItem();
        item.file = file;
        item.path = file.getAbsolutePath();
        item.saveTime = file.lastModified();
        item.size = file.length();
        item.type = TYPE_NONE;
        item.html = false;
        item.title = nameParts[0];
        item.saveTime = parseTimestamp(nameParts[1], item.saveTime);
        item.ownerUuid = nameParts[2];
        item.type = nameParts[3];
        item.content = "";
        item.brief = "";
        File meta = getMetaFile(file);
        if (meta.exists()) {
            try {
                JSONObject obj = new JSONObject(TOOLS.readTxtFile(meta));
                item.title = obj.optString("title", item.title);
                item.type = obj.optString("chunkType", item.type);
                item.ownerUuid = obj.optString("ownerUUID", item.ownerUuid);
                item.brief = obj.optString("brief", "");
                item.saveTime = obj.optLong("saveTime", item.saveTime);
            } catch (Exception ignored) {
            }
        }
        return item;
    }

    private static DraftItem readHtmlDraft(File file) {
        String[] nameParts = parseDraftFileName(file.getName());
        // Rejects an .html file whose type segment is not TYPE_BOOK_DRAFT_RT, and a meta chunkType
        // that is missing defaults back to it.
        if (nameParts == null || !TYPE_BOOK_DRAFT_RT.equals(nameParts[3])) return null;
        DraftItem item = new DraftItem();
        item.file = file;
        item.path = file.getAbsolutePath();
        item.saveTime = file.lastModified();
        item.size = file.length();
        item.type = TYPE_BOOK_DRAFT_RT;
        item.html = true;
        item.title = nameParts[0];
        item.saveTime = parseTimestamp(nameParts[1], item.saveTime);
        item.ownerUuid = nameParts[2];
        File meta = getMetaFile(file);
        if (meta.exists()) {
            try {
                JSONObject obj = new JSONObject(TOOLS.readTxtFile(meta));
                item.title = obj.optString("title", item.title);
                item.type = obj.optString("chunkType", TYPE_BOOK_DRAFT_RT);
                item.ownerUuid = obj.optString("ownerUUID", item.ownerUuid);
                item.saveTime = obj.optLong("saveTime", item.saveTime);
            } catch (Exception ignored) {
            }
        }
        item.content = "";
        item.brief = "";
        return item;
    }

    /**
     * Finds the last three underscores, so "Note_<minute>_u1_article" gives ["Note", minute, "u1",
     * "article"], and a title may itself contain underscores. Returns null when the title segment
     * is empty or the timestamp segment is invalid.
     */
    private static String[] parseDraftFileName(String fileName) {
        String base = stripExtension(fileName);
        int lastOwner = base.lastIndexOf('_');
        int typeStart = lastOwner > 0 ? base.lastIndexOf('_', lastOwner - 1) : -1;
        int timeStart = typeStart > 0 ? base.lastIndexOf('_', typeStart - 1) : -1;
        if (timeStart <= 0 || typeStart <= timeStart || lastOwner <= typeStart) return null;
        String timestamp = base.substring(timeStart + 1, typeStart);
        if (!isTimestampName(timestamp)) return null;
        return new String[]{base.substring(0, timeStart), timestamp, base.substring(typeStart + 1, lastOwner), base.substring(lastOwner + 1)};
    }

    /**
     * Cuts at the last dot, so "a.meta.json" becomes "a.meta". A leading dot at index 0 is kept
     * and the whole name returned.
     */
    private static String stripExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
