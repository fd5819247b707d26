/*
 * Keeps preferences in a HashMap keyed by name, so order is not kept, and a put under an existing
 * name replaces the old entry and returns it. values() exposes the map's live view, which the
 * service iterates to mark or save entries.
 */
package com.taldelin.cookn.core.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Holds the preferences read from the persistent store.
*
*/
public class Preferences{
	private final Map<String, Preference> preferences = new HashMap<String, Preference>();

	Preferences(){
	}

	public Preference put(String name, Preference preference){
		return this.preferences.put(name, preference);
	}

	public Preference get(String name){
		return this.preferences.get(name);
	}

	public boolean contains(String name){
		return this.preferences.containsKey(name);
	}

	public Collection<Preference> values(){
		return this.preferences.values();
	}

	public void clear(){
		this.preferences.clear();
	}

	/**
	 * True as soon as any entry reports a change; an empty map yields false.
	 */
	public boolean hasChanged(){
		Preference preference;
		for(Iterator<Preference> iterator = this.preferences.values()
				.iterator(); iterator.hasNext();){
			preference = iterator.next();
			if(preference.hasChanged()){
				return true;
			}
		}
		return false;
	}
}
