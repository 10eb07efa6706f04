package com.prirorel.federatedid;

import java.util.HashMap;

/**
 * LRU cache of int keys to strings. getCatchInstance returns the one in lruCaching, where the notes
 * and vaccination pop-ups each put their own. start is the most recently used node and end the
 * least. map and the linked list always hold the same nodes.
 */
public class LruCaching {

    public static LruCaching lruCaching;
    Node start, end;
    HashMap<Integer, Node> map;
    final int SIZE;


    private LruCaching() {
        SIZE = 0;
    }

    private LruCaching(final int SIZE) {
        this.SIZE = SIZE;
        map = new HashMap<>();
    }

    /**
     * SIZE only counts on the call that creates the instance. Later calls return the existing
     * cache and ignore their argument.
     */
    public static LruCaching getCatchInstance(final int SIZE) {
        if (lruCaching == null) {
            synchronized (LruCaching.class) {
                System.out.println("new instance ...");
                lruCaching = new LruCaching(SIZE);
            }
        }
        return lruCaching;
    }


    public void putToLru(final int key, final String value) {
        Node node;

        // An existing key keeps its map entry. Its value is replaced and it moves to the top.
        if (map.containsKey(key)) {
            node = map.get(key);
            node.value = value;
            remove(node);
            addToTop(node);
        } else {
            node = new Node();
            node.right = null;
            node.left = null;
            node.key = key;
            node.value = value;

            // When the cache is full, the least recently used entry is evicted first. Its map
            // entry goes before remove(end), because remove reassigns end.
            if (map.size() >= SIZE) {
                map.remove(end.key);
                remove(end);
            }
            addToTop(node);
            map.put(key, node);
        }
    }

    /**
     * A hit counts as a use and moves the node to the top. A miss returns null.
     */
    public Object getFromLru(final int key) {
        if (map.containsKey(key)) {
            Node node = map.get(key);
            remove(node);
            addToTop(node);
            return node.value;
        }
        return null;
    }

    /**
     * On an empty list the new node becomes both start and end.
     */
    private void addToTop(Node node) {
        node.right = start;
        node.left = null;

        if (start != null)
            start.left = node;

        start = node;

        if (end == null)
            end = start;
    }

    /**
     * Unlinks the node and moves start or end when it was the head or tail. The node keeps its own
     * links, which addToTop overwrites.
     */
    private void remove(Node node) {
        if (node.left != null) {
            node.left.right = node.right;
        } else {
            start = node.right;
        }

        if (node.right != null) {
            node.right.left = node.left;
        } else {
            end = node.left;
        }
    }

}
