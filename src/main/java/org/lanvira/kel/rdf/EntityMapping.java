/*
 * Holds one entity's name, its RDF type name and an ordered list of field mappings. Callers can
 * read the fields, but only code in this package can add them.
 */
package org.lanvira.kel.rdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityMapping
{
	private String entityName = null;
	private RdfName typeName = null;
	private ArrayList<FieldMapping> fields = new ArrayList<FieldMapping>();
	
	EntityMapping(String entityName, RdfName typeName)
	{
		this.entityName = entityName;
		this.typeName = typeName;
	}

	public String getEntityName() {
		return entityName;
	}

	public RdfName getTypeName() {
		return typeName;
	}

	/**
	 * Returns a read-only view, so fields added later with addField appear in it, while callers
	 * cannot change the list.
	 */
	public List<FieldMapping> getFields() {
		return Collections.unmodifiableList(fields);
	}
	
	void addField(FieldMapping field)
	{
		fields.add(field);
	}
}
