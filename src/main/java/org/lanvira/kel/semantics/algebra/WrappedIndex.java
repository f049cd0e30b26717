/*
 * Wraps an index definition as a result whose rows take the layout of a given set, with every key
 * field cast to nullable. prepare runs once and emits an exported ECL definition named
 * IDX_<name>_Wrapped, a PROJECT of the index's label through a TRANSFORM. getLabelName returns
 * that same name and dereferences the module recorded by prepare, so prepare must be called first.
 * Name, entity, import and dedup behaviour all come from the wrapped index.
 */
package org.lanvira.kel.semantics.algebra;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Importer;
import org.lanvira.kel.semantics.Result;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.SetRef;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;

public class WrappedIndex extends SemanticElement implements Result, Importer
{
	private IndexDefinition index;
	/**
	 * Supplies both the result type and the ECL layout used by the TRANSFORM.
	 */
	private SetRef resultSet;
	/**
	 * Guards prepare so that the definition is added only to the first container passed in.
	 */
	private boolean prepared = false; 
	/**
	 * Stays null until prepare runs; getLabelName uses it to decide whether to qualify the label.
	 */
	private EclCont ownerModule = null;	
	
	public WrappedIndex(IndexDefinition index, AbstractSet resultSet)
	{
		super(index.getSource());
		this.index = index;
		this.resultSet = SetRef.getRef(resultSet);
	}
	
	@Override
	public String getName() { return index.getName(); }
	
	public IndexDefinition getIndex() { return index; }		
	
	/**
	 * The label comes from the index base, but the reference points at this wrapper, so resolving
	 * it lands here rather than on the raw index.
	 */
	public Reference asReference(SourceLocation source) 
	{ 
		return new Reference(index.getBase().getExpLabel(), this, source);
	}

	public EntityDeclaration getEntity()
	{
		return index.getEntity();
	}
	
	@Override
	public void importSelf(ArtifactManager artifacts) 
	{
		index.importSelf(artifacts);
	}

	@Override
	public BaseType calcType() 
	{
		return resultSet.getType();
	}

	@Override
	public boolean isDeduped() 
	{ 
		return index.isDeduped(); 
	}

	@Override
	public void prepare(EclCont within)
	{
		// Later calls do nothing whatever container they pass, so the label remains relative to
		// the first one.
		if (!prepared)
		{
			ownerModule = within;
			// The index and the result set are prepared first, so the label and layout that the
			// projection refers to already exist.
			index.prepare(within);		
			resultSet.prepare(within);
			
			String sourceAttr = index.getLabelName(within);
            EclCall transform = new EclCall("TRANSFORM", new EclExp(resultSet.get().getEclLayout(within)));
            
            // For each key, SELF.<key> is assigned a nullable cast of LEFT.<key>.
            for (Field f : index.getKeys())
            {
                EclDef def = new EclDef("SELF." + f.getEclName(), 
                                        EclNull.castToNullable(new EclExp("LEFT." + f.getEclName())));
                transform.Add(new EclExp(def));
            }
            
			// ECL's SELF:=LEFT fills every field not assigned above from the index row, by name.
			transform.Add(new EclExp("SELF:=LEFT"));

			EclCall project = new EclCall("PROJECT", new EclExp(sourceAttr), transform);
			// The name must stay in step with getLabelName; for example, index ByName gives
			// IDX_ByName_Wrapped.
			EclDef def = new EclDef(String.format("IDX_%s_Wrapped", getName()), EclVis.export, project);			
						
			within.Add(def);
									
			prepared = true;
		}			
	}

	@Override
	public String getLabelName(EclCont within)
	{
		String label = String.format("IDX_%s_Wrapped", getName()); 
		// When the caller's container is outside the owner module's scope, the label is prefixed
		// with the module label and a dot.
		if (!ownerModule.inScope(within))
			return ownerModule.getLabel() + "." + label;				
		return label;
	}
	
	@Override
	public void log(int indent)
	{
		log(String.format("WrappedIndex[index=%s, def=%s]", index.getName(), resultSet.getName()), indent);
	}
}
