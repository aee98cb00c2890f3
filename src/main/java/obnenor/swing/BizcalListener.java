/*
 * Receives the calendar view's callbacks and forwards them to Main. Opening an event shows an
 * EventFrame for its VEvent, and selection changes update Main's list of selected (calendar id,
 * event) tuples. New-event requests go to Main.newEvent, and closing a calendar hides it in the
 * menu bar before refreshing.
 */
package obnenor.swing;

import bizcal.common.Event;
import bizcal.swing.CalendarListener.BaseImpl;
import bizcal.util.DateInterval;
import bizcal.util.Tuple;

import java.util.Date;

import net.fortuna.ical4j.model.component.VEvent;

public class BizcalListener extends BaseImpl {

	private Main main;

	public BizcalListener(Main main) {
		this.main = main;
	}

	public void showEvent(Object calId, Event event) throws Exception {
		// The view's original event must be a VEvent, or this cast throws.
		VEvent vevent = (VEvent) event.getOrgEvent();
		EventFrame frame = new EventFrame(vevent, main);
		frame.setVisible(true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void selectionReset() throws Exception {
		// A reset empties the list, so eventSelected calls that follow build the new selection
		// from scratch.
		main.getSelectedEvents().clear();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void eventSelected(Object calId, Event event) throws Exception {
		main.getSelectedEvents().add(new Tuple(calId, event.getOrgEvent()));
	}

	public void newEvent(Object id, DateInterval startAndEnd) throws Exception {
		main.newEvent(id, startAndEnd);
	}

	public void newEvent(Object id, Date start) throws Exception {
		// One hour long by default
		DateInterval di = new DateInterval(start, new Date(start.getTime() + 3600000L));
		main.newEvent(id, di);
	}

	public void closeCalendar(Object id) throws Exception {
		main.getMenuBar().setCalendarVisible(id, false);
		main.refresh();
	}
}
