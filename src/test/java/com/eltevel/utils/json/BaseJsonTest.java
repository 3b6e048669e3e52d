/*
 * Tests BaseJson through a small Item subclass. The equality test checks that equals goes by the
 * id and not the other fields, and the JSON test checks that getJson writes the map returned by
 * getMap4Json, with nested items written as objects.
 */
package com.eltevel.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class BaseJsonTest {

	public static class Item extends BaseJson<Item> {
		private static final long serialVersionUID = 1L;
		private int id;
		private String name;
		private Item parent;

		Item(int id, String name, Item parent) {
			this.id = id;
			this.name = name;
			this.parent = parent;
		}

		public int getId() {
			return id;
		}

		/**
		 * A LinkedHashMap keeps insertion order, which is why the expected JSON string lists id,
		 * name and parent in that order.
		 */
		public Map<String, Object> getMap4Json() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", id);
			map.put("name", name);
			map.put("parent", parent);
			return map;
		}
	}

	@Test
	public void equalityRestsOnIdAndPackage() {
		Item a = new Item(1, "a", null);
		assertTrue(a.equals(new Item(1, "other", null)));
		assertFalse(a.equals(new Item(2, "a", null)));
		// same hash code, other package
		assertFalse(a.equals(Integer.valueOf(1)));
		// With id 0 the test expects equals to fall back to identity: the item equals itself but
		// not another id-0 item with the same fields.
		Item unsaved = new Item(0, "a", null);
		assertTrue(unsaved.equals(unsaved));
		assertFalse(unsaved.equals(new Item(0, "a", null)));
		assertFalse(a.equals(null));
	}

	@Test
	public void getJsonWritesTheMapNestedJsonablesToo() {
		// The parent is itself an Item, so it is written as a nested object, and the root's null
		// parent as JSON null.
		Item child = new Item(2, "child", new Item(1, "root", null));
		assertEquals("{\"id\":2,\"name\":\"child\",\"parent\":{\"id\":1,\"name\":\"root\",\"parent\":null}}",
				child.getJson());
	}
}
