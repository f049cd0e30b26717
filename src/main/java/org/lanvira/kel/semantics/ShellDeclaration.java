package org.lanvira.kel.semantics;

import java.util.Set;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.ImportManager;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclAction;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclModule;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.transform.QueryProcessor;
import org.lanvira.kel.transform.ScanImports;
import org.lanvira.kel.types.GenericSetType;

/**
 * A shell over one entity. Unless its expression is a plain reference, it generates a module
 * exporting "Result" and submits it as a named OUTPUT.
 */
public class ShellDeclaration extends SemanticElement implements Submittable, UserResult {
	private String name;
	private Exp exp;
	private EntityDeclaration entity;
	private Projection targets;
	private boolean fdcOnly = false;
	private QueryProcessor processor = null;
	private ArtifactManager artifacts = null;
	
	public ShellDeclaration(String name, Exp exp, SourceLocation source) {
		super(source);
		
		this.name = name;
		this.exp = exp;
		// A bare reference marks the shell as fdcOnly. Such a shell only prepares its entity:
		// plan, generate and submit skip all of their own output.
		fdcOnly = exp.getCode()==Exp.Codes.REFERENCE;
	}

	@Override
	public void setArtifactManager(ArtifactManager manager) {
		this.artifacts = manager;		
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public String getLabelName() {
		return EclName.shell(name);
	}
	
	@Override
	public String getNamespace() {
		return "SHELL";
	}
	


	/*	(o) Checks the shell expression, flags the underlying entity as needing a shell
	 * 		and validates that the result carries a UID.
	 */
	@Override
	public void check(Scope globalScope) {
		// The processor is created here, and scan() and plan() both use it. So check must run
		// before them, and setArtifactManager must run before check.
		processor = new QueryProcessor(exp, 0, globalScope, GenericSetType.set, null, null, artifacts, true);
		Exp checked = processor.getChecked();
		entity = checked.getSetFromType().getEntity();
		// targets stays null for anything but a projection. plan() relies on validate having
		// reported error 3048 for non-projections, so its error check stops the dereference.
		if (checked.getCode() == Exp.Codes.PROJECTION) {
			targets = (Projection)checked;
		}
		
		validate(checked);
		entity.setNeedShell(true, checked.getSource());			// Flag the Entity
		entity.resolve(globalScope);							// Check any additional Entity expressions in view
	}
	
	@Override
	public void scan() {
		// (o) Create annotation usage collection for the declaration
		Set<EntityDeclaration> usage = artifacts.scan(processor.getChecked());
		processor.setAnnotationUsage(usage);
	}



	/*	(o) Assigns shell names to the projected targets and takes the
	 * 		processor's main result as the expression to generate.
	 */
	@Override
	public void plan() {
		// The rewrite runs only for non-reference shells on a full, error-free compile, the only
		// case where targets is known to be set.
		if (!fdcOnly && !CompilerProperties.props.SYNTAX_CHECK_ONLY && !ErrorManager.errors.checkErrors()) {
			targets.assignNamesForShell();
			exp = processor.getMainResult();
		}
	}
	
	@Override
	public void index() { /* Nothing to do */ }
	
	@Override
	public void plandelivery() { /* Nothing to do */ }

	
	/*	(o) Generate code relevant to the shell
	 *		- The entity is always prepared
	 *		- Unless the shell is a plain reference, a module exporting "Result" is generated
	 */ 
	@Override
	public void generate() {
		// Short circuit if only checking syntax
		if (CompilerProperties.props.SYNTAX_CHECK_ONLY)
			return;

		entity.prepare(null);
		
		// A plain reference needs only the prepared entity; no module is built.
		if (fdcOnly)
			return;
		
		// Imports are collected between resolving and resolved. The Result definition must be
		// built inside that bracket.
		ImportManager.imports.resolving(getLabelName());
		
		EclModule m = new EclModule(getLabelName(), EclVis.export);
		
		if (!ErrorManager.errors.checkErrors()) {
			ScanImports.scan(exp, artifacts);
			EclExp val = exp.toEcl(m);
			EclDef d = new EclDef("Result", EclVis.export, val);
			m.Add(d);
		}
		ImportManager.imports.resolved();
		
		// (.) If there were no errors
		if (!ErrorManager.errors.checkErrors()) {
			// (.) Render the module
			m.Print();

			// (.) In debug mode we always output the generated ECL as though it were a query result
			if (CompilerProperties.props.DEBUG_SHOW_RESULTS)
				printOutput("$", false);
		}
	}
	
	@Override
	public void generatedelivery() { /* Nothing to do */ }
	
	@Override
	public void log(int indent) { 
		log(String.format("QUERY[%s]", name), indent);
		exp.log(indent+2);
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// -                                                [[ Helpers ]]                                                -
	// ---------------------------------------------------------------------------------------------------------------
	
	private void validate(Exp e) {
		if (!entity.hasUID())
			ErrorManager.errors.report(Errors.SHELL_WITHOUT_UID, e.getSource(), entity.getName());

		// A reference needs only the UID check above. Any other non-projection reports error 3048.
		if (e.getCode() == Exp.Codes.REFERENCE) {
			return;
		} else if (e.getCode() != Exp.Codes.PROJECTION) {
			ErrorManager.errors.report(Errors.SHELL_PROJ_REQ, e.getSource());
		} else {
			Projection p = (Projection)e;
			
			if (!entity.hasUID())
				ErrorManager.errors.report(Errors.SHELL_WITHOUT_UID, e.getSource(), entity.getName());
			
			boolean uidFound = false;

			// At least one projected field must map back to a UID field of the entity; otherwise
			// error 3049 is reported. Fields with no entity field are ignored.
			for (Field f:p.getSetFromType().getFields()) {
				f = f.getEntityField();
				
				if (f!=null && f.isUID())
					uidFound = true;
			}
			
			if (!uidFound)
				ErrorManager.errors.report(Errors.SHELL_PROJ_WITHOUT_UID, p.getSource());
		}
	}

	@Override
	public void submit() {
		// (o) Reference-only shells produce no output
		if (!fdcOnly) {
			printOutput(CompilerProperties.props.MODULE_NAME, true);
		}
	}
	
	/**
	 * Emits the import list, then OUTPUT(<label>.Result, NAMED('<name>')). Debug output passes "$"
	 * as selfModule; submit passes the module name with all set.
	 */
	private void printOutput(String selfModule, boolean all) {
		ImportManager.imports.resolving("<debug>");
		ImportManager.imports.mod(selfModule, all);
		ImportManager.imports.printing("<debug>");
		ImportManager.imports.print();
		
		EclCall out = new EclCall("OUTPUT");
		out.Add(new EclExp(getLabelName() + "." + "Result"));
		out.Add(new EclExp("NAMED('" + name + "')"));
		EclAction action = new EclAction(out);
		action.Print();
	}
}
