/*
 * Holds a property value as a list of strings and renders it joined by commas. The quotes flag
 * records whether the value was quoted, and toString(true) wraps the joined text via
 * Utility.AddQuotes only when that flag is set.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.callavik.HIPIE.utils.Utility;

public class Property extends ArrayList<String>
{
  private static final long serialVersionUID = 1L;
  boolean quotes=false;
  public Property()
  {
    super();
  }
  public Property(String val)
  {
    super();
    this.add(val);
  }
  public boolean hadQuotes()
   {
      return quotes;
   }
   public void setQuotes(boolean q)
   {
      quotes=q;
   }
   public String toString(boolean addquotes)
   {
     // An empty list renders as "", and toString() never adds quotes.
     if(size()==0)
       return "";
     String val= StringUtils.join(this, ",");
     if(quotes&&addquotes)
     {
       return Utility.AddQuotes(val,quotes);
     }
     else
     {
       return val;
     }
   }
  @Override
  public String toString()
  {
    return toString(false);
  }
}
