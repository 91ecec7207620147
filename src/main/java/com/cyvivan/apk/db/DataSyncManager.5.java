package com.cyvivan.apk.db;
import android.content.Context;
import android.util.Base64;
import zenrabex.greendao.dao.gen.DaoSession;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.relationship.Relationship;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据同步中心
 */
public class DataSyncManager implements Serializable {


    public static ObjectMapper jsonMapper;

    public DaoSession daoSession;
    public Context context;


    /**
     * 创建新书样稿
     */
    public void createSampleBook(String book_uuid) {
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
        // A null parent makes this a top-level group. The people below pass its uuid as their
        // parent.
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
        girl_role.setHead_img("http://www.sample-host.example/images/default_role_head_1.jpg");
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
        // The end time 1513465800000L is the same as chapter 6's time on the time line.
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
        wuyi_role.setRole_relationship(Relationship.create(girl_role.getUuid(), "目的地", "", false).toJsonString());

        daoSession.update(wuyi_role);

        // Title, brief and content are declared outside the loop, and every branch from 1 to 7
        // assigns them anew.
        String chapter_content = "";
        String chapter_title = "";
        String chapter_brief = "";

        List<String> sampleArticle = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // These three are reset on every pass. Chapters 2, 4 and 7 never set them, so those
            // chapters stay off the time line.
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
            // The word count is the character length of the untrimmed content, while the body
            // stored above is trimmed.
            sample_article.setWords(chapter_content.length());

            if (chapter_is_on_time_line == 1L) {

                sample_article.setIs_on_time_line(chapter_is_on_time_line);
                SLTimeModel time_line_model = new SLTimeModel();
                time_line_model.setArea(1L);
                time_line_model.setTimeStart(chapter_time_model_time);
                time_line_model.setTimeEnd(chapter_time_model_time);
                time_line_model.setTimeStartStr(chapter_start_time);

                // Only chapter 3 is linked to boss_role, as the next event of the role and with
                // the role as the chapter's previous event.
                if (i == 3) {
                    boss_role_time_model.addNextEventUUID(sample_article.getUuid());
                    time_line_model.addPrevEventUUID(boss_role.getUuid());
                }

                sample_article.saveTimeModelToModel(time_line_model);
            }
            // Chapters are appended in loop order 1 to 7, and that sets their order in the book.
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
                // elementType is stored as an enum ordinal. The cast requires the parsed value to
                // be an Integer, and an ordinal outside values() throws. Reordering
                // MAP_ELEMENT_TYPE would remap every stored element.
                referenceObjectHolder.elementType = MapElement.MAP_ELEMENT_TYPE.values()[(int) mapElement.get("elementType")];
                mapElementRecoverList.add(referenceObjectHolder);
            }
            // Indices 0, 4, 6, 7 and 8 require at least nine elements in R.raw.chapter_map. A
            // shorter list throws IndexOutOfBoundsException, which the IOException catch does not
            // handle. Each link list is first set to "" so that only uuids from this new book
            // remain.
            mapElementRecoverList.get(0).basicModelUUID = "";
            // sampleArticle follows loop order, so index 0 is chapter 1, 3 is chapter 4, 4 is
            // chapter 5 and 5 is chapter 6.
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

            // NO_WRAP keeps the Base64 text on a single line. getBytes() uses the platform default
            // charset.
            book_map.setBase64Str(Base64.encodeToString(new Gson().toJson(rootMapObj).getBytes(), Base64.NO_WRAP));
            book_map.setTitle("寻茶路线图");

            insertAndSync(book_map, false);
        } catch (IOException e) {
        }

        boss_role.saveTimeModelToModel(boss_role_time_model);

        daoSession.insert(boss_role);
        // The book is inserted last because the loop builds its article order and its running word
        // total. Inserting it before the loop would store no chapters and zero words.
        daoSession.insert(sample_book);
    }

}
