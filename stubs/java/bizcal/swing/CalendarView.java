/*
 * refresh throws away and rebuilds the whole panel on each call. It makes one column per selected
 * calendar, and for each calendar a grid of at most seven columns. That grid holds one panel per
 * day, stepping a day at a time from DateUtil.round2Day of the interval's start while before its
 * end. Each day panel takes the events overlapping it, sorted by start, so an event spanning days
 * shows on each. Exceptions from mouse handlers go to ErrorHandler.
 */
package bizcal.swing;

import bizcal.common.Calendar;
import bizcal.common.CalendarModel;
import bizcal.common.Event;
import bizcal.swing.util.ErrorHandler;
import bizcal.util.DateUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the bizcal library's calendar views, drawing plainly: the model's selected
 * calendars side by side, each day of the interval with its date header, its timed events
 * (background events colour the day behind them) and its date footer. A click selects an event,
 * a double-click shows it, a double-click on a free day asks for a new event, a right-click opens
 * the popup callback's menus, and each calendar has a close control.
 */
public class CalendarView {

	private CalendarModel model;
	private CalendarListener listener = new CalendarListener.BaseImpl();
	private PopupMenuCallback popupCallback = new PopupMenuCallback.BaseImpl();
	private JPanel panel = new JPanel();

	public CalendarView(CalendarModel model) {
		this.model = model;
	}

	public void setListener(CalendarListener listener) {
		this.listener = listener;
	}

	public void setPopupMenuCallback(PopupMenuCallback popupCallback) {
		this.popupCallback = popupCallback;
	}

	public JComponent getComponent() {
		return panel;
	}

	public void refresh() throws Exception {
		panel.removeAll();
		List calendars = model.getSelectedCalendars();
		panel.setLayout(new GridLayout(1, Math.max(1, calendars.size())));
		Iterator i = calendars.iterator();
		while (i.hasNext()) {
			panel.add(createCalendarPanel((Calendar) i.next()));
		}
		panel.revalidate();
		panel.repaint();
	}

	private JPanel createCalendarPanel(final Calendar cal) throws Exception {
		JPanel calPanel = new JPanel(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel(cal.getSummary()), BorderLayout.CENTER);
		JButton close = new JButton("x");
		close.setToolTipText("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					listener.closeCalendar(cal.getId());
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		top.add(close, BorderLayout.EAST);
		calPanel.add(top, BorderLayout.NORTH);

		List days = new ArrayList();
		for (Date day = DateUtil.round2Day(model.getInterval().getStart()); day.before(model.getInterval().getEnd()); day = DateUtil.getDiffDay(day, 1)) {
			days.add(day);
		}
		JPanel daysPanel = new JPanel(new GridLayout(0, Math.min(7, Math.max(1, days.size()))));
		List events = model.getEvents(cal.getId());
		Iterator i = days.iterator();
		while (i.hasNext()) {
			daysPanel.add(createDayPanel(cal.getId(), (Date) i.next(), events));
		}
		calPanel.add(daysPanel, BorderLayout.CENTER);
		return calPanel;
	}

	private JPanel createDayPanel(final Object calId, final Date day, List events) throws Exception {
		Date dayEnd = DateUtil.getDiffDay(day, 1);
		List dayEvents = new ArrayList();
		Iterator i = events.iterator();
		while (i.hasNext()) {
			Event event = (Event) i.next();
			if (event.getStart().before(dayEnd) && event.getEnd().after(day)) {
				dayEvents.add(event);
			}
		}
		Collections.sort(dayEvents, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Event) a).getStart().compareTo(((Event) b).getStart());
			}
		});

		JPanel dayPanel = new JPanel();
		dayPanel.setLayout(new BoxLayout(dayPanel, BoxLayout.Y_AXIS));
		dayPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		dayPanel.setBackground(Color.WHITE);
		dayPanel.add(new JLabel(new SimpleDateFormat("EEE d MMM").format(day)));
		dayPanel.add(new JLabel(model.getDateHeader(calId, day)));
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		i = dayEvents.iterator();
		while (i.hasNext()) {
			final Event event = (Event) i.next();
			if (event.isBackground()) {
				dayPanel.setBackground(event.getColor());
				continue;
			}
			String text = event.getSummary() == null ? "" : event.getSummary();
			if (event.isShowTime()) {
				text = timeFormat.format(event.getStart()) + " " + text;
			}
			JLabel label = new JLabel(text, event.getIcon(), JLabel.LEFT);
			label.setOpaque(true);
			label.setBackground(event.getColor());
			label.setToolTipText(event.getDescription());
			label.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					try {
						if (SwingUtilities.isRightMouseButton(e)) {
							show(popupCallback.getEventPopupMenu(calId, event), e);
						} else if (e.getClickCount() == 1 && event.isSelectable()) {
							listener.selectionReset();
							listener.eventSelected(calId, event);
						} else if (e.getClickCount() == 2 && event.isEditable()) {
							listener.showEvent(calId, event);
						}
					} catch (Exception ex) {
						ErrorHandler.handleError(ex);
					}
				}
			});
			dayPanel.add(label);
		}
		dayPanel.add(Box.createVerticalGlue());
		dayPanel.add(new JLabel(model.getDateFooter(calId, day, dayEvents)));
		dayPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				try {
					if (SwingUtilities.isRightMouseButton(e)) {
						show(popupCallback.getEmptyPopupMenu(calId, day), e);
					} else if (e.getClickCount() == 2) {
						listener.newEvent(calId, day);
					}
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		return dayPanel;
	}

	private static void show(JPopupMenu menu, MouseEvent e) {
		if (menu != null) {
			menu.show((Component) e.getSource(), e.getX(), e.getY());
		}
	}
}
