package org.lanvira.kel.semantics;

import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.types.BaseType;

/**
 * One element of a field mapping: the entity field it fills and where its value comes from - a
 * field of the source file (by default the field of the same name), a constant, or, for a UID
 * built from several source fields, the list of those fields. It can also carry the value that
 * stands for NULL in the source. Mapping overrides in a USE statement are element mappings too;
 * they have no type.
 */
public class ElementMapping extends SemanticElement
{
    String name;
    String fromName;
    List<String> composite;
    Constant value;
    Constant nullValue;

    /**
     * One pair of the mapping from a source file field (or constant) to an entity field.
     */
    public static class MappingPair
    {
        public String destName;
        public String sourceName;
        public boolean isConstant;
        public Constant sourceValue;
        public List<String> uid_list;
        public Constant nullValue;
        public boolean isOverride;
        public SourceLocation source;

        @Override
        public String toString()
        {
            return destName + ":" + (isConstant ? String.valueOf(sourceValue) : sourceName);
        }
    }

    /**
     * The UID built from the source fields uidParts.
     */
    public ElementMapping(List<String> uidParts, SourceLocation source)
    {
        this("UID", "UID", uidParts, source);
    }

    public ElementMapping(String type, String name, List<String> composite, SourceLocation source)
    {
        this(type, name, source);
        this.composite = composite;
    }

    public ElementMapping(String type, String name, String fromName, SourceLocation source)
    {
        this(type, name, source);
        this.fromName = fromName;
    }

    public ElementMapping(String type, String name, Constant value, SourceLocation source)
    {
        this(type, name, source);
        this.value = value;
    }

    private ElementMapping(String type, String name, SourceLocation source)
    {
        super(source);
        this.name = name;
        this.type = Element.typeFromName(type, false);
    }

    public void setNullValue(Constant nullValue)
    {
        this.nullValue = nullValue;
    }

    /**
     * A reference to an entity is null when it is 0, so its null value can be nothing else:
     * another value reports 3065 and is replaced by 0.
     */
    public void checkNulls()
    {
        if (nullValue != null && getType().isRef())
        {
            Constant zero = new Constant(0L, source);
            if (!nullValue.equals(zero))
            {
                ErrorManager.errors.report(Errors.ENTITY_NULL_OVER, source);
                nullValue = zero;
            }
        }
    }

    /**
     * False for an override that only gives a null value.
     */
    public boolean hasMapping()
    {
        return fromName != null || value != null || composite != null;
    }

    public boolean hasNull()
    {
        return nullValue != null;
    }

    public boolean isConstantMapping()
    {
        return value != null;
    }

    public String getFromName()
    {
        return fromName;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public BaseType getType()
    {
        return type;
    }

    /**
     * The pair for this element in a file of type fileType whose field names carry prefix: the
     * source field is the prefix plus the from-name, or plus the element's own name when none is
     * given.
     */
    public MappingPair getMapping(String fileType, String prefix)
    {
        MappingPair p = new MappingPair();
        p.destName = name;
        p.sourceName = (prefix != null ? prefix : "") + (fromName != null ? fromName : name);
        p.isConstant = value != null;
        p.sourceValue = value;
        p.uid_list = composite;
        p.nullValue = nullValue;
        p.isOverride = false;
        p.source = source;
        return p;
    }

    @Override
    public String toString()
    {
        return "ElementMapping[name=" + name + ", from=" + (value != null ? String.valueOf(value) : composite != null ? composite.toString() : fromName) + "]";
    }

    @Override
    public void log(int indent)
    {
        log(toString(), indent);
    }
}
