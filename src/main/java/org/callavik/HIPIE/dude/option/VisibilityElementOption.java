package org.callavik.HIPIE.dude.option;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

public class VisibilityElementOption extends ElementOption
{
	public static final String MODAL="MODAL";
	public static final String VISIBLE="VISIBLE";
	
	public VisibilityElementOption(ElementOption eo)
	{
		super(eo);
	}
	@Override
	public ErrorBlock validate()
	{
		ErrorBlock e = new ErrorBlock();
		// Only the first param is checked, and it must be exactly MODAL or VISIBLE,
		// case-sensitive. No params or a null first param passes.
		if(getParamCount() >  0 && (getParam(0) != null && !getParam(0).equals(MODAL) && !getParam(0).equals(VISIBLE)))
			try {
				e.add( createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION, "Invalid VISIBILITY option specified:" + getParam(0)));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		return e;
	}

	  /**
	   * validate - performs the same checks as validate()
	   * @param ci - context to check against
	   * @return ErrorBlock eb that contains relevant ValidateError objects
	   */
	  @Override
	  public ErrorBlock validate( ContractInstance ci )
	  {
		  // Visibility needs no instance context, so the contextual check is the same as the plain
		  // one.
		  return validate();
	  }		
}
