/*
 * Keeps a fixed table of built-in properties, each pairing a KEL property name with a function
 * name and flags. find and exists scan the table in order using case-sensitive String.equals; find
 * returns the first matching entry or null, and exists reports whether any entry matches.
 */
package org.lanvira.kel.funcs;

/**
 * Holds all of the built-in property definitions. Can look up a definition by name.
 *
 */
public class Properties
{
	/**
	 * Four-argument entries default optParam to false; only Quartile, Percentile, Rank, RankDown,
	 * RankDense and RankDenseDown set it. Count and Null are the only entries with needsExp false,
	 * no entry sets needsParam, and Null maps to __ISNULL__.
	 */
	static final PropDef[] definitions = 
        {
			new PropDef("Ave",                  "AVE",                  true, false),
			new PropDef("AveNZ",              "AVENZ",              true, false),
			new PropDef("Count",                "COUNT",                false, false),
			new PropDef("Min",                  "MIN",                  true, false),
			new PropDef("Max",                  "MAX",                  true, false),
			new PropDef("Median",               "MEDIAN",               true, false),
			new PropDef("Range",                "RANGE",                true, false),
			new PropDef("IQR",                  "IQR",                  true, false),
			new PropDef("Quartile",             "QUARTILE",             true, false, true),
			new PropDef("Quintile",             "QUINTILE",             true, false),
			new PropDef("Decile",               "DECILE",               true, false),
			new PropDef("Percentile",           "PERCENTILE",           true, false, true),
			new PropDef("Permille",             "PERMILLE",             true, false),
			new PropDef("Rank",                 "RANK",                 true, false, true),
			new PropDef("RankDown",             "RANKDOWN",             true, false, true),
			new PropDef("RankModified",         "RANKMODIFIED",         true, false),
			new PropDef("RankModifiedDown",     "RANKMODIFIEDDOWN",     true, false),
			new PropDef("RankFractional",       "RANKFRACTIONAL",       true, false),
			new PropDef("RankFractionalDown",   "RANKFRACTIONALDOWN",   true, false),
			new PropDef("RankDense",            "RANKDENSE",            true, false, true),
			new PropDef("RankDenseDown",        "RANKDENSEDOWN",        true, false, true),
			new PropDef("StdDev",               "STDDEV",               true, false),
			new PropDef("Sum",                  "SUM",                  true, false),
			new PropDef("Variance",             "VARIANCE",             true, false),
			new PropDef("Null",                 "__ISNULL__",           false, false),
			new PropDef("Cardinality",          "CARDINALITY",          true, false),
			new PropDef("Mode",                 "MODE",                 true, false)
		};
	
	/**
	 * For example, find("Sum") returns the entry naming SUM, while find("sum") returns null
	 * because case must match.
	 */
	public static PropDef find(String name)
	{
		for(PropDef p : definitions)
			if(p.getName().equals(name))
				return p;
		return null;
	};
    
    /**
     * Runs the same scan as find and answers true exactly when find would return an entry.
     */
    public static boolean exists(String name)
    {
        for(PropDef p : definitions)
            if(p.getName().equals(name))
                return true;
        return false;
    };
	
}
