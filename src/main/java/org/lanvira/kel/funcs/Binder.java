/*
 * Resolves a function name and operator flag to a bound FuncDef and wraps it with its arguments in
 * an Apply. A table built lazily from Functions.definitions groups the definitions under their
 * (name, op) pair. findBinding scores each candidate against the arguments and asks the
 * lowest-scoring one to bind. Other entry points bind a given prototype, or a class created
 * through its no-argument constructor, and rebind repeats resolution for an existing Apply.
 */
package org.lanvira.kel.funcs;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;

public class Binder
{   
    /**
     * Built on the first lookup and then reused; each list keeps the order of
     * Functions.definitions, which decides ties in findBinding.
     */
    private static HashMap<Pair<String,Boolean>,List<FuncDef>> funcs;

    private static void build()
    {
        if (funcs == null) {
            funcs = new HashMap<Pair<String,Boolean>,List<FuncDef>> ();
            for (FuncDef f : Functions.definitions) {
                List<FuncDef> l = funcs.get( new ImmutablePair<String,Boolean>(f.name, f.op) );
                if ( l == null ) {
                    l = new ArrayList<FuncDef>();
                    funcs.put( new ImmutablePair<String,Boolean>(f.name, f.op), l );
                }
                l.add(f);
            }
        }
    }

    private static List<FuncDef> lookup(String name, boolean op)
    {
        build();
        return funcs.get(new ImmutablePair<String,Boolean>(name, op));
    }

    private static Apply createApplication(FuncDef f, Exp func, List<Exp> params)
    {
        return new Apply( f, params, func );
    }

    private static FuncDef findBinding(String name, boolean op, Exp func, List<Exp> params)
    {
        List<FuncDef> matches = lookup(name, op);
        // An unknown name is reported at the call's source and yields Functions.nulldef without
        // binding.
        if (matches == null || matches.size() == 0) {
            ErrorManager.errors.report( Errors.UNKNOWN_FUNCTION, func.getSource(), name );
            return Functions.nulldef;
        }

        FuncDef best = matches.get(0);
        int bestScore = Integer.MAX_VALUE;
        // Strict less-than keeps the earliest candidate on equal scores; if every score is
        // Integer.MAX_VALUE, the first entry is kept.
        for (int i = 0; i < matches.size(); ++i) {
            int score = matches.get(i).scoreBinding(params);
            if (score < bestScore) {
                best = matches.get(i);
                bestScore = score;
            }
        }

        return best.bindParams(params);
    }

    public static Apply bind(String name, boolean op, Exp func, List<Exp> params)
    {
        return createApplication( findBinding(name, op, func, params), func, params );
    }

    public static Apply bind(String name, boolean op, Exp func, Exp ... params)
    {
        return bind(name, op, func, Arrays.asList(params));
    }

    public static Apply bind(FuncDef proto, Exp original, List<Exp> params)
    {
        FuncDef func = proto.bindParams(params);
        return createApplication( func, original, params );
    }

    public static Apply bind(Class<? extends FuncDef> c, Exp original, List<Exp> params)
    {
        try {
            // Needs a public no-argument constructor. Any exception from reflection or binding is
            // reported and replaced by an ErrorFuncDef application with no arguments.
            Constructor<? extends FuncDef> cons = c.getConstructor();
            FuncDef proto = cons.newInstance();
            FuncDef func = proto.bindParams(params);
            return createApplication( func, original, params );
        }
        catch ( Exception e ) {
            ErrorManager.errors.report( Errors.exceptionToError(e) );
            return createApplication( new ErrorFuncDef(), original, new ArrayList<Exp>() );
        }
    }

    public static Apply bind(Class<? extends FuncDef> c, Exp original, Exp ... params)
    {
        return bind( c, original, Arrays.asList(params) );
    }
    
    public static Apply rebind(Apply a)
    {
        FuncDef rebind = findBinding(a.getFunc().getName(), a.getFunc().isOp(), a, a.getParams());
        // The original Apply is kept when resolution fails or returns the same definition object.
        // Otherwise the new application's arguments get the contexts of the new binding.
        if ( rebind == Functions.nulldef || rebind == a.getFunc() ) {
            return a;
        }
        else {
            Apply rebound = createApplication( rebind, a, a.getParams() );
            rebind.setParamContext( rebound.getParams() );
            return rebound;
        }
    }
}
