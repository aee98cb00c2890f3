/*
 * Adapts a CalendarFile to the bizcal calendar view. refresh() expands each calendar's iCalendar
 * events into instances inside the current view interval and turns each into a bizcal Event. It
 * then splits them: instances that start and end exactly at midnight go into fullDayMap with one
 * entry per day covered, which supplies the date headers. The rest go into eventMap, which
 * getEvents(calId) returns. setFile and setInterval both rebuild these maps, so the view reads
 * nothing new until one of them or refresh() runs.
 */
package obnenor.model;

import bizcal.common.Calendar;
import bizcal.common.CalendarModel;
import bizcal.common.Event;
import bizcal.swing.util.ResourceIcon;
import bizcal.util.DateInterval;
import bizcal.util.DateUtil;
import bizcal.util.Tuple;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obnenor.util.ICalUtil;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;

public class BizcalModel extends CalendarModel.BaseImpl{
  
  private static final Color CLEAN_COLOR = new Color(0xC0C5EF);
  private static final Color DIRTY_COLOR = new Color(0x3333FF);
  /**
   * Counter for ids of events without a UID; it is static and never reset, so ids from different
   * refreshes and instances differ.
   */
  private static long _lastUID = 0;
  
  private CalendarFile calFile;
  private List emptyList = new ArrayList();
  /**
   * Maps calendar id to Boolean; a missing entry counts as visible.
   */
  private Map calendarSelectionMap = new HashMap();
  private Map eventMap = new HashMap();
  /**
   * Maps calendar id to a map from day start to the full-day Event covering that day.
   */
  private Map fullDayMap = new HashMap();
  
  public BizcalModel(){
  }
  
  public void setFile(CalendarFile calFile) throws Exception{
    this.calFile = calFile;
    refresh();
  }
  
  public List getSelectedCalendars() throws Exception{
    if(calFile == null){
      return emptyList;
    }
    Iterator i = calFile.getCalendars().iterator();
    List result = new ArrayList();
    while(i.hasNext()){
      Calendar cal = (Calendar)i.next();
      Boolean flag = (Boolean)calendarSelectionMap.get(cal.getId());
      // Only an explicit FALSE hides a calendar, so calendars never toggled are included.
      if(!Boolean.FALSE.equals(flag)){
        result.add(cal);
      }
    }
    return result;
  }
  
  public List getEvents(Object calId) throws Exception{
    // Returns null for any id the last refresh() did not see, including every id before setFile.
    return (List)eventMap.get(calId);
  }
  
  private List getEvents(Collection events) throws Exception{
    List result = new ArrayList();
    Iterator i = ICalUtil.createEventInstances(events,getInterval()).iterator();
    while(i.hasNext()){
      Tuple tuple = (Tuple)i.next();
      VEvent vevent = (VEvent)tuple.elementAt(0);
      Date start = (Date)tuple.elementAt(1);
      Date end = (Date)tuple.elementAt(2);
      result.add(createEvent(vevent,start,end));   
    }
    return result;
  }
  
  private Event createEvent(VEvent vevent,Date start,Date end)
                                    throws Exception{
    PropertyList props = vevent.getProperties();
    Uid uid = (Uid)props.getProperty("UID");
    Event event = new Event();
    if(uid != null){
      event.setId(uid.getValue());
    }
    else{
      // Each instance without a UID gets its own id, even several instances of the same event.
      event.setId(""+(_lastUID++));
    }
    event.setStart(start);     
    event.setEnd(end);
    Summary summary = (Summary)props.getProperty("SUMMARY");
    if(summary != null){
      event.setSummary(summary.getValue());
    }
    Description desc = (Description)props.getProperty("DESCRIPTION");
    if(desc != null){
      event.setDescription(desc.getValue());
    }
    // A DIRTY property on the VEvent switches the event to the darker colour.
    boolean dirty = vevent.getProperty("DIRTY") != null;
    event.setOrgEvent(vevent);
    if(dirty){
      event.setColor(DIRTY_COLOR);
    }
    else{
      event.setColor(CLEAN_COLOR);
    }
    event.setLevel(10);
    if(props.getProperties("ATTENDEE").size() > 1){
      event.setIcon(new ResourceIcon("/obnenor/res/persons.gif"));
    }
    else if(props.getProperties("ATTENDEE").size() == 1){
      event.setIcon(new ResourceIcon("/obnenor/res/person.gif"));
    }
    // The first category found in the preferences' background set turns the event into a plain,
    // unselectable, uneditable backdrop at level 1, beneath normal events at level 10.
    Set backgroundCats = calFile.getPreferences().getBackgroundCategories();
    Categories cats = (Categories)vevent.getProperty("CATEGORIES");
    if(cats != null){
      Iterator i = cats.getCategories().iterator();
      while(i.hasNext()){
        Category cat = new Category((String)i.next());
        if(backgroundCats.contains(cat)){
          event.setBackground(true);
          event.setRoundedCorner(false);
          event.setIcon(null);
          event.setSummary(null);
          event.setShowTime(false);
          event.setColor(new Color(0xFFFFCC));
          event.setLevel(1);
          event.setSelectable(false);
          event.setEditable(false);
          break;
        }
      }
    }
    return event;
  }
  
  public void setCalendarVisible(Object calId,boolean flag){
    calendarSelectionMap.put(calId,new Boolean(flag));
  }
  
  public String getDateHeader(Object calId,Date date) throws Exception{
    Map map = (Map)fullDayMap.get(calId);
    Event event = (Event)map.get(date);
    // A background event has no summary to show.
    if(event == null || event.getSummary() == null){
      return "";
    }
    return "<html><i>"+event.getSummary()+"</i></html>";
  }
  
  public void setInterval(DateInterval interval) throws Exception{
    super.setInterval(interval);
    refresh();
  }
  
  public void refresh() throws Exception{
    eventMap.clear();
    fullDayMap.clear();
    if(calFile == null){
      return;
    }
    Iterator i = calFile.getCalendars().iterator();
    while(i.hasNext()){
      Calendar cal = (Calendar)i.next();
      Map fullDayEvents = new HashMap();
      List events = new ArrayList();
      Iterator j = getEvents(calFile.getEvents(cal.getId())).iterator();
      while(j.hasNext()){
        Event event = (Event)j.next();
        Date start = event.getStart();
        Date end = event.getEnd();
        // Both ends must fall on midnight; for example 09:00 to 10:00, or midnight to 12:00, stays
        // a timed event.
        if(!start.equals(DateUtil.round2Day(start)) ||
          !end.equals(DateUtil.round2Day(end))){
          //this is not a full day event
          events.add(event);
        }
        else{
          // An event from Monday 00:00 to Wednesday 00:00 fills Monday and Tuesday; the end day is
          // left out because the loop stops before end. A later event on the same day overwrites
          // the earlier one.
          for(Date date = start;date.before(end);
              date = DateUtil.getDiffDay(date,1)){
            fullDayEvents.put(date,event);
          }
        }
      }
      eventMap.put(cal.getId(),events);
      fullDayMap.put(cal.getId(),fullDayEvents);
    }
  }
  
  public String getDateFooter(Object calId,Date date,List events) throws Exception{
    int minutes = 0;
    Iterator i = events.iterator();
    while(i.hasNext()){
      Event event = (Event)i.next();
      long duration = (event.getEnd().getTime()-event.getStart().getTime());
      // Each event is truncated to whole minutes before summing, so 90 seconds adds 1.
      minutes += (duration/60/1000);
    }
    int hours = minutes/60;
    // For example 135 minutes gives hours 2 and minutes 15, shown as 2:15 with the minutes padded
    // to two digits.
    minutes -= hours*60;
    DecimalFormat format = new DecimalFormat("00");
    return hours+":"+format.format(minutes);
  }
  
  public List getAllVEvents() throws Exception{
    List result = new ArrayList();
    // Returns the raw VEvents of all calendars regardless of visibility; setFile must have run
    // first.
    Iterator i = calFile.getCalendars().iterator();
    while(i.hasNext()){
      Calendar cal = (Calendar)i.next();
      List list = calFile.getEvents(cal.getId());
      result.addAll(list); 
    }
    return result;
  }
  
}
