/*
 * A text field that shows a calendar event's attendees as a semicolon-separated list and writes
 * the edited list back to that event. setVEvent reads every Attendee property, showing an address
 * that matches a known resource as that resource's common name, and populate reverses this by
 * removing all Attendee properties and adding one per non-empty entry. When a parent component is
 * given, each key release searches the resource broker for the entry being typed and offers
 * matches in a popup, where picking one replaces that entry. populate always edits the event
 * passed to the constructor, because setVEvent does not replace the stored event.
 */
package obnenor.swing;

import bizcal.swing.util.ErrorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import obnenor.model.Resource;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

public class AttendeeField extends JTextField {

	private static final long serialVersionUID = 1L;
	private Main main;
	/**
	 * Holds the current suggestions and is rebuilt on every key release.
	 */
	private JPopupMenu attendeePopup;
	private VEvent vevent;
	private JComponent parent;

	public AttendeeField(VEvent vevent, Main main, JComponent parent) throws Exception {
		this.attendeePopup = new JPopupMenu();
		// Keeps the popup from taking focus, so typing continues in the field while suggestions
		// show.
		attendeePopup.setFocusable(false);
		this.main = main;
		this.parent = parent;
		this.vevent = vevent;
		setColumns(30);
		setVEvent(vevent);
		// The popup is shown relative to parent, so without one no suggestions are offered at all.
		if (parent != null) {
			addKeyListener(new AttendeeListener(this));
		}
	}

	public AttendeeField(VEvent vevent, Main main) throws Exception {
		this(vevent, main, null);
	}

	public void setVEvent(VEvent vevent) throws Exception {
		StringBuffer text = new StringBuffer();
		PropertyList list = vevent.getProperties();
		Iterator it = list.iterator();
		Property prop;
		String s;
		while (it.hasNext()) {
			prop = (Property) it.next();
			if (prop instanceof Attendee) {
				// A typed name is kept as a URI without a scheme, and shown decoded again.
				URI address = ((Attendee) prop).getCalAddress();
				// For example, an entry stored from the text "Room A" has no scheme and shows as
				// "Room A", while a "mailto:" address is shown in full.
				s = address.getScheme() == null ? address.getSchemeSpecificPart() : address.toString();
				// Attendees matching a known resource are shown by its common name; any others are
				// shown as their address or name.
				Resource r = main.getResource(s);
				if (r != null) s = r.getCn();
				// Each entry ends with "; ", so two attendees give "Room A; Room B; " with a
				// trailing separator.
				text.append(s + "; ");
			}
		}
		// With no attendees the text becomes empty, replacing whatever was shown before.
		setText(text.toString());
	}

	private static class AttendeeListener extends KeyAdapter {

		final AttendeeField owner;

		AttendeeListener(AttendeeField owner) {
			this.owner = owner;
		}

		/**
		 * Errors are passed to ErrorHandler here rather than thrown back into the Swing event
		 * thread.
		 */
		public void keyReleased(KeyEvent evt) {
			try {
				owner.showPopup();
			}
			catch (Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
	}

	private void showPopup() throws Exception {
		// The old popup is cleared and hidden first, so every early return below leaves no stale
		// suggestions showing.
		attendeePopup.removeAll();
		attendeePopup.setVisible(false);

		String s = getText();
		if (s.trim().length() == 0) return;
		// The loop leaves s as the last token, which is the entry being typed: "Room A; Ro" ends
		// with " Ro" and searches for "Ro", while "Room A; " ends with a blank token and shows
		// nothing.
		StringTokenizer tokenizer = new StringTokenizer(s, ";");
		while (tokenizer.hasMoreTokens()) {
			s = tokenizer.nextToken();
		}
		s = s.trim();
		if (s.length() == 0) return;
		Iterator it = main.getResourceBroker().search(s, true).iterator();
		if (!it.hasNext()) return;

		Resource r;
		JMenuItem item;
		while (it.hasNext()) {
			r = (Resource) it.next();
			item = new JMenuItem(r.getCn());
			item.addActionListener(new AttendeeItemListener(r));
			attendeePopup.add(item);
		}

		int x = getX();
		// Places the popup just under the field's lower edge, measured from the field's position
		// in its container.
		int y = getY() + getHeight();
		attendeePopup.setVisible(true);
		attendeePopup.show(parent, x, y);
	}

	private class AttendeeItemListener implements ActionListener {

		private Resource resource;

		public AttendeeItemListener(Resource resource) {
			this.resource = resource;
		}

		public void actionPerformed(ActionEvent evt) {
			String s = getText();
			StringTokenizer tokenizer = new StringTokenizer(s, ";");
			s = "";
			while (tokenizer.hasMoreTokens()) {
				String t = tokenizer.nextToken();
				// Every token except the last is kept, and the chosen name replaces the last one,
				// so "Room A; Ro" becomes "Room A; Room B; ".
				if (tokenizer.hasMoreTokens()) s += t + "; ";
			}
			s += resource.getCn() + "; ";
			AttendeeField.this.setText(s);
			attendeePopup.setVisible(false);
		}

	}

	public void populate() throws Exception {
		PropertyList props = vevent.getProperties();

		// Remove all old ...
		List remove = new ArrayList();
		Iterator it = props.iterator();
		// Attendees are collected first and removed in a second pass, so the property list is not
		// changed while it is being iterated.
		while (it.hasNext()) {
			Property prop = (Property) it.next();
			if (prop instanceof Attendee) remove.add(prop);
		}
		it = remove.iterator();
		Property prop;
		while (it.hasNext()) {
			prop = (Property) it.next();
			props.remove(prop);
		}

		String s;

		StringTokenizer tokenizer = new StringTokenizer(getText(), ";");
		while (tokenizer.hasMoreTokens()) {
			s = tokenizer.nextToken();
			s = s.trim();
			if (s.length() == 0) continue;
			// A resource's common name maps back to its email, and any other text is stored as a
			// scheme-less URI that setVEvent shows again as the same text.
			Resource r = main.getResource(s);
			Attendee a;
			if (r != null) {
				a = new Attendee(r.getEmail());
			} else {
				a = new Attendee(new URI(null, s, null));
			}
			props.add(a);
		}
	}
}
