/*
 * Named, typed member of a set, whose owner is held through a SetRef, with base behaviour that
 * subclasses override: a plain field is not calculated, is its own source and entity field, and
 * has no computable value. It builds ECL field declarations, merges its type with another field's
 * type, and bases equality on owner and name. getParentField, getOwningEntity and getRootOwner
 * call getOwner without a null check, so setOwner must have given the field an owner before they
 * are used.
 */
package org.lanvira.kel.semantics;

import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclField;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;

public class Field extends Element
{
    /**
     * Stored as the SetRef returned by SetRef.updateRef; getOwner unwraps it, and null means no
     * owner.
     */
    private SetRef owner;
    private boolean anonymous = false;

    List<String> uid_list;


    public Field(String pname, BaseType ptype, boolean anon, SourceLocation psource)
    {
        super(pname, ptype, psource);
        anonymous = anon;
    }


    public Field(String pname, BaseType ptype, SourceLocation psource)
    {
        this(pname, ptype, false, psource);
    }


    @Override
    public String getName()
    {
        return name;
    }


    public String getCasedName()
    {
        return EclName.cased(name);
    }


    public String getEclName()
    {
        return EclName.ident(name);
    }

    public void setUIDList(List<String> puid_list) {
        uid_list = puid_list;
    }



    public AbstractSet getOwner()
    {
        if (owner == null)
            return null;
        else
            return owner.get();
    }


    public void setOwner(AbstractSet owner)
    {
        if (owner == null)
            this.owner = null;
        else
            this.owner = SetRef.updateRef(owner);
    }


    public Field getParentField()
    {
        // Asks the owner's parent set, through getParentOf, for the field tied to this one; null
        // when the owner has no parent.
        if (getOwner().getParent() != null)
            return getOwner().getParent().getParentOf(this);
        else
            return null;
    }


    public boolean isAnonymous()
    {
        return anonymous;
    }


    public void setAnonymous(boolean b)
    {
        anonymous = b;
    }


    public boolean isRef()
    {
        return type.isRef();
    }


    public String getLinkingName()
    {
        // Only UID fields have a linking name, and it is the owning set's name.
        return isUID()  ?  getOwner().getName()  :  null;
    }


    public boolean isSingleValued()
    {
        AbstractSet s = getOwner();
        // False when there is no owner; true only if the owner is an entity with a UID field.
        return s != null  &&  s.isEntity()  &&  s.hasUIDField();
    }


    @Override
    public BaseType getType(boolean allowDualRole, boolean useMainRole)
    {
        BaseType t = getType();
        // With dual role allowed, a direct-set type is replaced by the type its set computes,
        // keeping this type's nullability; error types are returned unchanged and useMainRole is
        // not consulted.
        if (allowDualRole && t.isDirectSet() && !t.isError())
        {
            AbstractSet s = t.getSet();
            return s.calcType(t.isNullable(), true);
        }
        return t;
    }


    public Field getSourceField(boolean follow, boolean nullCastsOK)
    {
        return this;
    }


    public Field getSourceField(boolean follow)
    {
        return getSourceField(follow, true);
    }


    public Field getSourceField()
    {
        return getSourceField(true, true);
    }


    /**
     * An unknown type here is replaced by the other field's type; two different known types report
     * an error and keep this field's type.
     */
    public void merge(Field other)
    {
        if (!type.isUnk() &&
            !other.type.isUnk() &&
            !type.equals(other.type))
        {
            ErrorManager.errors.report(Errors.INCOMPATIBLE_FIELD_TYPES, other.source, other.type.getName(), type.getName());
        }

        if (type.isUnk())
            type = other.type;
    }


    public EclField createField(EclCont within,
                                boolean nullOverride,
                                boolean nullable,
                                String prefix,
                                EclName.Family pfamily)
    {
        // Fields in the system family use the cased name in place of this one.
        String tname = EclName.ident(name);

        // System-family fields use the cased name
        if(pfamily == EclName.Family.system )
          tname = getCasedName();

        // Nullability follows the type unless nullOverride is set, in which case the nullable
        // argument decides; && binds tighter than ||, so exactly one of the two tests applies.
        if ( !nullOverride  &&  getType().isNullable()  ||
             nullOverride  &&  nullable )
        {
            // Nullable fields pass null as the last argument, while non-nullable ones pass the ECL
            // type's GetNull value.
            return new EclField(getType().getEclType(within).asNullable(true), prefix + tname, EclName.Family.system, null);
        }
        else
            return new EclField(getType().getEclType(within).asNullable(false), prefix + tname, EclName.Family.system, getType().getEclType(within).GetNull());
    }


    public EclField createField(EclCont within)
    {
        // User family, no prefix, and nullability taken from the type.
        return createField(within, false, false, "", EclName.Family.user);
    }


    public EclExp getFieldValue(EclCont module, EclCont parent)
    {
        // A plain field has no calculation, so only calculated subclasses can produce a value;
        // calling this on a plain field always throws.
        throw new RuntimeException(String.format("Attempt to get field value for non-calculated field %s", name));
    }


    public String getExpLabel()
    {
        return name;
    }


    public EntityDeclaration getOwningEntity()
    {
        // 是否原子集合，如果是，
        // 且集合的field属于entity
        if (!getOwner().isDerived()  &&  getOwner() instanceof EntityModel)
            return ((EntityModel)getOwner()).getEntity();
        else
            return null;
    }


    public AbstractSet getRootOwner()
    {
        return getOwner().getRoot();
    }


    public boolean isCalculated()
    {
        return false;
    }


    public Exp getCalculatedValue()
    {
        return null;
    }


    public boolean isSimpleCalc(Exp base)
    {
        return true;
    }


    public boolean isDirectDerivation(Exp base, boolean nullCastsOk, boolean nameChangeOk)
    {
        return false;
    }


    public boolean isLogicField()
    {
        // A plain field is never a logic field here, since isCalculated returns false; subclasses
        // need both a calculation and an owning entity.
        return isCalculated()  &&  getOwningEntity() != null;
    }


    public Field getEntityField()
    {
        return this;
    }


    // Calculate hashcode based on field name and owner set
    @Override
    public int hashCode()
    {
        // Matches equals, because fields that are equal by owner and name hash alike; a missing
        // owner contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((owner == null) ? 0 : owner.hashCode());
        result = prime * result + name.hashCode();
        return result;
    }


    // Equal if name and owner are the same
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)    // same object
            return true;

        if (obj == null)    // not *this*, and nothing to compare
            return false;

        if (!(obj instanceof Field)) //wrong class
            return false;

        // An ownerless field only equals itself, through the identity check above; an owned field
        // also equals another when its SetRef.equals accepts the other's owner and the names
        // match.
        Field other = (Field)obj;

        // Distinct fields without owners are never equal
        if (owner == null  &&  other.owner == null)
            return false;

        // Test name and owner
        if (owner != null  &&
            owner.equals(other.owner)) // both in same set, and
            if (name.equals(other.name)) // both have same field name
                return true;

        return false;
    }


    @Override
    public void log(int indent)
    {
        String ownerName = (owner == null)  ?  "<none>"  :  getOwner().getQualifiedName();
        log(String.format("Field[name=%s,type=%s,owner=%s]", name, type.getLogName(), ownerName), indent);
    }

}
