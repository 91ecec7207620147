package ren.qinc.edit;

import android.widget.EditText;

import androidx.annotation.NonNull;

/**
 * Stands in for PerformEdit of the ren.qinc.edit library (undo/redo history of an EditText, not
 * served), over the tree's EditHistory. undo() and redo() are EditHistory's by name: its redo()
 * reverses the newest edit and its undo() re-applies one, and Fragment_writing calls them that way
 * round (its undo() calls redo()).
 */
public class PerformEdit extends EditHistory {
    public PerformEdit(@NonNull EditText editText) {
        super(editText);
    }

    /** Replaces the text and clears the history. */
    public final void setDefaultText(CharSequence text) {
        setTextWithoutHistory(text);
    }
}
