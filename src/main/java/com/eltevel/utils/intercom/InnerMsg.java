/*
 * Base message type that renders itself as JSON through JsonTool. toString puts the current epoch
 * milliseconds and a comma in front of that JSON.
 */
package com.eltevel.utils.intercom;

import com.eltevel.utils.json.JsonTool;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonIgnore;

public class InnerMsg {

	@JsonIgnore
	public String toJson(){
		return JsonTool.writeValueAsString(this);
	}
	
	@JsonIgnore
	public String toString(){
		return Calendar.getInstance().getTimeInMillis() +","+ toJson(); 
	}
}
