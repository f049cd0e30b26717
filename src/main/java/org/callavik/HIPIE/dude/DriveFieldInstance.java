package org.callavik.HIPIE.dude;

/**
 * DriveFieldInstances are necessary if fields can have the the prefix:
 *
 * <Origin|Code>.<DrivenViz|DrivenItem_Name>.<DrivenItem_Property>
 *
 * <Origin|Code> the origin of the Driven Visualisation e.g. a contract url or an output Visualisation Instance id.
 * <DrivenViz|DrivenItem_Name> DrivenVisualisation|Item name the name of driven viz|item e.g.
 * servicecall,contract
 * <DrivenItem_Property> Property in the driven viz|item e.g. servicecall field,contract input
 *
 */
public class DriveFieldInstance extends FieldInstance
{

    String drivenVizName;
    FieldInstance drivenfield; // could be a visualization object
    FieldInstance driverfield; // could be a visualisation object
    boolean merge = false;

    public DriveFieldInstance(String type, String name)
    {
        super(type, name);
    }

    public DriveFieldInstance(String type, String name, int number)
    {
        super(type, name, number);
    }

    public DriveFieldInstance(String type, String name, Property prop)
    {
        super(type, name, prop);
    }

    // This is used to decorate an instance that is already built
    public DriveFieldInstance(FieldInstance fi)
    {
        super(fi.getType(), fi.getName());
        this.Origin = fi.Origin;
        this.Number = fi.Number;
        this.Assignment = fi.getAssignment();
        this.fn_form = fi.fn_form;
        this.had_quotes = fi.had_quotes;
        this.sourcefi = fi.sourcefi;
        this.sortorder = fi.sortorder;
    }

    /**
     * "viz.field" gives a driven viz name and a driven field. A name with no dot becomes the viz
     * name alone, with no field. A name with two or more dots leaves both values as they were.
     */
    protected void parseName()
    {
        super.parseName();
        if (Name != null && Name.contains("."))
        {
            String names[] = Name.split("\\.");
            if (names.length == 2)
            {
                setDrivenField(new FieldInstance(null, names[1]));
                setDrivenVizName(names[0]);
            }

        } else
        {
            setDrivenVizName(Name);
            setDrivenField(null);
        }
    }

    public String getDrivenVizName()
    {
        return drivenVizName;
    }

    /**
     * Rebuilds Origin.viz.field and leaves out empty parts. For example, origin "o", viz "v" and
     * field label "f" give "o.v.f"; with no origin the result is "v.f".
     */
    public String getCanonicalName()
    {
        String val = "";
        if (Origin != null && !Origin.isEmpty())
        {
            val = Origin + ".";
        }

        if (drivenVizName != null && !drivenVizName.isEmpty())
        {
            val += drivenVizName;
        }

        if (drivenfield != null)
        {
            val += "." + drivenfield.getFieldLabel();
        }
        return val;
    }

    public void setDrivenVizName(String name)
    {
        this.drivenVizName = name;
    }

    public FieldInstance getDrivenField()
    {
        return drivenfield;
    }

    public void setDrivenField(FieldInstance drivenfield)
    {
        this.drivenfield = drivenfield;
    }

    public FieldInstance getDriverField()
    {
        return driverfield;
    }

    public void setDriverField(FieldInstance driverfield)
    {
        this.driverfield = driverfield;
    }

    public boolean isMerge()
    {
        return merge;
    }

    public void setMerge(boolean merge)
    {
        this.merge = merge;
    }

}
