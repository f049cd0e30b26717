/*
 * Checks each expression's type against the context type its parent expects, reports mismatches,
 * and rewrites some nodes on the way back up. On the way down, checkType reports an error unless
 * the type is compatible, implicitly castable, a set in a boolean context, or nullably castable.
 * After a node's children are visited, visit(Exp) resolves dual-role types and wraps sets in
 * boolean contexts in EXISTS. Projections are checked only after their children, and null
 * constants are retyped to their context. References with an unresolved placeholder type infer it
 * from their context. check creates a fresh listener and lets ExpVisitor walk the tree.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.semantics.ErrorExp;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.PlaceholderType;

public class CheckTypes extends ExpListener
{
    /**
     * Compatible means the context accepts the type as it stands; isImplicit and isNullable ask
     * whether a cast would make it fit.
     */
    private boolean isCompatible(Exp e)
    {
        return e.getContext().isCompatible(e.getType());
    }

    private boolean isImplicit(Exp e)
    {
        return e.getContext().hasImplicitCast(e.getType());
    }

    private boolean isNullable(Exp e)
    {
        return e.getContext().hasNullableCast(e.getType());
    }

    /**
     * A set-typed expression in a boolean context is not an error: visit(Exp) wraps it in EXISTS,
     * so checkType lets it pass.
     */
    private boolean isImplicitExists(Exp e)
    {
        return e.getContext().isBoolean() && e.getType().isSetType();
    }

    private boolean isAutoMatchRef(Exp e)
    {
        if (e.getCode() == Exp.Codes.REFERENCE)
        {
            Reference r = (Reference)e;
            return r.isAutoMatching();
        }

        return false;
    }

    /**
     * Matches a two-argument Apply whose left argument is an auto-matching reference.
     */
    private boolean isAutoMatchCond(Exp e)
    {
        return e.getCode() == Exp.Codes.APPLY && e.getChildren().size() == 2 && (isAutoMatchRef (e.getLeft()));
    }

    /**
     * Looks first at e itself, then at the left child of e's parent, so a mismatch in such an
     * Apply is blamed on the auto-matching reference.
     */
    private Reference findAutoMatch(Exp e)
    {
        if (isAutoMatchCond (e))
            return (Reference)e.getLeft();

        Exp op = e.getParent();
        if (op != null)
        {
            Exp left = op.getLeft();
            if (left != null)
            {
                if (isAutoMatchCond (left))
                    return (Reference)left.getLeft();
            }
        }

        return null;
    }

    private void reportTypeMismatch(Exp e)
    {
        // An expression that already has the error type gets no second message.
        if (!e.getType().isError())
        {
            Reference automatch = findAutoMatch (e);
            if (automatch != null)
                ErrorManager.errors.report(Errors.BAD_AUTOMATCH_USE, automatch.getSource(), automatch.getAutoMatchName());
            else
            {
                // A set type given to a direct-set context that names a set gets the signature
                // error rather than the generic mismatch.
                if (e.getContext().isDirectSet() && e.getType().isSetType() && e.getContext().getSet() != null)
                    ErrorManager.errors.report(Errors.BAD_SIG, e.getSource(), e.getContext().getMsgName(), e.getType().getMsgName());
                else
                    ErrorManager.errors.report(Errors.TYPE_MISMATCH, e.getSource(), e.getContext().getMsgName(), e.getType().getMsgName());
            }
        }
    }

    private void reportNullMismatch(Exp e)
    {
        if (!e.getType().isError())
            ErrorManager.errors.report(Errors.NULLABLE_NOT_ALLOWED, e.getSource(), e.getContext().getMsgName(), e.getType().getMsgName());
    }

    private void checkType(Exp e)
    {
        if (!isCompatible(e))
        {
            if (!isImplicit(e) & !isImplicitExists(e))
            {
                if (!isNullable(e))
                {
                    // When only nullability stands in the way, the non-nullable form of the type
                    // casts implicitly and the nullable-specific error is given. An example is a
                    // nullable integer where a non-nullable integer is expected. Otherwise the
                    // types differ anyway and the general mismatch is reported.
                    if (e.isNullable() && !e.getContext().isNullable())
                    {
                        if (e.getContext().hasImplicitCast(e.getType().asNullable(BaseType.NullFlavor.NOTNULLABLE)))
                            reportNullMismatch(e);
                        else
                            reportTypeMismatch(e);
                    }
                    else
                        reportTypeMismatch(e);
                }
            }
        }
    }

    @Override
    protected Exp visit(Exp e, Stage stage)
    {
        // Checking runs on the way down; the after stage reaches visit(Exp) through the base
        // class.
        if (stage == Stage.before)
            checkType(e);

        return super.visit(e, stage);
    }

    @Override
    protected Exp visit(Exp e)
    {
        // A dual-role type is resolved to one role, chosen by whether the context wants a value.
        // An Apply is rebound instead and then still goes through the EXISTS step below.
        if (e.getType().isDualRole())
        {
            if (e.getCode() == Exp.Codes.REFERENCE && ((Reference)e).isTemplateRef())
            {
                if (e.getContext().isValueType())
                    return e.asMainRole();
                else
                    return e.asSecondaryRole();
            }
            else if (e.getCode() == Exp.Codes.REFERENCE || e.getCode() == Exp.Codes.FIELDSELECT)
            {
                // In a value context the main role is given its own type as context, so it checks
                // cleanly. It is then wrapped in a FieldSelect on the field named after its
                // set-from type, and that new node takes the original context.
                if (e.getContext().isValueType())
                {
                    Exp base = e.asMainRole();
                    base.setContext(base.getType());
                    FieldSelect fs = FieldSelect.createAndBind(base, e.getSetFromType().getName(), e.getSource());
                    fs.setContext(e.getContext());
                    return fs;
                }
                else
                {
                    Exp mainRole = e.asMainRole();
                    mainRole.setContext(e.getContext());
                    return mainRole;
                }
            }
            else if (e.getCode() == Exp.Codes.APPLY)
                e = ((Apply)e).rebind();
            else
            {
                Exp mainRole = e.asMainRole();
                mainRole.setContext(e.getContext());
                return mainRole;
            }
        }

        // A set in a boolean context becomes EXISTS(e), and e's context is reset to its own type
        // because e is now the EXISTS argument.
        if (!isCompatible(e))
        {
            if (isImplicitExists(e))
            {
                Apply exists = Binder.bind("EXISTS", false, e, e);
                e.setContext(e.getType());
                return exists;
            }
        }

        return super.visit(e);
    }

    @Override
    protected Exp visit(Projection p, Stage stage)
    {
        // Projections skip the before-stage check; they are checked in the after stage, once their
        // children are done.
        if (stage == Stage.before)
        {
            return p;
        }
        else if (stage == Stage.after)
        {
            checkType(p);
            return p;
        }
        else
            return super.visit(p, stage);
    }

    @Override
    protected Exp visit(Apply a, Stage stage)
    {
        // Parameter counts are checked first; super.visit then reaches the generic check through
        // visit(Exp, Stage).
        if (stage == Stage.before)
            a.checkParameterCounts();

        return super.visit(a, stage);
    }

    @Override
    protected Exp visit(Reference r, Stage stage)
    {
        if (stage == Stage.before)
        {
            // A placeholder type not yet resolved takes its type from the reference's context. If
            // that fails, the error is reported at the definition and the reference becomes
            // ErrorExp.exp.
            if (r.getType() instanceof PlaceholderType)
            {
                PlaceholderType t = (PlaceholderType)r.getType();
                if (!t.isUpdated())
                    if (!t.updateType(r.getContext()))
                    {
                        ErrorManager.errors.report(Errors.INFERRED_TYPE_NOT_VALUE, r.getDef().getSource(), r.getContext().getName(), r.getId());
                        return ErrorExp.exp;
                    }
            }
        }

        return super.visit(r, stage);
    }

    @Override
    protected Exp visit(Constant c, Stage stage)
    {
        if (stage == Stage.before)
        {
            // Null constants skip the before-stage check. In the after stage, a null whose type
            // differs from its context is replaced by a null of the context type.
            if (c.isNull())
                return c;
        }
        else if (stage == Stage.after)
        {
            if (c.isNull() && !c.getType().equals(c.getContext()))
            {
                //Apply implicit cast to null
                return Constant._null(c.getContext());
            }
        }

        return super.visit(c, stage);
    }

    public static Exp check(Exp e)
    {
        // ExpVisitor drives the traversal and returns the resulting root.
        CheckTypes listener = new CheckTypes();
        return ExpVisitor.visit(e, listener);
    }
}
