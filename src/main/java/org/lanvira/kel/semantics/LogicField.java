/*
 * Models a calculated field whose value is calc guarded by an optional predicate, either on the
 * owning entity itself or on a named submodel. The constructor stores a provisional expression
 * built only from predicate and calc, because the owner's UID is not consulted yet. resolve later
 * replaces that expression with the full one from buildCombined and then hands the field to
 * ArtifactManager.resolveLogicField. The resolved and resolving flags make resolve do its work
 * once and turn a nested call into a circular-reference error.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.BinaryOp;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;

public class LogicField extends CalculatedField
{
    private EntityDeclaration   ownerEntity;
    private String              submodelName;
    private SourceLocation      submodelNameLocation;
    private EntityModel         submodel;
    private Exp                 predicate;
    private Exp                 calc;
    private boolean             resolved       = false;
    private boolean             resolving      = false;

    /**
     * Instance fields can't be used before super returns, so the provisional value comes from the
     * static buildPreCombined. The submodel is only a name here; the EntityModel arrives later
     * through setSubmodel.
     */
    public LogicField(EntityDeclaration ownerEntity,
                      String submodel,
                      String name,
                      Exp predicate,
                      Exp calc,
                      SourceLocation source,
                      SourceLocation submodelNameLocation)
    {
        super(name, buildPreCombined(predicate, calc), null, source, true);
        this.ownerEntity = ownerEntity;
        this.submodelName = submodel;
        this.submodelNameLocation = submodelNameLocation;
        this.predicate = predicate;
        this.calc = calc;
    }

    /**
     * A field with no submodel name is single-valued, which makes buildCombined require a UID on
     * the owner entity.
     */
    @Override
    public boolean isSingleValued()
    {
        return submodelName == null;
    }

    public EntityModel getSubmodel()
    {
        return submodel;
    }

    public void setSubmodel(EntityModel submodel)
    {
        this.submodel = submodel;
    }

    public String getSubmodelName()
    {
        return submodelName;
    }

    public SourceLocation getSubmodelNameLocation()
    {
        return submodelNameLocation;
    }

    /**
     * Prefixes the submodel name when there is one, so submodel Orders and name Total give
     * Orders.Total; otherwise the result is just the field name.
     */
    public String getQualifiedName()
    {
        return submodelName == null ? getName() :
                                      submodelName + "." + getName();
    }

    /**
     * Falls back to the owner entity's model for fields with no submodel, and until setSubmodel
     * supplies one.
     */
    public EntityModel getModel()
    {
        return submodel == null ? ownerEntity.getModel() : submodel;
    }

    public Exp getCalc()
    {
        return calc;
    }

    /**
     * Static so the constructor can call it before the instance exists. With no predicate, calc is
     * used as is; otherwise calc is wrapped in an IF whose else value is Constant._null(null).
     */
    static private Exp buildPreCombined(Exp predicate, Exp calc)
    {
        if (predicate == null)
            return calc;
        return new Apply("IF", calc, Constant.t, calc, Constant._null(null));
    }

    private Exp buildCombined()
    {
        if (isSingleValued())
        {
            if (ownerEntity.hasUID())
            {
                if (predicate == null)
                    return calc;

                // The predicate is tested through EXISTS on a Filter over the owner entity, whose
                // condition ANDs an __EEQ__ comparison of the record's UID with the owner's UID
                // and the predicate. When the filter finds a record, calc is chosen, otherwise
                // Constant._null(null).
                Reference innerUID = new Reference("UID", EclName.Family.system, predicate.getSource());
                FieldSelect outerUID = new FieldSelect(ownerEntity.asReference(), "UID", predicate.getSource());
                Exp uidCond = new Apply("__EEQ__", predicate, innerUID, outerUID);
                Exp cond = new BinaryOp(uidCond, predicate, "AND", predicate.getSource());
                Filter filter = new Filter(ownerEntity.asReference(), cond, predicate.getSource());
                Exp exists = new Apply("EXISTS", predicate, filter);
                return new Apply("IF", calc, exists, calc, Constant._null(null));
            }
            else
            {
                // A single-valued field can't be tied back to its owner without a UID, so the
                // error is reported and ErrorExp.exp becomes the value.
                ErrorManager.errors.report(Errors.SINGLE_VAL_PROP_NO_UID, getSource());
                return ErrorExp.exp;
            }
        }
        // A multi-valued field simply applies the predicate directly as the IF condition.
        if (predicate == null)
            return calc;
        return new Apply("IF", calc, predicate, calc, Constant._null(null));
    }

    @Override
    public void resolve(Scope symbols)
    {
        // resolving stays set for the whole build, so a call that comes back here through
        // buildCombined or ArtifactManager.resolveLogicField takes the else branch. resolved keeps
        // a later, non-nested call from rebuilding the value.
        if (!resolving)
        {
            resolving = true;
            if (!resolved)
            {
                setValue(buildCombined());
                ArtifactManager.resolveLogicField(ownerEntity, this, symbols);
                resolved = true;
            }
            resolving = false;
        }
        else
        {
            // When the cycle passes through ArtifactManager.resolveLogicField, the outer call has
            // already stored its value. ErrorExp.exp therefore replaces it, and the outer call
            // still marks the field resolved.
            ErrorManager.errors.report(Errors.CIRCULAR_REF, getSource(), getName());
            setValue(ErrorExp.exp);
        }
    }

    public boolean isResolved()
    {
        return resolved;
    }

    @Override
    public void log(int indent)
    {
        String ownerName = getOwner() == null ? "<none>" : getOwner().getQualifiedName();
        log(String.format("LogicField[name=%s,type=%s,owner=%s%s]",
                                  name,
                                  type == null ? "(null)" : type.getName(),
                                  ownerName,
                                  submodelName != null ? ",submodel=" + submodelName : ""),
                     indent);
        // Above debug level 2, sub-expressions are also logged one level deeper: the raw calc and
        // predicate before resolution, and the combined value after it.
        if (debugLevel > 2)
        {
            if (!resolved)
            {
                calc.log(indent + 1);
                if (predicate != null)
                    predicate.log(indent + 1);
            }
            else
                getValue().log(indent + 1);
        }
    }
}
