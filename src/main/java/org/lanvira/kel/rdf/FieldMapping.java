/*
 * Describes one field of an entity: its name, a type that defaults to STRING, an optional model,
 * and the ordered RDF properties that lead to its value. The two shorter constructors pass to the
 * full one, filling in the default type and, in the shortest, a null model.
 */
package org.lanvira.kel.rdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FieldMapping
{
	private static final String defaultType = "STRING";
	/**
	 * The constructor only records the parent; the caller must still call the parent's addField
	 * for the field to be listed there.
	 */
	private EntityMapping parent = null;
	private String name = null;
	private String model = null;
	private String type = null;
	private ArrayList<RdfName> path = new ArrayList<RdfName>();
	
	FieldMapping(EntityMapping parent, String name, String type, String model, RdfName... properties)
	{
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.model = model;
		
		// Copies the varargs properties in order, so later changes to the caller's array don't
		// reach the path. A call with no properties gives an empty path.
		path.addAll(Arrays.asList(properties));
	}
	
	FieldMapping(EntityMapping parent, String name, String model, RdfName... properties)
	{
		this(parent, name, defaultType, model, properties);
	}
	
	FieldMapping(EntityMapping parent, String name, RdfName... properties)
	{
		this(parent, name, defaultType, null, properties);
	}

	public EntityMapping getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}
	
	public String getType() {
		return type;
	}

	public List<RdfName> getPropertyPath() {
		return Collections.unmodifiableList(path);
	}
}
