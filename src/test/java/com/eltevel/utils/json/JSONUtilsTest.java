/*
 * Tests the JSONUtils paging writers, each of which returns a JSON string holding totalCount and a
 * row array. One writer takes beans or a single bean; the other takes a header array and rows of
 * strings.
 */
package com.eltevel.utils.json;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONUtilsTest {
	public static class Item {
		public static final int KIND = 1;
		private int id;
		private String name;

		public Item(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	@Test
	public void pagesBeansAsStrings() {
		// Three list entries but a null among them, so two rows are expected. The int id comes
		// back as the string "1", the null name as "", and the static KIND constant is not
		// written.
		JSONObject o = new JSONObject(JSONUtils.toPagingJSONString(Arrays.asList(new Item(1, "a"), null, new Item(2, null)), 9, null, "rows", null));
		assertEquals(9, o.getInt("totalCount"));
		JSONArray rows = o.getJSONArray("rows");
		assertEquals(2, rows.length());
		assertEquals("1", rows.getJSONObject(0).getString("id"));
		assertEquals("", rows.getJSONObject(1).getString("name"));
		assertFalse(rows.getJSONObject(0).has("KIND"));

		// A single bean instead of a list still gives one row. A null key name gives "recordList",
		// and with a map holding only name the row has only name.
		o = new JSONObject(JSONUtils.toPagingJSONString(new Item(3, "c"), 1, "n", null, Collections.singletonMap("name", "")));
		assertEquals("{\"name\":\"c\"}", o.getJSONArray("recordList").getJSONObject(0).toString());
	}

	@Test
	public void pagesRowsByHeaders() {
		// The second row has one value for two headers, so its object lacks the key "b" instead of
		// holding an empty value.
		JSONObject o = new JSONObject(JSONUtils.toPagingJSONString(new String[] { "a", "b" }, new String[][] { { "1", "2" }, { "3" } }, 2, null, null));
		JSONArray rows = o.getJSONArray("recordList");
		assertEquals("2", rows.getJSONObject(0).getString("b"));
		assertFalse(rows.getJSONObject(1).has("b"));
	}
}
