package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;

/**
 * A named constant declared on an entity, reached as Entity.NAME. Its type is its value's. Each
 * reference to it is emitted as a copy of its value, defined in the container where it is used, so
 * no use depends on the container of another.
 */
public class EntityConstant extends SemanticElement implements Result
{
    private String name;
    private Exp value;
    private EntityDeclaration entity;
    private boolean resolved = false;
    private boolean resolving = false;
    /**
     * The copy of the value prepared for the reference being emitted.
     */
    private Exp prepared;

    public EntityConstant(EntityDeclaration entity, String name, Exp value, SourceLocation source)
    {
        super(source);
        this.entity = entity;
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public EntityDeclaration getEntity()
    {
        return entity;
    }

    public Exp getValue()
    {
        return value;
    }

    /**
     * Sets the checked value; the constant is resolved from then on.
     */
    public void setValue(Exp value)
    {
        this.value = value;
        this.resolved = true;
    }

    public boolean isResolved()
    {
        return resolved;
    }

    /**
     * A constant referred to before its entity resolved its constants is resolved on the spot and
     * must come out as a constant value (3081). Re-entry while it is being resolved, through a
     * constant that refers to itself, reports 3050 and makes the value an error.
     */
    @Override
    public void resolve(Scope symbols)
    {
        if (!resolving)
        {
            resolving = true;
            if (!resolved)
            {
                ArtifactManager.resolveConstant(entity, this, symbols);
                if (value != ErrorExp.exp && !value.isConstant())
                    ErrorManager.errors.report(Errors.EXP_IS_NOT_CONSTANT, getSource());
                resolved = true;
            }
            resolving = false;
        }
        else
        {
            ErrorManager.errors.report(Errors.CIRCULAR_REF, getSource(), getName());
            setValue(ErrorExp.exp);
        }
    }

    @Override
    public BaseType getType()
    {
        return value.getType();
    }

    @Override
    public void prepare(EclCont within)
    {
        prepared = value.clone();
        prepared.prepare(within);
    }

    @Override
    public String getLabelName(EclCont within)
    {
        return prepared.getLabelName(within);
    }

    @Override
    public void log(int indent)
    {
        log(String.format("EntityConstant[name=%s]", name), indent);
        if (value != null)
            value.log(indent + 1);
    }
}
