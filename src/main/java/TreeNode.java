/**
 * Keeps each node's children in a doubly linked list bounded by first and last, with childCount
 * and each child's parent kept in step by the static helpers. The next links run from last toward
 * first, and prev links run from first toward last. For example, calling insertFirst with n1 and
 * then n2 gives last=n1, n1.next=n2 and first=n2. insertFirst and insertLast delegate to
 * insertAfter and insertBefore, which also store the int array on the inserted node. detachFirst
 * takes the first child out through remove.
 */
public final class TreeNode 
{
    public TreeNode first = null;
    public TreeNode last = null;
    public TreeNode next;
    public TreeNode prev;
    public TreeNode parent;
    public int[] values;

    public int childCount = 0;

    /**
     * Only clears this node's list head and count; the former children keep their own parent, next
     * and prev fields.
     */
    public static final void reset(TreeNode node) 
    {
        node.first = null;
        node.last = null;
        node.childCount = 0;
    }

    /**
     * With no children this returns null and changes nothing, since remove ignores null.
     */
    public static final TreeNode detachFirst(TreeNode node) 
    {
        TreeNode n = node.first;
        remove(n);
        return n;
    }

    public static final void insertFirst(TreeNode list, TreeNode n, int[] value) 
    {
        insertAfter(list, list.first, n, value);
    }

    /**
     * Places n on the first side of current, between current and current.next, and moves first to
     * n when current was first; a null current puts n at the first end, with prev pointing at the
     * old first.
     */
    public static final void insertAfter(TreeNode list, TreeNode current, TreeNode n, int[] value) 
    {
        n.values = value;

        if (current != null) 
        {
            n.prev = current;
            n.next = current.next;

            if (n.next != null) 
            {
                n.next.prev = n;
            }

            if (list.first == current) 
            {
                list.first = n;
            }
        } 
        else 
        {
            n.prev = list.first;
            n.next = null;
            list.first = n;
        }

        if (n.prev != null) 
        {
            n.prev.next = n;
        }

        // Set only when the list was empty before this insert; later inserts leave last alone.
        if (list.last == null) 
        {
            list.last = n;
        }

        list.childCount++;

        n.parent = list;
    }

    public static final void insertBefore(TreeNode parent, TreeNode current, TreeNode n, int[] value) 
    {
        n.values = value;

        if (current != null) 
        {
            n.next = current;
            n.prev = current.prev;

            if (n.prev != null) 
            {
                n.prev.next = n;
            }

            if (parent.last == current) 
            {
                parent.last = n;
            }
        } 
        else 
        {
            // A null current puts n at the last end, with next pointing at the old last.
            n.next = parent.last;
            n.prev = null;
            parent.last = n;
        }

        if (n.next != null) 
        {
            n.next.prev = n;
        }

        if (parent.first == null) 
        {
            parent.first = n;
        }

        parent.childCount++;

        n.parent = parent;
    }

    public static final void insertLast(TreeNode parent, TreeNode n, int[] value) 
    {
        insertBefore(parent, parent.last, n, value);
    }

    public static final void remove(TreeNode node) 
    {
        if (node != null) 
        {
            TreeNode parent = node.parent;

            if (parent != null) 
            {
                parent.childCount--;

                // Moving first to prev and last to next pulls the ends inward; for a single child
                // both become null, leaving the list empty.
                if (node == parent.first) 
                {
                    parent.first = node.prev;
                }

                if (node == parent.last) 
                {
                    parent.last = node.next;
                }

                if (node.prev != null) 
                {
                    node.prev.next = node.next;
                }

                if (node.next != null) 
                {
                    node.next.prev = node.prev;
                }

                node.parent = null;
            }

            // Cleared even when there was no parent, so a detached node never points at former
            // neighbours.
            node.next = null;
            node.prev = null;
        }
    }
}
