package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * An index of items that each cover a rectangle (a sheet's merged cells, hyperlinks, conditional
 * formats, shapes and other cell anchors), searched by item type and by the rectangles they meet.
 * Rectangles are half-open: right and bottom lie one past the last cell, so rectangles that only
 * touch along an edge do not meet.
 * <p>
 * The items are kept in one node per item type, so a search by type skips the other types; each
 * item's rectangle is read when a search is made, so an item's rectangle stays current.
 * The names SpatialIndex, AreaIndex, RangeIndex, RegionIndex, AreaCollection, AnchorSet,
 * Iterators, AnchorList, ItemIndex, AnchorTree and RectangleIndex that callers use are subclasses
 * of this class, one chain in that order, so one index and one iterator serve every name.
 */
public class RTree implements CopyableNode, Copyable {

    /**
     * An item of the index: its rectangle, its type and the calls the index makes when the item is
     * added or removed.
     */
    public interface Item {

        /**
         * The kind of an item. Searches select items by this object; a null type selects every
         * item.
         */
        class EType {
            public EType() {
            }
        }

        void rtOnAdd(RTree tree);

        void rtOnRemove(RTree tree);

        Node rtGetNode();

        EType rtGetType();

        long rtGetUnionArea(Item item);

        long rtGetIntersectionArea(Item item);

        long rtGetArea();

        void rtGetRect(LongRect rect);

        long rtGetUnionArea(LongRect rect);

        void rtUnion(LongRect rect);

        boolean rtIntersects(LongRect rect);

        boolean rtIsContainedBy(LongRect rect);

        boolean rtContains(LongPoint point);
    }

    /**
     * The items of one type, in the order they were added.
     */
    public static class Node {
        private final Item.EType type;
        private final ArrayList<Item> items = new ArrayList<Item>();

        Node(Item.EType type) {
            this.type = type;
        }

        public Item.EType getType() {
            return type;
        }

        public int getItemCount() {
            return items.size();
        }

        public Item getItem(int index) {
            return items.get(index);
        }

        void add(Item item) {
            items.add(item);
        }

        void remove(Item item) {
            for (int i = items.size(); --i >= 0; ) {
                if (items.get(i) == item) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Walks the items that a search selected. next() moves to the following item and says whether
     * there is one; get() returns it; release() ends the walk. The matches are taken when the
     * search is made, so the index may change while the walk goes on.
     */
    public static class Iterator {
        protected final RTree tree;
        private Item[] matches;
        private int count;
        private int position = -1;

        protected Iterator(RTree tree, ArrayList<Item> found) {
            this.tree = tree;
            this.matches = found.toArray(new Item[found.size()]);
            this.count = matches.length;
        }

        public boolean next() {
            while (++position < count) {
                if (accept(matches[position])) {
                    return true;
                }
            }
            position = count;
            return false;
        }

        protected boolean accept(Item item) {
            return true;
        }

        /**
         * Moves to the following item and returns it, or null at the end.
         */
        public Item getNext() {
            return next() ? get() : null;
        }

        public Item get() {
            return position >= 0 && position < count ? matches[position] : null;
        }

        public void release() {
            matches = new Item[0];
            count = 0;
            position = -1;
        }
    }

    /**
     * An iterator whose caller deletes and re-inserts the items it walks: an item deleted after
     * the search is skipped, and an item re-inserted with other bounds is not met twice.
     */
    public static class VolatileIterator extends Iterator {
        protected VolatileIterator(RTree tree, ArrayList<Item> found) {
            super(tree, found);
        }

        protected boolean accept(Item item) {
            return tree.contains(item);
        }
    }

    /** One node per item type, in the order the types were first added. */
    private final ArrayList<Node> nodes = new ArrayList<Node>();
    private final IdentityHashMap<Item, Node> itemNodes = new IdentityHashMap<Item, Node>();

    public RTree() {
    }

    /**
     * The copy constructor of the copy framework: an empty index that copy() then fills.
     */
    protected RTree(RTree source, UndoContext context) {
    }

    public CopyableNode newInstance(UndoContext context) {
        return new RTree(this, context);
    }

    /**
     * Makes this index hold copies of the source's items, made by cloneAnchorItem.
     */
    public void copy(ArrayValue source, UndoContext context) {
        RTree src = (RTree) source;
        if (src == this) {
            return;
        }
        clear();
        for (int n = 0; n < src.nodes.size(); n++) {
            Node node = src.nodes.get(n);
            for (int i = 0; i < node.items.size(); i++) {
                insert(cloneAnchorItem(node.items.get(i), context));
            }
        }
    }

    /**
     * The copy of one item for copy(): an item that the copy framework copies is cloned through
     * the context; any other item is shared.
     */
    protected Item cloneAnchorItem(Item anchor, UndoContext context) {
        if (anchor instanceof CopyableNode) {
            return (Item) ((CopyableNode) anchor).clone(context);
        }
        return anchor;
    }

    /**
     * Makes this index hold the very items of the source, uncopied and without the add calls, as a
     * direct copy of an array copies the references.
     */
    public void directCopy(RTree source, ComputeContext context) {
        if (source == this) {
            return;
        }
        nodes.clear();
        itemNodes.clear();
        for (int n = 0; n < source.nodes.size(); n++) {
            Node node = source.nodes.get(n);
            for (int i = 0; i < node.items.size(); i++) {
                Item item = node.items.get(i);
                Node dst = nodeFor(node.type);
                dst.add(item);
                itemNodes.put(item, dst);
            }
        }
    }

    /**
     * Removes every item, telling each that it left the index.
     */
    public void clear() {
        ArrayList<Item> items = new ArrayList<Item>(itemNodes.keySet());
        nodes.clear();
        itemNodes.clear();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).rtOnRemove(this);
        }
    }

    public void shrink() {
        for (int n = nodes.size(); --n >= 0; ) {
            Node node = nodes.get(n);
            if (node.items.isEmpty()) {
                nodes.remove(n);
            } else {
                node.items.trimToSize();
            }
        }
    }

    /**
     * Adds the item; an item already in the index stays once.
     */
    public void insert(Item item) {
        if (itemNodes.containsKey(item)) {
            return;
        }
        Node node = nodeFor(item.rtGetType());
        node.add(item);
        itemNodes.put(item, node);
        item.rtOnAdd(this);
    }

    /**
     * Removes the item; returns whether it was in the index.
     */
    public boolean delete(Item item) {
        Node node = itemNodes.remove(item);
        if (node == null) {
            return false;
        }
        node.remove(item);
        item.rtOnRemove(this);
        return true;
    }

    public boolean contains(Item item) {
        return itemNodes.containsKey(item);
    }

    public int getItemCount() {
        return itemNodes.size();
    }

    /**
     * The number of items of one type, or of every type for null.
     */
    public int getItemCount(Item.EType type) {
        if (type == null) {
            return getItemCount();
        }
        Node node = findNode(type);
        return node != null ? node.items.size() : 0;
    }

    /**
     * An item of the type (any type for null) that meets the rectangle, one that covers exactly
     * the rectangle first; null when none does.
     */
    public Item findItem(long left, long top, long right, long bottom, Item.EType type) {
        LongRect rect = new LongRect(left, top, right, bottom);
        LongRect itemRect = new LongRect();
        Item found = null;
        for (int n = 0; n < nodes.size(); n++) {
            Node node = nodes.get(n);
            if (type != null && node.type != type) {
                continue;
            }
            for (int i = 0; i < node.items.size(); i++) {
                Item item = node.items.get(i);
                if (!item.rtIntersects(rect)) {
                    continue;
                }
                item.rtGetRect(itemRect);
                if (itemRect.left == left && itemRect.top == top && itemRect.right == right
                        && itemRect.bottom == bottom) {
                    return item;
                }
                if (found == null) {
                    found = item;
                }
            }
        }
        return found;
    }

    /** Every item. */
    public Iterator getIterator() {
        return getIterator(null);
    }

    /** Every item of the type (every item for null). */
    public Iterator getIterator(Item.EType type) {
        ArrayList<Item> found = new ArrayList<Item>();
        for (int n = 0; n < nodes.size(); n++) {
            Node node = nodes.get(n);
            if (type == null || node.type == type) {
                found.addAll(node.items);
            }
        }
        return new Iterator(this, found);
    }

    /** The items of the type (any type for null) that meet the rectangle. */
    public Iterator getIterator(Item.EType type, long left, long top, long right, long bottom) {
        return new Iterator(this, search(type, new LongRect(left, top, right, bottom), null));
    }

    /** The items of the type (any type for null) that meet either rectangle, each once. */
    public Iterator getIterator(Item.EType type, long left1, long top1, long right1, long bottom1,
            long left2, long top2, long right2, long bottom2) {
        return new Iterator(this, search(type, new LongRect(left1, top1, right1, bottom1),
                new LongRect(left2, top2, right2, bottom2)));
    }

    /** As getIterator, for a caller that deletes and inserts items during the walk. */
    public VolatileIterator getVolatileIterator(Item.EType type, long left, long top, long right,
            long bottom) {
        return new VolatileIterator(this,
                search(type, new LongRect(left, top, right, bottom), null));
    }

    public VolatileIterator getVolatileIterator(Item.EType type) {
        ArrayList<Item> found = new ArrayList<Item>();
        for (int n = 0; n < nodes.size(); n++) {
            Node node = nodes.get(n);
            if (type == null || node.type == type) {
                found.addAll(node.items);
            }
        }
        return new VolatileIterator(this, found);
    }

    private ArrayList<Item> search(Item.EType type, LongRect rect1, LongRect rect2) {
        ArrayList<Item> found = new ArrayList<Item>();
        for (int n = 0; n < nodes.size(); n++) {
            Node node = nodes.get(n);
            if (type != null && node.type != type) {
                continue;
            }
            for (int i = 0; i < node.items.size(); i++) {
                Item item = node.items.get(i);
                if (item.rtIntersects(rect1) || (rect2 != null && item.rtIntersects(rect2))) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    private Node findNode(Item.EType type) {
        for (int n = 0; n < nodes.size(); n++) {
            if (nodes.get(n).type == type) {
                return nodes.get(n);
            }
        }
        return null;
    }

    private Node nodeFor(Item.EType type) {
        Node node = findNode(type);
        if (node == null) {
            node = new Node(type);
            nodes.add(node);
        }
        return node;
    }
}
