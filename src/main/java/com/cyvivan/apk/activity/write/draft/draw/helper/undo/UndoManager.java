/*
 * Keeps a linear undo history of drawing actions as a list and a cursor, and hands records back
 * for the caller to apply or reverse. push appends and discards anything undone, undo and redo
 * step the cursor and return the record crossed, and clear empties everything. Each of these posts
 * the same RxBus message so the undo/redo buttons can refresh.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper.undo;
import com.kw.rxbus.RxBus;

import com.cyvivan.apk.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;

public class UndoManager {

    List<UndoRecord> records=new ArrayList<>();
    private int index= -1; //指向当前的最后一个未撤销的记录

    public void push(@NonNull UndoRecord.ActionType type,@NonNull Object data){
        UndoRecord record=new UndoRecord(type,data);

        //不在最新索引时，push 新记录时需要先删除后续记录
        if (!records.isEmpty() && index!=records.size()-1){
            // Keeps entries 0..index and drops the undone tail; with 3 records and index 0, one
            // record stays, and after the add there are 2 with index 1.
            records=records.subList(0,index+ 1);
        }

        records.add(record);
        index=records.size()-1;

        //通知按钮状态更新
        RxBus.getDefault().post(new MessageEvent(
                R.string.notify_draft_undo_btn_update_stlye,""));
    }

    public boolean canRedo(){
        if (records.isEmpty()){
            return false;
        }
        return index + 1 != records.size();
    }

    public boolean canUndo(){
        if (records.isEmpty()){
            return false;
        }
        return index != -1;
    }

    public void clear(){
        records.clear();
        index=-1;

        //通知按钮状态更新
        RxBus.getDefault().post(new MessageEvent(
                R.string.notify_draft_undo_btn_update_stlye,""));
    }

    /* 撤销操作部分 */

    public UndoRecord redo(){
        // Here index is size-1 when nothing has been undone; an empty list gives -1 for both
        // sides, so it returns null too.
        if (index==records.size()-1){
            return null;
        }
        UndoRecord undo=records.get(index+1);
        index=index+1;

        //通知按钮状态更新
        RxBus.getDefault().post(new MessageEvent(
                R.string.notify_draft_undo_btn_update_stlye,""));

        return undo;
    }


    public UndoRecord undo(){
        if (index== -1){
            return null;
        }

        UndoRecord undo=records.get(index);

        index = index - 1;//标记当前操作已经被撤销

        //通知按钮状态更新
        RxBus.getDefault().post(new MessageEvent(
                R.string.notify_draft_undo_btn_update_stlye,""));

        return undo;
    }
}
