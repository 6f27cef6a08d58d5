// Replacement for ksoap2's SoapObject, written for this project: an element with its named
// properties in order (the request of a call, or a structured part of a reply).
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	final String namespace;
	final String name;
	final ArrayList<String> names = new ArrayList<>();
	final ArrayList<Object> values = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo pi) {
		add(pi.name, pi.value);
		return this;
	}

	void add(String propName, Object value) {
		names.add(propName);
		values.add(value);
	}

	public int getPropertyCount() {
		return values.size();
	}

	/** A SoapPrimitive, a nested SoapObject, or for a request the value as given. */
	public Object getProperty(int index) {
		return values.get(index);
	}

	/** "anyType{name=value; ...}"; an element with no content gives "anyType{}". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("anyType{");
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
