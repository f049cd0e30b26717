/*
 * Set that exposes an index's key and payload fields and is exported to ECL by default. Its fields
 * are rebuilt from the index when the type is computed while the set is empty, keys first and then
 * payload, each wrapped as a derived field owned by this set. Its ECL layout is declared as
 * RECORDOF the index's label rather than built from fields.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.algebra.IndexDefinition;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;

public class IndexSet extends AbstractSet
{
    private IndexDefinition index;


    public IndexSet(IndexDefinition pindex)
    {
        super(pindex.getSource(), true);
        index = pindex;
        // Default: export
        setEclExport(true);
    }


    @Override
    public EntityDeclaration getEntity()
    {
        return index.getEntity();
    }


    @Override
    public BaseType calcType()
    {
        // Empty fields trigger a rebuild, so an index with neither keys nor payload is rebuilt on
        // every call.
        if (fields.size() == 0)
            rebuild();

        return calcType(false, false);
    }


    @Override
    public boolean isSimpleProjection()
    {
        return true;
    }


    @Override
    public void importSelf(ArtifactManager artifacts)
    {
        index.getEntity().importSelf(artifacts);
        super.importSelf(artifacts);
    }


    public void rebuild()
    {
        // Clearing first lets rebuild be repeated without duplicating fields.
        fields.clear();

        int which = 0;

        for (Field f : index.getKeys())
            add( resolve(which++, f, true) );

        for (Field f : index.getPayload())
            add( resolve(which++, f, false) );
    }



    private Field resolve(int which,
                          Field f,
                          boolean forceNonNull)
    {
        // Key fields are forced non-nullable; payload fields keep the nullability of the index
        // field.
        BaseType t =
                forceNonNull  ?
                f.getType().asNullable(BaseType.NullFlavor.NOTNULLABLE)  :
                f.getType();

        return new DerivedField(f, t, this, f.getSource());
    }


    @Override
    protected void createRecords(EclCont within, EclVis visibility, boolean flat)
    {
        // The prepared flag makes this run only once; the visibility and flat arguments are not
        // used, and the layout is always exported.
        if (!prepared)
        {
            prepared = true;

            owningModule = within;

            EclCall call = new EclCall("RECORDOF", new EclExp(index.getLabelName(within)));
            within.Add(new EclDef(getLayoutName(), EclVis.export, call));
        }
    }


    @Override
    public void log(int indent)
    {
        log(String.format("IndexSet[name=%s]", getName()), indent);
        for (Field f : fields)
            if (f != null)
                f.log(indent + 1);
    }

}
