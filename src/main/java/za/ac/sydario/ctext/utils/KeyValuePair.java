package za.ac.sydario.ctext.utils;

/**
 * A key and its value
 * @param <K> Type of the key
 * @param <V> Type of the value
 */
public class KeyValuePair<K, V> {

    /**
     * Both fields are final and set only in the constructor; null keys and values are accepted.
     */
    private final K key;
    private final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
