/*
 * Collects the ranges of one attribute for a Score and writes its ECL: a range selector, a score,
 * and when any range carries a reason, contribution and reason fields. note is called once per
 * row, taking the attribute name from the first row. generate writes the computed fields, as SELF.
 * assignments in debug mode, and generaterecord writes matching zero-initialised record fields;
 * both test hasReason and the owner's hasBest the same way, so the field sets agree.
 */
package org.callavik.LUCI;

import java.io.IOException;
import java.util.ArrayList;

import org.callavik.HIPIE.HIPIEOutputString;

public class Ind
{
    String name;
    Score pops;
    ArrayList<Range> ranges;
    Ind(Score pops)
    {
        name = null;
        ranges = new ArrayList<Range>();
        this.pops = pops;
    }
    void note(String[] parts)
    {
        // Later rows keep the first row's name.
        if(name == null)
            name = parts[Range.ATTR_PART];
        ranges.add(new Range(parts,this));
    }
    public String getName()
    {
        return name;
    }
    /**
     * Prefixes the name with the owning Score's scoped name, so scope S and name age give S_age.
     */
    String uname()
    {
        return pops.getScopedName()+"_"+name;
    }
    public boolean hasReason()
    {
        for(Range r:ranges)
        {
            if(r.getReason() != null && r.getReason().length() > 0)
                return true;
        }
        return false;
    }
    /**
     * True only when every range's reason equals the first, a null counting as equal only to
     * another null.
     */
    public boolean oneReason()
    {
        String the_reason = ranges.get(0).getReason();
        for(Range r:ranges)
        {
            if((the_reason == null && r.getReason() != null) || (the_reason != null && r.getReason() == null))
            {
                return false;
            }
            if(the_reason != null && !r.getReason().equals(the_reason))
                return false;
        }
        return true;
    }
    // Emits the ECL range selection (WHICH), score (CHOOSE) and, if present, contribution and reason code lines
    public void generate(HIPIEOutputString h,boolean debug) throws IOException
    {
        String ls = debug ? "SELF." : "";
        h.write("",0);
        String s = (debug ? "SELF." :"UNSIGNED1 ")+uname()+"_range := WHICH(";
        for(int i = 0;i < ranges.size();i++)
        {
            if(i > 0)
                s += ",";
            s += ranges.get(i).returnCondition(i == ranges.size() - 1);
        }
        // WHICH yields the 1-based position of the first true condition, or 0 if none, and the
        // CHOOSE lines below index the ranges by that value, falling back to the final 0 or
        // '99999'.
        h.write(s+");",2);
        s = (debug ? "SELF." : "REAL8 ")+uname()+"_score := CHOOSE("+ls+uname()+"_range";
        for(int i = 0;i < ranges.size();i++)
            s += ","+ranges.get(i).returnScore();
        h.write(s+",0);",2);
        if(hasReason())
        {
            s = (debug?"SELF.":"REAL8 ")+uname()+"_contribution_expected := CHOOSE("+ls+uname()+"_range";
            for(int i = 0;i < ranges.size();i++)
                s += ","+ranges.get(i).returnContribution(true,debug);
            h.write(s+",0);",2);
            if(pops.getPops().getReason_method().hasBest())
            {
                s = (debug?"SELF.":"REAL8 ")+uname()+"_contribution_best := CHOOSE("+ls+uname()+"_range";
                for(int i = 0;i < ranges.size();i++)
                    s += ","+ranges.get(i).returnContribution(false,debug);
                h.write(s+",0);",2);
            }
            s = (debug?"SELF.":"STRING5 ")+uname()+"_reason := ";
            // Reached only after hasReason, so a single shared reason here is non-empty and is
            // written as a constant.
            if(oneReason())
                h.write(s+"'"+ranges.get(0).getReason()+"';",2);
            else
            {
                s += "CHOOSE("+ls+uname()+"_range";
                for(int i = 0;i < ranges.size();i++)
                    s += ",'"+ranges.get(i).getReason()+"'";
                h.write(s+",'99999');",2);
            }
        }
    }
    public String returnReasonType(String suffix,boolean debug)
    {
        return "{"+(debug?"SELF.":"")+uname()+"_contribution"+suffix+","+(debug?"SELF.":"")+uname()+"_reason}";
    }
    public void generaterecord(HIPIEOutputString h) throws IOException
    {
        h.write("UNSIGNED1 "+uname()+"_range := 0;",2);
        h.write("REAL8 "+uname()+"_score := 0;",2);
        if(hasReason())
        {
            h.write("REAL8 "+uname()+"_contribution_expected := 0;",2);
            if(pops.getPops().getReason_method().hasBest())
                h.write("REAL8 "+uname()+"_contribution_best := 0;",2);
            h.write("STRING5 "+uname()+"_reason := '';",2);
        }
    }
}
