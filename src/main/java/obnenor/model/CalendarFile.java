/*
 * Describes a store of calendars and their VEvents keyed by calendar id, with event lookup by UID,
 * attendee lookup, preferences, and explicit save and refresh calls.
 */
package obnenor.model;

import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

public interface CalendarFile{

  List getCalendars() throws Exception;
  List getEvents(Object calId) throws Exception;
  void save() throws Exception;
  void add(Object calId,VEvent vevent) throws Exception;
  void delete(Object calId,VEvent vevent) throws Exception;
  Attendee getAttendee(Object id) throws Exception;
  Preferences getPreferences() throws Exception;
  void refresh() throws Exception;
  VEvent getEvent(Object uid) throws Exception;
  
}
