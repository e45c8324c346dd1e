/*
 * A tree node holding an identifier string, a text value, a TaggedExtension and a list of child
 * items; a tree is built by adding children to the live list from getSubItemList.
 */
package com.renmetia.firmas.utils;

import java.util.ArrayList;

public class ExportableItem {
	
	private String OID = "";
	
	private String value ="";
	
	private ArrayList<ExportableItem> subItemList;

	/**
	 * Starts every field non-null: empty strings, an empty child list and a default
	 * TaggedExtension.
	 */
	public ExportableItem() {
		setOID("");
		setValue("");
		setSubItemList(new ArrayList<ExportableItem>());
		setTag(new TaggedExtension());
	}

	private TaggedExtension tag;
	
	public TaggedExtension getTag() {
		return tag;
	}

	public void setTag(TaggedExtension tag) {
		this.tag = tag;
	}

	public String getOID() {
		return OID;
	}

	public void setOID(String oID) {
		OID = oID;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ArrayList<ExportableItem> getSubItemList() {
		return subItemList;
	}

	public void setSubItemList(ArrayList<ExportableItem> subItemList) {
		this.subItemList = subItemList;
	}

}
