package network.link.utilities;

import android.util.SparseArray;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a SparseArray's values in key order. Its indexes are the keys: nextIndex() is the key of
 * the value that next() returns, previousIndex() the key of the value that previous() returns.
 */
public final class SparseArrayIterator<E> implements ListIterator<E> {

	private final SparseArray<E> array;
	private int position;

	private SparseArrayIterator (SparseArray<E> array) {

		this.array = array;
	}

	public static <E> ListIterator<E> iterate (SparseArray<E> array) {

		return new SparseArrayIterator<E>(array);
	}

	@Override
	public boolean hasNext () {

		return position < array.size();
	}

	@Override
	public E next () {

		if (!hasNext())
			throw new NoSuchElementException();
		return array.valueAt(position++);
	}

	@Override
	public boolean hasPrevious () {

		return position > 0;
	}

	@Override
	public E previous () {

		if (!hasPrevious())
			throw new NoSuchElementException();
		return array.valueAt(--position);
	}

	/**
	 * At the end, one past the last key, as a list gives its size.
	 */
	@Override
	public int nextIndex () {

		if (hasNext())
			return array.keyAt(position);
		return array.size() == 0 ? 0 : array.keyAt(array.size() - 1) + 1;
	}

	/**
	 * At the start -1, as for a list.
	 */
	@Override
	public int previousIndex () {

		return hasPrevious() ? array.keyAt(position - 1) : -1;
	}

	@Override
	public void remove () {

		throw new UnsupportedOperationException();
	}

	@Override
	public void set (E e) {

		throw new UnsupportedOperationException();
	}

	@Override
	public void add (E e) {

		throw new UnsupportedOperationException();
	}
}
