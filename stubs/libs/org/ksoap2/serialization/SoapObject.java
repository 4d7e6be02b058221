/* Stand-in for ksoap2: a SOAP call or answer, a named list of named values. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo property) {
		properties.add(property);
		return this;
	}

	/**
	 * Leaves the type null, unlike ksoap2, which sets it from the value's class, so the transport
	 * writes such a value as d:string.
	 */
	public SoapObject addProperty(String name, Object value) {
		PropertyInfo property = new PropertyInfo();
		property.setName(name);
		property.setValue(value);
		return addProperty(property);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		PropertyInfo property = find(name);
		if (property == null) throw new RuntimeException("illegal property: " + name);
		return property.value;
	}

	public String getPropertyAsString(String name) {
		return String.valueOf(getProperty(name));
	}

	/** "" where the property is missing or has no value. */
	public String getPropertySafelyAsString(String name) {
		PropertyInfo property = find(name);
		return property == null || property.value == null ? "" : property.value.toString();
	}

	private PropertyInfo find(String name) {
		for (PropertyInfo property : properties)
			if (property.name.equals(name)) return property;
		return null;
	}
}
