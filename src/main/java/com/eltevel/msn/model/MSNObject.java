/*
 * Converts between an msnobj tag string and an object with one String field per attribute. parse
 * finds each name="value" pair with a regex and calls the matching setter through reflection.
 * toString writes the tag back out and adds a SHA1C value hashed from the other attributes.
 */
package com.eltevel.msn.model;

import com.eltevel.msn.util.StringUtil;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * object: <msnobj Creator="$msn_account" Type="4" SHA1D="$filename.sha1" Location="TFRDED6D.tmp" Size="8610" Friendly="CBAQAA==" />
 */
public class MSNObject {

	/**
	 * A null input returns null.
	 */
	public static MSNObject parse(String msnobj) {
		
		if(msnobj==null){
			return null;
		}else{
			
			MSNObject mobj=new MSNObject();
			
			// Each match needs whitespace before the attribute name. The value must not be empty
			// and must not contain a quote, so an attribute like X="" is skipped.
			Pattern p=Pattern.compile("\\s+([^\\=]+)\\=\"([^\"]+)\"");
			Matcher m=p.matcher(msnobj);
			
			while(m.find()){
				
				try {
					
					// Turns the attribute name into a setter name, for example SHA1D becomes
					// setSha1d. An attribute with no matching setter throws, the exception is
					// printed, and the loop goes on to the next pair.
					Method mtd=mobj.getClass().getMethod("set"+toLowerUp1Case(m.group(1)), String.class);
					mtd.invoke(mobj, m.group(2));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
			
			return mobj;
		}
		
	}
	
	/**
	 * Capitalises the first character and lower-cases the rest, so "SHA1D" becomes "Sha1d". The
	 * string must not be empty.
	 */
	public static String toLowerUp1Case(String str){
		StringBuffer sb = new StringBuffer(str);  
		sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));  
		for (int i = 1; i < sb.length();i++){
			sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
		}  
		return sb.toString(); 
	}
	
	private String creator; 
	private String size;
	private String type;
	private String sha1c;
	private String location;
	private String friendly ;
	private String sha1d ;
	
	public String getCreator() {
		return creator;
	}
	public String getFriendly() {
		return friendly;
	}
	public String getLocation() {
		return location;
	}
	public String getSha1c() {
		return sha1c;
	}
	public String getSha1d() {
		return sha1d;
	}
	public String getSize() {
		return size;
	}
	public String getType() {
		return type;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public void setFriendly(String friendly) {
		this.friendly = friendly;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setSha1c(String sha1c) {
		this.sha1c = sha1c;
	}
	public void setSha1d(String sha1d) {
		this.sha1d = sha1d;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String toString(){
		StringBuilder strb=new StringBuilder();
		strb.append("<msnobj ");
		strb.append("Creator=\"");		
		strb.append( creator);
		strb.append("\" Size=\"");
		strb.append(size);
		strb.append("\" Type=\"");
		strb.append(type);
		strb.append("\" Location=\"");
		strb.append(location);
		strb.append("\" Friendly=\"");
		strb.append(friendly);
		strb.append("\" SHA1D=\"");
		strb.append(sha1d);
		

		// The SHA1C input joins each attribute name and value with no separators, in the same
		// order as the tag, for example "CreatorxSize10…".
		StringBuilder pres = new StringBuilder();
		pres.append("Creator");
		pres.append(creator);
		pres.append("Size");
		pres.append(size);
		pres.append("Type");
		pres.append(type);
		pres.append("Location");
		pres.append(location);
		pres.append("Friendly");
		pres.append(friendly);
		pres.append("SHA1D");
		pres.append(sha1d);

		try {
	// If hashing or UTF-8 encoding throws, the SHA1C attribute is left out and the tag is still
	// closed.
	strb.append("\" SHA1C=\"" + StringUtil.sha1(pres.toString().getBytes("utf-8")));
		} catch (Exception e) {
			//does nothing
		}

		strb.append("\"/>");
		// Removes newlines from the finished tag.
		return strb.toString().replaceAll("\\n", "");
	
	}
	

	
}
