package jp.telnotro.stickershop.scrollutils;

/**
 * @param <K>
 *            Type of the index for the map
 * @param <V>
 *            Type of the data elements
 */
interface KeyValue<K, V> {
	/**
	 * One entry of a map: K is the index type, V the data element.
	 */
	K getKey();
	V getValue();
}
