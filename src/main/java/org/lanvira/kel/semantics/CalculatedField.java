package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.types.BaseType;

/**
 * A field of a set whose value is computed by an expression. Without a given type, the field takes
 * the type of its value.
 */
public class CalculatedField extends Field
{
    private Exp value;
    private boolean typeGiven;

    public CalculatedField(String name, Exp value, AbstractSet owner, SourceLocation source)
    {
        this(name, value, null, owner, source, false);
    }

    public CalculatedField(String name, Exp value, BaseType type, AbstractSet owner, SourceLocation source, boolean anonymous)
    {
        super(name, type, anonymous, source);
        this.value = value;
        this.typeGiven = (type != null);
        if (owner != null)
            setOwner(owner);
    }

    public CalculatedField(String name, Exp value, BaseType type, SourceLocation source, boolean anonymous)
    {
        this(name, value, type, null, source, anonymous);
    }

    public Exp getValue()
    {
        return value;
    }

    public void setValue(Exp value)
    {
        this.value = value;
        // A type that came from the old value is worked out again from the new one.
        if (!typeGiven)
            type = null;
    }

    @Override
    public BaseType calcType()
    {
        return value != null ? value.getType() : null;
    }

    @Override
    public boolean isCalculated()
    {
        return true;
    }

    @Override
    public Exp getCalculatedValue()
    {
        return value;
    }

    @Override
    public EclExp getFieldValue(EclCont module, EclCont parent)
    {
        return value.toEcl(parent);
    }

    /**
     * A simple calculation is a plain value that needs no definitions of its own, so it can be
     * written inline in a transform: no set operations, alphas or quantifiers.
     */
    @Override
    public boolean isSimpleCalc(Exp base)
    {
        if (value.getType().isSetType() || value.containsFunctionOnSet())
            return false;
        ExpSearcher searcher = new ExpSearcher()
        {
            @Override
            protected int visit(Alpha a)
            {
                return 1;
            }

            @Override
            protected int visit(Quantifier q)
            {
                return 1;
            }
        };
        return searcher.search(value) == null;
    }

    /**
     * True when the value just copies a field of base, under the same name unless nameChangeOk.
     */
    @Override
    public boolean isDirectDerivation(Exp base, boolean nullCastsOk, boolean nameChangeOk)
    {
        Exp e = nullCastsOk ? value.stripNullCasts() : value;
        if (e.getCode() != Exp.Codes.FIELDSELECT)
            return false;
        FieldSelect fs = (FieldSelect)e;
        if (!fs.getSet().equals(base))
            return false;
        return nameChangeOk || fs.getFieldName().equals(getName());
    }

    /**
     * The field the value selects, when the value is a plain field select or field reference
     * (seen through null casts when nullCastsOK); null when the value computes something else.
     */
    @Override
    public Field getSourceField(boolean follow, boolean nullCastsOK)
    {
        Exp e = nullCastsOK ? value.stripNullCasts() : value;
        Field source = null;
        if (e.getCode() == Exp.Codes.FIELDSELECT)
            source = ((FieldSelect)e).getBinding();
        else if (e.getCode() == Exp.Codes.REFERENCE && ((Reference)e).getDef() instanceof Field)
            source = (Field)((Reference)e).getDef();
        if (source == null || source == this || source == ErrorSet.errorField)
            return null;
        if (follow)
        {
            Field root = source.getSourceField(true, nullCastsOK);
            return root != null ? root : source;
        }
        return source;
    }

    @Override
    public Field getEntityField()
    {
        // A calculation that belongs to an entity is its own entity field. Others lead back to one
        // only through the field they copy.
        if (getOwner() != null && getOwningEntity() != null)
            return this;
        Field source = getSourceField(true, true);
        return source != null ? source.getEntityField() : null;
    }

    @Override
    public void log(int indent)
    {
        super.log(indent);
        if (debugLevel > 2 && value != null)
            value.log(indent + 1);
    }
}
