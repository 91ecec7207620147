package com.cyvivan.apk.activity.write.treeview;

import android.text.TextUtils;

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.roles;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's roles read as the outline tree, and the part of it shown on the role page: the staged
 * roles (is_staged 1). Each top-level role that is not staged heads a group holding the staged
 * roles below it, ordered by the head's role_staged_order. Staged top-level roles have no group
 * of their own and go into a last group with the fixed uuid NO_TYPE_UUID.
 */
public class RoleTree {

    static final String NO_TYPE_UUID = "3fg234swpeawef234_notype";

    private final TreeNode rootNode;
    private final List<roles> allRoles = new ArrayList<>();
    private final List<roles> stagedRoles = new ArrayList<>();
    private final List<roles> groups = new ArrayList<>();
    private final List<List<roles>> groupRoles = new ArrayList<>();

    public RoleTree(String bookUuid) {
        rootNode = DataSyncManager.getInstance().buildRoleTree(TreeNode.createRoot(), bookUuid);

        for (TreeNode node : TreeUtils.getAllNodes(rootNode)) {
            roles role = (roles) node.getData();
            allRoles.add(role);
            if (role.getIs_staged() == 1L) {
                stagedRoles.add(role);
            }
        }

        List<roles> unsorted = new ArrayList<>();
        for (TreeNode top : rootNode.getChildren()) {
            roles head = (roles) top.getData();
            if (head.getIs_staged() == 1L) {
                unsorted.add(head);
                for (TreeNode node : TreeUtils.getAllNodes(top)) {
                    if (node != top && ((roles) node.getData()).getIs_staged() == 1L) {
                        unsorted.add((roles) node.getData());
                    }
                }
                continue;
            }
            List<roles> members = new ArrayList<>();
            for (TreeNode node : TreeUtils.getAllNodes(top)) {
                if (((roles) node.getData()).getIs_staged() == 1L) {
                    members.add((roles) node.getData());
                }
            }
            groups.add(head);
            groupRoles.add(sortByStagedOrder(members, head.getRole_staged_order()));
        }
        if (!unsorted.isEmpty()) {
            roles noType = new roles();
            noType.setUuid(NO_TYPE_UUID);
            noType.setBook_uuid(bookUuid);
            noType.setTitle("未分类");
            groups.add(noType);
            groupRoles.add(unsorted);
        }
    }

    /**
     * Roles named in the comma-joined order come first, in that order; the others follow in tree
     * order.
     */
    private static List<roles> sortByStagedOrder(List<roles> members, String order) {
        if (TextUtils.isEmpty(order)) {
            return members;
        }
        List<roles> rest = new ArrayList<>(members);
        List<roles> sorted = new ArrayList<>();
        for (String uuid : order.split(",")) {
            for (int i = 0; i < rest.size(); i++) {
                if (rest.get(i).getUuid().equals(uuid)) {
                    sorted.add(rest.remove(i));
                    break;
                }
            }
        }
        sorted.addAll(rest);
        return sorted;
    }

    /**
     * Every role of the book in tree order.
     */
    public List<roles> getAllRoles() {
        return allRoles;
    }

    public List<roles> getOutlines() {
        return allRoles;
    }

    /**
     * The staged roles in tree order.
     */
    public List<roles> flatten() {
        return stagedRoles;
    }

    public List<roles> getRoles() {
        return stagedRoles;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public List<roles> getGroups() {
        return groups;
    }

    public roles getFirstLevelRole(int groupIndex) {
        return groups.get(groupIndex);
    }

    public List<roles> getChildRoles(int groupIndex) {
        return groupRoles.get(groupIndex);
    }

    public roles findRoleByUuid(String uuid) {
        for (roles role : allRoles) {
            if (role.getUuid().equals(uuid)) {
                return role;
            }
        }
        return null;
    }

    public roles findStagedRoleByUuid(String uuid) {
        for (roles role : stagedRoles) {
            if (role.getUuid().equals(uuid)) {
                return role;
            }
        }
        return null;
    }

    public boolean hasChildren(roles role) {
        TreeNode node = TreeUtils.findNodeByUuid(rootNode, role.getUuid());
        return node != null && node.hasChildren();
    }
}
