/*
 * Walks a List backwards through its ListIterator, using hasPrevious and previous.
 */
package com.zenvitec.un.draw2.library.utility;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates the list from its last element to its first.
 */
class ReverseListIterator<E> implements Iterator<E>
{
	private ListIterator<E> iterator;

	ReverseListIterator(List<E> list)
	{
		// Starts past the last element, so the first next returns the last element. An empty list
		// has no next at all.
		this.iterator = list.listIterator(list.size());
	}
	@Override
	public boolean hasNext()
	{
		return iterator.hasPrevious();
	}
	@Override
	public E next()
	{
		return iterator.previous();
	}
}
