package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.RefType;
import org.lanvira.kel.types.ValueType;

/**
 * A named, typed element declared in KEL: the superclass of fields, parameters and templates. A
 * type given by name is a built-in value type, or else a reference to the entity of that name,
 * left unresolved until resolve finds the entity and turns it into a RefType.
 */
public class Element extends SemanticElement
{
    protected String name;
    /**
     * The entity this element's type refers to, set once the reference is resolved.
     */
    protected EntityDeclaration entity;


    public Element(String name, BaseType type, SourceLocation source)
    {
        super(source);
        this.name = name;
        this.type = type;
    }


    public Element(String name, String typeName, boolean nullable, SourceLocation source)
    {
        this(name, typeFromName(typeName, nullable), source);
    }


    /**
     * STRING, INTEGER, REAL, BOOLEAN, DATE and UID name the value types; no name gives the unknown
     * type. Any other name is taken as an entity, and the type is an unresolved reference to it.
     */
    public static BaseType typeFromName(String typeName, boolean nullable)
    {
        EclTyp t;
        if (typeName == null || typeName.isEmpty())
            t = EclTyp.unk;
        else if (typeName.equals("STRING"))
            t = EclTyp.string;
        else if (typeName.equals("INTEGER"))
            t = EclTyp.integer;
        else if (typeName.equals("REAL"))
            t = EclTyp.real;
        else if (typeName.equals("BOOLEAN"))
            t = EclTyp.bool;
        else if (typeName.equals("DATE"))
            t = EclTyp.kdate;
        else if (typeName.equals("UID"))
            t = EclTyp.uid;
        else
            return new UnresolvedEntityRef(typeName);
        return new ValueType(t.asNullable(nullable));
    }


    /**
     * A type named by an entity, before resolve has found the entity.
     */
    private static class UnresolvedEntityRef extends ValueType
    {
        UnresolvedEntityRef(String entityName)
        {
            super(new EclTyp(entityName, true));
        }
    }


    @Override
    public String getName()
    {
        return name;
    }


    public boolean isUID()
    {
        return "UID".equals(name);
    }


    public EclTyp getEclType()
    {
        return getType().getEclType();
    }


    public EntityDeclaration getRefEntity()
    {
        return getType().getRefEntity();
    }


    @Override
    public void resolve(Scope symbols)
    {
        resolveEntityRef(symbols);
    }


    /**
     * An unresolved reference is looked up by the entity name it carries. A name that is not an
     * entity reports 3023 and the element becomes unknown-typed.
     */
    protected void resolveEntityRef(Scope symbols)
    {
        if (type instanceof UnresolvedEntityRef)
        {
            String refName = type.getEclType().getRefName();
            SemanticElement def = symbols.lookupBinding(refName);
            if (def instanceof EntityDeclaration)
            {
                entity = (EntityDeclaration)def;
                type = new RefType(entity);
            }
            else
            {
                ErrorManager.errors.report(Errors.ENTITY_OR_TYPE_REQ, source, refName);
                type = ValueType.unk;
            }
        }
    }


    @Override
    public void log(int indent)
    {
        log(String.format("Element[name=%s,type=%s]", name, type == null ? "(null)" : type.getLogName()), indent);
    }
}
