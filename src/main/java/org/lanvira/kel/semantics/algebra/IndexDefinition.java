package org.lanvira.kel.semantics.algebra;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclFilter;
import org.lanvira.kel.ecl.EclInlineRecord;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclRecord;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Importer;
import org.lanvira.kel.semantics.IndexSet;
import org.lanvira.kel.semantics.Result;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;

/**
 * An index over a base expression. prepare() emits, in order: an optional null filter, normalize
 * and dedup steps for nested keys, then the layout, projection, INDEX and BUILD definitions.
 */
public class IndexDefinition extends SemanticElement implements Result, Importer {
	private String name;
	private Exp base;
	private EntityDeclaration entity;
	private String filename;
	private List<Field> keys = new ArrayList<Field>();
	private List<Field> payload = new ArrayList<Field>();
	EclCont ownerModule;
	boolean prepared = false;
	
	public IndexDefinition(String name, Exp base, EntityDeclaration entity,  String filename, SourceLocation source) {
		super(source);
		this.name = name;
		this.base = base;
		this.entity = entity;
		this.filename = filename;
	}

	// (.) Expression labeling...
	@Override
	public String getName() { return name; }
	
	public Exp getBase() { return base; }
	
	// (.) Key fields ( keys may be top level fields or fields of a singly nested set )
	public void addKey(Field key) { 
		// A key's owner must be top level or directly inside a top-level set.
		assert key.getOwner().getParent() == null || key.getOwner().getParent().getParent() == null : "attempt to add field of a doubly-nested set to an index";
		// Keys are resolved to the base's own field of the same name. A field not found there is
		// not added.
		Field f = getFieldFor(key);
		if (f != null)
			keys.add(f);
	}
	
	// (.) Payload fields ( payload can be top level or buried )
	public void addPayload(Field p) {
		Field f = getFieldFor(p);
		if (f != null)
			payload.add(f);
	}
	
	
	private Field getFieldFor(Field def) {
		AbstractSet baseSet =  base.getSetFromType();
		Field parentField = def.getParentField();
		if (parentField != null) {
			// A nested field is found through the base field named like its parent field, one
			// level deep only.
			AbstractSet submodel = baseSet.get(parentField.getName()).getSetFromType();
			return submodel.get(def.getName());
		}
		
		return baseSet.get(def.getName());
	}
		
	public List<Field> getKeys() { return keys; }
	public List<Field> getPayload() { return payload; }

	public Reference asReference(SourceLocation source) {
		return new Reference(base.getExpLabel(), this, source);
	}
	
	// (.) Managing the set type and reference to the entity owner:
	public EntityDeclaration getEntity() {
		return entity;
	}
	
	public BaseType getTypeOfBase() {
		return base.getType();
	}
	
	@Override
	public void importSelf(ArtifactManager artifacts) {
		artifacts.importDefinition(this);
	}
	
	@Override
	public BaseType calcType() {
		IndexSet set = new IndexSet(this);
		return set.getType();
	}
	
	// Caching the isFlat flag...it never changes once initialized.
	Boolean isFlatFlag = null;
	
	public boolean isFlat() {
		// Computed on first call and cached. Keys added afterwards do not change the result.
		if (isFlatFlag == null) {
			isFlatFlag = true;
			for (Field f:keys) {
				if (f.getOwner().getParent() != null) {
					isFlatFlag = false;
				}
			}
		}
		
		return isFlatFlag;
	}
	
	@Override
	public boolean isDeduped() {
		return isFlat();
	}
	
	@Override
	public void prepare(EclCont within) {
		// Only the first call does any work. Its module becomes ownerModule, and label names are
		// qualified against it.
		if (!prepared) {
			ownerModule = within;
			base.prepare(within);
			
			String sourceAttr = base.getLabelName(within);			
			
			/** (o) Filter out records where any nullable, non-UID, top-level key is NULL
			 */
			EclExp cond = null;
			
			// Nullable, non-UID, top-level keys are ANDed into one filter. For example, keys a and
			// b give notNull(a) AND notNull(b). Nested keys are not tested.
			for (Field f:keys) {
				if (!f.isUID()					// Omit if we have a UID 
						&& (f.getType().isNullable())			// Only check null if nullable
						&& f.getOwner().getParent()==null) {	// Ignore keys that cross multiple sets
					EclExp test = EclNull.notNullTest(getKeyValue(within, sourceAttr, f, false));
					if (cond == null)
						cond = test;
					else 
						cond = new EclBinaryOp(EclBinaryOp.Op.and, false, cond, test);
				}
			}
			
			// [ Generate: __IDX_<name>_Filtered := FILTER(<attr>,cond); ]
			if (cond != null) {
				EclExp filtered = new EclFilter(new EclExp(sourceAttr), cond);
				// Every later step reads sourceAttr, so from here on it reads the filtered rows.
				sourceAttr = String.format("__IDX_%s_Filtered", getName());
				EclDef filteredDef = new EclDef(sourceAttr, EclVis.shared, filtered); 
				within.Add(filteredDef);
			}
			
			// (.) Two passes to figure out if we need to do a normalize or not
			boolean isFlat = true;
						
			// (.) Build up a flat projection for the key and payload fields:
			String flatRecName = String.format("__IDX_%s_Flat", getName());
			EclRecord flatRec = new EclRecord(flatRecName, EclVis.shared);
			
			AbstractSet baseSet = base.getSetFromType();
			List<Field> setFields = new ArrayList<Field>();
			
			// (.) Climb the keys (slice field names)
			for (Field f:keys) {
				isFlat = isFlat && (f.getOwner().getParent() == null);
				
				flatRec.Add(f.createField(within, false, false, "__", EclName.Family.system));
				
				// A nested key also pulls in its parent set field of the base, added only once.
				if (f.getOwner().getParent() != null) {
					Field parentField = f.getParentField();
					
					Field indexField = baseSet.get(parentField.getName());
					
					if (!setFields.contains(indexField))
						setFields.add(indexField);
				}
			}
			
			for (Field f:setFields) {
				flatRec.Add(f.createField(within));
			}
			
			// (.) Climb payload and add any sets if not already added:
			for (Field f:payload)
				if (!setFields.contains(f))
					flatRec.Add(f.createField(within));
			
			
			// If the set is not flat, we need to do a flatten loop
			if (!isFlat) {
				within.Add(flatRec);
				int count = 1;
				boolean needsDedup = false;
				// One NORMALIZE per nested key set, in base field order and chained. For example,
				// two sets give __IDX_<name>_Norm_1, then _Norm_2 reading _Norm_1.
				for (Field f:baseSet.getFields()) {
					if (setFields.contains(f)) {
						EclExp child = new EclExp("LEFT."+f.getEclName());
						if (f.getType().isNullable())
							child = EclNull.truncate(child);
						
						EclCall transform = new EclCall("TRANSFORM", new EclExp(flatRecName));
						for (Field cf:f.getSetFromType().getFields()) {
							// Child keys are copied to their "__" columns. Any non-key child field
							// adds a DEDUP(ALL, HASH) step after the last normalize.
							if (keys.contains(cf)) {
								transform.Add(new EclExp("SELF."+getFieldNameForIndexBuild(cf)+":=RIGHT."+cf.getEclName()));
							} else
								needsDedup = true;
						}
						// Keeps every parent column on each normalized row.
						transform.Add(new EclExp("SELF:=LEFT"));
						
						EclCall norm = new EclCall("NORMALIZE", new EclExp(sourceAttr), child, transform);
						sourceAttr = String.format("__IDX_%s_Norm_%d", this.getName(), count++);
												
						within.Add(new EclDef(sourceAttr, EclVis.shared, norm));
					}
				}
				
				if (needsDedup) {
					EclCall dedup = new EclCall("DEDUP", new EclExp(sourceAttr), new EclExp("ALL"), new EclExp("HASH"));
					sourceAttr = String.format("__IDX_%s_Dedup", this.getName());
					
					within.Add(new EclDef(sourceAttr, EclVis.shared, dedup));
				}
			}
			
			// With conditions applied and attr flattened, we now define the actual index.
			// (.) Start with a record layout
			String indexRecName = String.format("IDX_%s_Layout", getName());
			
			EclRecord indexRec = new EclRecord(indexRecName, EclVis.shared);
			
			// (.) Add keys:
			for (Field f:keys) {
				BaseType ftype = f.getType();
				
				// All key values are declared as NOT NULLABLE, and when we extract a value
				// we truncate it if its type is nullable.
				
				indexRec.Add(new EclDef(f.getType().asNullable(BaseType.NullFlavor.NOTNULLABLE).getEclType(), f.getEclName(), EclVis.local, getKeyValue(within, sourceAttr, f, true)));
				
				// A variable-sized key gets an extra __<field>_Key column holding its HASH32. The
				// key list below uses that column instead of the value.
				if (!ftype.isFixedSized()) {
					EclCall hash = new EclCall("HASH32", getKeyValue(within, sourceAttr, f, true));
					indexRec.Add(new EclDef(EclTyp.icount, String.format("__%s_Key", f.getEclName()), EclVis.local, hash));
				}
			}
			
			//     Payload does NOT pick up the possible "NULLABLE" flavor; it is 
			//     expected to be the exact type of the payload item.
			
			for (Field f:this.getPayloadList())
				indexRec.Add(getPayloadValue(within, sourceAttr, f));
			
			// INDEX(<attr>, <list_of_keys>, <list_of_payloads>);
			// Lists of keys / payload are generated by calls to fragments of indexRec
			// This approac results in some duplication, but since we manage the record defs,
			// ECL will flag errors appropriately.
			EclInlineRecord keyRec = new EclInlineRecord(); 
			for (Field f:keys) {
				// Must build the same names as the layout above, or the key list will not match
				// the projection.
				String name = f.getType().isFixedSized()? f.getEclName() : String.format("__%s_Key", f.getEclName());
				
				keyRec.Add(new EclDef(name));
			}
			
			// [ Generate: IDX_<name>_Projected := TABLE( <source>, layout); ]
			String projName = String.format("IDX_%s_Projected", getName());
			// Projects whatever sourceAttr now names (filtered, normalized or deduped) into the
			// index layout.
			EclCall project = new EclCall("TABLE", new EclExp(sourceAttr), new EclExp(indexRecName));
			EclDef projectDef = new EclDef(projName, EclVis.shared, project);
			EclInlineRecord payloadRec = new EclInlineRecord(new EclDef(projName));
						
			// [ Generate: <name> := INDEX(<source>, keyList, payloadList); ]
			EclCall index = new EclCall("INDEX", 
					new EclExp(projName), 
					keyRec, 
					payloadRec,
					new EclValue(filename));
			EclDef indexDef = new EclDef(getLabelName(within), EclVis.export, index);

			EclCall indexBuild = new EclCall("BUILD", new EclExp(getLabelName(within)), new EclExp("OVERWRITE"));
			EclDef indexBuildDef = new EclDef(getBuildName(within), EclVis.export, indexBuild);
						
			// Add to the module
			within.Add(indexRec);
			within.Add(projectDef);
			within.Add(indexDef);
			within.Add(indexBuildDef);
			
			// Prepare the set
			getSetFromType().prepare(within);
			
			// Set only after all definitions are added, so a second call adds nothing.
			prepared = true;
		}
	}
	
	/**
	 * Each payload field is collapsed to its top-level ancestor, listed once. Several buried
	 * fields of one set yield that set's field once.
	 */
	private List<Field> getPayloadList() {
		List<Field> fields = new ArrayList<Field>();
		
		for (Field f:payload) {
			Field top = getTopField(f);
			if (!fields.contains(top))
				fields.add(top);
		}
		
		return fields;
	}

	// (o) Given a field that may be buried in the hierarchy, return the top level
	//     field of potentially many in the hierarchy. We need this when building
	//     payloads for the output record.
	private Field getTopField(Field f) {
		// Climbs by looking up, in the parent set, the field named like the owning set, until a
		// top-level owner is reached.
		AbstractSet s = f.getOwner();
		if (s.getParent() != null) {
			// (o) This code assumes that the valus of the parent is still a set.
			return getTopField(s.getParent().get(s.getName()));
		} else
			return f;
	}

	private String getFieldNameForIndexBuild(Field f) {
		if (f.getOwner().getParent() != null) {
			// Nested fields use "__" plus the cased name, matching the columns set in the
			// normalize transform.
			return "__"+f.getCasedName();
		} else
			return f.getEclName();
	}
	
	
	// (.) Given an attribute name and a field, return the qualified field reference
	//     used when building the index.
	private String getQualifiedField(EclCont within, String base, Field f) {
		return base + "." + getFieldNameForIndexBuild(f);
	}
	
	// (.) Given a program module and attribute name and a field to extract the key from,
	//     return the value expression for the key. Field could be buried in hierachy.
	private EclExp getKeyValue(EclCont within, String base, Field f, boolean truncate) {
		EclExp value = new EclExp(getQualifiedField(within, base, f));
		
		return (f.getType().isNullable() && truncate) ? EclNull.truncate(value) : value; 		
	}
	
	// (.) Given a program module and attribute name and a payload field,
	//     return the definition for the payload value.
	private EclDef getPayloadValue(EclCont within, String base, Field f) {
		return new EclDef(getQualifiedField(within, base, f));
	}
	
	// (.) ref.ExpLabelName
	@Override
	public String getLabelName(EclCont within) {
		String label = String.format("IDX_%s", getName());
		
		// ownerModule is set only by prepare, so this call is valid only after prepare.
		if (!ownerModule.inScope(within)) {
			return ownerModule.getLabel() + "." + label;
		} else
			return label;
	}

	public String getBuildName(EclCont within) {
		String buildLabel = String.format("IDX_%s_Build", getName());
		if (!ownerModule.inScope(within)) {
			return ownerModule.getLabel() + "." + buildLabel;
		} else
			return buildLabel;
	}


	@Override
	public void log(int indent) {
		StringBuilder keyList = new StringBuilder();
		for (Field k:keys) {
			if (keyList.length() != 0) keyList.append(",");
			keyList.append(k.getName());
		}
		
		StringBuilder payloadList = new StringBuilder();
		for (Field p:payload) {
			if (payloadList.length() != 0) payloadList.append(",");
			payloadList.append(p.getName());
		}
		
		log(String.format("Index[name=%s, filename=%s, keys=%s, payload=%s]", 
				name, 
				filename,
				keyList,
				payloadList), 
				indent);
		base.log(indent+1);
	}

}
