package com.renmetia.ws.ar.xml.parser.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lectura del xml de solicitud (ApplicationForm) de la AR: atributos del suscriptor y extensiones,
 * por OID.
 */
public class ARParser {

	private final Document document;

	public ARParser(Document document) {
		this.document = document;
	}

	/**
	 * @return valores de los elementos Attribute (AttributeType -> AttributeValue)
	 */
	public Map<String, String> getSubjectAttributes() {
		return read("Attribute", "AttributeType", "AttributeValue");
	}

	/**
	 * @return valores de los elementos Extension (ExtensionOID -> ExtensionValue)
	 */
	public Map<String, String> getExtensions() {
		return read("Extension", "ExtensionOID", "ExtensionValue");
	}

	private Map<String, String> read(String element, String keyElement, String valueElement) {
		Map<String, String> values = new LinkedHashMap<>();
		NodeList nodes = document.getElementsByTagName(element);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String key = text(e, keyElement);
			if (key != null) {
				values.put(key.trim(), text(e, valueElement));
			}
		}
		return values;
	}

	private String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent() : null;
	}
}
