/*
 * Registry of CFacebook instances keyed by the decimal text of an integer index.
 */
package com.renririo.lib.facebook;

import java.util.HashMap;
import java.util.Map;

public class FacebookFactory
{
	public static Map<String,CFacebook> objectMap;
	static
	{
		objectMap = new HashMap<String,CFacebook>();
	}
	public static void createObject(int index)
	{
		// Replaces any instance already stored under this index.
		objectMap.put(String.valueOf(index),new CFacebook());
	}
	public static void deleteObject(int index)
	{
		objectMap.remove(String.valueOf(index));
	}
    public static CFacebook getObject(int index)
    {
    	// Returns null for an index never created or already deleted.
    	return objectMap.get(String.valueOf(index));
    }
}
