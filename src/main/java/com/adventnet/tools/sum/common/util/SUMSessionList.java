/*
 * A synchronized, insertion-ordered map from ids to objects; every method locks the instance, and
 * getIDList returns a fresh array of the ids in that order.
 */
package com.adventnet.tools.sum.common.util;

import java.util.LinkedHashMap;

/**
 * Objects kept under their ids in the order they were added, shared between the reader thread and
 * a syncSend caller.
 */
public class SUMSessionList
{
	private LinkedHashMap list = new LinkedHashMap();

	public synchronized void add(String id, Object value)
	{
		// Putting an id again replaces its value but keeps its place.
		list.put(id, value);
	}

	public synchronized Object get(String id)
	{
		return list.get(id);
	}

	public synchronized Object remove(String id)
	{
		return list.remove(id);
	}

	public synchronized int size()
	{
		return list.size();
	}

	public synchronized String[] getIDList()
	{
		return (String[]) list.keySet().toArray(new String[0]);
	}
}
