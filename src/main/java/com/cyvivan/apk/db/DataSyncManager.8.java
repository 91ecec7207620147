package com.cyvivan.apk.db;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.book_mapsDao;
import zenrabex.greendao.dao.gen.rolesDao;
import bus.AppEventBus;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.calendar.YearReportBuilder;
import com.cyvivan.apk.activity.write.map.Activity_map;
import com.cyvivan.apk.activity.write.time_line.TimeLineNode;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.activity.write.relationship.Relationship;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;
import event.MessageEvent;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;

public class DataSyncManager implements Serializable {

    private ObjectCache cache;
    public Context context;
    public static final String BASE_URL = "http://www.novelwriter.example/";
    public DaoSession daoSession;

    // Exports the given books as folders of text and images, then zips them into the documents directory.
    public void backupBooks(List<book_details> bookDetailsList, String backupName, Activity activity, boolean wordRecordFlag) {
        String time = TOOLS.getNowDateTime();
        String path = context.getApplicationInfo().dataDir + "/OneKeyBackup";

        File f = new File(path);
        // Any earlier OneKeyBackup folder is deleted first, so it only ever holds the latest run's
        // output before zipping.
        if (f.isDirectory()) TOOLS.deleteFolder(f);
        f.mkdir();

        path = path + "/" + backupName + "-" + time;
        new File(path).mkdir();

        if (wordRecordFlag) {
            List<WordsHistoryItem> whList = loadWordHistories();
            Map m2 = new HashMap<>();
            for (WordsHistoryItem i : whList) {
                // Histories are keyed by getD(); a later item with the same key replaces the
                // earlier one.
                m2.put(i.getD(), i);
            }
            String wdHistories = new YearReportBuilder(m2).formatHistoryTable();
            TOOLS.saveStringToTxT(wdHistories, path + "/码字历史.txt");
        }

        for (int i = 0; i < bookDetailsList.size(); i++) {
            book_details b = bookDetailsList.get(i);
            AppEventBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "生成书籍 " + b.getTitle()));
            int c = 0;

            String bookPath = path + "/" + b.getTitle();
            File f2 = new File(bookPath);
            // If a book title is already taken by an earlier book in this run, a counter is
            // appended, e.g. "Title┊1", then "Title┊2". c is reused later as the chapter counter.
            while (f2.isDirectory() && f2.exists()) {
                bookPath = path + "/" + b.getTitle() + "┊" + ++c;
                f2 = new File(bookPath);
            }
            f2.mkdir();

            String sourcePath = context.getApplicationInfo().dataDir + "/BookCoverImg/" + b.getUuid() + ".jpg";
            // The cover is copied only when the book records one; the source file is looked up by
            // the book's uuid, not by the recorded value.
            if (!TextUtils.isEmpty(b.getImg_cover())) {
                String targetPath = bookPath + "/" + b.getTitle() + ".jpg";
                TOOLS.copyFile(new File(sourcePath), new File(targetPath));
            }


            String reportStr = "";
            String line = "\n\u25cf\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014";
            reportStr += line + "\n";

            String report = bookPath + "/" + b.getTitle() + ".txt";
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
                // c is reset once, before the volumes, so chapter numbers run on across volumes
                // instead of restarting at 1 in each one. Articles whose uuid is in no volume's
                // order string are not written in this branch.
                c = 0;
                int k;
                for (k = 0; k < beforeVOs.size(); k++) {
                    book_volumes b_v = beforeVOs.get(k);
                    f3 = new File(materialsPath + "/卷" + (k + 1) + "┊" + b_v.getTitle());
                    f3.mkdir();

                    if (!TextUtils.isEmpty(beforeVOs.get(k).getArticles_order())) {
                        List<String> articles_order = Arrays.asList(beforeVOs.get(k).getArticles_order().split(","));
                        // Each uuid in the order string is matched against the book's articles in
                        // turn. A uuid that matches nothing is skipped without using a number. A
                        // uuid listed twice is written twice under two chapter numbers.
                        for (int j = 0; j < articles_order.size(); j++) {
                            String uuid = articles_order.get(j);
                            for (int i2 = 0; i2 < la.size(); i2++) {
                                articles a = la.get(i2);
                                if (a.getUuid().equals(uuid)) {
                                    c++;
                                    saveArticleAsTxt(a, f3.getPath() + "/" + "第" + c + "章" + "┊" + a.getTitle() + ".txt");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                for (int j = 0; j < la.size(); j++) {
                    articles a = la.get(j);
                    saveArticleAsTxt(a, materialsPath + "/" + "第" + (j + 1) + "章" + "┊" + a.getTitle() + ".txt");
                }
            }

            // The word count gets thousands separators, e.g. 1234567 becomes "1,234,567".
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
                // The loop body only assigns tn; exportRoleTree runs in the update clause, so each
                // top-level child is exported once, right after it is fetched. Moving the export
                // into the body keeps the same order.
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
                // The file name uses only a short prefix of the brief; the leading index keeps
                // names distinct when prefixes repeat.
                String fName = TOOLS.strShowLimit(inspiration.getBrief(), 2, "");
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
                AppEventBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "生成地图 " + map.getTitle()));
                Bitmap mapImg = Activity_map.renderMapToBitmap(map.getUuid(), b.getUuid(), activity);
                // Maps that render to null are not saved, but they still count in the total and
                // keep their index, so file numbers can have gaps.
                if (mapImg != null) {
                    String fName = mapDir + "/" + (j + 1) + "┊" + map.getTitle() + ".jpg";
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
            // The book is looked up again by uuid to read its setting. A value of 1 means entries
            // show their text time strings instead of timestamps.
            Boolean hideRealTime = ((book_details) findItemByUuid(b.getUuid())).loadBookSetting().getHideRealTime() == 1L;

            List<TimeLineNode> timeLineItems = new ArrayList<>();
            for (basicModel model : tlbArrs) {
                SLTimeModel timeModel = ((SLNodeInterface) model).loadTimeModel();
                timeLineItems.add(new TimeLineNode(model, timeModel, 0));
            }

            Collections.sort(timeLineItems, new Comparator<TimeLineNode>() {
                @Override
                public int compare(TimeLineNode o1, TimeLineNode o2) {
                    // Nodes are ordered by start timestamp. The sort is stable, so equal starts
                    // keep the order in which getTimeLineItems returned them.
                    return Long.valueOf(o1.timeModel.getTimeStart()).compareTo(o2.timeModel.getTimeStart());
                }
            });

            String timeLineStr = "";

            for (TimeLineNode timeLineItem : timeLineItems) {
                String datetimeStr = "";
                if (hideRealTime) {
                    // With real time hidden and no start string, the entry gets an empty date, but
                    // its title is still written.
                    if (!TextUtils.isEmpty(timeLineItem.timeModel.getTimeStartStr())) {
                        datetimeStr = timeLineItem.timeModel.getTimeStartStr();
                        if (!TextUtils.isEmpty(timeLineItem.timeModel.getTimeEndStr())) {
                            datetimeStr += " ~ " + timeLineItem.timeModel.getTimeEndStr();
                        }
                    }
                } else {
                    datetimeStr = TOOLS.timeStampToDate(timeLineItem.timeModel.getTimeStart());
                    // The end time is appended only when it differs from the start. For example, a
                    // single-moment event shows one date.
                    if (timeLineItem.timeModel.getTimeStart() != timeLineItem.timeModel.getTimeEnd()) {
                        datetimeStr += " ~ " + TOOLS.timeStampToDate(timeLineItem.timeModel.getTimeEnd());
                    }
                }

                timeLineStr += "\n\n●———" + datetimeStr;
                timeLineStr += "\n\n" + timeLineItem.getModel().getTitle();
            }
            // An empty timeline writes no file, but the folder created above remains.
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

            // This adds conditions to the same builder made above, so the query keeps the
            // not-deleted and book filters.
            List<roles> roleCount = qb.where(rolesDao.Properties.Role_relationship.isNotNull())
                    .where(rolesDao.Properties.Role_relationship.notEq(""))
                    .orderAsc(rolesDao.Properties.Created_at)
                    .build().list();
            for (roles role : roleCount) {
                List<Relationship> relationshipsData = Relationship.parseList(role.getRole_relationship());
                for (Relationship item2 : relationshipsData) {

                    if (item2.hidden) continue;

                    if (TextUtils.isEmpty(item2.targetUuid)) continue;

                    Object targetItem = findItemByUuid(item2.targetUuid);
                    roles targetRole = null;
                    if (targetItem instanceof roles) targetRole = (roles) targetItem;

                    // Relations pointing at something that is not a role, or at a deleted role,
                    // are left out of the list and the count.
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

            // Sorting by source uuid groups each role's relations together. Collections.sort is
            // stable, so within one source the creation order from the query is kept.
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
                // disArrow "1" draws dots at both ends; anything else draws an arrow towards the
                // target.
                RSLabel = "1".equals(commonMap.get("disArrow")) ? "●———" + commonMap.get("title") + "———●" : "●———" + commonMap.get("title") + "———>";

                // A dashed separator is written only where the source role changes from the
                // previous entry, never before the first entry.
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

            int draftCount = new DraftHtmlExporter().exportDrafts(getDraftRtsInOrder(b.getUuid()), draftDir);

            reportStr += "\n文档 ┊ " + draftCount + " 条";

            reportStr += "\n\n\u25cf\u2014\u2014\u2014\u7b80\u4ecb\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014" + "\n";
            reportStr += "\n" + b.getBrief();

            // The summary file is written last, because the counts above are only known once every
            // section is exported.
            TOOLS.saveStringToTxT(reportStr, report);

        }

        String zipPath = TOOLS.getSDCardPath(context);
        String zipName = backupName + "┆备份┆" + time + ".zip";
        zipPath = zipPath + "/" + zipName;
        String displayPath = TOOLS.coverSimpleFilePath(zipPath);
        try {
            // A failed zip is only logged. The code below still runs and posts the done message.
            TOOLS.zipFolder(path, zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File commonDir = TOOLS.commonDocumentDirPath("NovelWriter");
        File oldfile = new File(zipPath);
        // The zip is moved into the shared Documents folder when possible. If the folder is
        // missing or the rename fails, the message shows the original location instead.
        if (commonDir.exists() && oldfile.exists()) {
            File newfile = new File(commonDir.getPath() + "/" + zipName);
            if (oldfile.renameTo(newfile)) {
                AppEventBus.getInstance().post(new MessageEvent(R.string.notify_oneKeyBackupDone, "设备目录/Documents/" + zipName));
                return;
            }
        }

        AppEventBus.getInstance().post(new MessageEvent(R.string.notify_oneKeyBackupDone, displayPath));

    }

    /**
     * Flips the saved shelf display flag, which defaults to false, and returns the new value.
     */
    public boolean toggleBookShelfModel() {
        boolean flag = (boolean) getSpValue(context.getResources().getString(R.string.HT_APPSetting_display_book_shelf_model), false);
        saveSetting(context.getResources().getString(R.string.HT_APPSetting_display_book_shelf_model), !flag);
        return !flag;
    }

    public String getDeviceName() {
        String deviceNameSpKey = context.getResources().getString(R.string.HT_APPSetting_deviceName);
        // An empty string is returned when no device name has been saved.
        return (String) DataSyncManager.getInstance().getSpValue(deviceNameSpKey, new String());
    }

}
