package com.yb.loc.adapter;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

/**
 * A WheelView adapter over a list. The list is used as given, not copied.
 */
public class ListWheelAdapter<T> implements WheelAdapter<T> {
	private final List<T> items;

	public ListWheelAdapter(List<T> items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	@Override
	public T getItem(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	@Override
	public int indexOf(T o) {
		return items.indexOf(o);
	}
}
