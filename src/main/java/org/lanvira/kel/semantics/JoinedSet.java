/*
 * Represents the join of two set expressions, with fields built on first use from each side
 * according to its JoinFieldsStyle. Each side contributes all its fields flattened, one nested
 * field, one flag field or nothing. The per-side maps record which output field stands for which
 * input field. build only adds fields while the field list is empty; calcType and both name
 * getters call it, so the side names they return reflect any conflict renaming. An optional
 * override type sends layout naming and record creation to another set.
 */
package org.lanvira.kel.semantics;

import java.util.HashMap;
import java.util.Map;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.types.BaseType;

public class JoinedSet extends AbstractSet
{
    /**
     * FLAT copies the side's fields, NESTED adds one calculated field holding the side's
     * expression, EXISTS_FLAG adds one flag field and NONE adds nothing.
     */
    public enum JoinFieldsStyle
    {
        NESTED,
        FLAT,
        EXISTS_FLAG,
        NONE
    }

    private Exp left;
    private JoinFieldsStyle leftStyle;

    private Exp right;
    private JoinFieldsStyle rightStyle;

    /**
     * These start as the requested names, and build replaces them with the names actually used, or
     * with null for FLAT and NONE sides.
     */
    private String leftName;
    private String rightName;

    /**
     * FLAT sides are keyed by input field name; NESTED and EXISTS_FLAG sides store their single
     * field under a null key.
     */
    private HashMap<String, Field> leftFieldMap = new HashMap<String, Field>();
    private HashMap<String, Field> rightFieldMap = new HashMap<String, Field>();

    /**
     * When given, its set takes over layout names and record creation.
     */
    private BaseType override;


    public JoinedSet(Exp pleft,
                     JoinFieldsStyle pleftStyle,
                     String pleftName,
                     Exp pright,
                     JoinFieldsStyle prightStyle,
                     String prightName,
                     String name)
    {
        this(pleft, pleftStyle, pleftName, pright, prightStyle, prightName, name, null);
    }


    public JoinedSet(Exp pleft,
                     JoinFieldsStyle pleftStyle,
                     String pleftName,
                     Exp pright,
                     JoinFieldsStyle prightStyle,
                     String prightName,
                     String name,
                     BaseType override)   // optional override
    {
        super(name, pleft.getSource(), true);

        left = pleft;
        leftName = pleftName;
        leftStyle = pleftStyle;

        right = pright;
        rightName = prightName;
        rightStyle = prightStyle;

        this.override = override;
    }


    public String getLeftName()
    {
        build();
        return leftName;
    }


    public String getRightName()
    {
        build();
        // The right name is passed through EclName.ident, while the left name is returned as
        // stored.
        return EclName.ident(rightName);
    }

    public Field getJoinedField(boolean left, String fieldName)
    {
        // This does not call build, so it returns null until calcType or a name getter has filled
        // the maps.
        if (left)
            return leftFieldMap.get(fieldName);
        else
            return rightFieldMap.get(fieldName);
    }


    public Map<String, Field> getJoinedFieldMap(boolean left)
    {
        return left ? leftFieldMap : rightFieldMap;
    }


    @Override
    public EntityDeclaration getEntity()
    {
        // The entity comes from the one flattened side; when both sides or neither side is flat,
        // no entity is returned.
        if (leftStyle == JoinFieldsStyle.FLAT &&
            rightStyle == JoinFieldsStyle.FLAT)
            return null;

        if (leftStyle == JoinFieldsStyle.FLAT)
            return left.getSetFromType().getEntity();

        if (rightStyle == JoinFieldsStyle.FLAT)
            return right.getSetFromType().getEntity();

        return null;
    }


    @Override
    public BaseType calcType()
    {
        build();

        return calcType(false, false);
    }


    @Override
    public AbstractSet getOverrideSet()
    {
        // If the override type's set has an override set S of its own, S is used instead; null
        // when no override was given or its type has no set.
        AbstractSet s = override != null ? override.getSet() : null;

        return (s != null && s.getOverrideSet() != null) ?
            s.getOverrideSet() : s;
    }


    @Override
    public String getLayoutName(boolean flat)
    {
        AbstractSet override = getOverrideSet();
        return override != null ?
            override.getLayoutName(flat) : super.getLayoutName(flat);
    }


    @Override
    public String getQualifiedLayoutName(EclCont m, boolean flat)
    {
        AbstractSet override = getOverrideSet();
        return override != null ?
            override.getQualifiedLayoutName(m, flat) : super.getQualifiedLayoutName(m, flat);
    }

    private void saveFieldMapping(boolean left, String fieldName, Field f)
    {
        if (left)
            leftFieldMap.put(fieldName, f);
        else
            rightFieldMap.put(fieldName, f);
    }


    private String addFields(boolean left,
                             Exp e,
                             String name,
                             JoinFieldsStyle style)
    {
        // If we want flat fields, add all the actual fields from e
        // of the joined set, preserving renames.
        // Since e is an Exp, use the type in case it is a composite
        if (style == JoinFieldsStyle.FLAT)
            for (Field f : e.getSetFromType().fields)
            {
                // fix naming conflicts
                String fieldName = resolveNameConflict(f.getName());

                // if no name change is needed
                if (fieldName.equals(f.getName()))
                {
                    // Create a new DerivedField for this ouput
                    // No need for a renaming transfer
                    DerivedField df = new DerivedField(f, f.getType(), this, f.getSource());
                    // The input name is the key, and in this branch it equals the output name.
                    saveFieldMapping(left, f.getName(), df);
                    add(df);
                }
                else
                {
                    // renaming is needed (keep the newly created CalculateField instance)
                    FieldSelect fs = FieldSelect.createAndBind(e.clone(), f.getName(), f.getSource());
                    // Exposes the original field under the conflict-free name by selecting it from
                    // e.clone(); the map still uses the input name as key, so callers can find the
                    // renamed field.
                    CalculatedField cf = new CalculatedField(fieldName, fs, this, f.getSource());
                    saveFieldMapping(left, f.getName(), cf);
                    add(cf);
                }
            }

        // If style is NESTED, add a single child row
        // with the field name `name`
        else if (style == JoinFieldsStyle.NESTED)
        {
            // The possibly renamed name is returned so build stores it as this side's name.
            String fieldName = resolveNameConflict(name);
            Field f = new CalculatedField(fieldName, e, this, e.getSource());
            saveFieldMapping(left, null, f);
            add(f);

            return fieldName;
        }

        // Else add a single boolean flag with the field name `name`
        else if (style == JoinFieldsStyle.EXISTS_FLAG)
        {
            String fieldName = resolveNameConflict(name);
            // The flag's value is Constant.f, not data from e; e only supplies the source
            // location.
            Field f = new CalculatedField(fieldName, Constant.f, this, e.getSource());
            saveFieldMapping(left, null, f);
            add(f);

            return fieldName;
        }

        // FLAT and NONE sides reach this point, so their side name becomes null.
        return null;
    }


    private void build()
    {
        // The left side is added first, so its fields come before the right side's. If both sides
        // are NONE, fields stay empty and this runs again on every call.
        if (fields.isEmpty())
        {
            leftName = addFields(true, left, leftName, leftStyle);
            rightName = addFields(false, right, rightName, rightStyle);
        }
    }


    @Override
    protected void createRecords(EclCont within, EclVis visibility, boolean flat)
    {
        // With an override, records come from the override set instead of this set's own fields.
        AbstractSet override = getOverrideSet();
        if (override != null)
            override.createRecords(within, visibility, flat);
        else
            super.createRecords(within, visibility, flat);
    }


    @Override
    public void log(int indent)
    {
        log(String.format("JoinedSet[override=%s]", (override==null ? "(null)" : override.getLogName())), indent);
        for (Field f : fields)
            if (f != null)
                f.log(indent + 1);
    }
}
