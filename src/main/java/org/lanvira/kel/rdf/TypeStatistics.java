package org.lanvira.kel.rdf;

/**
 * The observed count of one RDF type. Two instances are equal when name and count are equal.
 */
public class TypeStatistics
{
	private RdfName name = null;
	private int count = 0;
	
	public TypeStatistics(RdfName name, int count)
	{
		this.name = name;
		this.count = count;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof TypeStatistics))
			return false;
		TypeStatistics other = (TypeStatistics) obj;
		return count == other.count && (name == null ? other.name == null : name.equals(other.name));
	}
	
	@Override
	public int hashCode()
	{
		return 31 * (name == null ? 0 : name.hashCode()) + count;
	}
}
