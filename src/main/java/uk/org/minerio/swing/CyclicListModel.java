package uk.org.minerio.swing;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

/**
 *	Implements a cyclic list model for use with the Java Swing JList<p>
 *	A cyclic list model must have a fixed maximum capacity and thus
 *	elements cannot be removed directly from the list. When the maximum
 *	capacity is reached adding a new element will cause the first element
 *	to be overwritten.
 */
public class CyclicListModel extends AbstractListModel {

	/**
	 * Storage is addressed by physical slot. _first is the slot holding the oldest element, and
	 * _last is the slot the next add writes to.
	 */
	Vector _objects;
	int _first;
	int _last;
	int _maxSize;
	
	boolean _constructor = false; // suppresses list events while the constructor fills the list
	
	/**
	 *	Constructs the list with the given capacity.
	 *	@param capacity The maximum capacity of the list.
	 */
	public CyclicListModel(int capacity) {
		// Zero or negative capacity is rejected, because the modulo in get needs a positive size.
		if (capacity < 1) {
			throw new IllegalArgumentException("The capacity of ("+capacity+") is not a positive integer.");
		}
		_maxSize = capacity;
		_objects = new Vector(capacity);
		_first = 0;
		_last = 0;
		_constructor = true;
		// Fills every slot with the placeholder strings "0" to capacity-1, so the list is full
		// from the start and every later add overwrites the oldest entry.
		for (int i=0; i < capacity; i++) {
			add(String.valueOf(i));
		}
		_constructor = false;		
	}
	
	/**
	 *	Increment the element offset.
	 */
	private int incFirstElementNumber() {
		_first++;
		if(_first == _maxSize)
			_first=0;
		return _first;	
	}
	
	/**
	 *	Increment the element offset.
	 */
	private int incLastElementNumber() {
		_last++;
		if(_last == _maxSize) 
			_last=0;
		return _last;
	}
	
	/**
	 *	Retrieves an object at the specified index
	 *	@param idx Index of object to retrieve
	 *	@return An object at the specified index
	 */
	private Object getData(int idx) {
		return _objects.get(idx);
	}

	private void setData(int idx, Object val) {
		// While below capacity, _last equals the size, so the insert appends. Once full, the slot
		// is replaced in place.
		if (_objects.isEmpty() || getSize() < _maxSize) {
			_objects.add(idx,val);
		} else {
			_objects.setElementAt(val,idx);
		}
	}

	public Object getElementAt(int index) {
		return get(index);
	}
	
	public int getSize() {
		return _objects.size();
	}
	
	/**
	 *	Adds a new element to the cyclic list.
	 *	If the list is filled to capacity the first element of the
	 *	list will be overwritten.
	 *
	 *	@param event a new event object
	 */
	public synchronized void add(final Object event) {
		// Example with capacity 3, full, _first=0 and _last=0: the add writes slot 0, then _first
		// becomes 1 and _last becomes 1, so get(0) reads slot (1+0)%3=1.
		final int changePos = _last;
		boolean addition = false;
		if( getSize() < _maxSize ){
			addition = true;
		}else {
			incFirstElementNumber();			
		}
		setData(changePos, event);
		incLastElementNumber();
		
		if( !_constructor ){
			if( addition ){
				fireIntervalAdded(this, changePos, changePos);
			}
			else {
				// Overwrites are reported later on the event dispatch thread via invokeLater.
				delayedFireContentsChanged(this, changePos);
			}
		}
	}

	private void delayedFireContentsChanged(final Object o, final int changePos) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireContentsChanged(o, 0, getSize() - 1);
			}
		});
	}
	
	/**
	 * Retrieves an object at the specified position in the underlying list.
	 * @param i index of object to retrieve
	 */
	public @Nullable Object get(int i) {
		// Any index outside 0 to size-1 returns null rather than throwing.
		if (i >= 0 && i < getSize()) {
			final int loc = (_first + i) % _maxSize;
			return getData(loc);
		} else {
			return null;
		}
	}

	/**
	 * Retrieves the capacity of the cyclic list
	 *
	 * @return the maximum capacity of the list
	 */
	public int getMaxSize() {
		return _maxSize;
	}
}
