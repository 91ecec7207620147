/*
 * Keeps an in-memory tree of one book's undeleted roles, built from the database, and writes edits
 * back through DataSyncManager. rebuildTree loads the rows and links each to its parent, putting
 * rows with a missing, self-referencing or looping parent under a synthetic root. It then sorts
 * children by the stored comma-separated order strings and records a snapshot of every parent,
 * order and side value. Adding, deleting, moving and side normalizing each run in a transaction
 * that first compares that snapshot with a fresh read, throwing if anything changed, then write
 * rows and order strings and rebuild. rebuildTree must therefore run before any edit.
 */
package com.cyvivan.apk.activity.write.treeview_graphics_mode;

import android.text.TextUtils;

import zenrabex.greendao.dao.gen.rolesDao;

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoleTreeManager {

    public final String bookUuid;
    /**
     * Synthetic root holding no role; its children are the top-level roles, and its uuid reads as
     * an empty string.
     */
    public final TreeNode rootNode = new TreeNode(null);
    /**
     * Every loaded role keyed by uuid in load order, oldest created first, which is also the order
     * children are attached in before sorting.
     */
    public final Map<String, TreeNode> nodesByUuid = new LinkedHashMap<>();
    /**
     * Database state captured at the last rebuildTree; structural edits compare it with a fresh
     * read to detect changes made since.
     */
    private TreeSnapshot snapshot;

    public RoleTreeManager(String bookUuid) {
        this.bookUuid = bookUuid;
    }

    /**
     * Clears and repopulates the whole tree from the database, so nodes held from an earlier build
     * are no longer part of the tree afterwards.
     */
    public void rebuildTree() {
        nodesByUuid.clear();
        rootNode.children.clear();
        List<roles> roles = loadRoles();
        for (roles role : roles) {
            nodesByUuid.put(role.getUuid(), new TreeNode(role));
        }
        for (TreeNode node : nodesByUuid.values()) {
            TreeNode parent = nodesByUuid.get(node.roles.getParent_uuid());
            // For a loop A to B to A, hasCycle is true for both, so both become top-level; a role
            // whose chain leads into a loop also goes to the root.
            if (parent == node || parent == null || hasCycle(node)) {
                parent = rootNode;
            }
            node.parent = parent;
            parent.children.add(node);
        }

        book_details book = loadBookDetails();
        // Top-level order comes from the book row and each role's child order from that role; a
        // missing book row sorts the roots with an empty order, but buildSnapshot below then
        // throws.
        sortByOrder(rootNode.children, book == null ? "" : book.getRole_1st_order());
        for (TreeNode node : nodesByUuid.values()) {
            sortByOrder(node.children, node.roles.getRole_order());
        }
        computeDescendantCount(rootNode);
        snapshot = buildSnapshot(roles, book);
    }

    /**
     * Checks the role is still in the tree, then in a transaction reloads its row, stores the flag
     * as 1 or 0, and copies the saved value into the in-memory node without a rebuild or snapshot
     * check.
     */
    public void setBriefShow(String uuid, boolean checked) {
        TreeNode node = nodesByUuid.get(uuid);
        if (node == null) {
            throw new IllegalStateException("设定已不存在");
        }
        DataSyncManager.getInstance().daoSession.runInTx(() -> applyBriefShow(uuid, checked, node));
    }

    private void applyBriefShow(String uuid, boolean checked, TreeNode node) {
        roles role = loadRole(uuid);
        if (role == null) {
            throw new IllegalStateException("设定已不存在");
        }
        role.setIs_brief_show(checked ? 1L : 0L);
        DataSyncManager.getInstance().daoSession.update(role);
        node.roles.setIs_brief_show(role.getIs_brief_show());
    }

    /**
     * Returns a fresh database copy of the role, or null for an empty uuid, a missing row, a
     * deleted row or a row of another book.
     */
    public roles loadRole(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        // Dropping the DAO's cached entities makes load read the current row instead of returning
        // a previously loaded object.
        DataSyncManager.getInstance().daoSession.getRolesDao().detachAll();
        roles role = DataSyncManager.getInstance().daoSession.getRolesDao().load(uuid);
        return role != null && role.getIs_delete() == 0L && bookUuid.equals(role.getBook_uuid()) ? role : null;
    }

    public List<roles> loadRoles() {
        // Same cache drop as loadRole; rows come oldest first, which fixes the fallback order of
        // children an order string does not name.
        DataSyncManager.getInstance().daoSession.getRolesDao().detachAll();
        return DataSyncManager.getInstance().daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Book_uuid.eq(bookUuid),
                        rolesDao.Properties.Is_delete.eq(0))
                .orderAsc(rolesDao.Properties.Created_at)
                .list();
    }

    public book_details loadBookDetails() {
        // Returns null when the book has no details row.
        DataSyncManager.getInstance().daoSession.getBook_detailsDao().detachAll();
        return DataSyncManager.getInstance().daoSession.getBook_detailsDao().load(bookUuid);
    }

    public String addRole(String parentUuid, String afterUuid, String title, String brief) {
        return addRoleAt(parentUuid, afterUuid, title, brief, 0);
    }

    /**
     * Creates a role under parentUuid, where empty means top level, and returns its uuid. It takes
     * the index of the sibling named afterUuid, ahead of that sibling, or the end when no sibling
     * matches. A blank title becomes a default title, and side -1 or 1 is stored only for
     * top-level roles.
     */
    public String addRoleAt(String parentUuid, String afterUuid, String title, String brief, int side) {
        // Throws before anything is written when the limit would be exceeded.
        checkLimit(1);
        TreeNode parent = TextUtils.isEmpty(parentUuid) ? rootNode : nodesByUuid.get(parentUuid);
        if (parent == null) {
            throw new IllegalStateException("上级设定不存在，请重新选择");
        }
        // Top-level roles are stored with an empty parent uuid.
        roles role = roles.initWithBook_uuid(bookUuid, parent == rootNode ? "" : parent.getUuid());
        role.setTitle(TextUtils.isEmpty(nullToEmpty(title).trim()) ? "无标题" : title.trim());
        role.setBrief(nullToEmpty(brief));
        if (parent == rootNode && (side == -1 || side == 1)) {
            setOutlineGraphicsSide(role, side);
        }
        TreeNode node = new TreeNode(role);
        node.parent = parent;
        int index = indexOfChild(parent, afterUuid);
        // The index is computed from the current children; insertChild rechecks the snapshot
        // inside the transaction, and if that throws the exception escapes here and the rebuild
        // below is skipped.
        DataSyncManager.getInstance().daoSession.runInTx(() -> insertChild(role, parent, index, node));
        // Reloading replaces the node built above with one read back from the database.
        rebuildTree();
        return role.getUuid();
    }

    /**
     * Deletes the role and all its descendants and removes it from its parent's order string; an
     * unknown uuid does nothing.
     */
    public void deleteRole(String uuid) {
        TreeNode node = nodesByUuid.get(uuid);
        if (node == null) {
            return;
        }
        TreeNode parent = node.parent;
        DataSyncManager.getInstance().daoSession.runInTx(() -> removeFromParent(node, parent));
        rebuildTree();
    }

    public boolean moveRole(String uuid, String newParentUuid, String beforeUuid) {
        return moveRoleToPosition(uuid, newParentUuid, beforeUuid, 0);
    }

    /**
     * Moves a role under newParentUuid, where empty means top level, placing it before the sibling
     * beforeUuid or at the end when none matches. Returns false without writing when the role or
     * target is unknown, the target is the role itself or one of its descendants, or the role
     * would be placed before itself.
     */
    public boolean moveRoleToPosition(String uuid, String newParentUuid, String beforeUuid, int side) {
        TreeNode node = nodesByUuid.get(uuid);
        TreeNode newParent = TextUtils.isEmpty(newParentUuid) ? rootNode : nodesByUuid.get(newParentUuid);
        if (node == null || newParent == null || isAncestor(newParent, node) || uuid.equals(beforeUuid)) {
            return false;
        }

        // The in-memory tree is edited directly below; these copies keep the old stored state for
        // comparing and diffing against the new one.
        TreeSnapshot oldSnapshot = snapshot.copy();
        TreeNode oldParent = node.parent;
        // Removing first means an index found under the same parent already accounts for the
        // role's absence.
        oldParent.children.remove(node);
        newParent.children.add(indexOfChild(newParent, beforeUuid), node);
        TreeSnapshot newSnapshot = oldSnapshot.copy();
        // a role whose parent uuid is its own uuid is placed at the top level
        newSnapshot.childOrders.get(uuid).set(0, newParent == rootNode ? uuid : newParent.getUuid());
        // Slot 2 changes only for top-level targets; any other move keeps the stored side.
        if (newParent == rootNode && (side == -1 || side == 1)) {
            newSnapshot.childOrders.get(uuid).set(2, String.valueOf(side));
        }
        // Only the two affected parents get new order strings; when both are the same parent the
        // second call rewrites the same value.
        updateChildOrder(newSnapshot, oldParent);
        updateChildOrder(newSnapshot, newParent);
        // When no stored value would change, nothing is written and no rebuild is done.
        if (oldSnapshot.equalsSnapshot(newSnapshot)) {
            return false;
        }
        // rebuildTree runs even when saving throws, reloading from the database so the in-memory
        // edit above does not outlive a failed save.
        try {
            applySnapshot(oldSnapshot, newSnapshot, uuid);
        } finally {
            rebuildTree();
        }
        return true;
    }

    /**
     * Gives every top-level role without a valid stored side, read as 0, a side, then rebuilds;
     * when all already have -1 or 1 nothing is written.
     */
    public void normalizeOutlineSides() {
        boolean needNormalize = false;
        for (TreeNode node : rootNode.children) {
            needNormalize |= getOutlineGraphicsSide(node.roles) == 0;
        }
        if (!needNormalize) {
            return;
        }
        DataSyncManager.getInstance().daoSession.runInTx(this::normalizeSides);
        rebuildTree();
    }

    /**
     * Runs inside the transaction: the snapshot check comes first so a stale tree writes nothing,
     * then the row is inserted and the parent's order string is rewritten from a children list
     * that now includes the new node.
     */
    private void insertChild(roles role, TreeNode parent, int index, TreeNode node) {
        checkStructureUnchanged();
        DataSyncManager.getInstance().insertAndSync(role, Boolean.FALSE);
        parent.children.add(index, node);
        persistOrder(parent);
    }

    /**
     * Deletes the subtree rows, then drops the node from the in-memory parent so the rewritten
     * order string no longer names it.
     */
    private void removeFromParent(TreeNode node, TreeNode parent) {
        checkStructureUnchanged();
        deleteSubtree(node);
        parent.children.remove(node);
        persistOrder(parent);
    }

    /**
     * Handles children before their parent; rows that load as null, already gone or deleted, are
     * skipped.
     */
    private void deleteSubtree(TreeNode node) {
        for (TreeNode child : node.children) {
            deleteSubtree(child);
        }
        roles role = loadRole(node.getUuid());
        if (role != null) {
            DataSyncManager.getInstance().deleteOrMarkDeleted(role, Boolean.FALSE);
        }
    }

    /**
     * Each unset top-level role goes to whichever side currently has fewer roles, left on a tie.
     * Example: one left, two right and three unset gives left, left, right, ending with three on
     * each side.
     */
    private void normalizeSides() {
        checkStructureUnchanged();
        int left = 0;
        int right = 0;
        for (TreeNode node : rootNode.children) {
            int side = getOutlineGraphicsSide(node.roles);
            if (side == -1) {
                left++;
            } else if (side == 1) {
                right++;
            }
        }
        for (TreeNode node : rootNode.children) {
            if (getOutlineGraphicsSide(node.roles) != 0) {
                continue;
            }
            // Reloads the row so only the side changes on a current copy.
            roles role = loadRole(node.getUuid());
            int side = left <= right ? -1 : 1;
            setOutlineGraphicsSide(role, side);
            DataSyncManager.getInstance().updateDirtyModel(role, Boolean.FALSE);
            if (side == -1) {
                left++;
            } else {
                right++;
            }
        }
    }

    /**
     * Writes the children's uuids, comma-joined in list order, to the book row for the root or to
     * the parent role's order field otherwise.
     */
    private void persistOrder(TreeNode parent) {
        String order = joinIds(parent.children);
        if (parent == rootNode) {
            book_details book = loadBookDetails();
            book.setRole_1st_order(order);
            DataSyncManager.getInstance().updateDirtyModel(book, Boolean.FALSE);
        } else {
            roles role = loadRole(parent.getUuid());
            role.setRole_order(order);
            DataSyncManager.getInstance().updateDirtyModel(role, Boolean.FALSE);
        }
    }

    /**
     * When isVip is true there is no limit; otherwise it throws when the roles in the tree plus
     * nodeCount exceed 100, so 99 plus 1 passes and 100 plus 1 throws.
     */
    public void checkLimit(int nodeCount) {
        if (DataSyncManager.getInstance().isVip()) {
            return;
        }
        if (nodesByUuid.size() + nodeCount > 100) {
            throw new IllegalStateException("设定最多100条，请升级VIP后继续添加");
        }
    }

    /**
     * Throws when rebuildTree has never built a snapshot, or when stored parents, order strings,
     * sides, the set of roles or the top-level order differ from it.
     */
    private void checkStructureUnchanged() {
        if (snapshot == null || !snapshot.equalsSnapshot(currentSnapshot())) {
            throw new IllegalStateException("设定结构已变化，请刷新后重新操作");
        }
    }

    private TreeSnapshot currentSnapshot() {
        return buildSnapshot(loadRoles(), loadBookDetails());
    }

    /**
     * Records each role's parent uuid, child order string and side as text, reading null as empty;
     * adding, removing or editing any of these in the database makes a later comparison fail.
     */
    private TreeSnapshot buildSnapshot(List<roles> roles, book_details book) {
        TreeSnapshot value = new TreeSnapshot();
        for (roles role : roles) {
            List<String> order = new ArrayList<>();
            order.add(nullToEmpty(role.getParent_uuid()));
            order.add(nullToEmpty(role.getRole_order()));
            order.add(String.valueOf(getOutlineGraphicsSide(role)));
            value.childOrders.put(role.getUuid(), order);
        }
        if (book == null) {
            throw new IllegalStateException("书籍不存在");
        }
        value.firstOrder = nullToEmpty(book.getRole_1st_order());
        return value;
    }

    private void applySnapshot(TreeSnapshot oldSnapshot, TreeSnapshot newSnapshot, String movedChildUuid) {
        DataSyncManager.getInstance().daoSession.runInTx(() -> saveSnapshotDiff(oldSnapshot, newSnapshot, movedChildUuid));
    }

    /**
     * Compares against the state from before the in-memory edit, then writes roles whose slots
     * differ, the moved role even when its slots match, and the book's top-level order only when
     * it changed.
     */
    private void saveSnapshotDiff(TreeSnapshot oldSnapshot, TreeSnapshot newSnapshot, String movedChildUuid) {
        if (!oldSnapshot.equalsSnapshot(currentSnapshot())) {
            throw new IllegalStateException("设定结构已变化，请刷新后重新操作");
        }
        for (Map.Entry<String, List<String>> entry : newSnapshot.childOrders.entrySet()) {
            List<String> oldOrder = oldSnapshot.childOrders.get(entry.getKey());
            List<String> order = entry.getValue();
            if (!oldOrder.equals(order) || entry.getKey().equals(movedChildUuid)) {
                roles role = loadRole(entry.getKey());
                role.setParent_uuid(order.get(0));
                role.setRole_order(order.get(1));
                // The extension JSON is rewritten only when the side slot changed, so a role with
                // unparsable extension data can still be reparented.
                if (!oldOrder.get(2).equals(order.get(2))) {
                    setOutlineGraphicsSide(role, Integer.parseInt(order.get(2)));
                }
                DataSyncManager.getInstance().updateDirtyModel(role, Boolean.FALSE);
            }
        }
        if (!oldSnapshot.firstOrder.equals(newSnapshot.firstOrder)) {
            book_details book = loadBookDetails();
            book.setRole_1st_order(newSnapshot.firstOrder);
            DataSyncManager.getInstance().updateDirtyModel(book, Boolean.FALSE);
        }
    }

    /**
     * Position of the child whose uuid equals afterUuid, or the list size, meaning append, when
     * none matches, including for a null or empty uuid.
     */
    private int indexOfChild(TreeNode parent, String afterUuid) {
        for (int i = 0; i < parent.children.size(); i++) {
            if (parent.children.get(i).getUuid().equals(afterUuid)) {
                return i;
            }
        }
        return parent.children.size();
    }

    /**
     * True when node is candidate itself or any ancestor reached through parent links from
     * candidate; used to refuse moving a role under itself or its own subtree.
     */
    public boolean isAncestor(TreeNode candidate, TreeNode node) {
        for (TreeNode current = candidate; current != null; current = current.parent) {
            if (current == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows stored parent uuids upward and returns true when a uuid repeats; a role naming
     * itself as parent, or a parent uuid matching no loaded role, ends the walk without a cycle.
     */
    private boolean hasCycle(TreeNode node) {
        Set<String> visited = new HashSet<>();
        for (TreeNode current = node; current != null; current = nodesByUuid.get(current.roles.getParent_uuid())) {
            if (!visited.add(current.getUuid())) {
                return true;
            }
            if (current.getUuid().equals(current.roles.getParent_uuid())) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sorts by position in the comma-separated order; unlisted uuids sort last, and the stable
     * sort keeps them in load order. Example: order b,a with children a,b,c gives b,a,c.
     */
    private void sortByOrder(List<TreeNode> children, String order) {
        Map<String, Integer> index = new HashMap<>();
        String[] ids = nullToEmpty(order).split(",");
        for (int i = 0; i < ids.length; i++) {
            index.put(ids[i], i);
        }
        Collections.sort(children, Comparator.comparingInt(node -> getOrderIndex(index, node)));
    }

    private static int getOrderIndex(Map<String, Integer> index, TreeNode node) {
        return index.getOrDefault(node.getUuid(), Integer.MAX_VALUE);
    }

    /**
     * Each node gets the number of all nodes below it: a node with child B, where B has one child,
     * gets 2 and B gets 1.
     */
    private int computeDescendantCount(TreeNode node) {
        int count = 0;
        for (TreeNode child : node.children) {
            count += 1 + computeDescendantCount(child);
        }
        // The root gets the role count.
        node.descendantCount = count;
        return count;
    }

    /**
     * Rewrites one parent's order in the snapshot from the edited in-memory children: the
     * top-level order for the root, slot 1 of the parent role's entry otherwise.
     */
    private void updateChildOrder(TreeSnapshot snapshot, TreeNode parent) {
        if (parent == rootNode) {
            snapshot.firstOrder = joinIds(parent.children);
        } else {
            snapshot.childOrders.get(parent.getUuid()).set(1, joinIds(parent.children));
        }
    }

    /**
     * An empty list joins to an empty string.
     */
    private String joinIds(List<TreeNode> children) {
        List<String> ids = new ArrayList<>();
        for (TreeNode child : children) {
            ids.add(child.getUuid());
        }
        return TextUtils.join(",", ids);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads outline_graphics_side from the role's extension JSON; a null or empty string, invalid
     * JSON, a missing key or any value other than -1 or 1 gives 0.
     */
    public static int getOutlineGraphicsSide(roles role) {
        int side = 0;
        try {
            int value = new JSONObject(nullToEmpty(role.getTime_model_str())).optInt("outline_graphics_side");
            if (value == -1 || value == 1) {
                side = value;
            }
        } catch (JSONException ignored) {
        }
        return side;
    }

    /**
     * Keeps every other key of existing extension JSON; text that is not valid JSON makes it throw
     * and leaves the field untouched.
     */
    private static void setOutlineGraphicsSide(roles role, int side) {
        try {
            String source = nullToEmpty(role.getTime_model_str());
            JSONObject info = source.isEmpty() ? new JSONObject() : new JSONObject(source);
            info.put("outline_graphics_side", side);
            role.setTime_model_str(info.toString());
        } catch (JSONException e) {
            throw new IllegalStateException("设定扩展数据格式错误，未覆盖原数据", e);
        }
    }

    /**
     * roles and parent are null only for the root; children hold the sorted display order and
     * descendantCount is filled by rebuildTree.
     */
    public static final class TreeNode {
        public final roles roles;
        public final List<TreeNode> children = new ArrayList<>();
        public TreeNode parent;
        public int descendantCount;

        TreeNode(roles roles) {
            this.roles = roles;
        }

        public String getTitle() {
            return roles == null ? "设定" : nullToEmpty(roles.getTitle());
        }

        public String getUuid() {
            return roles == null ? "" : roles.getUuid();
        }
    }

    /**
     * Stored structure for change detection: per role a three-slot list of parent uuid, child
     * order string and side, plus the book's top-level order.
     */
    private static final class TreeSnapshot {
        String firstOrder;
        final Map<String, List<String>> childOrders = new LinkedHashMap<>();

        /**
         * Copies each slot list so edits to the copy leave the source unchanged.
         */
        TreeSnapshot copy() {
            TreeSnapshot value = new TreeSnapshot();
            for (Map.Entry<String, List<String>> entry : childOrders.entrySet()) {
                value.childOrders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            value.firstOrder = firstOrder;
            return value;
        }

        /**
         * Map equality ignores entry order, so only keys and slot values matter.
         */
        boolean equalsSnapshot(TreeSnapshot target) {
            return childOrders.equals(target.childOrders) && firstOrder.equals(target.firstOrder);
        }
    }
}
