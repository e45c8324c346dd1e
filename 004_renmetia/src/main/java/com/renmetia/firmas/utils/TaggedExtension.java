/*
 * A tag and value pair that may wrap one nested TaggedExtension, written out as nested TAGGED XML
 * elements into a caller's buffer.
 */
package com.renmetia.firmas.utils;

public class TaggedExtension {
	private String tag = "";
	private String value = "";
	private TaggedExtension childTag;
	public TaggedExtension(String tag, String value, TaggedExtension childTag) {
		setTag(tag);
		setValue(value);
		setChildTag(childTag);
	}

	public TaggedExtension() {
		this("","",null);
	}

	public TaggedExtension getChildTag() {
		return childTag;
	}
	public void setChildTag(TaggedExtension childTag) {
		this.childTag = childTag;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Appends one TAGGED element per link in the childTag chain, and only the last link writes its
	 * value, so tag A over tag B with value x gives <TAGGED TAG="A"><TAGGED
	 * TAG="B"><OCTET_STRING>x</OCTET_STRING></TAGGED></TAGGED>.
	 */
	public  void exportToXML(StringBuffer xmlData){
		xmlData.append("<TAGGED TAG=\"" + getTag() + "\">");
		
		if(getChildTag()==null){
			
			// A value that begins with <SEQ after trimming is appended as ready XML; any other
			// value goes inside OCTET_STRING.
			if(getValue().trim().startsWith("<SEQ")){
				xmlData.append(getValue() );
			}else{
				xmlData.append("<OCTET_STRING>" + getValue() + "</OCTET_STRING>");
			}
			
		}else{
			childTag.exportToXML(xmlData);
		}
		xmlData.append("</TAGGED>");
		
		
	}
	
}
