/*
 * Listener that fills a Composition as the parser walks a composition file. Base properties go
 * straight onto the composition. Each contract instance is resolved through the ContractBrowser on
 * enter, collects options and property assignments into currentInstance, and is added to the
 * composition on exit. The parser must call enterContract_instance before that instance's option
 * and assign callbacks and exitContract_instance after them; while currentInstance is null those
 * callbacks do nothing. Lookup and creation failures are recorded as parse errors on the
 * composition.
 */
package org.callavik.HIPIE;

import org.antlr.v4.runtime.misc.NotNull;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;

public class CompositionReader extends ContractReader {
	private Composition me;
	private ContractBrowser cb;
	private Logger logger=Logger.getLogger("HIPIE");
	
	public CompositionReader(Composition c, ContractBrowser browser,KelBrowser kb) {
		super(c);
		this.me=c;
		this.cb=browser;
	}

	/**
	 * Instance under construction between enterContract_instance and exitContract_instance; null
	 * when the contract could not be resolved or created.
	 */
	private ContractInstance currentInstance=null;
	@Override
	public void exitBase_prop(@NotNull DudeParser.Base_propContext ctx) {
		me.setProp(ctx.getChild(0).getText(), listToProperty(ctx.getChild(1)));
		// Records that the file itself supplied an ID.
		if (ctx.getChild(0).getText().equals("ID")){
			me.idInFile=true;
		}
		Trace.Trace("Exist BaseProp:"+ctx.getChildCount());
		for (int i=0;i<ctx.getChildCount();i++){
			Trace.Trace("  Child:"+ctx.getChild(i));
		}
	}

	/*
	 * @param ctx This rule contains an instance name, option name=property value pairs
	 * @param ctx typical input: Two OD_KEYVALUE     <anonymous1> WIDTH[100]HEIGHT[100]; , one with WIDTH example, one with HEIGHT example.
	 * @see org.callavik.HIPIE.ContractReader#exitInstance_option(org.callavik.HIPIE.antlr4.DudeParser.Instance_optionContext)
	 */
	@Override
	public void exitInstance_option(@NotNull DudeParser.Instance_optionContext ctx) {
		// Child 0 is the option name and child 2 its value list; child 1 is not read.
		Property params=listToProperty(ctx.getChild(2));
		ElementOption eo=new ElementOption(ctx.getChild(0).getText(),params);
		eo.setFileName(me.getFileName());
		// An option read while no instance is open is built but then dropped.
		if (currentInstance==null)
			return;
		currentInstance.addOption(eo);
	}

	@Override
	public void enterContract_instance(@NotNull DudeParser.Contract_instanceContext ctx) {
		String citype="";
		String ciuid="";
		String repo="";
		Contract c=null;
		repo=null;
		citype=ctx.getChild(1).getText();
		// When the id node has three children, only the middle one is taken as the id; otherwise
		// the whole node text is used.
		if (ctx.getChild(2).getChildCount()==3){
			ciuid=ctx.getChild(2).getChild(1).getText();
		}else{
			ciuid=ctx.getChild(2).getText();
		}
		ErrorBlock err=new ErrorBlock();
		String currentSearch=" for plugin "+citype;
		try {
			c=cb.getContract(citype, repo, null);
			// citype2 is the part after the last dot, so a.b.Chart gives Chart for the
			// shorter-name lookups.
			String[] nameparts = citype.split("\\.");
			String citype2=nameparts[nameparts.length-1];
			// Each failed lookup records a CONTRACT_NOT_FOUND error before the next attempt. The
			// full name is tried first, and the last segment only when citype contains a dot; the
			// method returns only when the final lookup also fails.
			if (c==null){
				me.addParseError(HipieErrorCode.CONTRACT_NOT_FOUND,"No contract found"+currentSearch, ctx);
				currentSearch=" for plugin "+citype+" in all repositories";
				c=cb.getContract(citype, null, null);
				if (c==null && citype.contains(".")){
					me.addParseError(HipieErrorCode.CONTRACT_NOT_FOUND,"No contract found"+currentSearch, ctx);
					currentSearch=" for plugin "+citype2+" in repository "+repo;
					c=cb.getContract(citype2, repo, null);
					if (c==null){
						me.addParseError(HipieErrorCode.CONTRACT_NOT_FOUND,"No contract found"+currentSearch, ctx);
						currentSearch=" for plugin "+citype2+" in any repository ";							
						c=cb.getContract(citype2, null, null);
						if (c==null){
							me.addParseError(HipieErrorCode.CONTRACT_NOT_FOUND,"Contract"+citype+" does not exist", ctx);
							return;
						}
					}
				}
			}
		} catch (IllegalArgumentException ex){
				// getContract throws IllegalArgumentException when the name matches more than one
				// distinct contract, and that case is reported here as DUPLICATE_CONTRACT.
				try {
					me.addParseError(HipieErrorCode.DUPLICATE_CONTRACT,"Error searching "+currentSearch+":"+ex.getMessage(), ctx);
				} catch (Exception e) {
					e.printStackTrace();
				}
				logger.error(err.toString());
				return;
			} catch (Exception e) {
				logger.error(e.getMessage());
				try {
					me.addParseError(HipieErrorCode.UNCAUGHT_EXCEPTION,"Error searching "+currentSearch+":"+e.getMessage(), ctx);
				} catch (Exception inner) {
					inner.printStackTrace();
				}
				return;
		}
		try {
			// Reached with null when citype has no dot and neither full-name lookup found a match.
			if (c==null){
				String errstr="Contract plugin "+citype+" not found";
				me.addParseError(HipieErrorCode.CONTRACT_NOT_FOUND,errstr, ctx);
				this.currentInstance=null;
				return;
			} else {
				// run through internal consistency checks
				ErrorBlock eb=new ErrorBlock();
				try{
					eb=c.validate();
				}catch (Exception e) {
					eb.add(c.createError(HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
					e.printStackTrace();
				}
				// Validation errors are reported but do not stop the instance from being created.
				if (eb.getErrors().size()>0){
					me.addParseErrors(eb);					
				}
				this.currentInstance=c.createContractInstance(ciuid,new ParseContext(ctx));
				this.currentInstance.setFileName(me.getFileName());
				this.currentInstance.setName(ciuid);
				// Values referring to the composition's global inputs are checked as they are read.
				this.currentInstance.setContainer(me);
			}
		} catch (Exception e) {
			Trace.T1(e.getMessage());
			// Clearing the instance makes the following option and assign callbacks skip this
			// block.
			this.currentInstance=null;
			try {
				me.addParseError(HipieErrorCode.UNCAUGHT_EXCEPTION,"Error creating instance "+ciuid+" of "+citype+":"+e.getMessage(), ctx);
			} catch (Exception inner) {
				inner.printStackTrace();
			}
		}
	}

	/*
	 * @param ctx The NAME [ PROPERTY ]  terminal or ASSIGN_NAME[ PROPERTY ]  elements in tcfile.  For example, HEIGHT[ 50 ].
	 * @see org.callavik.HIPIE.ContractReader#exitAssign(org.callavik.HIPIE.antlr4.DudeParser.AssignContext)
	 */
	@Override
	public void exitAssign(@NotNull DudeParser.AssignContext ctx) {
		try {
			if (currentInstance!=null){
				// Quotes are stripped from the name, and the errors setProperty returns are merged
				// into the composition's parse errors.
				String name=Utility.StripQuotes(ctx.getChild(0).getText());
				Property vals=listToProperty(ctx.getChild(2));
				me.addParseErrors(this.currentInstance.setProperty(name,vals));
			}
		} catch (Exception e) {
				try {
					if (currentInstance!=null){
						me.addParseError(currentInstance.createError(HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
					}
					e.printStackTrace();
				}
				catch (Exception inner)
				{
				inner.printStackTrace();
				}
		}
	}

	/**
	 * @param ctx  see contract_instance in dude.g4.
	 * @see org.callavik.HIPIE.ContractReader#exitContract_instance(org.callavik.HIPIE.antlr4.DudeParser.Contract_instanceContext)
	 */
	@Override
	public void exitContract_instance(@NotNull DudeParser.Contract_instanceContext ctx)
	{
		// no instance was created if the contract could not be found
		if (currentInstance==null)
			return;
		// LABEL and VERSION get default options only when the file did not give them, so explicit
		// values win.
		if (!currentInstance.hasOption("LABEL"))
			currentInstance.addOption(ElementOption.GetDefaultOption(currentInstance, "LABEL", currentInstance));
		if (!currentInstance.hasOption("VERSION"))
			currentInstance.addOption(ElementOption.GetDefaultOption(currentInstance, "VERSION", currentInstance));
		me.addContractInstance(this.currentInstance);
		// Reset so that options belonging to a later instance whose contract fails to resolve are
		// not attached here.
		currentInstance=null;
	}
}
