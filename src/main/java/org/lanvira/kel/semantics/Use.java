/*
 * Records a used file and the entity declarations it produces. create checks each mapping's entity
 * name against the symbol table. A name not bound to an EntityDeclaration is reported, and the
 * loop goes on; a valid entity is added and is told about this Use and its mapping.
 */
package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.symbols.Table;

public class Use extends SemanticElement {
	String filename;
	ArrayList<EntityDeclaration> produces;
	
	public Use(String fn, List<EntityMapping> entities, SourceLocation source) {
		super(source);
		this.filename = fn;
		// The entities argument is not read here, so produces fills only through add.
		this.produces = new ArrayList<EntityDeclaration>();		
	}

	public static void create(Table syms, String fn, List<EntityMapping> entities, SourceLocation source) {
		Use u = new Use(fn, entities, source);
		
		for (int i=0; i < entities.size(); i++) {
			EntityMapping em = entities.get(i);
			Symbol s = syms.Get(em.getEntityName());
			
			if ( (s==null) || !(s.getBinding() instanceof EntityDeclaration)) {
				ErrorManager.errors.report(Errors.ENTITY_REQUIRED, em.source, em.getEntityName());
			} else {
				EntityDeclaration e = (EntityDeclaration)s.getBinding();
				u.add(e);
				e.NoteSource(u, em);
			}
		}
	}

	public String getFilename() {
		return filename;
	}
	
	public String getFieldName() {
		// For example, "people.csv" becomes "people_csv".
		return filename.replace('.', '_');
	}
	
	public void add(EntityDeclaration e) {
		produces.add(e);
	}
			
	public String getLabelName() {
		// The label is "__EE" followed by the seq value.
		return "__EE" + seq;
	}
}
