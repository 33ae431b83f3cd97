/*
 * Wraps a list, held by reference and not copied, as an Iterable that builds a new
 * ReverseListIterator over it on each iterator() call, so it can be looped over more than once.
 */
package com.zenvitec.un.draw2.library.utility;

import java.util.Iterator;
import java.util.List;

class ReversedListGenerator<E> implements Iterable<E>
{
	private List<E> list;

	ReversedListGenerator(List<E> list)
	{
		this.list = list;
	}
    @Override
	public Iterator<E> iterator()
    {
    	return new ReverseListIterator<E>(list);
    }
    
    static <T> ReversedListGenerator<T> generate(List<T> list)
    {
    	return new ReversedListGenerator<T>(list);
    }
}
