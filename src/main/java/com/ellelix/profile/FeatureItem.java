/*
 * Holds one feature entry in public mutable fields; the constructor takes code before name.
 */
package com.ellelix.profile;

public class FeatureItem {
	public int mask;
	public String name;
	public String code;
	public String comment;
	
	public FeatureItem(int mask, String code, String name,String comment) {
		this.mask = mask;
		this.name = name;
		this.code = code;
		this.comment = comment;
	}
}
