public final class ItemList {

    // as a list head: the ends and the number of nodes (order first -> next -> last)
    public ItemList first;
    public ItemList last;
    public int count;

    // as a node: its neighbours, the ball it holds and the list head it is in
    public ItemList next;
    public ItemList prev;
    public Vehicle value;
    public ItemList parent;

    // empty the list, unhooking every node still in it
    public final static void clear(ItemList list) {
        ItemList node = list.first;
        while (node != null) {
            ItemList following = node.next;
            node.next = null;
            node.prev = null;
            node.parent = null;
            node = following;
        }
        list.first = null;
        list.last = null;
        list.count = 0;
    }

    // the node holding value, searching from the given node (or the first one)
    public final static ItemList find(ItemList list, ItemList from, Vehicle unused, Vehicle value) {
        ItemList node = from != null ? from : list.first;
        while (node != null && node.value != value) {
            node = node.next;
        }
        return node;
    }
}
