package bizcal.common;

/**
 * Stand-in for the bizcal library's calendar: an id and a summary.
 */
public class Calendar {

	private Object id;
	private String summary;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
