/*
 * Collects type statistics and derives entity mappings from them on demand. The derived entities
 * and mappings are cached in fields that stay null until built. Each add or remove clears both
 * caches, so getMappings, which calls buildEntities first, works from the current statistics.
 */
package org.lanvira.kel.rdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.semantics.EntityDeclaration;

public class Mapping
{
	private ArrayList<TypeStatistics> statistics = new ArrayList<TypeStatistics>();
	private ArrayList<EntityDeclaration> entities = null;
	private ArrayList<EntityMapping> mappings = null;
	
	public static Mapping fromKel(String kelProgram)
	{
		// TODO
		return null;
	}
	
	public List<TypeStatistics> getStatistics()
	{
		return Collections.unmodifiableList(statistics);
	}
	
	public void addTypeStatistics(TypeStatistics typeStats)
	{
		statistics.add(typeStats);
		// Clears both caches so that buildEntities does not return early with results from the old
		// list.
		entities = null;
		mappings = null;
	}
	
	public void removeTypeStatistics(TypeStatistics typeStats)
	{
		// Removes only the first equal entry, or nothing if there is none, but clears the caches
		// either way.
		statistics.remove(typeStats);
		entities = null;
		mappings = null;
	}
	
	public List<EntityMapping> getMappings()
	{
		buildEntities();
		return Collections.unmodifiableList(mappings);
	}
	
	public String toKel()
	{
		// TODO
		return null;
	}
	
	public Map<String, String> toEcl()
	{
		// TODO
		return null;
	}
	
	public List<FieldMapping> findPredicateMappings(RdfName predicate)
	{
		// TODO
		return null;
	}
	
	private void buildEntities()
	{
		// A non-null entities list marks the cache as current.
		if (entities != null)
			return;
		
		// TODO
	}
}
