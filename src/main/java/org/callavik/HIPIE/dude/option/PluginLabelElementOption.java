/*
 * Supplies the label option of a plugin instance. It is always constant, and its values are quoted
 * as in QuotedElementOption.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.FieldInstance;

public class PluginLabelElementOption extends QuotedElementOption
{

	public PluginLabelElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public boolean isConstant(Contract c)
	{
		return true;
	}

	/**
	 * For a container of type INSTANCE, the default is one unnamed parameter holding the
	 * contract's label. Returns null for other containers or when the instance has no contract.
	 * The ci argument is not read, so the no-argument form gives the same result.
	 */
	@Override
	public ArrayList<FieldInstance> getDefaultParams(ContractInstance ci)
	{
		if (getContainer() != null && "INSTANCE".equals(getContainer().getType()))
		{
			Contract c = ((ContractInstance)getContainer()).getContract();
			if (c == null) return null;
			ArrayList<FieldInstance> p = new ArrayList<FieldInstance>();
			p.add(new FieldInstance(null, c.getLabel()));
			return p;
		}
		else
			return null;
	}
	
	@Override
	public ArrayList<FieldInstance> getDefaultParams()
	{
		return this.getDefaultParams(null);
	}

}
