/*
 * Spatial index of DraftElements keyed by getBounds(). insert sends an element into every child
 * quadrant its bounds touch, so one element can sit in several leaves. A leaf that grows past
 * MAX_OBJECTS below MAX_LEVELS splits into four children and pushes its elements down. retrieve
 * collects from a node and its overlapping quadrants and removes duplicates only at the root.
 * remove searches every node and, at the root when not strict, mergeChildren folds subtrees back
 * into leaves. getIndexes and split must use the same quadrant numbering.
 */
package app.quadtree;

import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftElement;

import java.util.ArrayList;
import java.util.List;

public class QuadTree {

    /**
     * Elements held directly by this node; insert empties it on a split, and mergeChildren refills
     * it when children are folded back in.
     */
    public List<DraftElement> objects;
    /**
     * Static and non-final, so a change affects every tree.
     */
    public static int MAX_OBJECTS = 300;
    public static int MAX_LEVELS = 6;
    /**
     * The root is level 0; splitting stops at MAX_LEVELS, so leaves at that level grow without
     * limit.
     */
    public int level;
    public BoundsRect bounds;
    /**
     * Empty for a leaf, otherwise exactly four nodes in split order.
     */
    public List<QuadTree> children;


    /**
     * Creates a new instance of the QuadTree.
     *
     * @param level  The current level of this tree. Roots node is at level 0
     * @param bounds The bounds of the this node
     */
    public QuadTree(BoundsRect bounds, int level) {
        this.level = level;
        this.bounds = bounds;
        this.objects = new ArrayList<>();
        this.children = new ArrayList<>();
    }

    /**
     * Quadrant order is 0 top-right, 1 top-left, 2 bottom-left, 3 bottom-right, which must match
     * split(). Right and bottom comparisons are inclusive, so a rect touching a centre line also
     * gets the quadrants past it. A rect outside the node still gets the quadrants on its side.
     */
    private List<Integer> getIndexes(BoundsRect rect) {
        // For node (0,0,100,100), the centre is (50,50); a rect with left 40, top 10, width 20 and
        // height 10 sets top, left and right but not bottom, so the result is [0,1].
        List<Integer> indexes = new ArrayList<>();
        // 中心
        float centerX = this.bounds.left + this.bounds.width / 2;
        float centerY = this.bounds.top + this.bounds.height / 2;
        // 要插入图形的各边相对中心的位置
        Boolean top = rect.top < centerY;
        Boolean left = rect.left < centerX;
        Boolean right = rect.left + rect.width >= centerX;
        Boolean bottom = rect.top + rect.height >= centerY;
        // 如果上下左右都在某个象限，indexes就只会有一个index
        if (top && right)
            indexes.add(0);
        if (left && top)
            indexes.add(1);
        if (left && bottom)
            indexes.add(2);
        if (right && bottom)
            indexes.add(3);
        return indexes;
    }


    /**
     * Children merge first, so folding works bottom-up, and duplicates are found with contains
     * (equals) in quadratic time.
     */
    private List<DraftElement> mergeChildren() {
        // 收集children的state
        List<DraftElement> rtn = new ArrayList<>(objects);
        for (int i = 0; i < children.size(); i++) {
            rtn.addAll(children.get(i).mergeChildren());
        }
        List<DraftElement> processed = new ArrayList<>();
        for (DraftElement state : rtn) {
            if (!processed.contains(state)) {
                processed.add(state);
            }
        }
        // Folds only when the distinct count fits in one node; the node then becomes a leaf that
        // holds that list.
        if (processed.size() <= MAX_OBJECTS) {
            this.objects = processed;
            for (int i = 0; i < children.size(); i++) {
                children.get(i).objects.clear();
            }
            this.children.clear();
        }
        // Returns the combined list before duplicates are removed; the parent removes them again
        // from its own combined list.
        return rtn;
    }

    /**
     * 水平轴: x 垂直轴: y
     * 根据索引创建对应象限
     */
    private void split() {
        // For bounds (0,0,100,100), the children are at (50,0), (0,0), (0,50) and (50,50), each
        // 50×50, which is the order getIndexes numbers.
        int nextLevel = this.level + 1;
        float width = this.bounds.width / 2;
        float height = this.bounds.height / 2;
        float x = this.bounds.left;
        float y = this.bounds.top;

        // children的边界不是按从左到右，从上到下的排序的，而是 0， 1， 2， 3的分配
        children.add(new QuadTree(
                new BoundsRect(x + width, y, width, height), nextLevel));
        children.add(new QuadTree(
                new BoundsRect(x, y, width, height), nextLevel));
        children.add(new QuadTree(
                new BoundsRect(x, y + height, width, height), nextLevel));
        children.add(new QuadTree(
                new BoundsRect(x + width, y + height, width, height), nextLevel));
    }

    /**
     * Clears the QuadTree and all nodes of objects.
     * 清除所有对象
     */
    public void clear() {
        objects.clear();
        for (int i = 0; i < children.size(); i++) {
            if (children.size() != 0) {
                QuadTree child = children.get(i);
                child.clear();
            }
        }
        // Leaves a single empty leaf that keeps its bounds and level.
        children.clear();
    }

    /**
     * 获取root里的对象
     *
     * @return 对象列表
     */
    public List<DraftElement> retrieveAll() {
        // Querying with the node's own bounds matches all four quadrants when the width and height
        // are positive, so every distinct element is returned.
        return retrieve(bounds);
    }

    /**
     * 插入对象
     * objects
     */
    public void insert(DraftElement object) {
        BoundsRect rect = object.getBounds();

        // children没有元素证明是叶子节点
        if (children.size() != 0) {
            // 获取需要插入的对象边界所在象限的索引
            List<Integer> indexes = getIndexes(rect);

            // 节点不是叶子节点就将所需的对象放到它的子节点下
            for (int i = 0; i < indexes.size(); i++) {
                // An element that spans quadrants is inserted into each of them.
                children.get(indexes.get(i)).insert(object);
            }
            return;
        }

        // 如果当前节点下不存在拆分子节点，向当前节点添加对象
        this.objects.add(object);

        // 如果当前节点的对象个数大于了预设阈值 并且没达到最大层级
        if (objects.size() > MAX_OBJECTS && level < MAX_LEVELS) {

            // 如果当前节点没有子节点，即没做过拆分，就将分4个区
            if (children.size() == 0) {
                // Children that receive more than MAX_OBJECTS in the loop below split in turn
                // through their own insert.
                split();
            }

            // 遍历当前节点下的所有对象，分别插入到他对应的子节点中
            for (int i = 0; i < objects.size(); i++) {
                List<Integer> indexes = getIndexes(objects.get(i).getBounds());

                for (int j = 0; j < indexes.size(); j++) {
                    children.get(indexes.get(j)).insert(objects.get(i));
                }
            }
            // After redistribution this node only routes, and its elements live in the children.
            objects.clear();
        }
    }

    /**
     * 取掉 (返回是否删除成功)
     */
    public Boolean remove(DraftElement object, boolean strict) {
        boolean status = false;
        int index = objects.indexOf(object);
        // Removes only the first matching entry in this node.
        if (index > -1) {
            objects.remove(index);
            status = true;
        }
        // Descends into every child without using bounds, so an element whose bounds changed since
        // insertion is still found.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).remove(object, strict);
        }
        // Only the root folds, and strict=true skips folding.
        if (this.level == 0 && !strict) {
            this.mergeChildren();
        }
        // Reports only this node's own list; results from children are not combined.
        return status;
    }

    /**
     * 查找矩形区域中的元素(包括边界相交)
     * 边界取的对象，可能存在重复，需要去重
     */
    public List<DraftElement> retrieve(BoundsRect rect) {
        // 区域和4个象限的重叠情况
        List<Integer> indexes = getIndexes(rect);

        // A copy, so adding child results does not change this node's list.
        List<DraftElement> _objects = new ArrayList<DraftElement>(objects);

        // 判断是不是叶子节点
        if (children.size() != 0) {

            // 列出重叠象限内所有物体
            for (int i = 0; i < indexes.size(); i++) {
                QuadTree quadTree = children.get(indexes.get(i));
                List<DraftElement> retrieveList = quadTree.retrieve(rect);
                _objects.addAll(retrieveList);
            }
        }
        //到达根节点了
        if (this.level == 0) {
            List<DraftElement> processed = new ArrayList<>();
            for (DraftElement state : _objects) {
                if (!processed.contains(state)) {
                    processed.add(state);
                }
            }
            return processed;
        } else {
            return _objects;
        }
    }

    /**
     * 删除加新建
     */
    public void update(DraftElement node, boolean strict) {
        // Removal searches by identity across all nodes, while reinsertion uses the current
        // getBounds(), which moves an element whose bounds changed.
        this.remove(node, strict);
        this.insert(node);
    }
}
