package com.pelviza.xbmp.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a limited list of Long elements that fresh entries 
 * replace elements that were already added to the list in a FIFO sequence.
 */
public class CircularList {

	// Attribute
	private int listSize;
	/**
	 * Slot where the next element is written. It runs from 0 to listSize - 1 and wraps to 0 after
	 * the last slot.
	 */
	private int currentIndex;
	private List<Long> elementsList;

	/**
	 * Class constructor.
	 *
	 * @param listSize The limit size of elements in the list.
	 */
	public CircularList(int listSize) {
		this.listSize = listSize;
		elementsList = new ArrayList<>(listSize);

	}

	/**
	 * Adds a new entry to the list.
	 * 
	 * @param element The new element to add in the list.
	 */
	public void addElement(long element) {
		// Once the list is full, the slot at currentIndex holds the oldest element. It is removed
		// first so the size never goes above listSize. Before the list fills, currentIndex equals
		// the size, so the add appends.
		if (currentIndex < elementsList.size())
			elementsList.remove(currentIndex);
		elementsList.add(currentIndex, element);
		currentIndex += 1;
		// With listSize 3, adding 10, 20 and 30 brings the index back to 0. Adding 40 then gives
		// [40, 20, 30].
		if (currentIndex == listSize)
			currentIndex = 0;
	}

	/**
	 * Returns the present elements in the list.
	 * 
	 * @return The present elements in the list.
	 */
	public List<Long> getElements() {
		// This is the backing list itself, in slot order rather than age order.
		return elementsList;
	}

	/**
	 * Returns the last added element to the list.
	 * 
	 * @return Last entry in the list.
	 */
	public long getLastAddedElement() {
		// The last write sits just behind currentIndex. When currentIndex is 0 it wraps to the
		// final slot. If no element sits there, for example in an empty list, the method returns
		// -1.
		int index = currentIndex - 1;
		if(index < 0)
			index = listSize - 1;
		if (elementsList.size() > index)
			return elementsList.get(index);
		return -1;
	}

	/**
	 * Returns the present element at the list for the specified index.
	 * 
	 * @param index The index of the element to return.
	 *
	 * @return The present element at the list for the specified index.
	 */
	public long getElementAtIndex(int index) {
		if ((index < 0) || (index >= elementsList.size()))
			throw new IllegalArgumentException("Invalid list index.");
		return elementsList.get(index);
	}

	/**
	 * Returns the number of elements that are present in the list.
	 * 
	 * @return Number of present elements in the list.
	 */
	public int getSize() {
		return elementsList.size();
	}

	/**
	 * Removes all the elements from the list.
	 */
	public void clearList() {
		elementsList.clear();
		currentIndex = 0;
	}
}
