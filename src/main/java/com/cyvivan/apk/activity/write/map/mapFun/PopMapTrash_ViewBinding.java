/*
 * Binds PopMapTrash's clear button, search box and list view from the inflated dialog layout by id
 * and type, and sets those three fields back to null on unbind. ButterKnife.bind in onCreateView
 * creates this binder, and onDestroyView calls unbind on it.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopMapTrash_ViewBinding implements Unbinder {
    private PopMapTrash target;

    @UiThread
    public PopMapTrash_ViewBinding(PopMapTrash target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent from source or the view is not of the
        // given class, so a layout mismatch fails at bind time.
        target.clearBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_trash_clear, "field 'clearBtn'", Button.class);
        target.searchET = Utils.findRequiredViewAsType(source, R.id.pop_map_trash_search, "field 'searchET'", EditText.class);
        target.modelListView = Utils.findRequiredViewAsType(source, R.id.pop_map_trash_lv, "field 'modelListView'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PopMapTrash target = this.target;
        // A second unbind throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.clearBtn = null;
        target.searchET = null;
        target.modelListView = null;
    }
}
