package obnenor.util;

/**
 * A value shown in a list or combo box under its own text.
 */
public class ItemWrapper {

	private Object value;
	private String text;

	public ItemWrapper(Object value, String text) {
		this.value = value;
		this.text = text;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return text;
	}
}
