/*
 * Records a predicate's selectivity value, the field names it constrains by equality (each with a
 * cardinality) or by comparison, and the source field names per join side. Conjunction and
 * disjunction merge another record into this one in place.
 */
package org.lanvira.kel.estimator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Captures the selectivity of any predicate condition e.g. X and Y
 * Objects of this class can be merged with other Selectivities through Conjunction or Disjunction operation
 */
public class Selectivity extends Estimation
{
    /**
     * The value starts at 1.0, meaning no reduction until a setter or a merge changes it.
     */
    private double value = 1.0;
    
    //Field (qualified) names maps to cardinality
    private Map<String,Double> equalityConditions = new HashMap<String,Double>();
    
    //Field (qualified) names for compare conditions 
    private Set<String> compareConditions = new HashSet<String>();
    
    /**
     * Source-side field names from equality conditions, kept per join side and read back by
     * getSourceEqualityFields.
     */
    private Set<String> leftEqualityFields = new HashSet<String>();
    private Set<String> rightEqualityFields = new HashSet<String>();
    
    public double getValue()
    {
      return value;
    }
    
    public void setValue(double value)
    {
      this.value = value;
    }
    
    public void addEquality(String name, boolean left, String sourceName)
    {
      addEquality(name, 1.0, left, sourceName);
    }
    
    public void addEquality(String name, double cardinality, boolean left, String sourceName)
    {
      // Only the first cardinality recorded for a name is kept, but the source name is always
      // added to its side.
      if(!equalityConditions.containsKey(name))
        equalityConditions.put(name, cardinality);// this may be joined field
      if(left)
        leftEqualityFields.add(sourceName);
      else
        rightEqualityFields.add(sourceName);
    }

    public double getEquality(String name)
    {
      Double found = equalityConditions.get(name);
      // An unknown name reads as 0.
      return (found == null ? (double)0 : found);
    }
    
    public Set<String> getSourceEqualityFields(boolean left)
    {
      return (left ? leftEqualityFields : rightEqualityFields);
    }
    
    public void addCompare(String name)
    {
      compareConditions.add(name);
    }

    public boolean hasCompare(String name)
    {
      return compareConditions.contains(name);
    }
    
    public void mergeConj(Selectivity other)
    {
      // Conjunction multiplies the values, keeps the smaller cardinality per equality name, and
      // unions the compare names and source names.
      value *= other.value;
      
      for(Map.Entry<String,Double> e : other.equalityConditions.entrySet())
      {
        if(!equalityConditions.containsKey(e.getKey()) || equalityConditions.get(e.getKey())>e.getValue())
          equalityConditions.put(e.getKey(), e.getValue());
      }
      
      for(String name : other.compareConditions)
      {
        compareConditions.add(name);
      }
      
      leftEqualityFields.addAll(other.leftEqualityFields);
      rightEqualityFields.addAll(other.rightEqualityFields);
    }
    
    public void mergeDisj(Selectivity other)
    {
      // Disjunction sums the values, capped at 1.0 (0.6 and 0.7 give 1.0), keeps only the equality
      // names present on both sides with their cardinalities added, drops every compare name, and
      // intersects the source names.
      value += other.value;
      if(value>1.0)
        value = 1.0;
      
      Map<String,Double> newec = new HashMap<String,Double>();
      for(Map.Entry<String,Double> e : other.equalityConditions.entrySet())
      {
        if(equalityConditions.containsKey(e.getKey()))
          newec.put(e.getKey(), e.getValue() + equalityConditions.get(e.getKey()));
      }
      equalityConditions = newec;

      compareConditions.clear();
      
      leftEqualityFields.retainAll(other.leftEqualityFields);
      rightEqualityFields.retainAll(other.rightEqualityFields);
    }
}
