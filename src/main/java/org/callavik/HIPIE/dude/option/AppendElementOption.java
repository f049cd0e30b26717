/*
 * Implements the APPEND output option: it emits an ECL attribute that runs $.Validate.Append over
 * the base dataset and this output, registers that attribute as an action and as an error
 * attribute, and checks where the option may appear. The generation methods cast the container to
 * OutputElement without a check, whereas validate returns an empty block while no container is
 * linked. The attribute name, formed as the datasource name plus _appenderrors, is shared by all
 * three generation methods.
 */
package org.callavik.HIPIE.dude.option;

import java.util.HashSet;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

public class AppendElementOption extends ElementOption {
	

	public AppendElementOption(ElementOption eo) {
		super(eo);
	}
	
	
	@Override
	public void generateDatasource(ContractInstance ci, HIPIEOutput o)throws Exception {
		// The container's base names a property of another contract instance; refsource and
		// refpropname locate that instance and its output element, and the pre-append datasource
		// name comes from there.
		String refsource = ci.getRefSource(((OutputElement)getContainer()).getBase());
		String refpropname = ci.getRefPropertyName(((OutputElement)getContainer()).getBase());
		ContractInstance pci = ci.getContainer().getContractInstance(refsource);
		OutputElement poe = (OutputElement)(pci.getContract().getElement(refpropname));
		String dsbefore = poe.getDatasourceName(pci);
		// The instance name and the option's parse line and column are passed as the last three
		// arguments of $.Validate.Append.
		String ecl =  "EXPORT "+getECLAttributeName(ci)+":=OUTPUT($.Validate.Append("+dsbefore+"," +((OutputElement)getContainer()).getDatasourceName(ci)+",'"+ci.getName() +"',"+getParseContext().getLineNum() +","+getParseContext().getColNum()+"),NAMED('"+getECLAttributeName(ci)+"'));\n";
		o.write(ecl, 1);
		
	}
	
	
	
	
	
	@Override
	public void generateActions(ContractInstance ci, HIPIEOutput o)throws Exception {
		// The attribute is noted first, then written qualified by HIPIE and by the container's
		// attribute name for the current user.
		o.noteAttribute(this.getECLAttributeName(ci));
		o.write("HIPIE."+ ci.getContainer().getECLAttributeName(o.getUsername()) +"."+this.getECLAttributeName(ci),1);
		
	}
	
	public String getECLAttributeName(ContractInstance ci) throws Exception{
		return ((OutputElement)this.getContainer()).getDatasourceName(ci)+"_appenderrors";
		
	}
	
	@Override
	public HashSet<String> getECLErrorAttributeNames(ContractInstance ci)  throws Exception {
		HashSet<String> attrs = new HashSet<String>();
		attrs.add(this.getECLAttributeName(ci));
		return attrs;
	}



	@Override
	public ErrorBlock validate() {
		ErrorBlock errorBlock = new ErrorBlock();
		if(this.getContainer()==null){
			return errorBlock;  //cannot evaluate until the option is linked to an element
		}
		OutputElement oe = (OutputElement) this.getContainer();
		// Checks accumulate: a non-DATASET type adds an error, a DATASET without a base adds one,
		// and a DATABOMB option adds one more; a failing createError is printed and that error is
		// left out.
		if(!oe.getType().equals("DATASET")){
			String errstr =   "The APPEND option is only valid for Dataset output types. This output type of "+oe.getType()+" is invalid.";
			try {
				errorBlock.add(oe.getContract().createError(HipieErrorType.VALIDATE,
																		HipieErrorCode.INVALID_OUTPUT_APPEND_FLAG,
																		errstr));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			if(oe.getBase()==null){
				String errstr = "Output dataset '" + oe.getName() + "' in Contract " + oe.getContract().getName() + " is flagged as an append dataset, but is not based on an incoming dataset";

				try {
					errorBlock.add(oe.getContract().createError(HipieErrorType.VALIDATE,
							HipieErrorCode.INVALID_OUTPUT_APPEND_FLAG,
							errstr));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		if(oe.hasOption("DATABOMB")){
			String errstr = "Output dataset '" + this.getName() + "' in Contract " + oe.getContract().getName() + " is flagged as a databomb dataset. APPEND is not a valid option for DATABOMB outputs.";

			try {
				errorBlock.add(oe.getContract().createError(HipieErrorType.VALIDATE,
						HipieErrorCode.INVALID_OUTPUT_APPEND_FLAG,
						errstr));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return errorBlock;
	}
	
	@Override
	public ErrorBlock validate(ContractInstance ci) {
		return validate();
	}
	
	
}
