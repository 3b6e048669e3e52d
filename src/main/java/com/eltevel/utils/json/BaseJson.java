/*
 * Gives JSON-convertible objects an identity based on getId(): hashCode is the id, or the
 * inherited hash when the id is 0. Two objects are equal when they are the same reference, or
 * their classes share a Package and their hash codes match. getJson serializes the object through
 * JsonTool.
 */
package com.eltevel.utils.json;

import com.eltevel.utils.lang.BaseObject;

public abstract class BaseJson<E> extends BaseObject<E> implements Jsonable
{
	
	
	public abstract int getId();
	
	public boolean equals(Object another) 
	{
		boolean result =false;
		
		if(another!=null)
		{
			if( another == this )
			{
				result = true;
			}
			else if( getClass().getPackage() == another.getClass().getPackage() 
					&& hashCode() == another.hashCode() )
			{
				result = true;
			}
		}
		
		return result;
	}

	public String getJson()
	{
		return JsonTool.writeValueAsString(this);
	}

	@Override
	public int hashCode()
	{
		// An id of 0 means "no id yet", so the inherited hash is used and such objects equal only
		// themselves.
		int hashCode = getId();
		if (hashCode == 0)
		{
			hashCode = super.hashCode();
		}
		return hashCode;
	}
}
