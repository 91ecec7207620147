/*
 * Builds random person names, place names and item names from word tables in the app's SQLCipher
 * database, which is reached through DataSyncManager's DAO session and read with HappySQL into
 * gen_name or gen_place rows. Most generators load the rows for one key_1 value and sort their
 * content into buckets by key_2. For each requested item they pick a pattern such as
 * "xing-tong-nan", split it on "-" and join one random entry per piece. generateNames and
 * generatePlaces dispatch on GeneratorType, and generateForRequest maps a request's action string
 * onto them or onto generateSimpleNames. Each call queries the database again, and entries are
 * drawn with replacement, so results can repeat.
 */
package com.cyvivan.apk.activity.write.generator;

import com.cyvivan.apk.activity.write.generator.model.gen_name;
import com.cyvivan.apk.activity.write.generator.model.gen_place;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.HappySQL;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds no fields. All methods are static except generateAncientPlacesWithSuffix, which needs an
 * instance although it uses no instance state. Every random pick calls TOOLS.getRandom(0, size) on
 * a list, and get on an empty list throws IndexOutOfBoundsException, so an empty bucket or table
 * fails any draw from it.
 */
public class NameGenerator {

    /**
     * Chooses the branch in generateNames and generatePlaces. generatePlaces handles BLANK and the
     * five place kinds, and generateNames handles the four name kinds. Neither handles KONGFU,
     * KONGFUBOOK, EQUIP or BEAST, so passing one of those to either method returns an empty list.
     */
    public enum GeneratorType {
        /**
         * 空白
         */
        NAME_GENERATOR_TYPE_BLANK,
        /**
         * 地点-远古地名
         */
        NAME_GENERATOR_TYPE_PLACE_ANCIENT,
        /**
         * 地点-现代地名
         */
        NAME_GENERATOR_TYPE_PLACE_MODERN,
        /**
         * 地点-远古修饰地名
         */
        NAME_GENERATOR_TYPE_PLACE_ANCIENTMARK,
        /**
         * 地点-现代修饰地名
         */
        NAME_GENERATOR_TYPE_PLACE_MODERNMARK,
        /**
         * 地点-奇幻地名
         */
        NAME_GENERATOR_TYPE_PLACE_FANTASY,
        /**
         * 姓名-中国人名
         */
        NAME_GENERATOR_TYPE_NAME_CN,
        /**
         * 姓名-英国人名
         */
        NAME_GENERATOR_TYPE_NAME_EN,
        /**
         * 姓名-日本人名
         */
        NAME_GENERATOR_TYPE_NAME_JP,
        /**
         * 姓名-韩国人名
         */
        NAME_GENERATOR_TYPE_NAME_KR,
        /**
         * 功法名
         */
        NAME_GENERATOR_TYPE_KONGFU,
        /**
         * 功法秘籍
         */
        NAME_GENERATOR_TYPE_KONGFUBOOK,
        /**
         * 装备名
         */
        NAME_GENERATOR_TYPE_EQUIP,
        /**
         * 妖兽
         */
        NAME_GENERATOR_TYPE_BEAST
    }

    /**
     * Names for a request of the old generator pages (Fragment_gen_*): "getRow" names of the kind
     * "action" names, drawn as the generator page draws that kind; "sex" male/female picks the
     * name lists nan/nv, a "placeType" key gets a place suffix. A kind without a table here
     * (group, place_nation) is refused.
     */
    public static List<String> generateForRequest(Map<String, Object> params) {
        // A missing action becomes the text "null", which matches no case and ends in the
        // IllegalArgumentException of the default branch.
        String action = String.valueOf(params.get("action"));
        // String.valueOf turns a missing getRow into "null", so Long.parseLong throws
        // NumberFormatException. The value must be a decimal integer or an object whose toString
        // is one.
        long times = Long.parseLong(String.valueOf(params.get("getRow")));
        // Only the exact string "female" selects the female lists. Any other value or a missing
        // key falls back to "nan", so this path never reaches the "tong" patterns of the Chinese
        // generator.
        String sex = "female".equals(params.get("sex")) ? "nv" : "nan";
        switch (action) {
            case "name_cn":
                return generateNames(GeneratorType.NAME_GENERATOR_TYPE_NAME_CN, times, sex);
            case "name_en":
                return generateNames(GeneratorType.NAME_GENERATOR_TYPE_NAME_EN, times, sex);
            case "place_fantasy":
                return generatePlaces(GeneratorType.NAME_GENERATOR_TYPE_PLACE_FANTASY, times);
            case "place_ordinary": {
                // generateModernPlaces builds a new ArrayList, so the set calls below can replace
                // its entries in place.
                List<String> places = generatePlaces(GeneratorType.NAME_GENERATOR_TYPE_PLACE_MODERN, times);
                Object placeType = params.get("placeType");
                // A null or blank placeType returns the plain modern names with no suffix.
                if (placeType == null || placeType.toString().trim().isEmpty()) {
                    return places;
                }
                // Returns all k9 contents whose key_2 equals placeType. If none match, the list is
                // empty and the first suffix draw below throws.
                List<String> suffixes = generatePlacesByKey(placeType.toString());
                // Each place gets its own independently drawn suffix. For example, places [P, Q]
                // with suffixes [a, b] can end as [Pb, Qb] or [Pa, Qb].
                for (int i = 0; i < places.size(); i++) {
                    places.set(i, places.get(i) + suffixes.get(TOOLS.getRandom(0, suffixes.size())));
                }
                return places;
            }
            case "kungfu":
                // These four kinds read gen_simple by key_1 k1 to k4. The same k-codes name
                // different groups in gen_name and gen_place.
                return generateSimpleNames(times, "k1");
            case "kungfu_book":
                return generateSimpleNames(times, "k2");
            case "equipment":
                return generateSimpleNames(times, "k3");
            case "beast":
                return generateSimpleNames(times, "k4");
            default:
                throw new IllegalArgumentException("no generator for " + action);
        }
    }

    /**
     * 生成名字
     * @param type GeneratorType 姓名生成类型
     * @param times long 生成几个
     * @param sex String 男女
     * @return List<String> 姓名列表
     */
    public static List<String> generateNames(GeneratorType type, long times, String sex) {

        // Starts empty, so any type without a name branch returns an empty list rather than null.
        List<String> names = new ArrayList<>();
        switch (type) {
            // 中文名字
            case NAME_GENERATOR_TYPE_NAME_CN:
                names = NameGenerator.generateChineseNames(times, sex);
                break;

            // 英文名字
            case NAME_GENERATOR_TYPE_NAME_EN:
                names = NameGenerator.generateEnglishNames(times, sex);
                break;

            // 日文名字
            case NAME_GENERATOR_TYPE_NAME_JP:
                names = NameGenerator.generateJapaneseNames(times, sex);
                break;

            // 韩文名字
            case NAME_GENERATOR_TYPE_NAME_KR:
                names = NameGenerator.generateKoreanNames(times, sex);
                break;

            default:
                break;
        }

        return names;
    }

    /**
     * 生成中文名字
     * @param times long 生成个数
     * @param sex String 男女
     * @return List<String> 姓名列表
     */
    public static List<String> generateChineseNames(long times, String sex) {
        /*
         * 原始数据
         */
        SQLiteDatabase database = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads every k1 row of gen_name. key_2 says which bucket a row fills, and content holds
        // the characters.
        java.util.List<gen_name> originNames = HappySQL.sql2VOList(database, "SELECT * FROM aDB.gen_name where key_1 = 'k1'", gen_name.class);
        /*
         * 原始命名数据可选项
         *  xing-姓, tong-通用, nan-男, nv-女
         */
        List<String> originArray = Arrays.asList("xing", "tong", "nan", "nv");
        /*
         * 命名组合
         */
        List<String> nameGroup = new ArrayList<>();
        // Each pattern lists bucket keys in output order. For example, "xing-tong-nan" gives a
        // surname, then a common character, then a male character. A sex other than nan, nv or
        // tong leaves nameGroup empty, and the pattern draw below then throws.
        if (sex.equals("nan")) {
            nameGroup = Arrays.asList("xing-nan", "xing-tong-nan", "xing-nan-nan", "xing-nan-tong");
        }
        else if (sex.equals("nv")) {
            nameGroup = Arrays.asList("xing-nv", "xing-tong-nv", "xing-nv-nv", "xing-nv-tong");
        }
        else if (sex.equals("tong")) {
            nameGroup = Arrays.asList("xing-tong", "xing-tong-tong", "xing-nan-nv", "xing-nv-nan");
        }
        /*
         * 数据库原始字集合 xing，tong，nan，nv
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        // Sorts trimmed contents into the four buckets by key_2. Rows with any other key_2 are
        // ignored, and a key with no rows maps to an empty list, which throws when a pattern draws
        // from it.
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();
            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_name temp : originNames) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }

            namesMap.put(tempKey, tempArray);
        }
        /*
         * 生成名字的集合
         */
        List<String> names = new ArrayList<>();
        /*
         * 循环 times 次数，生成 times 个名字
         */
        for (int i = 0; i < times; i++) {
            /*
             * 随机选取 nameGroup 种的一组，如：  “xing-nan-nv”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            // randKey is used directly as an index into nameGroup, so getRandom(0, size) has to
            // return a value below size.
            String temp = nameGroup.get(randKey);
            /*
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /*
             * 单个名字基础组成字符串
             */
            String nameString = "";
            /*
             * 从 temps 中随机获取名字中的字，如姓-男-女
             */
            for (String curKey : temps) {
                // Every piece in the Chinese patterns is a bucket key, so the literal branch is
                // not taken here. It mirrors the place generators, where fixed characters are
                // copied unchanged.
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    //  字拼接
                    nameString = nameString + tempArray.get(rand);
                }
                else {
                    nameString = nameString + curKey;
                }
            }
            /*
             * 添加到名字集合
             */
            names.add(nameString);
        }

        return names;
    }

    /**
     * 生成韩国名字
     * @param times long 生成个数
     * @param sex String 男女
     * @return List<String> 姓名列表
     */
    public static List<String> generateKoreanNames(long times, String sex) {

        /*
         * 原始数据
         */
        SQLiteDatabase database = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k2 rows of gen_name. The five buckets hold surnames and two syllable sets each
        // for male and female names.
        java.util.List<gen_name> originNames = HappySQL.sql2VOList(database, "SELECT * FROM aDB.gen_name where key_1 = 'k2'", gen_name.class);
        /*
         * 原始命名数据可选项
         *  xing-姓, nan_1-男，nan_2-男，nv_1-女，nv_2-女,
         */
        List<String> originArray = Arrays.asList("xing", "nan_1", "nan_2", "nv_1", "nv_2");
        /*
         * 命名组合
         */
        List<String> nameGroup = Arrays.asList("xing-nan_1-nan_2", "xing-nv_1-nv_2");
        // nan or nv narrows the list to one pattern. Any other sex keeps both, so male and female
        // names are mixed at random.
        if (sex.equals("nan")) {
            nameGroup = new ArrayList<>(Arrays.asList(nameGroup.get(0)));
        }
        else if (sex.equals("nv")) {
            nameGroup = new ArrayList<>(Arrays.asList(nameGroup.get(1)));
        }
        /*
         * 数据库原始字集合 xing，nan_1，nan_2，nv_1，nv_2
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();

            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_name temp : originNames) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }


            namesMap.put(tempKey, tempArray);
        }
        /*
         * 生成名字的集合
         */
        List<String> names = new ArrayList<>();
        /*
         * 循环 times 次数，生成 times 个名字
         */
        for (int i = 0; i < times; i++) {
            /*
             * 随机选取 nameGroup 种的一组，如：  “xing-nan_1-nan_2”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            String temp = nameGroup.get(randKey);
            /*
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /*
             * 单个名字基础组成字符串
             */
            String firstString = "";
            String lastString = "";
            /*
             * 从 temps 中随机获取名字中的字，如姓-男-女
             */
            for (int j = 0; j < temps.length; j++) {
                String curKey = temps[j];
                // Pieces that are not bucket keys are skipped rather than copied. Every piece in
                // these patterns is a bucket key anyway.
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    String tempName = tempArray.get(rand);

                    //  字拼接
                    String tempLastName = tempName.substring(1);
                    firstString = firstString + tempName.substring(0, 1);
                    lastString = lastString + (j == 2 ? "-" : " ") + tempLastName;
                }
            }

            String nameString = firstString + lastString;

            /*
             * 添加到名字集合
             */
            names.add(nameString);
        }

        return names;
    }

    /**
     * 生成日本名字
     * @param times long 生成个数
     * @param sex String 男女
     * @return List<String> 姓名列表
     */
    public static List<String> generateJapaneseNames(long times, String sex) {

        /*
         * 原始数据
         */
        SQLiteDatabase database = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k3 rows of gen_name into three buckets: surnames, male given names and female
        // given names.
        java.util.List<gen_name> originNames = HappySQL.sql2VOList(database, "SELECT * FROM aDB.gen_name where key_1 = 'k3'", gen_name.class);
        /*
         * 原始命名数据可选项
         * xing-姓, nan-男, nv-女
         */
        List<String> originArray = Arrays.asList("xing", "nan", "nv");
        /*
         * 命名组合
         */
        List<String> nameGroup = Arrays.asList("xing-nan", "xing-nv");
        // nan or nv keeps one pattern, and any other sex keeps both. Arrays.asList gives a
        // fixed-size list, which is only read afterwards.
        if (sex.equals("nan")) {
            nameGroup = Arrays.asList(nameGroup.get(0));
        }
        else if (sex.equals("nv")) {
            nameGroup = Arrays.asList(nameGroup.get(1));
        }
        /*
         * 数据库原始字集合 xing，nan，nv
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();

            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_name temp : originNames) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }


            namesMap.put(tempKey, tempArray);
        }
        /*
         * 生成名字的集合
         */
        List<String> names = new ArrayList<>();
        /*
         * 循环 times 次数，生成 times 个名字
         */
        for (int i = 0; i < times; i++) {
            /*
             * 随机选取 nameGroup 种的一组，如：  “xing-nan”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            String temp = nameGroup.get(randKey);
            /*
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /*
             * 单个名字基础组成字符串
             */
            String nameString = "";
            /*
             * 从 temps 中随机获取名字中的字，如姓-男
             */
            for (int j = 0; j < temps.length; j++) {
                String curKey = temps[j];
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    //  字拼接
                    nameString = nameString + " " + tempArray.get(rand);
                }
            }
            /*
             * 添加到名字集合
             */
            names.add(nameString);
        }

        return names;
    }

    /**
     * 生成英国名字
     * @param times long 生成个数
     * @param sex String 男女
     * @return List<String> 姓名列表
     */
    public static List<String> generateEnglishNames(long times, String sex) {

        /*
         * 原始数据
         */
        SQLiteDatabase database = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k4 rows of gen_name. Unlike the Japanese order, the patterns put the given
        // name before the surname.
        java.util.List<gen_name> originNames = HappySQL.sql2VOList(database, "SELECT * FROM aDB.gen_name where key_1 = 'k4'", gen_name.class);
        /*
         * 原始命名数据可选项
         * xing-姓, nan-男, nv-女
         */
        List<String> originArray = Arrays.asList("xing", "nan", "nv");
        /*
         * 命名组合
         */
        List<String> nameGroup = Arrays.asList("nan-xing", "nv-xing");
        if (sex.equals("nan")) {
            nameGroup = Arrays.asList(nameGroup.get(0));
        }
        else if (sex.equals("nv")) {
            nameGroup = Arrays.asList(nameGroup.get(1));
        }
        /*
         * 数据库原始字集合 xing，nan，nv
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();

            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_name temp : originNames) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }


            namesMap.put(tempKey, tempArray);
        }
        /*
         * 生成名字的集合
         */
        List<String> names = new ArrayList<>();
        /*
         * 循环 times 次数，生成 times 个名字
         */
        for (int i = 0; i < times; i++) {
            /*
             * 随机选取 nameGroup 种的一组，如：  “nan-xing”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            String temp = nameGroup.get(randKey);
            /*
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /*
             * 单个名字基础组成字符串
             */
            String nameString = "";
            /*
             * 从 temps 中随机获取名字中的字，如男-姓
             */
            for (int j = 0; j < temps.length; j++) {
                String curKey = temps[j];
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    //  字拼接
                    nameString = nameString + " " + tempArray.get(rand);
                }
            }
            /*
             * 添加到名字集合
             */
            names.add(nameString);
        }

        return names;
    }

    /**
     * 生成地点名字
     * @param type GeneratorType
     * @param times long 生成个数
     * @return List<String> 地名列表
     */
    public static List<String> generatePlaces(GeneratorType type, long times) {

        // Stays empty for the name and item types, which generatePlaces does not handle.
        List<String> places = new ArrayList<>();

        switch (type) {
            // 远古地名
            case NAME_GENERATOR_TYPE_PLACE_ANCIENT:
                places = NameGenerator.generateAncientPlaces(times);
                break;

            // 现代地名
            case NAME_GENERATOR_TYPE_PLACE_MODERN:
                places = NameGenerator.generateModernPlaces(times);
                break;

            // 远古修饰地名
            case NAME_GENERATOR_TYPE_PLACE_ANCIENTMARK:
                places = NameGenerator.generateAncientMarkPlaces(times);
                break;

            // 现代修饰地名
            case NAME_GENERATOR_TYPE_PLACE_MODERNMARK:
                places = NameGenerator.generateModernMarkPlaces(times);
                break;

            // 奇幻地名
            case NAME_GENERATOR_TYPE_PLACE_FANTASY:
                places = NameGenerator.generateFantasyPlaces(times);
                break;

            // 空白：只含一个空串
            case NAME_GENERATOR_TYPE_BLANK:
                // Arrays.asList gives a fixed-size list with one empty string, so callers can
                // replace that entry but cannot add to the list.
                places = Arrays.asList("");
                break;
            default:
                break;
        }

        return places;
    }

    /**
     * type: 地点
     * 远古地名
     * times 生成个数
     */
    public static List<String> generateAncientPlaces(long times) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k1 rows of gen_place. They fill the nine buckets that the patterns below draw
        // from.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, "SELECT * FROM aDB.gen_place where key_1 = 'k1'", gen_place.class);
        /**
         * 原始命名数据可选项
         *  di, fang, ren, ju, wei, xing, shu, liang, tian
         */
        List<String> originArray = Arrays.asList("di", "fang", "ren", "ju", "wei", "xing", "shu", "liang", "tian");
        /**
         * 命名组合
         */
        List<String> nameGroup = Arrays.asList("di-fang", "fang-di", "xing-di", "xing-fang", "di-ju", "di-fang-ju", "xing-wei", "ren-ju", "ren-家-ju", "shu-liang-di", "shu-liang-ju", "shu-tian-di", "shu-tian-ju");

        /**
         * 数据库原始字集合 di，fang，ren，ju，wei，xing，shu，liang，tian
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        // Sorts trimmed contents by key_2 into the nine buckets. A bucket with no rows stays empty
        // and throws when any pattern naming it is drawn.
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();

            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_place temp : originPlaces) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }

            namesMap.put(tempKey, tempArray);
        }

        /**
         * 生成地点的集合
         */
        List<String> places = new ArrayList<>();

        /**
         * 循环 times 次数，生成 times 个地点
         */
        for (int i = 0; i < times; i++) {
            /**
             * 随机选取 nameGroup 种的一组，如：  “shu-liang-di”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            String temp = nameGroup.get(randKey);
            /**
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /**
             * 单个名字基础组成字符串
             */
            String nameString = "";
            /**
             * 从 temps 中随机获取名字中的字
             */
            for (int j = 0; j < temps.length; j++) {
                String curKey = temps[j];
                // Pieces that are not bucket keys are copied literally. For example, "ren-家-ju"
                // gives a ren entry, then 家, then a ju entry.
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    // The entry is drawn before the shu check below. So an empty shu bucket throws
                    // even when that piece would be dropped.
                    String tempStr = tempArray.get(rand);

                    // shu 只按一定概率保留
                    if (curKey.equals("shu") && TOOLS.getRandom(0, 4) > 1) {
                        // A shu piece is kept only when the extra draw getRandom(0, 4) returns 0
                        // or 1, and is dropped otherwise. For example, "shu-liang-di" can come out
                        // as just a liang entry plus a di entry.
                        continue;
                    }
                    //  添加
                    nameString = nameString + tempStr;
                }
                else {
                    //  添加
                    nameString = nameString + curKey;
                }
            }
            /**
             * 添加到地点集合
             */
            places.add(nameString);
        }

        return places;
    }

    /**
     * type: 地点
     * 远古修饰地名
     * times 生成个数
     */
    public static List<String> generateAncientMarkPlaces(long times) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k2 rows of gen_place into six buckets. The pattern "yuan-都" appends the
        // literal character 都 after a yuan entry.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, "SELECT * FROM aDB.gen_place where key_1 = 'k2'", gen_place.class);
        /**
         * 原始命名数据可选项
         *  yuan, ming, dong, xing, di, ming_2
         */
        List<String> originArray = Arrays.asList("yuan", "ming", "dong", "xing", "di", "ming_2");
        /**
         * 命名组合
         */
        List<String> nameGroup = Arrays.asList("xing-ming-di", "xing-ming_2-di", "dong-ming-di", "dong-ming_2-di", "xing-dong-di", "xing-yuan-di", "ming-yuan-di", "ming_2-yuan-di", "xing-yuan-xing-ming", "yuan-dong-ming-dong", "xing-ming-dong-yuan", "yuan-都");

        /**
         * 数据库原始字集合 yuan，ming，dong，xing，di，ming_2
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();

            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_place temp : originPlaces) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }

            namesMap.put(tempKey, tempArray);
        }

        /**
         * 生成地点的集合
         */
        List<String> places = new ArrayList<>();

        /**
         * 循环 times 次数，生成 times 个地点
         */
        for (int i = 0; i < times; i++) {
            /**
             * 随机选取 nameGroup 种的一组，如：  “xing-ming-di”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            String temp = nameGroup.get(randKey);
            /**
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /**
             * 单个名字基础组成字符串
             */
            String nameString = "";
            /**
             * 从 temps 中随机获取名字中的字
             */
            for (int j = 0; j < temps.length; j++) {
                String curKey = temps[j];
                // ming and ming_2 are separate keys, so "xing-ming_2-di" draws from the ming_2
                // bucket, not from ming.
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    String tempStr = tempArray.get(rand);
                    //  添加
                    nameString = nameString + tempStr;
                }
                else {
                    //  添加
                    nameString = nameString + curKey;
                }
            }
            /**
             * 添加到地点集合
             */
            places.add(nameString);
        }

        return places;
    }

    /**
     * type: 地点
     * 现代修饰地名
     * times 生成个数
     */
    public static List<String> generateModernMarkPlaces(long times) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k4 and k5 rows together. Only contents whose key_2 is hou_zhui_1, hou_zhui_2,
        // A1 or A2 go into one flat suffix pool; key_1 plays no further part.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, "SELECT * FROM aDB.gen_place where key_1 = 'k4' or key_1 = 'k5'", gen_place.class);

        List<String> originArray = new ArrayList<>();
        /**
         * 数据库原始字过滤
         */
        for (gen_place temp : originPlaces) {
            if (temp.key_2.equals("hou_zhui_1") || temp.key_2.equals("hou_zhui_2") || temp.key_2.equals("A1") || temp.key_2.equals("A2")) {
                originArray.add(temp.content.trim());
            }
        }

        /**
         * 远古地点名字
         */
        List<String> ancientPlaces = NameGenerator.generateAncientPlaces(times);

        /**
         * 生成地点的集合
         */
        List<String> places = new ArrayList<>();

        /**
         * 循环 ancientPlaces 次数，生成 ancientPlaces 个现代修饰地点
         */
        for (int i = 0; i < ancientPlaces.size(); i++) {
            /**
             * 随机选取 originArray 中的一个
             */
            int randKey = TOOLS.getRandom(0, originArray.size());
            // Joins each ancient place and a random suffix with a hyphen: place P and suffix S
            // give "P-S". An empty pool throws here as soon as times is above zero.
            String temp = originArray.get(randKey);

            /**
             * 单个名字基础组成字符串
             */
            String nameString = ancientPlaces.get(i) + "-" + temp;

            /**
             * 添加到地点集合
             */
            places.add(nameString);
        }

        return places;
    }

    /**
     * type: 地点
     * 现代地名
     * times 生成个数
     */
    public static List<String> generateModernPlaces(long times) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k7 rows of gen_place and sorts them into five buckets for the two- and
        // three-piece patterns below.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, "SELECT * FROM aDB.gen_place where key_1 = 'k7'", gen_place.class);
        /**
         * 原始命名数据可选项
         *  fang, di, dong, xing, te
         */
        List<String> originArray = Arrays.asList("fang", "di", "dong", "xing", "te");
        /**
         * 命名组合
         */
        List<String> nameGroup = Arrays.asList("di-fang", "di-dong", "di-xing", "di-di", "dong-di", "xing-fang", "xing-di", "xing-dong", "xing-xing", "xing-州", "dong-di-di");
        /**
         * 数据库原始字集合 fang，di，dong，xing，te
         */
        Map<String, List<String>> namesMap = new HashMap<>();
        for (String tempKey : originArray) {
            List<String> tempArray = new ArrayList<>();

            if (namesMap.containsKey(tempKey)) {
                tempArray = namesMap.get(tempKey);
            }

            for (gen_place temp : originPlaces) {
                if (temp.key_2.equals(tempKey)) {
                    tempArray.add(temp.content.trim());
                }
            }

            namesMap.put(tempKey, tempArray);
        }

        /**
         * 生成地点的集合
         */
        List<String> places = new ArrayList<>();

        /**
         * 循环 times 次数，生成 times 个地点
         */
        for (int i = 0; i < times; i++) {
            /**
             * 随机选取 nameGroup 种的一组，如：  “dong-di-di”
             */
            int randKey = TOOLS.getRandom(0, nameGroup.size());
            String temp = nameGroup.get(randKey);

            /**
             * 命名由 “-”拼接而成，此处将分组进行独立的分割
             */
            String[] temps = temp.split("-");
            /**
             * 单个名字基础组成字符串
             */
            String nameString = "";
            /**
             * 从 temps 中随机获取名字中的字
             */
            for (int j = 0; j < temps.length; j++) {
                String curKey = temps[j];
                // "xing-州" ends in the literal 州, which is not a key and falls to the else branch.
                if (namesMap.containsKey(curKey)) {
                    List<String> tempArray = namesMap.get(curKey);
                    int rand = TOOLS.getRandom(0, tempArray.size());
                    String tempStr = tempArray.get(rand);
                    //  添加
                    nameString = nameString + tempStr;
                }
                else {
                    //  添加
                    nameString = nameString + curKey;
                }
            }
            /**
             * 添加到地点集合
             */
            places.add(nameString);
        }

        return places;
    }

    /**
     * type: 地点
     * 奇幻地名
     * times 生成个数
     */
    public static List<String> generateFantasyPlaces(long times) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads the k8 rows of gen_place. Each name is one random prefix directly followed by one
        // random suffix.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, "SELECT * FROM aDB.gen_place where key_1 = 'k8'", gen_place.class);

        /**
         * 原始命名数据可选项
         */
        List<String> qianzhuiArray = new ArrayList<>();
        List<String> houzhuiArray = new ArrayList<>();

        for (gen_place temp : originPlaces) {
            if (temp.key_2.equals("qian_zhui")) {
                // Prefixes are stored untrimmed, so their whitespace stays in the result. Only the
                // suffix is trimmed, at the draw below.
                qianzhuiArray.add(temp.content);
            }
            else if (temp.key_2.equals("hou_zhui")) {
                houzhuiArray.add(temp.content);
            }
        }

        /**
         * 生成地点的集合
         */
        List<String> places = new ArrayList<>();

        /**
         * 循环 times 次数，生成 times 个地点
         */
        for (int i = 0; i < times; i++) {
            String houzhuiString = houzhuiArray.get(TOOLS.getRandom(0, houzhuiArray.size()));
            houzhuiString = houzhuiString.trim();
            // The prefix and suffix are drawn independently. For example, prefixes [A, B] and
            // suffixes [x] yield only Ax or Bx.
            String pname = qianzhuiArray.get(TOOLS.getRandom(0, qianzhuiArray.size())) + houzhuiString;
            places.add(pname);
        }

        return places;
    }

    /**
     * type: 简单
     * 简单
     * times 生成个数
     * key key_1 的值
     */
    public static List<String> generateSimpleNames(long times, String key) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();

        // 单引号转义，避免拼接 SQL 被注入
        String executeString = "SELECT * FROM aDB.gen_simple where key_1 = '" + String.valueOf(key).replace("'", "''") + "'";

        // Rows of gen_simple are mapped onto gen_place objects, and only content is used, without
        // trimming. A null key becomes the text "null" in the query.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, executeString, gen_place.class);

        /**
         * 生成名字的集合
         */
        List<String> names = new ArrayList<>();

        /**
         * 循环 times 次数，生成 times 个名字
         */
        for (int i = 0; i < times; i++) {
            // Draws with replacement, so the same entry can appear more than once. An empty result
            // throws once times is above zero.
            gen_place obj = originPlaces.get(TOOLS.getRandom(0, originPlaces.size()));
            names.add(obj.content);
        }

        return names;
    }

    /**
     * type: 地点
     * 按 key_2 取出 k9 下的全部地点名字
     * key key_2 的值
     */
    public static List<String> generatePlacesByKey(String key) {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();

        // 单引号转义，避免拼接 SQL 被注入
        String executeString = "SELECT * FROM gen_place where key_1 = 'k9' and key_2 = '" + String.valueOf(key).replace("'", "''") + "'";

        // Makes no random pick. It returns every matching content untrimmed, in the order the
        // query gives, for the caller to draw from.
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, executeString, gen_place.class);

        /**
         * 生成地点的集合
         */
        List<String> originArray = new ArrayList<>();
        for (int i = 0; i < originPlaces.size(); i++) {
            gen_place temp = originPlaces.get(i);
            originArray.add(temp.content);
        }

        return originArray;
    }

    /**
     * type: 地点
     * key_3 为 gang_kou 的地点名字首字
     */
    public static List<String> generateGangkouInitials() {

        /**
         * 原始数据
         */
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();

        // Matches on key_3 alone, across all key_1 groups.
        String sqlString = "SELECT * FROM gen_place where key_3 = 'gang_kou'";
        List<gen_place> originPlaces = HappySQL.sql2VOList(db, sqlString, gen_place.class);

        /**
         * 生成首字的集合
         */
        List<String> originArray = new ArrayList<>();
        for (int i = 0; i < originPlaces.size(); i++) {
            gen_place temp = originPlaces.get(i);
            // Keeps the first character of each trimmed content, duplicates included. A content
            // that is empty or all whitespace makes substring(0, 1) throw.
            originArray.add(temp.content.trim().substring(0, 1));
        }

        return originArray;
    }

    /**
     * 远古地名加后缀
     * times 生成个数
     */
    public List<String> generateAncientPlacesWithSuffix(long times) {
        // Unlike the other generators, this is an instance method, so callers need a NameGenerator
        // object.
        SQLiteDatabase db = (SQLiteDatabase) DataSyncManager.getInstance().daoSession.getDatabase().getRawDatabase();
        // Reads every k3 row of gen_place as a suffix, whatever its key_2.
        List<gen_place> houzhuiPlaces = HappySQL.sql2VOList(db, "SELECT * FROM aDB.gen_place where key_1 = 'k3'", gen_place.class);
        List<String> originPlaces = NameGenerator.generateAncientPlaces(times);
        /**
         * 生成地点的集合
         */
        List<String> places = new ArrayList<>();

        /**
         * 循环 originPlaces 个数，生成同样个数的地点
         */
        for (int i = 0; i < originPlaces.size(); i++) {
            // Appends one random trimmed suffix to each ancient place, with no separator. An empty
            // k3 set throws once times is above zero.
            gen_place obj = houzhuiPlaces.get(TOOLS.getRandom(0, houzhuiPlaces.size()));
            String nameString = originPlaces.get(i) + obj.content.trim();

            places.add(nameString);
        }

        return places;
    }
}
