/*
 * Models selecting a named field from a set expression (child 0) and emits it as a field access in
 * ECL. The Field binding comes from the set's type through bind or createAndBind. Together with
 * the bindFrom flag, that binding decides whether calcType gives the field's type or its owning
 * entity's type. Equality and hashing use only the set and the field name, ignoring the binding.
 */
package org.lanvira.kel.semantics.exp;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.semantics.ErrorSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class FieldSelect extends Exp 
	implements Comparable<FieldSelect>
{
	private String fieldName;
	private Field binding;
	/**
	 * True makes calcType report the bound field's type; false makes it report the type of the
	 * entity owning that field.
	 */
	private boolean bindFrom = true;
	private boolean allowDualRole = true;
	
	public FieldSelect(Exp set, String fieldName, boolean allowDualRole, 
			SourceLocation source)
	{
		super(Codes.FIELDSELECT, source);
		setChild(0, set);
		this.fieldName = fieldName;
		this.allowDualRole = allowDualRole;
	}
	
	public FieldSelect(Exp set, String fieldName, SourceLocation source)
	{
		this(set, fieldName, true, source);
	}
	
	public FieldSelect(Exp set, String fieldName, boolean allowDualRole, 
			FieldSelect original)
	{
		super(Codes.FIELDSELECT, original);
		this.fieldName = fieldName;
		setChild(0, set);
		binding = original.binding;
		this.allowDualRole = allowDualRole;
	}
	
	public FieldSelect(Exp set, String fieldName, FieldSelect original)
	{
		this(set, fieldName, true, original);
	}
	
	public static FieldSelect createAndBind(Exp set, String fieldName, 
			SourceLocation source)
	{
		// Selects built here have dual roles off; a failed bind is reported unless the name is the
		// error field's own, and the unbound node is still returned.
		FieldSelect fs = new FieldSelect(set, fieldName, false, source);
		if (!fs.bind() && !fieldName.equals(ErrorSet.errorField.getName()))
			ErrorManager.errors.report(Errors.INTERNAL_FIELD_REQ, source, fieldName);
		
		return fs;
	}

	public Exp getSet()
	{
		return children.get(0);
	}
	
	public String getFieldName()
	{
		return fieldName;
	}
	
	public boolean isAllowDualRole()
	{
		return allowDualRole;
	}

	public String getExpLabel() 
	{
		return fieldName;
	}

	public String getExpName() 
	{
		return fieldName;
	}
 
	public boolean isDeduped() 
	{
		return binding == null ? true : binding.isDeduped();
	}

	public Field getBinding() 
	{
		return binding != null ? binding : ErrorSet.errorField;
		
	}

	public void setBinding(Field binding) 
	{
		this.binding = binding;
	}
	
	public boolean isBindFrom()
	{
		return bindFrom;
	}

	public void setBindFrom(boolean bindFrom)
	{
		this.bindFrom = bindFrom;
	}
	
	public boolean isFieldSelect(Object base, String name) 
	{
		return getSet().equals(base) 
			&& name.equals(getFieldName());
	}

	public Exp getDeepBase(boolean followToParent) 
	{
		// With followToParent set and a parent on this node's set type, the set itself is the deep
		// base.
		if (followToParent && getSetFromType().getParent() != null)
			return getSet();
		else
			return super.getDeepBase(followToParent);
	}

	public boolean bind()
	{
		// Looks the name up in the set's type; on failure the previous binding is left as it was.
		Field f = getSet().getSetFromType().bind(fieldName);
		if (f != null)
		{
			binding = f;
			return true;
		}
		else
			return false;
	}
	
	@Override
	public Exp clone() 
	{
		// Rebinding the copy resets allowDualRole to false and bindFrom to true.
		return createAndBind(getSet().clone(), getFieldName(), getSource());
	}

	@Override
	protected EclExp createEcl(EclCont within) 
	{
		EclExp setEcl = getSet().toEcl(within);
		
		// A nullable set loses its null wrapper before the access unless it is prepared and its
		// label's alias flags include the bit with value 2.
		if (getSet().isNullable() 
		&& (!getSet().isPrepared() || 
			(within.getAliasFlags(getSet().getLabelName(within)) & 2) == 0))
			setEcl = EclNull.truncate(setEcl);
	
		return new EclBinaryOp(setEcl,  
			new EclExp(EclName.ident(fieldName)), EclBinaryOp.Op.field);
	}

	@Override
	public BaseType calcType()
	{
		if (bindFrom)
			return binding != null ? binding.getType(allowDualRole, true) : ErrorType.error;
		else
			return binding != null ? binding.getOwningEntity().getType(allowDualRole, true) : ErrorType.error;
	}
	
	@Override
	public Exp asMainRole()
	{
		// A dual-role select is rebuilt with dual roles off; otherwise this node already is its
		// main role.
		return allowDualRole ? createAndBind(getSet(), getFieldName(), getSource()) : this;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof FieldSelect)
		{
			FieldSelect other = (FieldSelect)obj;
			return getSet().equals(other.getSet()) && getFieldName().equals(other.getFieldName());
		}
		else
			return false;
	}
	
	@Override
	public int hashCode()
	{
		return getSet().hashCode() ^ getFieldName().hashCode();
	}

	@Override
	public int compareTo(FieldSelect o) 
	{	
		// Orders by name first, then by descending seq: equal names with seq 3 here and 5 in o
		// give 5 - 3 = 2, placing this after o.
		int result = fieldName.compareTo(o.fieldName);
		if (result == 0)
			return o.seq - seq;
		else
			return result;
	}


	public void log(int indent) 
	{
		if (debugLevel == 0)
		{
			// At level 0, tuple variables and references print inline as [name].field or id.field;
			// other sets nest under a header.
			if (getSet().getCode() == Codes.TUPLEVARIABLE)
			{
				log(String.format("[%s].%s", 
					((TupleVarRef)(getSet())).getName(),
					fieldName), indent);
			}
			else if (getSet().getCode() == Codes.REFERENCE)
			{
				log(String.format("%s.%s", 
					((Reference)(getSet())).getId(),
					fieldName), indent);
			}
			else
			{
				log(String.format("FieldSelect[%s]", fieldName), indent);			
				getSet().log(indent+1);
			}
		}
		else
		{
			log(String.format("FieldSelect[context=%s, name=%s]", 
					getContext() == null ? "null" : getContext().getLogName(),
					fieldName), indent);
			getSet().log(indent+1);
			if (debugLevel > 1 && binding != null)
				binding.log(indent+1);
		}
	}
	

	@Override
	public String toString()
	{
		return getSet().toString()+"."+fieldName;
	}
}
