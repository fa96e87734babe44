package util;

import java.util.Vector;

/** The object list used for the race lists (karts, stops, eliminated cars). */
public class ObjectVector extends Vector {

	/**
	 * A raw Vector, so callers cast every element they take out.
	 */
	public ObjectVector() {
		super();
	}

	/**
	 * The capacity only presizes the storage; the list still starts empty.
	 */
	public ObjectVector(int capacity) {
		super(capacity);
	}
}
