package org.lanvira.kel.estimator;

/**
 * Indicates where an estimate was sourced from
 *
 * Sourcing result from multiple models is possible
 *
 */
public enum EstimateSourceFlag
{
    /**
     * BASE flags describe the row count, while CARDINALITY flags describe field cardinalities.
     */
    BASE_FROM_DEFAULTS,
    BASE_FROM_METADATA,
    CARDINALITY_FROM_DEFAULTS,
    CARDINALITY_FROM_METADATA
}
