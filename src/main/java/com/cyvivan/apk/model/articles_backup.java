/*
 * Holder for one saved article backup: version, its own uuid, the owning user and article uuids, a
 * brief, a creation time and the body. It is built either with every field through the long
 * constructor, or empty through initWithEmpty. initWithEmpty runs the no-arg constructor and then
 * has TOOLS replace the null strings.
 */
package com.cyvivan.apk.model;

import com.cyvivan.apk.utils.TOOLS;

public class articles_backup {
    private long version;
    private String uuid;
    private String user_uuid;
    private String article_uuid;
    private String brief;
    private long created_at;
    private String body;

    public articles_backup(long version,String uuid,String user_uuid,String article_uuid,String brief,long created_at,String body) {
        this.version = version;
        this.uuid = uuid;
        this.user_uuid = user_uuid;
        this.article_uuid = article_uuid;
        this.brief = brief;
        this.created_at = created_at;
        this.body = body;
    }

    /**
     * The long fields are left at 0 by the no-arg constructor.
     */
    public static articles_backup initWithEmpty() {

        articles_backup user =  new articles_backup();
        TOOLS.nullToStringValue(user);  // 将 null String 字段转为空字符串
        return user;
    }

    public String getArticle_uuid() {
        return article_uuid;
    }

    public String getBody() {
        return body;
    }

    public String getBrief() {
        return brief;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getUser_uuid() {
        return user_uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public long getVersion() {
        return version;
    }

    public void setArticle_uuid(String article_uuid) {
        this.article_uuid = article_uuid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setUser_uuid(String user_uuid) {
        this.user_uuid = user_uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Leaves strings null and longs 0; initWithEmpty relies on it before normalizing the strings.
     */
    public articles_backup() {
    }
}
