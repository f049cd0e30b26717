/*
 * Represents filtering a base set (child 0) by a condition (child 1) and emits the matching ECL
 * filter. Label, structure visibility and deep base are all forwarded to the base, so the filter
 * is transparent to those queries. The result type is the base's set type marked not nullable.
 */
package org.lanvira.kel.semantics.exp;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclFilter;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.types.BaseType;

public class Filter extends Exp 
{
	public Filter(Exp base, Exp cond, SourceLocation source)
	{
		super(Codes.FILTER, source);
		setChild(0, base);
		setChild(1, cond);
	}

	public Filter(Exp base, Exp cond, Exp original)
	{
		super(Codes.FILTER, original);
		setChild(0, base);
		setChild(1, cond);
	}

	@Override
	public EclExp createEcl(EclCont within) 
	{
		EclExp b = getBase().createEcl(within);
		EclExp c = getCond().createEcl(within);
		// A nullable condition is truncated so the filter tests a plain value.
		if (getCond().getType().isNullable())
			c = EclNull.truncate(c);
		
		BaseType bt = getBase().getType();
		BaseType t = getType();
		
		// Four cases by nullability of base and result. When both are nullable, the null-aware
		// filter is used. When only the base is, a truncated copy is defined first. When only the
		// result is, the plain filter is wrapped as nullable. When neither is, the plain filter is
		// emitted.
		if (bt.isNullable() && t.isNullable())
		{
			return EclNull.createFilter(b, c);
		}
		else if (bt.isNullable())
		{
			// The definition is named after the base's node id, for example __BS17 for node 17, is
			// added to within, and the filter refers to it by that name.
			String defName = "__BS" + getBase().getNodeId();
			EclDef d = new EclDef(defName, EclNull.truncate(b));
			within.Add(d);
			return new EclFilter(new EclExp(defName), c);
		}
		else if (t.isNullable())
		{
			return EclNull.createNull(new EclFilter(b, c));
		}
		else
			return new EclFilter(b, c);
	}

	@Override
	public boolean isRefForMultiValueContext()
	{
		// Counts as a reference exactly when its base is one.
		return getBase().isRef();
	}
	@Override
	public BaseType calcType() 
	{
		return getBase().getType().asSetType().asNullable(BaseType.NullFlavor.NOTNULLABLE);
	}

	@Override
	public boolean isDeduped()
	{
		return getBase().isDeduped();
	}
	
	public Exp getBase()
	{
		return children.get(0);
	}
	
	public Exp getCond()
	{
		return children.get(1);
	}
	
	
	@Override
	public String getExpLabel()
	{
		return getBase().getExpLabel();
	}
	
	@Override
	public boolean isStructureVisible(Exp src, boolean def)
	{
		return getBase().isStructureVisible(src, def);
	}

	@Override
	public Exp getDeepBase(boolean followToParent) 
	{
		return getBase().getDeepBase(followToParent);
	}

	public void log(int indent) 
	{
		if (debugLevel == 0)
		{
			if (getBase().getCode() == Codes.TUPLEVARIABLE)
			{
				log(String.format("%s(", 
						((TupleVarRef)(getBase())).getName()), indent);
				getCond().log(indent+1);
				log(")", indent);
			}
			else if (getBase().getCode() == Codes.REFERENCE)
			{
				log(String.format("%s(", 
						((Reference)(getBase())).getId()), indent);
				getCond().log(indent+1);
				log(")", indent);
			}
			else
			{
				log("Filter(", indent);
				getBase().log(indent+1);
				getCond().log(indent+1);
				log(")", indent);
			}
		}
		else
		{
			log(String.format("Filter[context=%s]",
					getContext() == null ? "null" : getContext().getName()), indent);
			if (getBase() != null)
				getBase().log(indent+1);
			if (getCond() != null)
				getCond().log(indent+1);
		}
	}

}
