package org.lanvira.kel.estimator;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.Utils;

/**
 * Estimated size of a query result: row count, per-field distributions and nested child sizes.
 * Missing field distributions are filled with defaults when first requested.
 */
public class QuerySize extends Estimation
{
    private double rows;
    private Map<Field, FieldDistribution> fields = new HashMap<Field, FieldDistribution>();
    private Map<Field, QuerySize> nested = new HashMap<Field, QuerySize>();

    public QuerySize()
    {
        super(EnumSet.of(EstimateSourceFlag.BASE_FROM_DEFAULTS));

        // With no set, no fields are pre-populated, and the row count starts at 0.
        init(0, null);
    }

    /**
     * Initialize a size estimation
     *
     * Field distributions will be set to their defaults.
     */
    public QuerySize(double rows, EstimateSourceFlag source, AbstractSet set)
    {
        super(EnumSet.of(source));

        init(rows, set);
    }

    public QuerySize(double rows, EnumSet<EstimateSourceFlag> sources, AbstractSet set)
    {
        super(sources);

        init(rows, set);
    }

    public QuerySize(QuerySize pattern)
    {
        // Field distributions are cloned, so the copy can be narrowed without changing the
        // pattern. Nested sizes are not copied.
        super(EnumSet.copyOf(pattern.sourceflags));

        this.rows = pattern.rows;

        for (Map.Entry<Field, FieldDistribution> entry : pattern.fields.entrySet())
        {
            this.fields.put(entry.getKey(), entry.getValue().clone());
        }
    }

    private void init(double rows, AbstractSet set)
    {
        this.rows = rows;

        if (set != null)
        {
            // Each default is computed from the row count just assigned, so rows must be set
            // before this loop.
            for (Field f : set.getFields())
            {
                this.fields.put(f, QuerySizeDefaults.defaultFieldDistribution(this, f));
            }
        }
    }

    /**
     * Clones the QuerySize
     * @return
     */
    @Override
    public QuerySize clone()
    {
        return new QuerySize(this);
    }

    /**
     * Gets the number of rows matching this QuerySize
     * @return
     */
    public double getRows()
    {
        return this.rows;
    }

    /**
     * Explicitly sets the number of rows matching this QuerySize
     * @param rows
     */
    public void setRows(double rows)
    {
        // at least 1 row
        if (rows > 0)
        {
            // Zero, negative and NaN inputs all fail this test and become 1.
            this.rows = rows;
        }
        else
        {
            this.rows = 1;
        }
    }

    /**
     * Sets an upper-limit on this QuerySize (limits row count and cardinality)
     * @param rows
     */
    public void applyRows(double rows)
    {
        setRows(rows);

        // Runs after setRows so the clamped count is used. For example, applyRows(0) leaves 1 row
        // and every cardinality at most 1.
        for (FieldDistribution dist : fields.values())
        {
            if (dist.getCardinality() > getRows())
                dist.setCardinality(getRows());
        }
    }

    /**
     * Sets the distribution of a field
     * @param f
     * @param dist
     */
    public void addFieldDistribution(Field f, FieldDistribution dist)
    {
        fields.put(f, dist);
    }

    /**
     * Gets the distribution of a field
     *
     * The distribution may be an estimated default distribution
     * @param f
     * @return
     */
    public FieldDistribution getFieldDistribution(Field f)
    {
        FieldDistribution dist = fields.get(f);

        if (dist == null)
        {
            dist = QuerySizeDefaults.defaultFieldDistribution(this, f);
            // The default is cached, so later calls return the same object and changes to it
            // persist.
            fields.put(f, dist);
        }

        return dist;
    }

    /**
     * Gets all known field distributions
     * @return
     */
    public Map<Field, FieldDistribution> getFieldDistributions()
    {
        return fields;
    }

    /**
     * Explicitly stores a QuerySize describing a nested attribute of this size
     * @param f
     * @param size
     */
    public void addNested(Field f, QuerySize size)
    {
        nested.put(f, size);
    }

    /**
     * Gets the QuerySize object describing a nested attribute
     *
     * If the nested size is not found, an estimate will be generated
     * @param f
     * @return
     */
    public QuerySize getNested(Field f)
    {
        QuerySize n = nested.get(f);
        if (n == null)
        {
            // Generated nested sizes are not stored, so each call returns a fresh estimate.
            return QuerySizeDefaults.defaultChildSize(this, f);
        }
        else
        {
            return n;
        }
    }

    public QuerySize applySelectivity(Selectivity s)
    {
        this.addSource(s.getSourceFlags());

        // Unlike setRows, this is not clamped to 1, so a selectivity of 0 gives 0 rows.
        this.rows *= s.getValue();

        for (Map.Entry<Field, FieldDistribution> e : fields.entrySet())
        {
            Field f = e.getKey();
            FieldDistribution dist = e.getValue();

            // Sets field cardinality to number of rows this query matches
            double eqAdj = s.getEquality(f.getName());
            // Only a positive equality value replaces the cardinality.
            if (eqAdj > 0)
            {
                dist.setCardinality(eqAdj);
            }

            // estimate that comparisons shrink cardinality by 1/2
            if (s.hasCompare(f.getName()))
            {
                // For example, 2000 becomes 1000.5. The +1 keeps a cardinality of 1 at 1.
                dist.setCardinality((dist.getCardinality()+1) / 2);
            }

            // Runs after both adjustments, so neither can leave more distinct values than rows.
            if (dist.getCardinality() > rows)
            {
                dist.setCardinality(rows);
            }
        }

        return this;
    }


    public QuerySize applyCrossJoin(Join j, QuerySize right)
    {
        // The default constructor seeds BASE_FROM_DEFAULTS, so the result always carries it in
        // addition to both inputs' flags.
        QuerySize ns = new QuerySize();
        ns.addSource(this.getSourceFlags());
        ns.addSource(right.getSourceFlags());

        // Cross product: for example, 1000 left rows and 50 right rows give 50000.
        ns.rows = this.rows * right.rows;

        // Left fields are read from this size and right fields from the other one. Fields with no
        // joined counterpart are dropped.
        ns.addJoinFieldDist(j, j.getLeft().getSetFromType().getFields(), true, this);
        ns.addJoinFieldDist(j, j.getRight().getSetFromType().getFields(), false, right);

        return ns;
    }

    /**
     * Calculates the row count and field distributions of a semi-join (joins, left only)
     * @param j
     * @return
     */
    public QuerySize applySemiJoin(Join j)
    {
        QuerySize ns = new QuerySize();

        ns.addSource(this.getSourceFlags());
        // A semi-join keeps the left row count unchanged.
        ns.rows = this.rows;

        ns.addJoinFieldDist(j, j.getLeft().getSetFromType().getFields(), true, this);

        return ns;
    }

    private void addJoinFieldDist(Join j, List<Field> fields, boolean left, QuerySize size)
    {
        for (Field f : fields)
        {
            Field jf = j.getJoinedField(left, f.getName());
            if (jf != null)
            {
                // The distribution is copied so later changes to the joined size leave the input
                // alone. getFieldDistribution may first cache a default in the input.
                FieldDistribution dist = new FieldDistribution(size.getFieldDistribution(f));

                addFieldDistribution(jf, dist);
            }
        }
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("QuerySize:rows=");
        sb.append(rows);

        // Sorted by field name so the output does not depend on HashMap order.
        for (Map.Entry<Field, FieldDistribution> e : Utils.sort(fields.entrySet(), compareEntries))
        {
            sb.append(",");
            sb.append(e.getKey().getName());
            sb.append("=");
            sb.append(e.getValue().toString());
        }

        return sb.toString();
    }

    private static Comparator<Map.Entry<Field, FieldDistribution>> compareEntries = new Comparator<Map.Entry<Field, FieldDistribution>>()
    {
        @Override
        public int compare(Map.Entry<Field, FieldDistribution> o1, Map.Entry<Field, FieldDistribution> o2)
        {
            return o1.getKey().getName().compareTo(o2.getKey().getName());
        }
    };

    public QuerySize updateFromProjection(Projection p)
    {
        // TODO populate the output querysize from the projection
        return null;
    }

}
