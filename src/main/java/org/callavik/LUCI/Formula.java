/*
 * Wraps one formula string, optionally with a low and high bound, and rewrites it into ECL:
 * identifiers get an le.p_ prefix, Raw_point can be substituted, and parentheses can be checked
 * for balance.
 */
package org.callavik.LUCI;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formula
{
    String f;
    double low;
    double high;
    boolean has_bounds;
    public Formula(String s)
    {
        has_bounds = false;
        f = s;
    }
    /**
     * Reads low, high and the formula from three consecutive entries starting at start_pos; a
     * non-numeric bound throws NumberFormatException.
     */
    public Formula(String[] sa,int start_pos)
    {
        has_bounds = false;
        low = Double.parseDouble(sa[start_pos]);
        high = Double.parseDouble(sa[start_pos+1]);
        f = sa[start_pos+2];
        has_bounds = true;
    }
    public String returnFormula(String s)
    {
        return f.replaceAll("Raw_point",s);
    }
    public String returnFormulaLine(String s)
    {
        // With low 0, high 5 and s x this gives x >= 0.0 AND x <= 5.0 => formula, while equal
        // bounds keep only the >= test.
        return "\n    "+s+" >= "+low+(low != high? " AND "+s+" <= "+high : "")+" => "+returnFormula(s)+",";
    }
    public String returnFormula()
    {
        // Each identifier plus the character after it becomes le.p_ followed by both, so a + b)
        // becomes le.p_a + le.p_b); the lines below turn a prefixed and/or back into AND/OR.
        String s = f.replaceAll(ep.toString(),"le.p_$0");
        s= s.replaceAll("le.p_and ", " AND ");
        s= s.replaceAll("le.p_AND ", " AND ");
        s= s.replaceAll("le.p_OR ", " OR ");
        s= s.replaceAll("le.p_or ", " OR ");
        s= s.replaceAll("le.p_and[(]", " AND (");
        s= s.replaceAll("le.p_AND[(]", " AND (");
        s= s.replaceAll("le.p_OR[(]", " OR (");
        s= s.replaceAll("le.p_or[(]", " OR (");
        return s;
    }
    static Pattern ep = Pattern.compile("([A-Za-z]\\w*)\\W");
    public void gather_ind(HashSet<String> all_ind)
    {
        Matcher m = ep.matcher(f);
        while(m.find())
        {
            String sp = m.group();
            sp = sp.substring(0,sp.length()-1); // remove trailing non-word character
            if(!sp.equalsIgnoreCase("AND") && !sp.equalsIgnoreCase("OR"))
            {
                all_ind.add(sp);
            }
        }
    }
    public String findError()
    {
        int lb=0;
        for(int i = 0;i < f.length();i++)
        {
            char c = f.charAt(i);
            if(c == '(')
                lb++;
            else if(c == ')')
            {
                lb--;
                if(lb < 0)
                {
                    return "Too many closing parenthesis:"+f.substring(0,i);
                }
            }
        }
        if(lb > 0)
        {
            return "Not enough closing parenthesis:"+f;
        }
        return null;
    }
}
