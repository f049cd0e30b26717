/*
 * A VERSION option on a contract instance that always serializes the contract's version, ignoring
 * any stated parameters. Outside an INSTANCE container, or with no contract, it has no default and
 * so serializes null.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.FieldInstance;

public class VersionElementOption extends QuotedElementOption{
	public VersionElementOption(ElementOption eo)
	{
		super(eo);
	}
	@Override 
	public boolean isConstant(Contract c)
	{
		return true;
	}
	@Override
	public ArrayList<FieldInstance> getDefaultParams(ContractInstance ci)
	{
		// Only an INSTANCE container gets a default; the cast to ContractInstance relies on that
		// type check.
		if(getContainer() != null && "INSTANCE".equals(getContainer().getType()) ) {
			Contract c = ((ContractInstance)getContainer()).getContract();
			if(c ==null)
				return null;
				
			ArrayList<FieldInstance> p = new ArrayList<FieldInstance>();
			p.add(new FieldInstance(null, c.getVersion()));
			return p;
		}
		return null;
	}
	@Override
	public ArrayList<FieldInstance> getDefaultParams()
	{
		// Passing null is harmless because the INSTANCE branch does not use ci.
		return getDefaultParams(null);
	}
	@Override
	public ArrayList<FieldInstance> getParamsToSerialize() {// always serialize the default params
		return getDefaultParams();
	}
}
