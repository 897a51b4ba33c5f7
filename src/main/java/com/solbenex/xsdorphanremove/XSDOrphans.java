/*
 * Collects orphan components per tag name, creating each tag's list on its first add and ignoring
 * repeated objects.
 */
package com.solbenex.xsdorphanremove;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xerces.xs.XSObject;

public class XSDOrphans {
	private HashMap<String, List<XSObject>> lists = new HashMap<>();
	public XSDOrphans() {
	}
	public void add(String tagName, XSObject object) {
		List<XSObject> list = lists.get(tagName);
		if(list == null) {
			list = new ArrayList<>();
			lists.put(tagName, list);
		}
		if(!list.contains(object)) list.add(object);
	}
	/**
	 * Order follows the hash map and is unspecified.
	 */
	public String[] getTagNames() {
		return lists.keySet().toArray(new String[0]);
	}
	/**
	 * Returns null for a tag that never received an orphan.
	 */
	public List<XSObject> getTagOrphans(String tagName) {
		return lists.get(tagName);		
	}
}
