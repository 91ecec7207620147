package com.cyvivan.apk.activity.write.analyzer;

import event.MessageEvent;

/**
 * A page shown inside a pager host (Activity_roles_relation_Graphic): the host hands it the book
 * key through setData, tells it when it is shown and passes bus messages on to it.
 */
public interface AnalyzerPage {

    /**
     * 切换到该页时加载并显示数据
     */
    void onPageShown();

    /**
     * 消息订阅
     *
     * @param event 消息
     */
    void onBusEvent(MessageEvent event);

    /**
     * 设置数据
     *
     * @param data 数据
     */
    void setData(String data);
}
