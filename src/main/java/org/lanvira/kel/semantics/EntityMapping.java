package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.SourceLocation;

/**
 * What a USE statement says about one entity it produces: the entity, the prefix of the file's
 * field names, a filter on the file's records (raw ECL text) and the element mappings that
 * override the entity's own mappings for this file.
 */
public class EntityMapping extends SemanticElement
{
    private String useType;
    private String entityName;
    private String prefix;
    private String filter;
    private ArrayList<ElementMapping> elementMappings = new ArrayList<ElementMapping>();

    public EntityMapping(String useType, String entityName, SourceLocation source)
    {
        super(source);
        this.useType = useType;
        this.entityName = entityName;
    }

    public String getUseType()
    {
        return useType;
    }

    public String getEntityName()
    {
        return entityName;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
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

    /**
     * The pairs of the overrides that give a mapping of their own; override pairs take no prefix.
     */
    public List<ElementMapping.MappingPair> getMappings()
    {
        List<ElementMapping.MappingPair> pairs = new ArrayList<ElementMapping.MappingPair>();
        for (ElementMapping e : elementMappings)
        {
            if (e.hasMapping())
            {
                ElementMapping.MappingPair p = e.getMapping(useType, null);
                p.isOverride = true;
                pairs.add(p);
            }
        }
        return pairs;
    }

    @Override
    public String toString()
    {
        return "EntityMapping[type=" + useType + ", entity=" + entityName + ", elements=" + elementMappings.toString() + "]";
    }
}
