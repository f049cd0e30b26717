/*
 * Records which kinds of input (defaults or metadata, for the base size or for cardinality) fed an
 * estimate, as a flag set that subclasses merge when estimates combine.
 */
package org.lanvira.kel.estimator;

import java.util.EnumSet;

public class Estimation
{
    protected EnumSet<EstimateSourceFlag> sourceflags = EnumSet.noneOf(EstimateSourceFlag.class);

    public Estimation()
    {
    }

    /**
     * Stores the given set itself, not a copy, so later addSource calls also change the caller's
     * set.
     */
    public Estimation(EnumSet<EstimateSourceFlag> sourceflags)
    {
        this.sourceflags = sourceflags;
    }

    public EnumSet<EstimateSourceFlag> getSourceFlags()
    {
        return sourceflags;
    }

    public boolean hasSourceFlag(EstimateSourceFlag source)
    {
        return sourceflags.contains(source);
    }

    public void addSource(EstimateSourceFlag source)
    {
        sourceflags.add(source);
    }

    public void addSource(EnumSet<EstimateSourceFlag> sources)
    {
        sourceflags.addAll(sources);
    }
}
