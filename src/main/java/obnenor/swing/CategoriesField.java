/*
 * A text field that shows an event's CATEGORIES as a semicolon-separated list and writes the
 * edited list back. setVEvent lists each category followed by "; ", and populate replaces the
 * event's Categories property with one built from the non-empty entries. When a parent component
 * is given, typing a letter looks up categories for the entry being typed and shows them in a
 * popup, where picking one replaces that entry. populate edits the event passed to the
 * constructor.
 */
package obnenor.swing;

import bizcal.swing.util.ErrorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import obnenor.model.Category;

import net.fortuna.ical4j.model.CategoryList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Categories;

public class CategoriesField extends JTextField {

	private static final long serialVersionUID = 1L;
	private JPopupMenu categoriesPopup;
	private JComponent parent;
	private VEvent vevent;
	private Main main;

	public CategoriesField(VEvent vevent, Main main, JComponent parent) {
		this.categoriesPopup = new JPopupMenu();
		categoriesPopup.setFocusable(false);
		this.main = main;
		this.parent = parent;
		this.vevent = vevent;
		setColumns(30);
		setVEvent(vevent);
		// Suggestions need a parent to anchor the popup, so a field built without one has none.
		if (parent != null) addKeyListener(new CategoriesListener(this));
	}

	public CategoriesField(VEvent vevent, Main main) {
		this(vevent, main, null);
	}

	private static class CategoriesListener extends KeyAdapter {

		final CategoriesField owner;

		CategoriesListener(CategoriesField owner) {
			this.owner = owner;
		}

		public void keyReleased(KeyEvent evt) {
			try {
				// Only letter keys rebuild the suggestions, so Backspace, digits, spaces and arrow
				// keys leave the popup as it was.
				if (!Character.isLetter(evt.getKeyChar())) return;
				owner.showPopup();
			}
			catch (Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
	}

	private void showPopup() throws Exception {
		categoriesPopup.removeAll();
		categoriesPopup.setVisible(false);

		String s = getText();
		if (s.trim().length() == 0) return;
		// The loop keeps the last token, so "Work; Ho" looks up categories for "Ho".
		StringTokenizer tokenizer = new StringTokenizer(s, ";");
		while (tokenizer.hasMoreTokens()) {
			s = tokenizer.nextToken();
		}
		s = s.trim();
		if (s.length() == 0) return;
		Iterator it = main.getCategoriesStartingWith(s).iterator();
		if (!it.hasNext()) return;

		Category cat;
		JMenuItem item;
		while (it.hasNext()) {
			cat = (Category) it.next();
			item = new JMenuItem(cat.getName());
			item.addActionListener(new CategoryItemListener(cat));
			categoriesPopup.add(item);
		}

		int x = getX();
		int y = getY() + getHeight();
		categoriesPopup.setVisible(true);
		categoriesPopup.show(parent, x, y);
	}

	private class CategoryItemListener implements ActionListener {

		private Category category;

		public CategoryItemListener(Category category) {
			this.category = category;
		}

		public void actionPerformed(ActionEvent evt) {
			String s = getText();
			StringTokenizer tokenizer = new StringTokenizer(s, ";");
			s = "";
			while (tokenizer.hasMoreTokens()) {
				String t = tokenizer.nextToken();
				// All tokens but the last are kept, and the chosen name replaces the last, so
				// "Work; Ho" becomes "Work; Home; ".
				if (tokenizer.hasMoreTokens()) s += t + "; ";
			}
			s += category.getName() + "; ";
			CategoriesField.this.setText(s);
			categoriesPopup.setVisible(false);
		}
	}

	public void setVEvent(VEvent vevent) {
		StringBuffer text = new StringBuffer();
		PropertyList props = vevent.getProperties();
		// Only the first CATEGORIES property is read, and any further ones are ignored.
		Categories cats = (Categories) props.getProperty("CATEGORIES");
		// Without a CATEGORIES property the text is left as it was, not cleared.
		if (cats == null) return;
		Iterator it = cats.getCategories().iterator();
		String s;
		while (it.hasNext()) {
			s = (String) it.next();
			text.append(s + "; ");
		}
		setText(text.toString());
	}

	public void populate() throws Exception {
		PropertyList props = vevent.getProperties();

		CategoryList list = new CategoryList();
		StringTokenizer tokenizer = new StringTokenizer(getText(), ";");
		String s;
		while (tokenizer.hasMoreTokens()) {
			s = tokenizer.nextToken();
			s = s.trim();
			// Blank entries are skipped, so "Work; Home; " gives the two categories Work and Home.
			if (s.length() == 0) continue;
			list.add(s);
		}

		Categories cats = (Categories) props.getProperty(Property.CATEGORIES);

		// Only the first existing CATEGORIES property is removed before the new one is added.
		if (cats != null) props.remove(cats);

		// A Categories property is added even when the text is empty, and it then holds no
		// categories.
		cats = new Categories(list);
		props.add(cats);
	}
}
