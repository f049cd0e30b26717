/*
 * Represents selecting a named property, with up to three children: an optional range (0), a field
 * expression (1) and a value (2). The property name is looked up among the known property
 * definitions both to validate which children are present and to supply the function name used in
 * labels.
 */
package org.lanvira.kel.semantics.exp;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.funcs.PropDef;
import org.lanvira.kel.funcs.Properties;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class PropertySelect extends Exp 
{
	public enum RangeType
	{
		SELF,
		OUTER,
		EXPLICIT // The range is given explicitly as child 0.
	}

	private RangeType rangeType;
	private String propName;
	private String funcName;
	
	/**
	 * The range child stays null; the scope comes from rangeType alone.
	 */
	public PropertySelect(String propName, RangeType rangeType, Exp field, Exp value, 
			SourceLocation source)
	{
		super(Codes.PROPERTYSELECT, source);
		this.rangeType = rangeType;
		this.propName = propName;
		setChild(0, null);
		setChild(1, field);
		setChild(2, value);
	}

	public PropertySelect(String propName, Exp range, Exp field, Exp value, 
			SourceLocation source)
	{
		super(Codes.PROPERTYSELECT, source);
		this.rangeType = RangeType.EXPLICIT;
		this.propName = propName;
		setChild(0, range);
		setChild(1, field);
		setChild(2, value);
	}

	public PropertySelect(String propName, RangeType rangeType, 
			Exp range, Exp field, Exp value, Exp original)
	{
		super(Codes.PROPERTYSELECT, original);
		this.rangeType = rangeType;
		this.propName = propName;
		setChild(0, range);
		setChild(1, field);
		setChild(2, value);
	}
	
	public RangeType getRangeType()
	{
		return rangeType;
	}
	
	public String getPropName()
	{
		return propName;
	}
	
	public Exp getRange()
	{
		return getChild(0);
	}
	
	public Exp getField()
	{
		return getChild(1);
	}
	
	public Exp getValue()
	{
		return getChild(2);
	}
	
	public String getFuncName()
	{
		// Without a stored name, the function name comes from the property definition, or is null
		// when the property is unknown.
		if (funcName == null)
		{
			PropDef prop = Properties.find(getPropName());
			if (prop == null)
				return null;
			else
				return prop.getFuncName();
		}
		else
			return funcName;
	}

	/**
	 * Unknown property names are reported as unknown identifiers; known ones go on to the child
	 * checks.
	 */
	public boolean validate()
	{
		PropDef prop = Properties.find(getPropName());
		if (prop == null)
		{
			ErrorManager.errors.report(Errors.UNKNOWN_IDENTIFIER, getSource(), getPropName());
			return false;
		}
		else
			return validateProp(prop);
	}
	
	public boolean validateProp(PropDef prop)
	{
		// All four rules are checked and every violation is reported, not just the first; a value
		// is tolerated without being required when the parameter is optional.
		boolean result = true;

		if (prop.needsExp() && getField() == null)
		{
			ErrorManager.errors.report(Errors.AGG_PROP_NEEDS_FIELD, getSource(), getPropName());
			result = false;
		}
		if (!prop.needsExp() && getField() != null)
		{
			ErrorManager.errors.report(Errors.AGG_PROP_NO_FIELD, getField().getSource(), getPropName());
			result = false;
		}
		if (prop.needsParam() && getValue() == null)
		{
			ErrorManager.errors.report(Errors.AGG_PROP_NEEDS_VALUE, getSource(), getPropName());
			result = false;
		}
		if (!prop.needsParam() && !prop.isOptParam() && getValue() != null)
		{
			ErrorManager.errors.report(Errors.AGG_PROP_NO_VALUE, getValue().getSource(), getPropName());
			result = false;
		}
	
		return result;
	}
	

	@Override
	public String getExpLabel()
	{
		// Prefers the field's label, then the range's: with function name f and field label x this
		// yields f_x. If no function name is found, concatenation renders it as null.
		if (getField() != null)
		{
			return getFuncName() + "_" + getField().getExpLabel();
		}
		else if (getRange() != null)
		{
			return getFuncName() + "_" + getRange().getExpLabel();
		}
		else
			return getFuncName();
	}

	@Override
	protected EclExp createEcl(EclCont within) 
	{
		return super.createEcl(within);
	}

	@Override
	public BaseType calcType()
	{
		return ErrorType.error;
	}

	
	@Override
	public void log(int indent) 
	{
		if (debugLevel == 0)
		{
			log(propName, indent);
		}
		else
		{
			log(String.format("PropertySelect[scopeType=%s, propName=%s]", 
					rangeType.name(),
					propName), indent);
		}
		
		// Children print in field, range, value order, each under its own heading.
		if (getField() != null)
		{
			log("Field", indent+1);
			getField().log(indent+2);
		}
		
		if (getRange() != null)
		{
			log("Range", indent+1);
			getRange().log(indent+2);
		}

		if (getValue() != null)
		{
			log("Value", indent+1);
			getValue().log(indent+2);
		}
	}

}
