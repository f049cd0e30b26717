/*
 * Supplies fallback figures used when no metadata is available: row counts for entities,
 * sub-models and nested children, default per-field cardinality, fixed selectivity factors, and a
 * bound on projection sizes. QuerySize asks defaultFieldDistribution for any field it has no
 * distribution for, both in its constructors and in getFieldDistribution, and asks
 * defaultChildSize when a nested size was never stored. Every size built here carries
 * BASE_FROM_DEFAULTS.
 */
package org.lanvira.kel.estimator;

import java.util.EnumSet;

import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.EntityModel;
import org.lanvira.kel.semantics.Field;

public class QuerySizeDefaults
{
    // Rows per unique ID
    private static final long DEFAULT_UID_RATIO = 6;

    // Rows per unique non-ID field value
    private static final long DEFAULT_NONUID_RATIO = 10;

    // Basic field cardinality
    private static final long DEFAULT_FIELD_CARDINALITY = 2000;

    // Secondary field cardinality
    private static final long DEFAULT_SMALL_FIELD_CARDINALITY = 100;

    // Maximum number of "large" fields in a projection we'll assume are all low cardinality
    private static final int MAX_LARGE_PROJECT_FIELDS = 2;

    // Average child count for nested attributes
    private static final long DEFAULT_SUBMODEL_RATIO = 3;

    // Number of rows in top level entity
    private static final long DEFAULT_ENTITY_SIZE = 100 * 1000 * 1000;

    /**
     * Returned unchanged by the getters below.
     */
    private static final double DEFAULT_CALCULATION_SELECTIVITY = 0.25;
    private static final double DEFAULT_COMPARE_SELECTIVITY = 0.5;

    private static final double DEFAULT_JOIN_SELECTIVITY = 0.1;


    private static final double MIN_UID_PROJECTION_RATIO = 0.10;
    /**
     * Equals one sixth, about 0.1667.
     */
    private static final double MIN_NONUID_PROJECTION_RATIO = 0.6 / 3.6;

    public static FieldDistribution defaultFieldDistribution(QuerySize qs, Field f)
    {
        // References are handled like unique IDs.
        boolean uidField = (f.isUID() || f.isRef());
        boolean isSingleValued = f.getOwner().isSingleValued();

        // For 600 rows: a UID in a single-valued owner gets 600, a UID in a multi-valued owner
        // gets 600 / 6 = 100, and any other field gets 2000.
        double defaultSize = (uidField && isSingleValued ? qs.getRows() :
                              (uidField ? qs.getRows() / DEFAULT_UID_RATIO :
                               DEFAULT_FIELD_CARDINALITY));

        FieldDistribution dist = new FieldDistribution(defaultSize, uidField);

        // Cardinality never exceeds rows, so a non-ID field over 1200 rows gets 1200 rather than
        // 2000.
        if (dist.getCardinality() > qs.getRows())
            dist.setCardinality(qs.getRows());

        return dist;
    }

    public static QuerySize defaultSubModelSize(EntityModel model)
    {
        // Gives 100,000,000 * 3 = 300,000,000 rows, and default distributions for every field of
        // the model's set.
        return new QuerySize(DEFAULT_ENTITY_SIZE * DEFAULT_SUBMODEL_RATIO,
                             EstimateSourceFlag.BASE_FROM_DEFAULTS, model.getSetFromType());
    }

    public static QuerySize defaultEntitySize(EntityDeclaration entity)
    {
        if (entity.getModel().isSingleValued())
        {
            // Long division, so this yields 16,666,666 rows.
            return new QuerySize(DEFAULT_ENTITY_SIZE / 6,
                                 EstimateSourceFlag.BASE_FROM_DEFAULTS, entity.getSetFromType());
        }
        else
        {
            return new QuerySize(DEFAULT_ENTITY_SIZE,
                                 EstimateSourceFlag.BASE_FROM_DEFAULTS, entity.getSetFromType());
        }
    }

    public static double defaultCalculationSelectivity()
    {
        return DEFAULT_CALCULATION_SELECTIVITY;
    }

    public static QuerySize defaultChildSize(QuerySize qs, Field f)
    {
        // EnumSet.clone gives a copy, so adding the default flag leaves the parent's flags as they
        // were.
        EnumSet<EstimateSourceFlag> sources = qs.getSourceFlags().clone();
        sources.add(EstimateSourceFlag.BASE_FROM_DEFAULTS);

        // Each nested row is assumed to have three children: 1000 parent rows give 3000 child
        // rows.
        return new QuerySize(qs.getRows() * DEFAULT_SUBMODEL_RATIO,
                             sources,
                             f.getSetFromType());
    }

    public static double defaultCompareSelectivity()
    {
        return DEFAULT_COMPARE_SELECTIVITY;
    }
    
    
    /**
     * TODO: Set selectivity factors for join types, but don't let 'exists' selectivity go beyond: rows / MIN_COMPLEX_JOIN_SELECTIVITY
     * @return
     */
    public static double defaultComplexJoinSelectivity()
    {
        return DEFAULT_JOIN_SELECTIVITY;
    }

    public static int maxProjectFieldsWithDefaults()
    {
        return MAX_LARGE_PROJECT_FIELDS;
    }

    public static FieldDistribution adjustedFieldDistributionDefaultForProjection()
    {
        // A fixed distribution of 100 distinct values, not a unique ID.
        return new FieldDistribution(100, false);
    }

    public static double maxProjectionSize(QuerySize base, double removedRatio, boolean hasUidField)
    {
        double minSize = base.getRows() * (hasUidField ? MIN_UID_PROJECTION_RATIO : MIN_NONUID_PROJECTION_RATIO);
        // The result moves from minSize toward the full row count as removedRatio goes from 0 to
        // 1. For 1000 rows and ratio 0.5: with a UID field, 100 + 900 * 0.5 = 550; without, 166.67
        // + 833.33 * 0.5 = 583.33.
        double rows = minSize + (base.getRows() - minSize) * removedRatio;
        // Rounds up to a whole row, so 583.33 becomes 584, and returns it as a double.
        return Math.round(Math.ceil(rows));
    }
}
