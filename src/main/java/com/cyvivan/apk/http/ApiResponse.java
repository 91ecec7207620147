/*
 * Gson-mapped envelope for every server reply: an integer code, a message and a typed data
 * payload. isSuccess treats only code 1 as success; any other value fails, including a missing
 * code, which stays 0.
 */
package com.cyvivan.apk.http;

import com.google.gson.annotations.SerializedName;

/**
 * 接口统一响应结构
 * {
 *   "code": 1,       // 1=成功
 *   "msg":  "...",   // 提示消息
 *   "data": {...}    // 业务数据
 * }
 */
public class ApiResponse<E> {

    public static final int CODE_SUCCESS = 1;

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private E data;

    public int getCode() {
        return code;
    }

    public E getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
