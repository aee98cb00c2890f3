/*
 * Builds the calendar view's right-click menus. The event menu offers Copy, which replaces the
 * clipboard contents with the event, Delete, which removes its VEvent from the calendar file,
 * marks Main dirty and refreshes, and Edit, which opens an EventFrame. The empty-slot menu offers
 * New event at the clicked date, and it offers Paste only when the clipboard holds something at
 * the moment the menu is built. Each action passes exceptions to ErrorHandler instead of letting
 * them reach Swing.
 */
package obnenor.swing;

import bizcal.common.Event;
import bizcal.swing.PopupMenuCallback.BaseImpl;
import bizcal.swing.util.ErrorHandler;
import bizcal.util.DateInterval;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.fortuna.ical4j.model.component.VEvent;

public class BizcalPopupCallback extends BaseImpl {

	private Main main;

	public BizcalPopupCallback(Main main) {
		this.main = main;
	}

	public JPopupMenu getEventPopupMenu(final Object calId, final Event event) throws Exception {
		JPopupMenu pMenu = new JPopupMenu();

		JMenuItem menuItem = new JMenuItem(tr("Copy"));
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				try {
					// Clearing first leaves the clipboard holding only this one event.
					main.getClipBoard().clear();
					main.getClipBoard().add(event.getOrgEvent());
				}
				catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}

		});
		pMenu.add(menuItem);

		menuItem = new JMenuItem(tr("Delete"));
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				try {
					main.getCalendarFile().delete(calId, (VEvent) event.getOrgEvent());
					// Marks the data as changed before the view is redrawn without the event.
					main.setDirty();
					main.refresh();
				}
				catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		pMenu.add(menuItem);

		menuItem = new JMenuItem(tr("Edit"));
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				try {
					VEvent vevent = (VEvent) event.getOrgEvent();
					EventFrame frame = new EventFrame(vevent, main);
					frame.setVisible(true);
				}
				catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		pMenu.add(menuItem);
		return pMenu;
	}

	/**
	 * Returns its argument unchanged, so menu labels appear exactly as written.
	 */
	private String tr(String s) {
		return s;
	}

	public JPopupMenu getEmptyPopupMenu(final Object calId, final Date date) throws Exception {
		JPopupMenu pMenu = new JPopupMenu();
		JMenuItem mi = new JMenuItem(tr("New event"));
		mi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				try {
					main.newEvent(calId, new DateInterval(date, Calendar.HOUR_OF_DAY, 1));
				}
				catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		pMenu.add(mi);

		// The clipboard is checked when the menu is built, so something copied after that does not
		// add Paste to an already open menu.
		if (main.getClipBoard().size() > 0) {
			mi = new JMenuItem(tr("Paste"));
			mi.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {
					try {
						main.paste(calId);
					}
					catch (Exception ex) {
						ErrorHandler.handleError(ex);
					}
				}
			});
			pMenu.add(mi);
		}
		return pMenu;
	}
}
