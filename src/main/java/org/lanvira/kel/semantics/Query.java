/*
 * Compiles one named query in phases driven from outside in a fixed order. check builds one
 * QueryProcessor per result expression and binds back-reference names "_1", "_2", … to proxies in
 * a parameter scope. scan records annotation usage, plan swaps each expression for its planned
 * result and retargets its proxy, and index registers entity indexes found in the plans.
 * plandelivery builds a second set of plans with their own proxies. generate and generatedelivery
 * print ECL modules from the lists filled earlier. setArtifactManager has to come first, since
 * check, scan, index and generation all use the shared ArtifactManager.
 */
package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.ImportManager;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclAction;
import org.lanvira.kel.ecl.EclActionCont;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclModule;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclPar;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.algebra.IndexDefinition;
import org.lanvira.kel.semantics.algebra.IndexUtils;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.symbols.Table;
import org.lanvira.kel.tools.MultiMap;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.QueryProcessor;
import org.lanvira.kel.transform.ScanImports;
import org.lanvira.kel.types.AnyContext;

public class Query extends SemanticElement implements Submittable, UserResult {
	String name;
	List<Parameter> params;
	List<Exp> exps;
	/**
	 * One delivery result per expression, filled by plandelivery in expression order; stays empty
	 * when planning is skipped for errors or syntax-only runs.
	 */
	List<Exp> delivery = new ArrayList<Exp>();
	List<QueryProcessor> processors = new ArrayList<QueryProcessor>();
	/**
	 * Entry i is the proxy bound to the symbol "_" + (i + 1); it stays index-aligned with exps and
	 * processors.
	 */
	List<Proxy> backRefProxies = new ArrayList<Proxy>();
	/**
	 * Parallel to backRefProxies: entry i is the delivery-plan proxy for expression i, used to
	 * redirect references in predelivery expressions.
	 */
	List<Proxy> deliveryProxies = new ArrayList<Proxy>();
	/**
	 * Null until setArtifactManager is called.
	 */
	ArtifactManager artifacts = null;

	public Query(String name, List<Parameter> params, List<Exp> exps, SourceLocation source) {
		super(source);
		this.name = name;
		this.params = params;
		this.exps = exps;
	}

	public void setArtifactManager(ArtifactManager manager) {
		this.artifacts = manager;
	}

	public String getNamespace() {
		return "QUERY";
	}

	public String getName() {
		return name;
	}

	public String getLabelName() {
		return EclName.query(name);
	}

	public String getDeliveryLabel() {
		return EclName.rquery(name);
	}

	public void check(Scope globalScope) {
		Scope paramScope = createParamScope(globalScope);
		for (int i=0; i<exps.size(); i++) {
			// One processor per expression, so processors.get(i) always matches exps.get(i).
			QueryProcessor processor = new QueryProcessor(exps.get(i), 0, paramScope, AnyContext.context, null, null, artifacts, true);
			processors.add(processor);
			// For example, the second expression (i = 1) becomes "_2". Its symbol is added only
			// after that expression's own processor has been built.
			String backRefName = "_" + (i + 1);
			// The proxy first wraps the checked expression; plan() later retargets it at the
			// planned one.
			Proxy proxy = new Proxy(processor.getChecked(), exps.get(i).getSource());
			paramScope.add(new Symbol(backRefName, proxy), true);
			backRefProxies.add(proxy);
		}
		// Resolve types used in parameters so they can be prepared.
		if (params != null && params.size() > 0) {
			for (int i=0; i<params.size(); i++) params.get(i).resolve(globalScope);
		}
	}

	public void scan() {
		for (QueryProcessor processor : processors) {
			Set<EntityDeclaration> usage = artifacts.scan(processor.getChecked());
			processor.setAnnotationUsage(usage);
		}
	}

	public void plan() {
		for (int i=0; i<exps.size(); i++) {
			QueryProcessor processor = processors.get(i);
			Exp plan, result;
			// In both cases exactly one result is stored per input expression, so the index
			// alignment with processors and proxies is kept.
			if (CompilerProperties.props.SYNTAX_CHECK_ONLY || ErrorManager.errors.checkErrors()) {
				// Skip planning, but keep one result per input query.
				plan = processor.getChecked();
				result = processor.getChecked();
			} else {
				plan = processor.getMainPlan();
				result = processor.getMainResult();
			}
			// From here on exps holds results rather than source expressions; generateQuery and
			// log read this list.
			exps.set(i, result);
			// References made through "_n" now reach the plan instead of the checked tree.
			backRefProxies.get(i).setTarget(plan);
		}
	}

	public void index() {
		// Skipped on errors or syntax-only runs, because main plans are only built in those other
		// cases.
		if (CompilerProperties.props.SYNTAX_CHECK_ONLY || ErrorManager.errors.checkErrors()) return;
		for (QueryProcessor p : processors) {
			Exp plan = p.getMainPlan();
			scanForFilters(plan);
		}
	}

	private void scanForFilters(Exp plan) {
		ExpSearcher searcher = new ExpSearcher() {
			protected int visit(Filter f) {
				Query.this.buildIndexes(scanCondForFields(f.getCond()));
				return super.visit(f);
			}
			protected int visit(Join j) {
				// Only semi joins whose child is on the right contribute, and only through the
				// child join condition.
				if (IndexUtils.isIndexable(j.getJoinType()) && j.isChildJoin() &&
						j.getJoinType() == Join.JoinType.SEMI && j.isChildOnRight())
					Query.this.buildIndexes(scanCondForFields(j.getChildJoinCond()));
				return super.visit(j);
			}
		};
		searcher.search(plan);
	}

	/**
	 * Groups, per owning entity, the fields compared against a parameter or a constant. For
	 * example, x.a = 5 AND x.b = p yields x → {a, b}. Such a group becomes one joint index in
	 * buildIndexes.
	 */
	private MultiMap<EntityDeclaration, Field> scanCondForFields(Exp cond) {
		final MultiMap<EntityDeclaration, Field> indexedFields = new MultiMap<EntityDeclaration, Field>();
		ExpSearcher searcher = new ExpSearcher() {
			protected int visit(Apply a) {
				// For valid Apply's in the where clause, we need an equality (of some kind)
				// between a field and a parameter or constant. These individual indexes
				// will be used to build a joint index on all fields in EQ's in the WHERE,
				// as long as they all belong to the same entity - and they have a UID.
				if (a.getChildren().size() != 2) return super.visit(a);
				if (!IndexUtils.isIndexable(a)) return super.visit(a);
				FieldSelect fs = IndexUtils.getFieldChild(a);
				Parameter p = IndexUtils.getParamChild(a);
				Constant c = IndexUtils.getConstChild(a);
				// Field-to-field comparisons and comparisons without a field are ignored, though
				// their children are still searched.
				if (fs == null || (p == null && c == null)) return super.visit(a);
				EntityDeclaration entity = getParentEntity(fs.getSet());
				// Fields whose set has no resolvable entity are dropped.
				if (entity != null) indexedFields.put(entity, fs.getBinding());
				return super.visit(a);
			}
		};
		if (cond != null) searcher.search(cond);
		return indexedFields;
	}

	private void buildIndexes(MultiMap<EntityDeclaration, Field> indexedFields) {
		for (EntityDeclaration entity : indexedFields.keySet()) {
			// Entities without a UID are skipped, since the index payload is the UID.
			if (entity.hasUID())
				buildIndex(entity, indexedFields.get(entity));
		}
	}

	private EntityDeclaration getParentEntity(Exp e) {
		EntityDeclaration result = artifacts.getEntity(e, true);
		return result;
	}

	private void buildIndex(EntityDeclaration entity, Set<Field> fields) {
		artifacts.buildingIndexes(entity);
		// Sorting by name gives the same index name for the same field set in any order. For
		// example, fields b and a on cased name Person give "Person_a_b" and file
		// "~key::KEL::Person::a::b".
		List<Field> ordered = Utils.sort(fields, compareFields);
		String name = String.format("%s_%s", entity.getCasedName(), joinFieldNames(ordered, "_"));
		String filename = String.format("~key::KEL::%s::%s", entity.getCasedName(), joinFieldNames(ordered, "::"));
		// The name is the identity of an index, so a repeated field set reuses the existing entry.
		// buildingIndexes/builtIndexes still bracket the call either way.
		if (!artifacts.hasIndex(entity, name)) {
			IndexDefinition index = new IndexDefinition(name,
					entity.getIndexBase(artifacts), entity, filename, getSource());
			for (Field f : ordered) index.addKey(f);
			index.addPayload(entity.getUID());
			artifacts.addIndex(entity, index);
		}
		artifacts.builtIndexes();
	}

	/**
	 * Orders by getName, not by ECL name.
	 */
	private Comparator<Field> compareFields = new Comparator<Field>() {
		public int compare(Field f1, Field f2) {
			return f1.getName().compareTo(f2.getName());
		}
	};

	private String joinFieldNames(List<Field> fields, String sep) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Field f : fields) {
			if (!first) sb.append(sep);
			sb.append(getFullECLFieldName(f, sep));
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Top-level fields use their plain ECL name. Nested fields are prefixed by their ancestor
	 * field names, outermost first; for example, c inside b inside a gives "a_b_c" with separator
	 * "_".
	 */
	private String getFullECLFieldName(Field f, String sep) {
		if (f.getOwner().getParent() == null)
			return f.getEclName();
		StringBuilder sb = new StringBuilder();
		appendParentName(sb, f, sep);
		sb.append(f.getEclName());
		return sb.toString();
	}

	private void appendParentName(StringBuilder sb, Field f, String sep) {
		Field parentField = f.getParentField();
		if (parentField != null) {
			// Recursing before appending puts the outermost ancestor first.
			appendParentName(sb, parentField, sep);
			sb.append(parentField.getEclName());
			sb.append(sep);
		}
	}

	/**
	 * Returns early on errors or in syntax-only runs, leaving delivery empty;
	 * generateDeliveryQuery returns early under the same conditions.
	 */
	public void plandelivery() {
		if (CompilerProperties.props.SYNTAX_CHECK_ONLY || ErrorManager.errors.checkErrors()) return;
		for (int i=0; i<exps.size(); i++) {
			QueryProcessor processor = processors.get(i);
			// Exps in a predelivery function need to reference other delivery
			// proxies, not the main proxies!
			updateDeliveryProxies(processor.getPredelivery());
			// Predelivery functions are a separate dataflow, so they need a separate
			// proxy from the one used in backward references.
			Exp plan = processor.getDeliveryPlan();
			// The predelivery of expression i is rewritten before proxy i is appended. At that
			// point deliveryProxies holds entries only for expressions 0 to i-1.
			Exp result = processor.getDeliveryResult();
			deliveryProxies.add(new Proxy(plan, plan.getSource()));
			delivery.add(result);
		}
	}

	/**
	 * Redirects any Reference whose definition is back-reference proxy k to delivery proxy k.
	 * Positions match because both lists are filled in expression order.
	 */
	private void updateDeliveryProxies(Exp e) {
		ExpSearcher searcher = new ExpSearcher() {
			protected int visit(Reference r) {
				SemanticElement def = r.getDef();
				if (Query.this.backRefProxies.contains(def)) {
					int which = Query.this.backRefProxies.indexOf(def);
					r.setDef(Query.this.deliveryProxies.get(which));
				}
				return super.visit(r);
			}
		};
		searcher.search(e);
	}

	public void generate() {
		generateQuery();
	}

	public void generatedelivery() {
		generateDeliveryQuery();
	}

	/**
	 * Emits an exported module named by getLabelName, with one EclPar per parameter and an
	 * exported Res<i> per result. Imports are bracketed by resolving and resolved. The module is
	 * printed only when no errors were reported.
	 */
	public void generateQuery() {
		if (CompilerProperties.props.SYNTAX_CHECK_ONLY) return;
		ImportManager.imports.resolving(this.getLabelName());
		EclPar[] pms = null;
		if (params != null && params.size() > 0) {
			pms = new EclPar[params.size()];
			for (int i=0; i<params.size(); i++) {
				params.get(i).getType().importSelf(this.artifacts);
				String fl = params.get(i).getLabelName(null);
				EclTyp ty = params.get(i).getEclType();
				pms[i] = new EclPar(fl, ty, null);
			}
		}
		EclModule m = new EclModule(this.getLabelName(), EclVis.export, pms);
		if (!ErrorManager.errors.checkErrors()) {
			for (int i=0; i<exps.size(); i++) {
				ScanImports.scan(exps.get(i), this.artifacts);
				EclExp val = exps.get(i).toEcl(m);
				EclDef d = new EclDef("Res" + i, EclVis.export, val);
				m.Add(d);
			}
		}
		ImportManager.imports.resolved();
		if (!ErrorManager.errors.checkErrors()) {
			m.Print();
			if (CompilerProperties.props.DEBUG_SHOW_RESULTS)
				printOutputs("$", false);
		}
	}

	public void generateDeliveryQuery() {
		// Also skipped under DEBUG_SHOW_RESULTS, when outputs are printed from generateQuery
		// instead.
		if (CompilerProperties.props.SYNTAX_CHECK_ONLY || CompilerProperties.props.DEBUG_SHOW_RESULTS ||  ErrorManager.errors.checkErrors()) return;
		ImportManager.imports.resolving(this.getDeliveryLabel());
		EclActionCont m = new EclActionCont(this.getDeliveryLabel(), EclWriter.ModuleType.ROXIE);
		if (params != null && params.size() > 0) {
			for (int i=0; i<params.size(); i++) {
				params.get(i).getType().importSelf(this.artifacts);
				String fl = params.get(i).getLabelName(null);
				EclTyp ty = params.get(i).getEclType();
				// Each parameter becomes a shared definition defaulting to its type's null value,
				// bound to a STORED service. A leading underscore is stripped, so "_id" is read as
				// STORED('id').
				EclDef pdef = new EclDef(ty, fl, EclVis.shared, ty.GetNull());
				String pname = params.get(i).getName();
				if (pname.startsWith("_")) pname=pname.substring(1);
				pdef.setService(new EclExp("STORED('%s')", pname));
				m.Add(pdef);
			}
		}
		for (int i=0; i<delivery.size(); i++) {
			ScanImports.scan(delivery.get(i), this.artifacts);
			EclExp val = delivery.get(i).toEcl(m);
			EclDef d = new EclDef("Res" + i, EclVis.shared, val);
			m.Add(d);
			// A single result is named "Result"; several are named Result0, Result1, and so on.
			String name = (delivery.size()==1) ? "Result" : "Result"+i;
			EclExp out = new EclCall("OUTPUT", new EclExp("Res%d",i), new EclExp("NAMED('%s')", name));
			m.Add(new EclDef(out));
		}
		ImportManager.imports.resolved();
		m.Print();
	}

	public void submit() {
		// Only parameterless queries add OUTPUT actions to the BWR module.
		if ((params == null || params.size()==0))
			printOutputs(CompilerProperties.props.MODULE_NAME, true);
	}

	/**
	 * For each result, prints the imports and then OUTPUT(label + args + ".Res" + i, NAMED(name +
	 * "_" + i)). For example, query q with two parameters at i = 0 passes
	 * ($.Debug_q.Res0.P0,$.Debug_q.Res0.P1) and is named 'q_0'.
	 */
	private void printOutputs(String selfModule, boolean all) {
		for (int i=0; i<exps.size(); i++) {
			ImportManager.imports.resolving("<debug>");
			if (selfModule != null) ImportManager.imports.mod(selfModule, all);
			ImportManager.imports.printing("<debug>");
			ImportManager.imports.print();
			EclCall out = new EclCall("OUTPUT");
			StringBuilder actualParams = new StringBuilder();
			if (params != null && params.size() > 0) {
				// Pass queries params as parameters of the Debug_ query.
				actualParams.append("(");
				for (int j=0; j<params.size(); j++) {
					if (j>0) actualParams.append(",");
					actualParams.append("$.Debug_"+name+".Res"+i+".P"+j);
				}
				actualParams.append(")");
			}
			out.Add(new EclExp(this.getLabelName() + actualParams + ".Res" + i ));
			out.Add(new EclExp("NAMED('"+name+"_"+i+"')"));
			EclAction action = new EclAction(out);
			action.Print();
		}
	}

	private Scope createParamScope(Scope currentScope) {
		// The parameter table's parent is the given scope, so parameter names shadow global names;
		// null params gives an empty table.
		Table paramSymbols = new Table();
		if (params != null) {
			for (Parameter p : params) {
				paramSymbols.Add(new Symbol(p.getName(), p));
			}
		}
		return new Scope(paramSymbols, currentScope);
	}

	public void log(int indent) {
		log(String.format("QUERY[%s]", name), indent);
		for (int i=0; i<exps.size(); i++) {
			log("Result " + i + ":", indent+1);
			exps.get(i).log(indent+2);
		}
	}

}
