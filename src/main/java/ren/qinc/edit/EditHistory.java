/*
 * Records changes to an EditText's text as EditRecords through a TextWatcher and can step backward
 * and forward through them. Each record keeps the affected text, its position and whether it was
 * inserted or removed, plus a version. Records that share a version are applied in one step. New
 * edits go onto undoStack and clear redoStack. redo() pops from undoStack and reverses a record,
 * while undo() pops from redoStack and applies it again. The applying flag keeps the watcher from
 * recording changes made by these methods or by setTextWithoutHistory.
 */
package ren.qinc.edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.Stack;

public class EditHistory {
    /**
     * Records of user edits, newest on top; redo() reverses and moves them.
     */
    Stack<EditRecord> undoStack = new Stack<>();
    /**
     * Records reversed by redo(); undo() reapplies them, and any new user edit clears this stack.
     */
    Stack<EditRecord> redoStack = new Stack<>();
    /**
     * Grouping counter; a replacement's delete record and insert record share one value.
     */
    int version;
    /**
     * The Editable being changed; afterTextChanged switches to a new one if the EditText replaces
     * it.
     */
    private Editable text;
    private EditText editText;
    /**
     * While true, the watcher records nothing and afterTextChanged calls neither hook.
     */
    private boolean applying = false;

    public EditHistory(@NonNull EditText editText) {
        // Throws IllegalStateException, not NullPointerException.
        requireNonNull(editText, "EditText不能为空");
        this.text = editText.getText();
        this.editText = editText;
        editText.addTextChangedListener(new EditWatcher());
    }

    private static void requireNonNull(Object object, String msg) {
        if (object == null) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * 更换EditText的文本, 清除所有编辑历史记录
     */
    public final void setTextWithoutHistory(CharSequence text) {
        // Both stacks are cleared before the replace, and with applying set the replace itself is
        // not recorded.
        clearHistory();
        applying = true;
        this.text.replace(0, this.text.length(), text);
        applying = false;
    }

    /**
     * EditText的Editable对象被替换时回调
     */
    protected void onTextReplaced(Editable editable) {
    }

    /**
     * 清空所有历史记录
     */
    public final void clearHistory() {
        undoStack.clear();
        redoStack.clear();
    }

    /**
     * 发生文本改变时回调(撤销/重做或setTextWithoutHistory导致的改变不回调)
     */
    protected void onTextEdited(Editable editable) {
    }

    /**
     * 撤销base版本
     */
    public final void undo() {
        // Does nothing when there is nothing to reapply.
        if (redoStack.empty()) return;
        applying = true;
        EditRecord pop = redoStack.pop();
        undoStack.push(pop);
        // An insert record puts its text back; its end always equals start, so the caret lands
        // after the text.
        if (pop.insert) {
            text.insert(pop.start, pop.text);
            if (pop.end == pop.start) {
                editText.setSelection(pop.start + pop.text.length());
            } else {
                editText.setSelection(pop.start, pop.end);
            }
        } else {
            // A delete record removes its text again and leaves the caret at start.
            text.delete(pop.start, pop.start + pop.text.length());
            editText.setSelection(pop.start, pop.start);
        }

        applying = false;
        // Recursion pops the rest of the same version, so a replacement is handled as one step.
        if (!redoStack.empty()) {
            if (redoStack.peek().version == pop.version) {
                undo();
            }
        }
    }

    /**
     * 重做base版本
     */
    public final void redo() {
        if (undoStack.empty()) return;
        applying = true;
        EditRecord pop = undoStack.pop();
        redoStack.push(pop);
        // An insert record is reversed by deleting the inserted text.
        if (pop.insert) {
            text.delete(pop.start, pop.start + pop.text.length());
            editText.setSelection(pop.start, pop.start);
        } else {
            text.insert(pop.start, pop.text);
            if (pop.end == pop.start) {
                editText.setSelection(pop.start + pop.text.length());
            } else {
                editText.setSelection(pop.start, pop.end);
            }
        }

        applying = false;
        if (!undoStack.empty()) {
            // To replace "ab" at 0 with "X", the delete record ("ab", 0..2) and the insert record
            // ("X", 0) share a version; redo() first deletes "X", then recurses and reinserts "ab"
            // with 0..2 selected.
            if (undoStack.peek().version == pop.version) {
                redo();
            }
        }
    }

    private class EditWatcher implements TextWatcher {

        @Override
        public final void beforeTextChanged(CharSequence s, int start /*被改变字符的开始位置*/, int count /*将要被改动的字符长度*/, int after /*将被改动成的长度*/) {
            if (applying) return; // 正在撤销/重做, 避免重复添加撤销记录
            // count characters from start are about to be replaced by after characters; a delete
            // record keeps them before they disappear.
            int end = start + count;
            //有字符将被改动
            if (end > start) {
                // Skips ranges that lie outside the current text.
                if (end > s.length()) return;
                CharSequence text = s.subSequence(start, end);
                if (text.length() > 0) {
                    EditRecord editRecord = new EditRecord(text, start, false);
                    // Multi-character removals and a one-for-one replacement get a selection span;
                    // a single deleted character (count 1, after 0) keeps end == start, so
                    // restoring it puts the caret after it.
                    if (count > 1) {
                        editRecord.extendEnd(count);
                    } else {
                        if (count == 1 && count == after) {
                            editRecord.extendEnd(count);
                        }
                    }
                    undoStack.push(editRecord);
                    // A new edit drops the records that undo() could reapply.
                    redoStack.clear();
                    // Each removal or replacement opens a new version.
                    editRecord.setVersion(++version);
                }
            }
        }

        @Override
        public final void onTextChanged(CharSequence s, int start/*被改变字符的开始位置*/, int before /*修改前被改变字符的长度*/, int count /*被改变之后的字符的长度*/) {
            if (applying) return;
            // Range of the text newly placed in s.
            int end = start + count;
            if (end > start) {
                CharSequence text = s.subSequence(start, end);
                if (text.length() > 0) {
                    EditRecord undoEditRecord = new EditRecord(text, start, true);
                    undoStack.push(undoEditRecord);
                    redoStack.clear();
                    // before > 0 means this insert replaces text whose delete record just took the
                    // current version, so the two share it; a pure insert gets a new version.
                    if (before > 0) {
                        undoEditRecord.setVersion(version);
                    } else {
                        undoEditRecord.setVersion(++version);
                    }
                }
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {
            if (applying) {
                return;
            }
            // The EditText now holds a different Editable, so later undo and redo work on it.
            if (s != text) {
                text = s;
                onTextReplaced(s);
            }
            // Runs only for user edits, since the applying return above skips this hook.
            onTextEdited(s);
        }
    }

    private class EditRecord {
        CharSequence text; // 存储被增删文本的备份
        int start;
        int end; // 与start一起记录选中区间，用于恢复文本前后的光标位置
        boolean insert; // 为true时记录的是新插入的文本，为false时记录的是被删除的文本
        int version; // 如果两条记录以上版本一致，则视为同时操作可合并执行

        /**
         * The flag b sets insert; end starts at start, and only delete records extend it.
         */
        public EditRecord(CharSequence text, int start, boolean b) {
            this.text = text;
            this.start = start;
            this.end = start;
            this.insert = b;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void extendEnd(int count) {
            this.end += count;
        }
    }

}
