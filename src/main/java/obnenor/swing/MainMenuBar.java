/*
 * Builds the main window's menu bar and turns each menu choice into a call on Main. Fixed items
 * carry an action command that one MenuListener dispatches on; a command it doesn't recognise is
 * taken as a view name and passed to main.setView, which is how the Day, Week and Month items
 * work. The File menu is rebuilt on every setRecentFiles call and the Calendars menu on every
 * setCalendars call, whose check items are kept in calendarItems so visibility set from elsewhere
 * also updates the check marks. Exceptions from any action go to ErrorHandler instead of escaping
 * into Swing.
 */
package obnenor.swing;

import bizcal.common.Calendar;
import bizcal.swing.util.ErrorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import obnenor.model.BizcalModel;
import obnenor.model.Preferences;

/**
 * The main window's menus: File, Edit, View and Calendars.
 */
public class MainMenuBar extends JMenuBar {

	private static final long serialVersionUID = 1L;
	private Main main;
	private BizcalModel model;
	private JMenu fileMenu = new JMenu(tr("File"));
	private JMenu calendarsMenu = new JMenu(tr("Calendars"));
	/**
	 * Calendar id to its check item.
	 */
	private Map calendarItems = new HashMap();

	public MainMenuBar(Main main, BizcalModel model) {
		this.main = main;
		this.model = model;
		add(fileMenu);
		// Fills the File menu with its fixed items while no recent files are known; Main replaces
		// the list right after construction.
		setRecentFiles(Collections.EMPTY_LIST);

		JMenu menu = new JMenu(tr("Edit"));
		menu.add(createItem(tr("Copy"), "copy"));
		menu.add(createItem(tr("Delete"), "delete"));
		add(menu);

		menu = new JMenu(tr("View"));
		menu.add(createItem(tr("Day"), Preferences.DAY_VIEW));
		menu.add(createItem(tr("Week"), Preferences.WEEK_VIEW));
		menu.add(createItem(tr("Month"), Preferences.MONTH_VIEW));
		menu.addSeparator();
		menu.add(createItem(tr("Previous"), "previous"));
		menu.add(createItem(tr("Next"), "next"));
		add(menu);

		add(calendarsMenu);
	}

	private JMenuItem createItem(String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		// Each item gets its own listener instance; they share no state because dispatch reads
		// only the event's command.
		item.addActionListener(new MenuListener());
		return item;
	}

	private class MenuListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				String command = e.getActionCommand();
				if ("open".equals(command)) {
					main.open();
				} else if ("save".equals(command)) {
					main.save();
				} else if ("refresh".equals(command)) {
					main.refreshFile();
				} else if ("exit".equals(command)) {
					// System.exit is reached only when close returns true, that is when the user
					// did not cancel saving a changed calendar.
					if (main.close()) {
						System.exit(0);
					}
				} else if ("copy".equals(command)) {
					main.copySelected();
				} else if ("delete".equals(command)) {
					main.deleteSelected();
				} else if ("previous".equals(command)) {
					// -1 and 1 count periods of the current view as Main.step does: days, weeks or
					// months.
					main.step(-1);
				} else if ("next".equals(command)) {
					main.step(1);
				} else {
					// Day, Week and Month use the Preferences view names as commands, so any new
					// command needs its own branch above or it will be handed to setView as a view
					// name.
					main.setView(command);
				}
			} catch (Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
	}

	/**
	 * Lists the recent files, the newest first, between Refresh and Exit.
	 */
	public void setRecentFiles(Collection files) {
		// Clearing and re-adding keeps Open, Save and Refresh at the top however often the list
		// changes.
		fileMenu.removeAll();
		fileMenu.add(createItem(tr("Open..."), "open"));
		fileMenu.add(createItem(tr("Save"), "save"));
		fileMenu.add(createItem(tr("Refresh"), "refresh"));
		fileMenu.addSeparator();
		// Copied so reversing does not reorder the caller's collection; its last element ends up
		// first in the menu.
		List list = new ArrayList(files);
		Collections.reverse(list);
		Iterator i = list.iterator();
		while (i.hasNext()) {
			// final so the anonymous listener can capture it; each item opens its own path.
			final File file = (File) i.next();
			JMenuItem item = new JMenuItem(file.getPath());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						main.open(file.getPath());
					} catch (Exception ex) {
						ErrorHandler.handleError(ex);
					}
				}
			});
			fileMenu.add(item);
		}
		// With an empty list only one separator stands before Exit.
		if (list.size() > 0) {
			fileMenu.addSeparator();
		}
		fileMenu.add(createItem(tr("Exit"), "exit"));
	}

	/**
	 * One check item per calendar; unchecking one hides it.
	 */
	public void setCalendars(List calendars) {
		calendarsMenu.removeAll();
		calendarItems.clear();
		Iterator i = calendars.iterator();
		while (i.hasNext()) {
			final Calendar cal = (Calendar) i.next();
			// Every item starts checked, matching the setCalendarVisible(…, true) call at the end
			// of the loop.
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(cal.getSummary(), true);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// setCalendarVisible changes the model but does not redraw, so
						// main.refresh must follow.
						setCalendarVisible(cal.getId(), item.isSelected());
						main.refresh();
					} catch (Exception ex) {
						ErrorHandler.handleError(ex);
					}
				}
			});
			// A duplicate id replaces the earlier map entry, while both items stay in the menu.
			calendarItems.put(cal.getId(), item);
			calendarsMenu.add(item);
			setCalendarVisible(cal.getId(), true);
		}
	}

	public void setCalendarVisible(Object calId, boolean flag) {
		model.setCalendarVisible(calId, flag);
		// null when calId was not in the last setCalendars list; the model is updated all the
		// same.
		JCheckBoxMenuItem item = (JCheckBoxMenuItem) calendarItems.get(calId);
		if (item != null) {
			item.setSelected(flag);
		}
	}

	// Translation hook; returns the text unchanged.
	private static String tr(String txt) {
		return txt;
	}
}
