/*
 * Builds an entity model's field layout from named entries, where each entry is either a plain
 * field name or a nested submodel. resolve(List) walks the entries in insertion order. It matches
 * plain names against the entity's fields and recurses into submodels, then validates: the main
 * model checks that every entity field appears exactly once and clashes with no submodel entry,
 * and each model checks its children for duplicate submodel entries and UID fields. Names that are
 * not bound among the model's fields fall back to the entity's logic fields. Record creation and
 * preparation prepare the entity before the set itself.
 */
package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ValueType;

public class EntityModel extends AbstractSet
{
    /**
     * names, values and locations are parallel lists indexed together; values holds null for a
     * plain field entry and the submodel for a nested entry.
     */
    private List<String>  names = new ArrayList<String>();
    private List<EntityModel>  values = new ArrayList<EntityModel>();
    private List<SourceLocation>  locations = new ArrayList<SourceLocation>();
    /**
     * Holds only the submodels, in the order they were added; the recursive name checks and
     * submodel validation walk this list.
     */
    private List<EntityModel> children = new ArrayList<EntityModel>();
    private EntityDeclaration entity;
    /**
     * When true, the parent's resolve also passes each of this submodel's fields to addLookupOnly.
     */
    private boolean wildcard = false;

    public static final String WildcardSubmodelName = "ROWS";


    public EntityModel(String name, EntityDeclaration pentity, SourceLocation source)
    {
        super(name, source, false);
        entity = pentity;
    }


    public EntityModel(String name, EntityDeclaration pentity, boolean pwildcard, SourceLocation source)
    {
        super(name, source, false);
        entity = pentity;
        wildcard = pwildcard;
    }


    /**
     * The null value marks this entry as a name that resolve must match against the entity's
     * fields.
     */
    public void add(String name, SourceLocation source)
    {
        names.add(name);
        values.add(null);
        locations.add(source);
    }


    /**
     * Links the submodel both ways; once its parent is set, it counts as a submodel for
     * isMainModel, bind and getLabelName.
     */
    public void add(String name, EntityModel sub)
    {
        names.add(name);
        values.add(sub);
        locations.add(sub.getSource());
        children.add(sub);
        sub.setParent(this);
    }


    @Override
    public Field bind(String name)
    {
        Field f = super.bind(name);
        // Names not bound in the set itself are looked up as entity logic fields; the main model
        // passes null as context, a submodel passes itself.
        if (f == null)
            f = entity.getLogicField(name, parent==null ? null : this);
        return f;
    }


    public boolean isMainModel()
    {
        return parent == null;
    }


    @Override
    public boolean isSubModel()
    {
        return parent != null;
    }


    public List<EntityModel> getChildren()
    {
        return children;
    }


    @Override
    public EntityDeclaration getEntity()
    {
        return entity;
    }


    public void setEntity(EntityDeclaration entity)
    {
        this.entity = entity;
    }


    public boolean isWildcard()
    {
        return wildcard;
    }


    @Override
    public BaseType calcType()
    {
        return calcType(false, false);
    }


    @Override
    public String getLayoutName(boolean flat)
    {
        // For a submodel whose ECL name is X, the result is X_Layout.
        return parent==null ? "Layout" : String.format("%s_Layout", getEclName());
    }


    /**
     * Adds every plain field name from this model and its submodels; the names of submodel entries
     * themselves are not added.
     */
    public void markUsedFields(Set<String> used)
    {
        for (int i = 0; i < names.size(); i++)
            if (values.get(i) != null)
                values.get(i).markUsedFields(used);
            else
                used.add(names.get(i));
    }


    /**
     * Adds exactly one field per entry, in entry order, which checkFieldNames and
     * checkSubmodelNames rely on when they index the parallel lists by field position.
     */
    public void resolve(List<Field> entityFields)
    {
        for (int i = 0; i < names.size(); i++)
        {
            String name = names.get(i);
            EntityModel m = values.get(i);
            if (m != null)
            {
                m.resolve(entityFields);
                // The submodel must be resolved first, because its type is computed from its own
                // fields.
                add(new Field(m.getName(), m.calcType(true, false), m.getSource()));
                if (m.isWildcard())
                    for (Field smf : m.getFields())
                        addLookupOnly(smf);
            }
            else
            {
                Field f = findField(name, entityFields);
                if (f == null)
                {
                    // The unknown name is reported and still added with the unknown type, so its
                    // position stays aligned with the entry lists and resolution continues.
                    ErrorManager.errors.report(Errors.UNKNOWN_FIELD, locations.get(i), names.get(i));
                    add(new Field(name, ValueType.unk, locations.get(i)));
                }
                else
                    add(f);
            }
        }

        // This runs in every model, because submodels are resolved recursively, but the
        // entity-field coverage checks only apply to the main model.
        validate(entityFields);
    }


    /**
     * Linear search by exact name; the first match wins, and null means no entity field has that
     * name.
     */
    private Field findField(String name, List<Field> fields)
    {
        for (Field f : fields)
            if (f.getName().equals(name))
                return f;
        return null;
    }


    @Override
    public void resolve(Scope symbols)
    {
        // Symbol resolution goes to the entity; the model's own entries are resolved by the
        // list-based overload.
        entity.resolve(symbols);
    }


    @Override
    public void importSelf(ArtifactManager artifacts)
    {
        // The flag stops re-entry if importing the entity leads back to this model; the entity is
        // imported before the set's own import.
        if (!inImportSelf)
        {
            inImportSelf = true;
            entity.importSelf(artifacts);
            inImportSelf = false;
            super.importSelf(artifacts);
        }
    }


    private void validate(List<Field> entityFields)
    {
        if (isMainModel())
            for (Field f : entityFields)
            {
                ArrayList<SourceLocation> foundModels = new ArrayList<SourceLocation>();
                ArrayList<SourceLocation> foundFields = new ArrayList<SourceLocation>();
                // Collects, across this model and every nested submodel, where f's name occurs as
                // a plain field and where it occurs as a set entry.
                checkFieldNames(f, foundModels, foundFields);

                // No plain occurrence means the entity field is missing; with three occurrences,
                // errors are reported at the second and third locations.
                if (foundFields.size() == 0)
                    ErrorManager.errors.report(Errors.FIELD_MISSING_FROM_MODEL, f.source, f.getName());
                else if (foundFields.size() > 1)
                    for (int i = 1; i < foundFields.size(); i++)
                        ErrorManager.errors.report(Errors.FIELD_DUPED_IN_MODEL, foundFields.get(i), f.getName());

                // Each remaining set entry with the same name is a conflict; dual-role submodels
                // were not collected.
                for (int i = 0; i < foundModels.size(); i++)
                    ErrorManager.errors.report(Errors.SUBMODEL_FIELD_CONFLICT, foundModels.get(i), f.getName());
            }

        for (EntityModel sm : children)
        {
            ArrayList<SourceLocation> foundModels = new ArrayList<SourceLocation>();
            ArrayList<SourceLocation> foundFields = new ArrayList<SourceLocation>();
            // Gathers every entry that shares this submodel's name, searching the whole tree from
            // this model down.
            checkSubmodelNames(sm.getName(), foundModels, foundFields);

            if (foundModels.size() > 1)
                for (int i = 1; i < foundModels.size(); i++)
                {
                    // The first location is never reported; a later one is skipped only if it is
                    // the same object as the submodel's own source.
                    if (foundModels.get(i) != sm.getSource())
                        ErrorManager.errors.report(Errors.SUBMODEL_DUPED, foundModels.get(i), sm.getName());
                }

            if (sm.hasUIDField())
                ErrorManager.errors.report(Errors.UID_IN_SUBMODEL, sm.getUIDField().getSource());
        }
    }


    /**
     * Uses the index i of the resolved field to read the parallel values and locations lists.
     */
    private void checkFieldNames(Field pf, List<SourceLocation> foundModels, List<SourceLocation> foundFields)
    {
        for (int i = 0; i < fields.size(); i++)
        {
            Field f = fields.get(i);
            if (f.getName().equals(pf.getName()))
            {
                // A direct-set entry counts as a submodel occurrence unless its submodel is
                // dual-role; every other type counts as a plain field occurrence.
                if (f.getType().isDirectSet()) {
                    if (!(values.get(i).isDualRole()) || !(f.getName().equals(pf.getName())))
                        foundModels.add(locations.get(i));
                 } else  {
                    foundFields.add(locations.get(i));
                }
            }
        }

        for (EntityModel m : children)
            m.checkFieldNames(pf, foundModels, foundFields);
    }


    private void checkSubmodelNames(String name,
                                    List<SourceLocation> foundModels,
                                    List<SourceLocation> foundFields)
    {
        for (int i = 0; i < fields.size(); i++)
        {
            Field f = fields.get(i);
            if (f.getName().equals(name))
            {
                // Only non-reference set types count as submodel occurrences; reference types and
                // all other types count as plain fields.
                if (f.getType().isRef())
                        foundFields.add(locations.get(i));
                else if (f.getType().isSetType())
                    foundModels.add(locations.get(i));
                else
                    foundFields.add(locations.get(i));
            }
        }

        for (EntityModel m : children)
            m.checkSubmodelNames(name, foundModels, foundFields);
    }


    @Override
    public void createRecords(EclCont within, boolean flat)
    {
        // Export visibility is used for this overload.
        createRecords(within, EclVis.export, flat);
    }


    @Override
    public void createRecords(EclCont within, EclVis visibility, boolean flat)
    {
        entity.prepare(within);
        // The entity is prepared before the set's records, and export visibility is passed on
        // whatever visibility was requested.
        super.createRecords(within, EclVis.export, flat);
    }


    @Override
    public void prepare(EclCont within)
    {
        entity.prepare(within);
        super.prepare(within);
    }


    @Override
    public String getLabelName(EclCont within)
    {
        // With a parent labelled L and an ECL name s, the label is L.s; the main model uses the
        // entity's label.
        if (parent != null)
            return parent.getLabelName(within) + "." + getEclName();
        else
            return entity.getLabelName(within);
    }


    @Override
    public void log(int indent)
    {
        log(String.format("EntityModel[name=%s,entity=%s]", getName(), entity.getName()), indent);
    }

}
