/*
 * Holds one item placed on a time line: its data model, its time span, its position on screen, its
 * rectangles and a snapshot picture. The avatar flag and the node kind are worked out from the
 * model and the time span when the node is built. animateTo is meant to be called repeatedly so
 * that currentPos eases toward a target position.
 */
package com.cyvivan.apk.activity.write.time_line;

import android.graphics.Picture;
import android.graphics.Rect;
import android.text.TextUtils;

import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.roles;

import java.io.Serializable;

public class TimeLineNode implements Serializable {
    public SLTimeModel timeModel;
    public boolean hasAvatar;   // 是否有头像
    public float anchorX;
    public int nodeType;        // 类型（1/2/3）
    public float currentPos;    // 当前位置
    public Picture snapshot;    // 节点快照
    public Rect touchRect;
    public long timestamp;

    private float targetPos;    // 目标位置（需要 currentPos 逐步逼近）
    private basicModel model;   // 数据模型
    private Rect bounds;        // 节点区域


    public TimeLineNode(basicModel newModel, SLTimeModel timeLineModel, int default_pos){
        this.model = newModel;
        this.timeModel = timeLineModel;
        this.currentPos = default_pos;
        this.targetPos = default_pos;
        this.bounds = new Rect(0,0,0,0);
        this.touchRect = new Rect(0,0,0,0);
        this.hasAvatar = hasHeadImage(newModel);
        this.timestamp = 0;
        updateNodeType();
    }
    private boolean hasHeadImage(basicModel newModel){
        if(newModel instanceof roles){
            roles model = (roles) newModel;
            if(!TextUtils.isEmpty(model.getHead_img())){return true;}
        }
        return false;
    }
    public basicModel getModel(){return model;}
    public Rect getBounds(){return bounds;}
    /**
     * Any difference between end and start counts as a duration; equal values mark a single point
     * in time.
     */
    public boolean hasDuration(){return (timeModel.getTimeEnd() != timeModel.getTimeStart());}
    /**
     * Kinds are 1 for a book_volumes model with a duration, 2 for any other model with a duration,
     * and 3 for a point in time.
     */
    public void updateNodeType(){
        if(hasDuration()){
            if(model instanceof book_volumes){
                nodeType = 1;
            }else{
                nodeType = 2;
            }
        }else{
            nodeType = 3;
        }
    }
    /**
     * Refreshes hasAvatar for the new model but leaves nodeType as it was.
     */
    public void setModel(basicModel newSubModel){this.model = newSubModel; this.hasAvatar = hasHeadImage(newSubModel);}
    public void setBounds(Rect newRect){this.bounds = newRect;}
    /**
     * Each call covers 20% of the remaining gap and snaps to the target once within 1 unit. From 0
     * toward 100, successive calls give 20, 36, 48.8 and so on.
     */
    public void animateTo(float targetX){
        this.targetPos = targetX;
        if(currentPos == targetPos){return;}    // 已达目标（无需处理）
        double animRate = 0.2;                  // 逼近系数（0 ~ 1）
        double deltaX = (targetPos - currentPos) * animRate;
        this.currentPos = (float) (currentPos + deltaX);
        if(Math.abs(currentPos - targetPos) < 1){currentPos = targetPos;}
    }


}
