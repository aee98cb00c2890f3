package bizcal.swing;

import bizcal.common.Event;

import java.util.Date;

import javax.swing.JPopupMenu;

/**
 * Stand-in for the bizcal library's popup callback: the menus a calendar view shows on a right
 * click.
 */
public interface PopupMenuCallback {

	JPopupMenu getEventPopupMenu(Object calId, Event event) throws Exception;

	JPopupMenu getEmptyPopupMenu(Object calId, Date date) throws Exception;

	/**
	 * Offers no menus.
	 */
	public static class BaseImpl implements PopupMenuCallback {

		public JPopupMenu getEventPopupMenu(Object calId, Event event) throws Exception {
			return null;
		}

		public JPopupMenu getEmptyPopupMenu(Object calId, Date date) throws Exception {
			return null;
		}
	}
}
