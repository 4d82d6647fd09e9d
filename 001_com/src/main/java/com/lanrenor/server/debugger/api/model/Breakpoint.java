/*
 * JAXB model of a breakpoint, named by its application, subflow and element, with a readable text
 * form for logging.
 */
package com.lanrenor.server.debugger.api.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * FIELD access makes JAXB bind the private fields directly, so each one maps to an XML attribute
 * of the same name without going through the getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Breakpoint {

	@XmlAttribute
	private String applicationName;
	
	@XmlAttribute
	private String elementName;
	
	@XmlAttribute
	private String subflowName;
	
	
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getElementName() {
		return elementName;
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	public String getSubflowName() {
		return subflowName;
	}
	public void setSubflowName(String subflowName) {
		this.subflowName = subflowName;
	}
	
	/**
	 * A field that was never set is written as the text "null". For example, fields A, S and E
	 * give "Breakpoint - [Application Name: A, Subflow Name: S, Element Name: E]".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Breakpoint - [");
		buffer.append("Application Name: ");
		buffer.append(applicationName);
		buffer.append(", Subflow Name: ");
		buffer.append(subflowName);
		buffer.append(", Element Name: ");
		buffer.append(elementName);
		buffer.append("]");
		
		return buffer.toString();
	}
}
