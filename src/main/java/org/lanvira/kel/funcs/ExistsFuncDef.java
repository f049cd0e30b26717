/*
 * Turns a one-argument EXISTS call into EXISTS over a Filter. rewriteAsMacro searches the argument
 * for references to a Field whose type is a direct set, and it needs exactly one distinct such
 * Field; with none, or with two different ones, it reports an error and yields ErrorExp.exp. The
 * matching reference, cloned in its main role, becomes the filter's source. fixupCond then
 * rewrites the argument so references into that set point at the set's own fields, and Binder
 * binds EXISTS to the filter. Calls with any other child count come back unchanged.
 */
package org.lanvira.kel.funcs;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.ErrorExp;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.ExpVisitor;
import org.lanvira.kel.types.BaseType;

public class ExistsFuncDef extends StdFuncDef
{
    public ExistsFuncDef(StdFuncDef proto)
    {
        super(proto);
    }

    public ExistsFuncDef(String name, boolean op, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass,
            BaseType... paramTypes)
    {
        super(name, op, resultType, eclName, eclClass, paramTypes);
    }

    @Override
    public Exp rewriteAsMacro(Apply a)
    {
        // Rewrite as alias.Exists(filter)
        if(a.getChildren().size() == 1)
        {
            // One-element arrays let the anonymous searcher record the first direct-set Field and
            // the Reference that named it, because locals used inside an inner class must be
            // effectively final.
            final Field submodel[] = new Field[1];
            final Exp source[] = new Exp[1];
            
            ExpSearcher searcher = new ExpSearcher()
            {
                @Override
                protected int visit(Reference r)
                {
                    SemanticElement binding = r.getDef();
                    if(binding instanceof Field)
                    {
                        Field f = (Field)binding;
                        if(f.getType().isDirectSet() )
                        {
                            // The first direct-set Field found is kept, and later references to
                            // that same Field object pass; a different Field returns 1, and the
                            // expression the search then yields is reported below as the conflict.
                            if(submodel[0] == null)
                            {
                                submodel[0] = f;
                                source[0] = r;
                            }
                            else if(submodel[0] != f)
                                return 1;
                        }
                    }
                    return super.visit(r);
                }
            };
            
            Exp conflict = searcher.search(a.getChild(0));
            // A missing submodel is reported before any conflict, so an argument with no
            // direct-set reference never reaches the MULTI_SUBMODELS_FOUND check.
            if(submodel[0] == null)
            {
                ErrorManager.errors.report(Errors.NO_SUBMODEL_FOUND, a.getChild(0).getSource());
                return ErrorExp.exp;
            }
            if(conflict != null)
            {
                ErrorManager.errors.report(Errors.MULTI_SUBMODELS_FOUND, conflict.getSource());
                return ErrorExp.exp;
            }
            
            Exp sub = source[0].clone().asMainRole();
            Exp cond = fixupCond(a.getChild(0), sub.getSetFromType());
            Filter f = new Filter(sub, cond, a.getSource());
            return Binder.bind("EXISTS", false, a, f);
        }
        
        return a;
    }

    /**
     * Rewrites the condition against owner. A dual-role reference whose set-from type equals owner
     * becomes a reference to owner's field of the same name, and a field selection bound to a
     * field owned by owner becomes a plain reference to that field; all other nodes go through the
     * default visit.
     */
    private Exp fixupCond(Exp cond, AbstractSet owner)
    {
        ExpListener updater = new ExpListener()
        {
            @Override
            protected Exp visit(Reference r)
            {
                SemanticElement def = r.getDef();
                if(def instanceof Field)
                {
                    Field f = (Field)def;
                    if(r.getType().isDualRole() && r.getSetFromType().equals(owner))
                    {
                        Field child = owner.get(f.getName());    // Switch reference to child
                        return new Reference(child.getName(), child, r.getSource());
                    }
                }
                return super.visit(r);
            }
            
            @Override
            protected Exp visit(FieldSelect fs)
            {
                SemanticElement binding = fs.getBinding();
                if(binding instanceof Field)
                {
                    Field f = (Field)binding;
                    if(f.getOwner().equals(owner))
                    {
                        return new Reference(fs.getFieldName(), f, fs.getSource());
                    }
                }
                return super.visit(fs);
            }
        };
        
        return ExpVisitor.visit(cond, updater);
    }
    
}
