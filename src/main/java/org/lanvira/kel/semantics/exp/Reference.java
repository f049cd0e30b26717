/*
 * Represents a name used in an expression, tied to a defining SemanticElement that is either given
 * at construction or found by resolve in a symbol scope. The definition drives its type, dedup
 * state and ECL output. The role flags choose which role of a dual-role definition getType asks
 * for. asMainRole and asSecondaryRole produce copies sharing the same definition.
 */
package org.lanvira.kel.semantics.exp;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Parameter;
import org.lanvira.kel.semantics.Result;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class Reference extends Exp 
{
	String id;
	/**
	 * Constructors taking only an id classify it; those taking a definition leave this user
	 * default.
	 */
	EclName.Family family = EclName.Family.user;
	SemanticElement def;
	/**
	 * Stays true for id-only constructors; the definition-taking ones set it, and their short
	 * forms pass false.
	 */
	boolean allowDualRole = true;
	boolean useMainRole = true;
	boolean templateRef = false;
	
	public Reference(String id, EclName.Family family, SourceLocation source)
	{
		super(Codes.REFERENCE, source);
		this.id = id;
		this.family = family;
	}
	
	public Reference(String id, SourceLocation source)
	{
		super(Codes.REFERENCE, source);
		this.id = id;
		this.family = EclName.classify(id);
	}

	public Reference(String id, Exp original)
	{
		super(Codes.REFERENCE, original);
		this.id = id;
		this.family = EclName.classify(id);
	}
	
	public Reference(String id, SemanticElement def, SourceLocation source)
	{
		this(id, def, false, true, false, source);
	}

	public Reference(String id, SemanticElement def, boolean allowDualRole, 
			boolean useMainRole, boolean templateRef, SourceLocation source)
	{
		super(Codes.REFERENCE, source);
		this.id = id;
		this.def = def;
		this.allowDualRole = allowDualRole;
		this.useMainRole = useMainRole;
		this.templateRef = templateRef;
	}

	public Reference(String id, SemanticElement def, boolean allowDualRole, 
			boolean useMainRole, boolean templateRef, Exp original)
	{
		super(Codes.REFERENCE, original);
		this.id = id;
		this.def = def;
		this.allowDualRole = allowDualRole;
		this.useMainRole = useMainRole;
		this.templateRef = templateRef;
	}

	public Reference(String id, SemanticElement def, Exp original)
	{
		this(id, def, false, true, false, original);
	}
	
	public String getId()
	{
		return id;
	}

	
	public String getExpLabel()
	{
		return id;
	}

	@Override
	public String getExpName()
	{
		return id;
	}

	@Override
	public boolean isDeduped() 
	{
		return def == null ? true : def.isDeduped();
	}

	public SemanticElement getDef()
	{
		return def;
	}

	public void setDef(SemanticElement def)
	{
		this.def = def;
	}

	public boolean isTemplateRef()
	{
		return templateRef;
	}
	
	@Override
	public Exp clone()
	{
		// The clone shares def and keeps the role flags and templateRef.
		// The 6-argument constructors never set family, so it is copied here.
		Reference r = new Reference(id, def, allowDualRole, useMainRole, templateRef, this);
		r.family = family;
		return r;
	}

	@Override
	public EclExp createEcl(EclCont within)
	{
		// A Result definition is prepared first and then named by its label in the system family;
		// other definitions use the id, escaped only for the user family.
		if (def instanceof Result)
		{
			Result r = (Result)def;			
			r.prepare(within);
			return new EclExp(r.getLabelName(within), EclName.Family.system);
		}
		else
		{
			if (family == EclName.Family.user)
				return new EclExp(EclName.ident(id));
			else
				return new EclExp(id);
		}
	}

	@Override
	public void resolve(Scope symbols)
	{
		// A found symbol replaces any existing definition and is resolved recursively. A missing
		// one is reported and recorded in the scope only when no definition was already set;
		// otherwise the existing definition is kept.
		Symbol sym = symbols.lookup(id);
		if (sym == null && def == null)
		{
			ErrorManager.errors.report(Errors.UNKNOWN_IDENTIFIER, source, id);
			symbols.addError(id);
		}
		else if (sym != null)
		{
			def = sym.getBinding();
			def.resolve(symbols);
		}
	}
	
	@Override
	public BaseType getType() 
	{
		return def != null ? def.getType(allowDualRole, useMainRole) 
				: ErrorType.error;
	}

	public Exp asMainRole()
	{
		// Both role copies switch dual roles off and keep the definition and template flag; they
		// differ only in useMainRole.
		return new Reference(id, def, false, true, templateRef, this);
	}
	
	public Exp asSecondaryRole()
	{
		return new Reference(id, def, false, false, templateRef, this);
	}

	public boolean isAutoMatching() 
	{
		return getAutoMatchName() != null;
	}

	public String getAutoMatchName()
	{
		// Only parameter definitions can auto-match.
		if (def instanceof Parameter)
		{
			Parameter p = (Parameter)def;
			return p.getAutoMatchName();
		}
		else
			return null;
	}

	public boolean isField()
	{
		return def instanceof Field;
	}
	
	public AbstractSet getFieldOwner()
	{
		if (def instanceof Field)
		{
			Field f = (Field)def;
			return f.getOwner();
		}
		else
			return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		else if (obj instanceof Reference)
		{
			Reference robj = (Reference)obj;
			// Requires equal names plus the same or equal definitions; hashCode uses the name
			// alone, so equal references hash alike.
			return getName().equals(robj.getName()) && 
				(def == robj.getDef() || 
				(def != null && robj.getDef() != null &&
				def.equals(robj.getDef())));
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		return getName().hashCode();
	}
	
	@Override
	public void log(int indent) 
	{
		// Above level 0, the type shown is the one selected by this node's role flags.
		if (debugLevel == 0)
		{
			log(id, indent);
		}
		else
			log(String.format("Reference[id=%s,type=%s,context=%s]", 
					id, getType(allowDualRole, useMainRole).getLogName(),
					getContext() == null ? "null" : getContext().getLogName()), 
					indent);
		
		if (debugLevel > 1 && def != null)
			def.log(indent+1);
	}
	

	
	@Override
	public String toString()
	{
		return id;
	}
}
