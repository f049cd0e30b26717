/*
 * Validates the DATABOMB output option by rejecting every other option on the same output except
 * ENABLE.
 */
package org.callavik.HIPIE.dude.option;

import java.util.HashSet;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

public class DatabombElementOption extends ElementOption {
	

	public DatabombElementOption(ElementOption eo) {
		super(eo);
	}
	
	
	
	@Override
	public ErrorBlock validate() {
		ErrorBlock errorBlock = new ErrorBlock();
		OutputElement oe = (OutputElement) this.getContainer();
		if (oe == null) {
			return errorBlock;
		}

		
		HashSet<String> validoptions = new HashSet<String>();
		validoptions.add("ENABLE");
		
		// Each disallowed option adds its own error, so two extra options yield two errors; a null
		// container returns an empty block, and a failing createError is printed and dropped.
		for(ElementOption eo: oe.getOptions().values()){
				if(!eo.getName().equals("DATABOMB") &&  !validoptions.contains(eo.getName())) {
					
					String errstr =   "Output dataset '"+this.getName() + "' in Contract " + oe.getContract().getName() + " is flagged as a databomb dataset. "+eo.getName()+" is not a valid option for DATABOMB outputs.";
					
					try {
						errorBlock.add(oe.getContract().createError(HipieErrorType.VALIDATE,
																				HipieErrorCode.INVALID_OPTION,
																				errstr));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
		}
		
		
		
		
		return errorBlock;
	}
	
	@Override
	public ErrorBlock validate(ContractInstance ci) {
		return validate();
	}
	
	

}
