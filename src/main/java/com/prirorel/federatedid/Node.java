package com.prirorel.federatedid;

/**
 * left points toward the most recent node and right toward the least recent.
 */
class Node { // a Double Linked List

    int key;
    String value;
    Node left, right;

    public Node() {
        left = null;
        right = null;
    }
}
