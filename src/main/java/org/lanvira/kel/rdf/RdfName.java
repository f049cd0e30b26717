package org.lanvira.kel.rdf;

/**
 * The name of an RDF type or predicate. Two names are equal when their text is equal.
 */
public class RdfName
{
	private String name;
	
	public RdfName(String name)
	{
		this.name = name;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof RdfName))
			return false;
		RdfName other = (RdfName) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}
	
	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
