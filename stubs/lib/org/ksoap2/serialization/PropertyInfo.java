// Replacement for ksoap2's PropertyInfo, written for this project: one named argument of a call.
package org.ksoap2.serialization;

public class PropertyInfo {

	String name;
	Object value;

	public PropertyInfo() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
