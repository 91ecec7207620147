package com.cyvivan.apk.activity.write.analyzer;

import event.MessageEvent;

/**
 * Analyzer pages receive data through setData and draw it in loadIfNeeded.
 */
public interface RelationAnalyzerView {

    /**
     * 消息订阅
     *
     * @param mg 消息
     */
    void onMessage(MessageEvent mg);

    /**
     * 设置数据
     *
     * @param data 数据
     */
    void setData(String data);

    void loadIfNeeded();

}
