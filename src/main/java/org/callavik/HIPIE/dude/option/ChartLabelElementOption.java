/*
 * Renders a chart LABEL option as the keyword followed by paramsToString(false), with formatParam
 * passing each value through unquoted, and reports itself as never constant.
 */
package org.callavik.HIPIE.dude.option;

import org.callavik.HIPIE.Contract;

public class ChartLabelElementOption extends VisualElementOption{

	public ChartLabelElementOption(ElementOption eo) {
		super(eo);
	}
	
	@Override
	public String toString(){

		StringBuilder sb = new StringBuilder("LABEL");

		sb.append(paramsToString(false));

		return sb.toString();
	}

	@Override
	public String formatParam(String val, boolean forceQuotes) {
		//parameters are passed through unchanged, without added quotes
		return val;
	}

	@Override
	public boolean isConstant(Contract c) {
		return false;
	}

}
