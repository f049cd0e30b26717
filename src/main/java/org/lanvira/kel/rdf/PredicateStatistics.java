package org.lanvira.kel.rdf;

/**
 * Mutable holder for one predicate's observed counts. Neither the constructor nor the setters
 * check the values, so negatives are accepted and maxPerSubject is not held to count or below.
 */
public class PredicateStatistics
{
	private RdfName name = null;
	private int count = 0;
	private int maxPerSubject = 0;
	
	/**
	 * Initializes a new instance of the PredicateStatistics class with the specified values.
	 * @param name The name of the predicate this instance represents statistics for.
	 * @param count The number of observations of the predicate.
	 * @param maxPerSubject The maximum number of occurrences for the predicate for observed instances of the type.
	 */
	public PredicateStatistics(RdfName name, int count, int maxPerSubject)
	{
		this.name = name;
		this.count = count;
		this.maxPerSubject = maxPerSubject;
	}

	/**
	 * @return the name
	 */
	public RdfName getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(RdfName name) {
		this.name = name;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the maxPerSubject
	 */
	public int getMaxPerSubject() {
		return maxPerSubject;
	}

	/**
	 * @param maxPerSubject the maxPerSubject to set
	 */
	public void setMaxPerSubject(int maxPerSubject) {
		this.maxPerSubject = maxPerSubject;
	}
}
