/*
 * Describes how one field's values spread in an estimate: its distinct-value count, an optional
 * effective count, flags for unique-ID, calculated and grouped-aggregate fields, and the fields it
 * came from. QuerySize keeps one per field, copies them through the copy constructor when building
 * join results, and clamps their cardinality to its own row count.
 */
package org.lanvira.kel.estimator;

import java.util.HashMap;
import java.util.Map;

import org.lanvira.kel.semantics.Field;

public class FieldDistribution extends Estimation
{
    private double cardinality;
    /**
     * A value of -1 means unset; any negative value makes getEffectiveCardinality fall back to
     * cardinality.
     */
    private double effectiveCardinality = -1;
    private boolean uid;
    private boolean calculated;
    private boolean groupedAgg;
    private Map<Field, FieldDistribution> sources = new HashMap<Field, FieldDistribution>();

    /**
     * Shared distribution for boolean values: two distinct values, not a unique ID.
     */
    public static FieldDistribution bool = new FieldDistribution(2, false);

    public FieldDistribution(double cardinality, boolean uid)
    {
        this.cardinality = cardinality;
        this.uid = uid;
    }

    public FieldDistribution(FieldDistribution fd)
    {
        this.cardinality = fd.cardinality;
        this.effectiveCardinality = fd.effectiveCardinality;
        this.uid = fd.uid;
        this.calculated = fd.calculated;
        this.groupedAgg = fd.groupedAgg;

        // Shallow copy of sources - assume they won't change
        for (Map.Entry<Field, FieldDistribution> entry : fd.sources.entrySet())
        {
            this.sources.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public FieldDistribution clone()
    {
        return new FieldDistribution(this);
    }

    public double getCardinality()
    {
        return this.cardinality;
    }

    public void setCardinality(double cardinality)
    {
        this.cardinality = cardinality;
    }

    public boolean isUid()
    {
        return uid;
    }

    public void setUid(boolean uid)
    {
        this.uid = uid;
    }

    public boolean isCalculated()
    {
        return calculated;
    }

    public void setCalculated(boolean calculated)
    {
        this.calculated = calculated;
    }

    public boolean isGroupedAgg()
    {
        return groupedAgg;
    }

    public void setGroupedAgg(boolean groupedAgg)
    {
        this.groupedAgg = groupedAgg;
    }

    public double getEffectiveCardinality()
    {
        // With effectiveCardinality still -1 and cardinality 500, this returns 500; after it is
        // set to 120 it returns 120.
        return (effectiveCardinality < 0 ? cardinality : effectiveCardinality);
    }

    public void setEffectiveCardinality(Double effectiveCardinality)
    {
        this.effectiveCardinality = effectiveCardinality;
    }

    public Map<Field, FieldDistribution> getSources()
    {
        return sources;
    }

    public void addSource(Field f, FieldDistribution dist)
    {
        // Overloads Estimation.addSource: this records a source field in the map, not a source
        // flag.
        sources.put(f, dist);
    }

    public boolean hasSource(Field f)
    {
        return sources.containsKey(f);
    }

    public void limitCardinality(long rows)
    {
        // Clamps only downward: with 50 rows a cardinality of 80 becomes 50, while 30 stays 30.
        if (cardinality > rows)
        {
            cardinality = rows;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        // Prints the raw effectiveCardinality, so an unset one appears as -1.000000 rather than
        // the fallback value.
        result.append(String.format("%f,%f,%b,%b,%b", cardinality, effectiveCardinality, uid, calculated, groupedAgg));

        if (!sources.isEmpty())
        {
            result.append("[");
            boolean first = true;
            // Names follow HashMap iteration order, so the listed order is not fixed between runs.
            for (Field f : sources.keySet())
            {
                if (!first)
                    result.append(",");
                result.append(f.getName());
                first = false;
            }
            result.append("]");
        }

        return result.toString();
    }
}
