package org.lanvira.kel.funcs;

/**
 * Data on properties built in to KEL. Used for binding to ECL built-ins, for inserting
 * vertical projection calcs into: x.Total, references like [Apples].Total, SELECT with labels
 * like SumAmt = Total(Amount) or using function to infer inclusions, like SELECT Total(Amount) etc.
 *
 */
public class PropDef
{
	/**
	 * funcName is the function the property maps to, such as "Sum" to "SUM".
	 */
	private String name;
	private String funcName;
	private boolean needsExp;
	private boolean needsParam;
	private boolean optParam;
	
	/**
	 * The flags are stored as given and not checked against each other.
	 */
	public PropDef(String name, String funcName, boolean needsExp, boolean needsParam, boolean optParam)
	{
		this.name = name;
		this.funcName = funcName;
		this.needsExp = needsExp;
		this.needsParam = needsParam;
		this.optParam = optParam;
	}
	/**
	 * optParam defaults to false.
	 */
	public PropDef(String name, String funcName, boolean needsExp, boolean needsParam)
	{
		this(name, funcName, needsExp, needsParam, false);
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getFuncName()
	{
		return funcName;
	}
	
	public boolean needsExp()
	{
		return needsExp;
	}
	
	public boolean needsParam()
	{
		return needsParam;
	}
	
	public boolean isOptParam()
	{
		return optParam;
	}
}
