/*
 * Holds an id defaulting to -1, plus content and three key strings that start empty.
 */
package com.cyvivan.apk.activity.write.generator.model;

public class gen_name {
    public long my_id=-1;
    public String content="";
    public String key_1="";
    public String key_2="";
    public String key_3="";

}
