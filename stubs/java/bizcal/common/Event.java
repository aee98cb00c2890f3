/*
 * Holds plain values that a view reads back; showTime, selectable and editable start true, and
 * every other field is null, zero or false until set.
 */
package bizcal.common;

import java.awt.Color;
import java.util.Date;

import javax.swing.Icon;

/**
 * Stand-in for the bizcal library's event: what a calendar view draws, and the event it came from.
 */
public class Event {

	private Object id;
	private Date start;
	private Date end;
	private String summary;
	private String description;
	private Object orgEvent;
	private Color color;
	private int level;
	private Icon icon;
	private boolean background;
	private boolean showTime = true;
	private boolean selectable = true;
	private boolean editable = true;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getOrgEvent() {
		return orgEvent;
	}

	public void setOrgEvent(Object orgEvent) {
		this.orgEvent = orgEvent;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	/**
	 * The plain view draws no corners, so nothing keeps this.
	 */
	public void setRoundedCorner(boolean roundedCorner) {
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
