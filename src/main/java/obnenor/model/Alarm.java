/*
 * Schedules pop-up reminders for calendar events that carry an alarm. refresh() expands every
 * event from the model into instances over the next seven days. It builds an AlarmTask for each
 * instance that has alarms and schedules those whose trigger time is still ahead on a
 * java.util.Timer. When a task fires, it builds a message from the start time, summary and
 * description and hands it to the Swing thread as a dialog over the parent frame. Each refresh
 * cancels the previous timer with its pending tasks, so calling it again replaces reminders rather
 * than adding to them.
 */
package obnenor.model;

import bizcal.util.DateInterval;
import bizcal.util.DateUtil;
import bizcal.util.Tuple;

import java.awt.Frame;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import obnenor.util.ICalUtil;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;

public class Alarm{
  
  private Frame parent;
  /**
   * Replaced on each refresh(), because a cancelled Timer cannot accept new tasks.
   */
  private Timer timer = new Timer();
  private BizcalModel model;
  
  public Alarm(Frame parent,BizcalModel model){
    this.parent = parent;
    this.model = model;
  }
  
  /**
   * One reminder for one event instance; start is that instance's start, not the event's first
   * occurrence.
   */
  private static class AlarmTask extends TimerTask{
    private VEvent vevent;
    private Date start;
    final Alarm alarm;
    public AlarmTask(Alarm alarm,VEvent vevent,Date start){
      this.alarm = alarm;
      this.vevent = vevent;
      this.start = start;
    }
    public void run(){
      DateFormat format = DateFormat.getTimeInstance();
      final StringBuffer mess = new StringBuffer();
      mess.append(alarm.tr("You have an appointment.\n"));
      mess.append(alarm.tr("Start")+": "+format.format(start)+"\n");
      Summary summary = (Summary)vevent.getProperty("SUMMARY");
      if(summary != null){
        mess.append(alarm.tr("Summary")+": "+summary.getValue());
      }
      Description desc = (Description)vevent.getProperty("DESCRIPTION");
      if(desc != null){
        mess.append("\n"+desc.getValue());
      }
      // Shown on the Swing thread, so an open dialog does not hold up the next alarm.
      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          JOptionPane.showMessageDialog(alarm.parent,
                                        mess.toString(),
                                        alarm.tr("Alarm"),
                                        JOptionPane.ERROR_MESSAGE);
        }
      });
    }
    public Date getTime(){
      // Only the first alarm of the event is read; refresh() creates tasks only for events whose
      // alarm list is non-empty.
      VAlarm valarm = (VAlarm)vevent.getAlarms().get(0);
      Trigger trigger = (Trigger)valarm.getProperty("TRIGGER");
      Dur dur = trigger.getDuration();
      // An absolute trigger gives the time itself.
      if(dur == null){
        return trigger.getDateTime();
      }
      // The trigger counts before the start, whatever its sign. For example, 1 day 1 hour 30
      // minutes gives ((1*24+1)*3600+30*60)*1000 = 91,800,000 ms before the start.
      long diff = ((((dur.getWeeks()*7L+dur.getDays())*24+dur.getHours())*60+dur.getMinutes())*60
                   +dur.getSeconds())*1000;
      return new Date(start.getTime()-diff);
    }
  }
  
  /**
   * Returns the text unchanged; every user-visible string in the dialog passes through it.
   */
  private String tr(String text){
    return text;
  }
  
  public void refresh() throws Exception{
    timer.cancel();
    timer = new Timer();
    Date now = new Date();
    // The window runs from now to seven days ahead, so alarms for later instances wait for a later
    // refresh.
    DateInterval interval = 
      new DateInterval(now,DateUtil.getDiffDay(now,7));
    Iterator i = ICalUtil.createEventInstances(model.getAllVEvents(),interval).iterator();
    while(i.hasNext()){
      Tuple tuple = (Tuple)i.next();
      VEvent vevent = (VEvent)tuple.elementAt(0);
      Date start = (Date)tuple.elementAt(1);
      if(vevent.getAlarms().size() > 0){
        AlarmTask alarm = new AlarmTask(this,vevent,start);
        Date time = alarm.getTime();
        if(time.after(now)){
          timer.schedule(alarm,time);
        }
      }
    }
  }
  
}
