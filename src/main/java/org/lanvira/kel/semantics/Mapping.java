/*
 * Holds an ordered list of ElementMapping entries for one mapping type. It turns them, optionally
 * merged with an EntityMapping's per-element overrides and prefix, into MappingPair lists.
 * getMappings does that merge and picks each pair's null value. Every other query calls it afresh
 * and reads the resulting pairs: the spec string, the source field list, mapped names, lookup-UID
 * keys, and the constant-transform check and population. Two static patterns first strip quoted
 * literals from an override filter and then pick out the identifiers left in it.
 */
package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.semantics.exp.Constant;

public class Mapping extends SemanticElement implements Iterable<ElementMapping>
{
    /**
     * Insertion order is kept and decides the order of pairs from getMappings, and so the order of
     * entries in the spec string.
     */
    ArrayList<ElementMapping> elementMappings = new ArrayList<ElementMapping>();
    /**
     * Passed to each ElementMapping.getMapping call when pairs are built.
     */
    String type;
    /**
     * The * allows names of any length, so a one-letter name such as x is matched too.
     */
    private static String ruleName = "[a-zA-Z_][a-zA-Z0-9_]*";
    private static Pattern patternName =
        Pattern.compile(ruleName);
    /**
     * Matches a single-quoted literal in which a backslash-escaped quote does not end the string,
     * for example the whole of 'O\'Neil'.
     */
    private static String ruleString = "'(\\\\'|[^'])*'";
    private static Pattern patternString =
        Pattern.compile(ruleString);


    public Mapping(String type, SourceLocation source)
    {
        super(source);
        this.type = type;
    }

    public void add(ElementMapping item)
    {
        elementMappings.add(item);
    }

    public int size()
    {
        return elementMappings.size();
    }

    public ElementMapping get(int index)
    {
        return elementMappings.get(index);
    }

    public void checkNulls()
    {
        for (ElementMapping e: elementMappings)
            e.checkNulls();
    }

    public List<ElementMapping.MappingPair> getMappings()
    {
        return getMappings(null);
    }

    /**
     * Overrides are indexed by element name, so a later override with the same name replaces an
     * earlier one. Pairs come out in base element order, one per base element.
     */
    public List<ElementMapping.MappingPair> getMappings(EntityMapping overrides)
    {
        ArrayList<ElementMapping.MappingPair> items = new ArrayList<ElementMapping.MappingPair>();
        String prefix = overrides == null ? null : overrides.getPrefix();
        Map<String, ElementMapping> lookups = new HashMap<String, ElementMapping>();
        if (overrides != null)
            for (int i = 0; i < overrides.size(); i++)
            {
                ElementMapping e = overrides.get(i);
                lookups.put(e.getName(), e);
            }
        for (int i = 0; i < elementMappings.size(); i++)
        {
            ElementMapping e = elementMappings.get(i);
            ElementMapping o = lookups.get(e.getName());
            ElementMapping.MappingPair map = null;
            // An override that carries its own mapping replaces the base one and is built without
            // the prefix. A base mapping gets the override prefix and counts as an override only
            // when that prefix is non-empty.
            if (o != null && o.hasMapping())
            {
                map = o.getMapping(this.type, null);
                map.isOverride = true;
            }
            else if (e != null)
            {
                map = e.getMapping(this.type, prefix);
                map.isOverride = prefix != null && !prefix.isEmpty();
            }
            // Null values are chosen in this order: the override's null, then the element's own
            // null, then a per-type default. Constant.defaultNull marks "not yet chosen" and is
            // compared by identity.
            map.nullValue = Constant.defaultNull;
            if (o != null && o.hasNull())
            {
                // A reference-typed element may only be overridden with a null equal to a zero
                // constant. Any other value is reported, and the override object itself is reset
                // to zero, so the change is visible to later calls that pass the same overrides.
                Constant zero = new Constant(0L, o.source);
                if (e != null && e.getType().isRef() && !o.nullValue.equals(zero))
                {
                    ErrorManager.errors.report(Errors.ENTITY_NULL_OVER, o.source);
                    o.nullValue = zero;
                }
                map.nullValue = o.nullValue;
            }
            else if (e != null && e.hasNull())
            {
                map.nullValue = e.nullValue;
            }

            // When nothing chose a null, the defaults are 0.0 for real and an empty string
            // constant for string and unk. uid and bool get no null value, so getMappingSpec
            // writes no null suffix for them. Every other code gets 0L.
            if (map.nullValue == Constant.defaultNull)
            {
                switch(e.getType().getEclType().getCode())
                {
                case real:
                    map.nullValue = new Constant(0.0, this.source);
                    break;
                case uid:
                    map.nullValue = null;
                    break;
                case bool:
                    map.nullValue = null;
                    break;
                case string:
                    map.nullValue = new Constant("",this.source);
                    break;
                case unk:
                    map.nullValue = new Constant("",this.source);
                    break;
                default:
                    map.nullValue = new Constant(0L, this.source);
                    break;
                }
            }
            if (map != null)
                items.add(map);
        }
        return items;
    }

    /**
     * Returns the referenced entity name of the first element whose name equals pname. With no
     * such element it reports INTERNAL_NO_REF and returns an empty string.
     */
    public String getEntityName(String pname)
    {
        for (ElementMapping em: elementMappings)
        {
            if (em.name.equals(pname))
                return em.type.getEclType().getRefName();
        }
        ErrorManager.errors.report(Errors.INTERNAL_NO_REF, this.source);
        return "";

    }

    public String getMappingSpec()
    {
        return getMappingSpec(null);
    }

    /**
     * Builds a comma-separated list of dest:source entries, with a :null suffix when a null value
     * is set. Constant pairs are skipped because populateMappingTransform supplies them. For a
     * lookup-UID pair the source side repeats the destination: literally when it is UID, and
     * through EclName.ident otherwise.
     */
    public String getMappingSpec(EntityMapping overrides)
    {
        List<ElementMapping.MappingPair> map = getMappings(overrides);
        StringBuilder result = new StringBuilder();
        for (ElementMapping.MappingPair p: map)
        {
            if (!p.isConstant)
            {
                if (result.length() != 0)
                    result.append(",");
                if (p.uid_list != null)
                {
                    if (p.destName.equals("UID"))
                        result.append(EclName.ident(p.destName) + ":" + p.destName);
                    else
                        result.append(EclName.ident(p.destName) + ":" + EclName.ident(p.destName));
                }
                else
                    result.append(EclName.ident(p.destName) + ":" + p.sourceName);
                if (p.nullValue != null)
                    result.append(":" + p.nullValue.toString(true));
            }
        }
        return result.toString();
    }

    /**
     * Linear search for the first pair whose destination equals keyField; returns null when none
     * does.
     */
    private ElementMapping.MappingPair findMapping(String keyField, List<ElementMapping.MappingPair> map)
    {
        for (ElementMapping.MappingPair m: map)
        {
            if (keyField.equals(m.destName))
                return m;
        }
        return null;
    }

    /**
     * Adds every source field name the mapping reads to the sorted, duplicate-free set, including
     * identifiers referenced by the override filter.
     */
    public void getFieldList(TreeSet<String> fields, EntityMapping overrides)
    {
        List<ElementMapping.MappingPair> map = getMappings(overrides);

        if (overrides != null && overrides.getFilter() != null)
        {
            //need to remove string replacements here, then do the name replacement
            Matcher matcherString = patternString.matcher(overrides.getFilter());
            // Removing literals first keeps words inside quotes from being taken as fields. For
            // example, name = 'O\'Neil' AND age > 3 becomes name =  AND age > 3, and the loop then
            // adds name, AND and age. Keywords match the name rule too, while 3 does not.
            String cleanedFilter = matcherString.replaceAll("");

            Matcher matcher = patternName.matcher(cleanedFilter);
            while (matcher.find())
            {
                String ident = cleanedFilter.substring(matcher.start(), matcher.end());
                fields.add(ident);
            }
        }

        for (ElementMapping.MappingPair p: map)
        {
            // A key of a lookup-UID pair that is not itself a mapped destination is read from the
            // prefixed source column: prefix src_ and key ssn give src_ssn. An override for that
            // key instead names its own source column, or drops the key if it is constant. Without
            // overrides such a key adds nothing.
            if (p.uid_list != null)
            {
                for (String q: p.uid_list)
                {
                    ElementMapping.MappingPair m = findMapping(q, map);
                    String x = null;
                    if (m == null)
                    {
                        if (overrides != null)
                        {
                            String pf = overrides.getPrefix() != null ?
                                    overrides.getPrefix() : "";
                            x = pf + q;
                            for (int i = 0; i < overrides.size(); i++)
                            {
                                ElementMapping e = overrides.get(i);
                                if (e.getName().equals(q))
                                {
                                    if (e.isConstantMapping())
                                        x = null;
                                    else
                                        x = e.getFromName();
                                }
                            }

                        }
                        if (x != null)
                            fields.add(x);
                    }
                    else
                    {
                        // When the key is itself a destination, the source name of the lookup-UID
                        // pair being expanded is added, provided that pair is not constant.
                        if (!p.isConstant)
                            fields.add(p.sourceName);
                    }
                }
            }
            else
            {
                if (!p.isConstant)
                {
                    fields.add(p.sourceName);
                }

            }
        }
    }
    
    /**
     * Returns the source column of the first non-constant pair with that destination. If no
     * non-constant pair has it, the name comes back unchanged.
     */
    public String getMappedName(String name, EntityMapping overrides)
    {
        List<ElementMapping.MappingPair> map = getMappings(overrides);
        for (ElementMapping.MappingPair p: map)
        {
            if (p.destName.equals(name))
            {
                if (! p.isConstant)
                    return p.sourceName;
            }
        }
        return name;
    }

    /**
     * Looks only at the base mappings and ignores any overrides.
     */
    public boolean isLookupUID()
    {
        List<ElementMapping.MappingPair> map = getMappings();
        for (ElementMapping.MappingPair p: map)
        {
            if (p.destName.equals("UID"))
            {
                if (p.uid_list != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * The override's lookup-UID key list wins over the base one. A size mismatch is reported but
     * the override list is still returned: base keys [a, b] and override keys [a, b, c] give an
     * error and [a, b, c].
     */
    public List<String> getLookupUID(EntityMapping overrides)
    {
        //get base lookup uid first
        ElementMapping.MappingPair base = null;
        for (ElementMapping.MappingPair p: getMappings())
        {
            if (p.destName.equals("UID"))
            {
                if (p.uid_list != null)
                {
                    base = p;
                    break;
                }
            }
        }

        //get lookup uid for field override
        ElementMapping.MappingPair over = null;
        if (overrides != null)
        {
            for (ElementMapping.MappingPair p: overrides.getMappings())
            {
                if (p.destName.equals("UID"))
                {
                    if (p.uid_list != null)
                    {
                        over = p;
                        break;
                    }
                }
            }
        }

        if (base != null && over != null)
        {
            if (base.uid_list.size() != over.uid_list.size())
                ErrorManager.errors.report(Errors.UID_SIZE_MISMATCH, over.source);
        }

        if (over != null)
            return over.uid_list;
        return base.uid_list;
    }

    /**
     * True exactly when some pair is constant, which is when populateMappingTransform has
     * something to add.
     */
    public boolean needsMappingTransform(EntityMapping overrides)
    {
        List<ElementMapping.MappingPair> map = getMappings(overrides);

        for (ElementMapping.MappingPair p: map)
        {
            if (p.isConstant)
                return true;
        }
        return false;
    }

    /**
     * Adds one SELF.<dest> assignment per constant pair, its value converted with toEcl against
     * the transform and cast to nullable. Non-constant pairs are left to the mapping spec string.
     */
    public void populateMappingTransform(EclCont transform, EntityMapping overrides)
    {
        List<ElementMapping.MappingPair> map = getMappings(overrides);
        for (ElementMapping.MappingPair p: map)
        {
            if (p.isConstant)
            {
                EclDef def = new EclDef("SELF." + EclName.ident(p.destName),
                            EclNull.castToNullable(p.sourceValue.toEcl(transform)));
                transform.Add(def);
            }
        }
    }


    @Override
    public String toString()
    {
        return "Mapping[type=" + type + ", elements=" + elementMappings.toString() + "]";
    }

    @Override
    public Iterator<ElementMapping> iterator()
    {
        return elementMappings.iterator();
    }

}
