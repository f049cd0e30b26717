package org.callavik.HIPIE.dude.option;

import org.callavik.HIPIE.Contract;

public class CustomElementOption  extends QuotedElementOption {

	public CustomElementOption(ElementOption eo) {
		super(eo);
	}
	
	@Override
	public String toString(){

		StringBuilder sb = new StringBuilder();

		//if the custom option name doesnt start with _ we will add it, as we don't want to risk name collisions with built in properties.
		if (!name.startsWith("_")) {
			sb.append("_");
		}

		sb.append(name);
		sb.append(paramsToString(true));

		return sb.toString();

	}

	@Override
	public String getJsonAttributeName(){
		String op = getName();
		// Strips one leading underscore, so "_color" and "color" both give "color", which undoes
		// the prefix toString adds.
		if (op.startsWith("_")) {
			op = op.substring(1);
		}
		return op;
	}


	@Override
	public boolean isConstant(Contract c) {
		return true;   //always true, the parameters for custom options are always constant
	}
}
