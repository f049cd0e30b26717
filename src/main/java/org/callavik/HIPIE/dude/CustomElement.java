/*
 * A parsed element whose value is the concatenation of its parameter names, and whose only value
 * check is an inclusive integer RANGE option. Parameters are added one at a time by AddParam and
 * read back either joined plainly by getValue or comma-joined with assignments by ParamsToString;
 * toString prints the element tree as indented name lines closed by END.
 */
package org.callavik.HIPIE.dude;

import java.util.LinkedHashSet;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseContext;

public class CustomElement extends Element
{

    @Override
    public RecordInstance getRecordInstance(ContractInstance contractInstance, String property) {
        // Provides no record layout; callers get null.
        return null;
    }

    public CustomElement(ParseContext parseContext)
    {
        super(parseContext);
    }

    public CustomElement()
    {

    }

    public String getValue()
    {
        // Names are joined with no separator: params a and b give ab, and no params give the empty
        // string.
        if (params != null && params.size() > 0) {
            String result = "";
            for (FieldInstance fi: params) {
                result += fi.getName();
            }
            return result;
        }
        return "";
    }

    protected  String ParamsToString()
    {
        if (params != null && params.size() > 0)
        {
            String so_far = "";
            int i = 0;
            for (FieldInstance fi: params) {
                if (i > 0)
                    so_far += ",";
                so_far += fi.getName();
                // A field with a non-empty assignment is written as name=assignment; others are
                // written as the bare name.
                if (fi.getAssignment() != null && !fi.getAssignment().isEmpty())
                    so_far += "=" + fi.getAssignment().toString(true);
                ++i;
            }
            so_far += "";
            return so_far;
        }
        return "";
    }


    public String getType()
    {
        return Type;
    }

    public void setType(String type)
    {
        this.Type = type;
    }

    public void Dump() {
        Trace.T10(toString());
    }

    public void AddParam(String s) {
        if (params == null) {
            // Created on first use as a LinkedHashSet, so parameters keep the order they were
            // added in.
            params = new LinkedHashSet<FieldInstance>();
        }
        params.add(new FieldInstance(null, s));
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // An element with children prints its name alone; a leaf prints its name, two spaces, its
        // value and a semicolon.
        if (getChildElements()!=null && getChildElements().size()>0) {
            sb.append(getName()).append("\n");
        } else
            sb.append(getName()).append("  ").append(getValue()).append(";\n");

        if (kids != null && kids.size() > 0) {
            for (Element ie : kids) {
                // Every kid must be a CustomElement or the cast throws; only each child's first
                // line gets one tab of indent.
                sb.append("\t").append(((CustomElement) ie).toString());
            }
            sb.append("END\n");
        }
        return sb.toString();

    }

    public ErrorBlock validate(String values[], ContractInstance ci) {
        ErrorBlock er = new ErrorBlock();
        // Collects the errors of every value into one block; an empty array gives an empty block.
        for (int i = 0; i < values.length; i++) {
           er.addAll(validate(values[i],ci));
        }
        return er;
    }

    @Override
    public ErrorBlock validate(String value, ContractInstance ci) {
        Parsable errElement = this;

        if (ci != null) {
            // Errors are raised on the contract instance when one is given, otherwise on this
            // element.
            errElement = (Parsable) ci;
        }

 
        ErrorBlock e = new ErrorBlock();
        ElementOption o = getOption("RANGE");
        if (o != null) {
            // The value and both bounds must parse as integers, else NumberFormatException
            // escapes. The bounds are inclusive: RANGE 1,10 accepts 1 and 10 and rejects 11.
            int v = Integer.parseInt(value);
            int low = Integer.parseInt(o.getParam(0));
            int high = Integer.parseInt(o.getParam(1));

            if(v < low || v > high)
            {
                try {
                    e.add(errElement.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RANGE, "Invalid value for Input property " + getName() + " Value " + value + " is not between " + o.getParam(0) + " and " + o.getParam(1)));
                } catch (Exception e1) {
                    // If building the error fails, the stack trace is printed and no error is
                    // recorded for this value.
                    e1.printStackTrace();
                }
            }
        }
        return e;
    }

    @Override
    public ErrorBlock validate() {
        // Returns null, not an empty block, so callers must allow for null.
        return null;
    }

    @Override
    public ErrorBlock validate(RecordInstance value) {
        ErrorBlock er = new ErrorBlock();
        return er;
    }

}
