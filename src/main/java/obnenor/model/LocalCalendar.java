/*
 * Keeps an ical4j Calendar read from one file and presents it as a single bizcal calendar whose id
 * is the file's absolute path. The constructor sets that calendar's id and summary and then calls
 * refresh, which either parses the file or, when its length is zero, builds a new calendar with
 * only PRODID and VERSION. add and delete change the in-memory component list directly, and
 * nothing reaches disk until save rewrites the whole file. The calId arguments are ignored because
 * the file holds one calendar.
 */
package obnenor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import obnenor.util.ICalUtil;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

/**
 * One calendar kept in one local .ics file; its summary is the file's name.
 */
public class LocalCalendar implements CalendarFile{
  
  private File file;
  private Calendar ical;
  /**
   * The only calendar getCalendars reports; its id and summary come from the file in the
   * constructor and never change afterwards.
   */
  private bizcal.common.Calendar cal = new bizcal.common.Calendar();
  /**
   * Stays null until getPreferences or getAttendee first needs it.
   */
  private Preferences preferences;
  
  /**
   * A missing or empty file starts an empty calendar.
   */
  public LocalCalendar(File file) throws Exception{
    this.file = file;
    cal.setId(file.getAbsolutePath());
    cal.setSummary(file.getName());
    refresh();
  }
  
  public void refresh() throws Exception{
    if(file.length() == 0){
      // The file itself is not created here; it first appears on disk when save is called.
      ical = new Calendar();
      ical.getProperties().add(new ProdId("-//ObneNor//ObneNor//EN"));
      ical.getProperties().add(Version.VERSION_2_0);
      return;
    }
    FileInputStream stream = new FileInputStream(file);
    try{
      // On a parse error the exception leaves through the finally block and ical keeps its
      // previous value, which is null when called from the constructor.
      ical = new CalendarBuilder().build(stream);
    }finally{
      stream.close();
    }
  }
  
  /**
   * Drops the DIRTY marks, which ical4j would refuse to read back, and writes the file.
   */
  public void save() throws Exception{
    // Only properties of the components are checked; DIRTY on the calendar's own properties is not
    // removed.
    Iterator i = ical.getComponents().iterator();
    while(i.hasNext()){
      Component comp = (Component)i.next();
      Iterator j = comp.getProperties("DIRTY").iterator();
      while(j.hasNext()){
        comp.getProperties().remove((Property)j.next());
      }
    }
    // FileOutputStream truncates the file at once, so the whole calendar is written again on every
    // save.
    FileOutputStream stream = new FileOutputStream(file);
    try{
      // false turns off ical4j's validation of the calendar on output.
      new CalendarOutputter(false).output(ical,stream);
    }finally{
      stream.close();
    }
  }
  
  public Calendar getICal(){
    return ical;
  }
  
  public String getSummary(){
    return cal.getSummary();
  }
  
  public List getCalendars() throws Exception{
    List result = new ArrayList();
    result.add(cal);
    return result;
  }
  
  /**
   * Read from the calendar's component list on every call.
   */
  public List getEvents(Object calId) throws Exception{
    return ical.getComponents(Component.VEVENT);
  }
  
  public void add(Object calId,VEvent vevent) throws Exception{
    // calId is not used: every event goes into the one calendar of the file.
    ical.getComponents().add(vevent);
  }
  
  public void delete(Object calId,VEvent vevent) throws Exception{
    ical.getComponents().remove(vevent);
  }
  
  public VEvent getEvent(Object uid) throws Exception{
    // Builds a new UID index over all components on each call, so every lookup costs one pass over
    // the file; an unknown uid gives null.
    return (VEvent)ICalUtil.createIndex(ical).get(uid);
  }
  
  /**
   * The calendar's owner: the preferences' organizer, or null when none is set.
   */
  public Attendee getAttendee(Object calId) throws Exception{
    Organizer organizer = getPreferences().getOrganizer();
    if(organizer == null){
      return null;
    }
    return new Attendee(organizer.getCalAddress());
  }
  
  public Preferences getPreferences() throws Exception{
    // Created on demand, so this object is separate from any Preferences built elsewhere, such as
    // Main's.
    if(preferences == null){
      preferences = new Preferences();
    }
    return preferences;
  }
  
}
