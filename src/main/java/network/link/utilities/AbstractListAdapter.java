/*
 * Backs an Android list view with an in-memory list, leaving subclasses to fill each row through
 * updateView. Each mutator changes the list and then calls notifyDataSetChanged so that attached
 * views redraw.
 */
package network.link.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class AbstractListAdapter<E> extends BaseAdapter implements ListAdapter {

	private final LayoutInflater layoutInflater;
	private final int itemLayoutId;
	/**
	 * getList and the iterators expose this list itself, so changes made through them skip
	 * notifyDataSetChanged.
	 */
	private List<E> list;


	protected abstract void updateView (View itemLayout, int position, E item);

	public AbstractListAdapter (Context context, int itemLayoutId) {

		list = new ArrayList<E>();
		layoutInflater = LayoutInflater.from(context);
		this.itemLayoutId = itemLayoutId;
	}

	@Override
	public boolean isEmpty() {

		return list.isEmpty();
	}

	@Override
	public int getCount () {

		return list.size();
	}

	@Override
	public E getItem (int position) {

		return list.get(position);
	}

	@Override
	public long getItemId (int position) {

		// Ids are positions, so an item's id shifts when earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, with convertView unused, and passed to updateView
		// together with the item at that position.
		View itemLayout = layoutInflater.inflate(itemLayoutId, parent, false);

		updateView(itemLayout, position, getItem(position)); // update

		return itemLayout;
	}

	public final List<E> getList () {

		return list;
	}

	public int indexOf(E e) {

		return list.indexOf(e);
	}

	public ListIterator<E> iterate() {

		return list.listIterator();
	}

	public ListIterator<E> iterateAt(int i) {

		return list.listIterator(i);
	}

	public void add(E e) {

		list.add(e); notifyDataSetChanged();
	}
	
	/**
	 * Removes by index, whereas remove(E) removes the first element equal to the value; the
	 * separate name keeps the two apart for Integer items.
	 */
	public void removeAt (int i) {
		
		list.remove(i); notifyDataSetChanged();
	}
	
	public void remove(E e) {

		list.remove(e); notifyDataSetChanged();
	}

	public void clear() {

		list.clear(); notifyDataSetChanged();
	}
}
