package solnotra.generic;

import java.util.TreeMap;

/**
 * A tree of values sorted by key. An absent key gives null from get.
 */
public class JBBinarySearchTree<K, V> extends TreeMap<K, V> {
}
