package util;

import java.util.Vector;

/** A menu node: its id (a text id, or a colour) and an ordered list of child nodes with a selection. */
public final class ItemList {

	private ItemList parent;
	private int id;
	private Vector children = new Vector();
	private short selected;
	private int offset;

	public ItemList(ItemList parent, int id) {
		this.parent = parent;
		this.id = id;
	}

	public final int getId() {
		return id;
	}

	public final int size() {
		return children.size();
	}

	public final ItemList add(int childId) {
		ItemList child = new ItemList(this, childId);
		children.addElement(child);
		return child;
	}

	public final void addAll(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			add(ids[i]);
		}
	}

	public final void clear() {
		children.removeAllElements();
		selected = 0;
		offset = 0;
	}

	public final void reset() {
		selected = 0;
		offset = 0;
	}

	public final ItemList getItem(int index) {
		// Out of range gives null, so selectedItem on an empty list is null.
		if (index < 0 || index >= children.size()) {
			return null;
		}
		return (ItemList) children.elementAt(index);
	}

	/**
	 * The first match wins when ids repeat.
	 */
	public final ItemList find(int childId) {
		for (int i = 0; i < children.size(); i++) {
			ItemList child = (ItemList) children.elementAt(i);
			if (child.id == childId) {
				return child;
			}
		}
		return null;
	}

	public final ItemList selectedItem() {
		return getItem(selected);
	}

	public final short getSelectedIndex() {
		return selected;
	}

	public final void setSelectedIndex(short index) {
		int count = children.size();
		// Clamps to 0..count-1; an empty list gets 0.
		if (index >= count) {
			index = (short) (count - 1);
		}
		if (index < 0) {
			index = 0;
		}
		selected = index;
	}

	/**
	 * An unknown id leaves the selection unchanged; the first match wins.
	 */
	public final void selectById(int childId) {
		for (int i = 0; i < children.size(); i++) {
			if (((ItemList) children.elementAt(i)).id == childId) {
				selected = (short) i;
				return;
			}
		}
	}

	/** Selects the previous child; at the first one it wraps to the last when wrap is set, else stays. */
	public final boolean moveUp(boolean wrap) {
		if (selected > 0) {
			selected--;
			return true;
		}
		// A one-item list reports no move.
		if (wrap && children.size() > 1) {
			selected = (short) (children.size() - 1);
			return true;
		}
		return false;
	}

	/** Selects the next child; at the last one it wraps to the first when wrap is set, else stays. */
	public final boolean moveDown(boolean wrap) {
		if (selected + 1 < children.size()) {
			selected++;
			return true;
		}
		// selected > 0 here means more than one child, so a one-item or empty list stays and
		// returns false.
		if (wrap && selected > 0) {
			selected = 0;
			return true;
		}
		return false;
	}

	/** The number of rows shown out of at most maxRows; moves the window so that it holds the selection. */
	public final int visibleCount(int maxRows) {
		int count = children.size();
		if (maxRows < 1) {
			maxRows = 1;
		}
		// An empty list returns 0 with offset 0.
		if (maxRows > count) {
			maxRows = count;
		}
		if (selected < offset) {
			offset = selected;
		} else if (selected >= offset + maxRows) {
			offset = selected - maxRows + 1;
		}
		// Keeps the window full at the end: 10 items, 4 rows, offset 8 becomes 6.
		if (offset > count - maxRows) {
			offset = count - maxRows;
		}
		if (offset < 0) {
			offset = 0;
		}
		return maxRows;
	}

	public final int getScrollOffset() {
		return offset;
	}
}
