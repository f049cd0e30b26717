/*
 * Holds one row split into parts, taking type, score, code and a Formula from parts 2 to 5; a
 * formula with unbalanced parentheses is reported through the owning Model's Error.
 */
package org.callavik.LUCI;

public class Ex
{
    String type;
    String score;
    String code;
    Formula equation;
    Model pops;
    public Ex(String[] parts,Model pops)
    {
        type = parts[2];
        score = parts[3];
        code = parts[4];
        equation = new Formula(parts[5]);
        this.pops = pops;
        if(equation.findError() != null)
        {
            pops.Error(equation.findError());
        }
    }

    public Formula getEquation()
    {
        return equation;
    }

    public String getScore()
    {
        return score;
    }

    public String getCode()
    {
        return code;
    }

    public String getType()
    {
        return type;
    }
}
