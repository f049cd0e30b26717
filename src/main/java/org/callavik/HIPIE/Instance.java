package org.callavik.HIPIE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.IHIPIEInput;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.utils.Utility;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseContext;

/*
 *  The Instance class represents the value of some object type.
 *  An instance has a unique id and a set of property values.
 *  All property values are represented as string arrays.
 */

public class Instance extends Parsable
{

    /**
     * Instance numbers come from a counter shared by every Instance. Property values are keyed by
     * name and kept in insertion order, so output order is stable.
     */
    private final static String UNKNOWN_USER = "UnknownUser";
    /**
     * Next number to hand out. read and setName raise it past any loaded number so new instances
     * never reuse one; reset sets it back to 1.
     */
    private static int instance_no = 1;
    protected LinkedHashMap<String, Property> pl;
    /**
     * Stays 0 when the instance is built without incrementing the counter.
     */
    int ino;
    protected static Logger logger = Logger.getLogger(Instance.class);
    protected String currentUsername;

    /**
     * Default constructor for a Instance
     */
    public Instance()
    {

        init(true);

    }

    /**
     * The constructor for creating the instance
     *
     * @param increment_instanceno
     *            - true when this is the normal use case
     */

    public Instance(Boolean increment_instanceno)
    {
        init(increment_instanceno);

    }

    /**
     * The constructor for creating the instance
     *
     * @param increment_instanceno
     *            - true when this is the normal use case
     */

    public Instance(boolean increment_instanceno, ParseContext parseContext) {
        init(increment_instanceno);
        ctx = parseContext;
    }

    public LinkedHashMap<String, Property> getProps()
    {

        return pl;
    }

    // The following is always executed

    private void init(Boolean increment_instanceno)
    {
        pl = new LinkedHashMap<String, Property>();

        if (increment_instanceno)
        {
            ino = instance_no++;
        }
    }

    /*************************************************************************************
     * Accessor methods for Instance
     */

    public String get(String property)
    {

        Property prop = pl.get(property);
        if (prop == null || prop.size() == 0)
        {
            return null;
        }
        if (prop.size() == 1)
        {
            return prop.get(0);
        }
        // Several values are returned as one string joined by "~|~". A missing or empty property
        // returns null.
        return StringUtils.join(prop, "~|~");

    }

    public Property getArray(String property)
    {
        return pl.get(property);
    }

    /*
     * get a property of an nth repeating attribute:
     */

    public String get(String type, String property)
    {
        // Keys are built as type_property; for example, get("Field", "Name") reads "Field_Name".
        return get(type + "_" + property);
    }

    /*
     * get a property of an nth repeating attribute:
     */

    public String get(String type, String instance, String property)
    {
        return get(type + "_" + instance + "_" + property);
    }

    protected void set(String property, String value)
    {
        // Replaces any existing values for the key.
        Property arr = new Property();
        arr.add(value);
        pl.put(property, arr);
    }

    protected void set(String property, Property arr)
    {
        pl.put(property, arr);
    }

    /**
     * Set a property of an nth repeating attribute:
     *
     * @param type
     *            - the name of the repeating attribute
     * @param property
     *            - the name of the property of the repeating attribute
     * @param value
     *            - the value of the property
     */

    public void set(String type, String property, String value)
    {
        Property arr = new Property();
        arr.add(value);
        set(type + "_" + property, arr);
    }

    public void set(String type, String instance, String property, String value)
    {
        Property arr = new Property();
        arr.add(value);
        set(type + "_" + instance + "_" + property, arr);
    }

    /**
     * Reads the instance number first, then key=value lines until the input returns null.
     */
    public void read(IHIPIEInput in, int level) throws Exception
    {

        String line;

        line = in.read(level);
        if (line == null)
        {
            return;
        }
        try
        {
            ino = Integer.parseInt(line);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An unreadable number falls back to 0.
            ino = 0;
        }
        if (ino >= instance_no)
        {
            instance_no = ino + 1;

        }

        line = in.read(level);
        while (line != null)
        {
            // Splits at the first '=', so values may contain '=' but keys cannot. A line without
            // '=' throws. The whole text after '=' is kept as a single value.
            int li = line.indexOf('=');

            set(line.substring(0, li), line.substring(li + 1));
            line = in.read(level);
        }
    }

    public void write(HIPIEOutput out, int level) throws Exception
    {
        out.write(Integer.toString(ino), level);
        for (Map.Entry<String, Property> e : pl.entrySet())
        {
            String[] quoted = new String[e.getValue().size()];
            for (int i = 0; i < e.getValue().size(); i++)
            {

                String val = e.getValue().get(i);

                // A value is quoted when it is unquoted and contains ':', or contains a newline or
                // ';'. Multiple values are joined with ','.
                if ((val.equals(Utility.StripQuotes(val)) && val.contains(":")) // URI
                        || // or
                        (val.contains("\n")) // A newline in a property
                                             // triggers quotes
                        || (val.contains(";")) // Delimiters for repeating attribute instances
                )
                {
                    val = Utility.AddQuotes(val);
                }

                quoted[i] = val;
            }

            out.write(e.getKey() + "=" + StringUtils.join(quoted, ","), level);
        }
    }

    /**
     * Returns null for null input. Unquoted values are quoted according to the input's hadQuotes
     * flag, and a value still empty afterwards becomes two quote characters.
     */
    static public Property PrepOutputString(Property input)
    {

        if (input == null)
        {
            return null;

        }

        Property quoted = new Property();

        for (String val : input)
        {

            // Quote all strings that are not already quoted
            if (val != null && val.equals(Utility.StripQuotes(val)))
            {
                val = Utility.AddQuotes(val, input.hadQuotes());
            }
            if (val == null || val.length() == 0)
            {
                val = "\"\"";
            }

            quoted.add(val);
        }

        return quoted;
    }

    public void dump()
    {
        Trace.T10("Instance Number :" + Integer.toString(ino));

        for (Map.Entry<String, Property> e : pl.entrySet())
        {

            Trace.T10((e.getKey() + "=" + PrepOutputString(e.getValue())));
        }
        Trace.T10("End Instance");

    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Property> e : pl.entrySet())
        {
            String val = "";

            if (e.getValue() != null)
            {
                val = StringUtils.join(PrepOutputString(e.getValue()), ",");
            }

            if (sb.length() > 0)
            {
                sb.append("\n");
            }
            sb.append(e.getKey()).append("=").append(val);

        }

        return sb.toString();
    }

    @Override
    public void setName(String s)
    {
        // Names must look like "Ins" followed by digits. Other prefixes are only traced, and
        // non-digit text after "Ins" throws.
        if (!s.startsWith("Ins"))
        {
            Trace.T5("Invalid instance set " + s);
        }
        else
        {
            ino = Integer.parseInt(s.substring(3));
            // A zero number is traced but still kept.
            if (ino == 0)
            {
                Trace.T5("Invalid instance number set:" + s);
            }
            if (ino >= instance_no)
            {
                instance_no = ino + 1;
            }

        }
    }

    @Override
    public String getName()
    {

        // Pads to three digits: 7 gives "Ins007" and 1234 gives "Ins1234", and setName parses both
        // back.
        return "Ins" + String.format("%03d", ino);
    }

    public static void reset()
    {
        // Affects only numbers handed out later; existing instances keep their numbers.
        instance_no = 1;
    }


    public String getCurrentUsername() {
        if(currentUsername == null)
            return  UNKNOWN_USER;
        return currentUsername;
    }

    public void setCurrentUsername(String currentUsername) {
        this.currentUsername = currentUsername;
    }

}
