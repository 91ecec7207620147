/*
 * An action kind paired with its payload object, stored in the undo history; two records are equal
 * only when both the type and the data are equal by equals.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper.undo;

import androidx.annotation.Nullable;

public class UndoRecord{

    public enum ActionType{
        ADD,DEL,MODIFY_POSITION,MODIFY_MATRIX,MODIFY_COLOR
    }

    public UndoRecord(ActionType type,Object data){
        this.data = data;
        this.type = type;
    }

    public final ActionType type;
    public final Object data;

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean isEq=false;
        if(obj instanceof UndoRecord){
            UndoRecord record = (UndoRecord) obj;
            isEq=record.type.equals(type) && record.data.equals(data);
        }
        return isEq;
    }
}
