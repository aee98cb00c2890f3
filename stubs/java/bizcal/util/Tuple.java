package bizcal.util;

/**
 * Stand-in for the bizcal library's tuple: a fixed row of values.
 */
public class Tuple {

	private Object[] elements;

	public Tuple(Object... elements) {
		this.elements = elements;
	}

	public Object elementAt(int index) {
		return elements[index];
	}
}
