/*
 * Describes a record layout as an ordered list of typed fields plus named child records for nested
 * datasets. It converts to and from a Property of "type|name" strings, renders ECL record text,
 * SPC FIELD lines and output elements, and builds itself from parsed JSON. Field comparisons
 * (containsField, addUnique, containment tests) go through FieldInstance.equivalent, so matching
 * depends on that method rather than on names alone.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.callavik.HIPIE.base.HIPIEOutput;

public class RecordInstance extends ArrayList<FieldInstance>
{
  private static final long serialVersionUID = 8858166233566087593L;
  private ArrayList <RecordInstance> kids=new ArrayList<RecordInstance>();
  private String name=null;
  public String getName()
  {
    return name;
  }
  public void setName(String name)
  {
    this.name = name;
  }
  /**
   * Each entry is split at its first '|': "STRING|city" gives type STRING and name city; an entry
   * without a bar makes indexOf return -1 and substring(0, -1) throws.
   */
  public RecordInstance (Property properties)
  {
    for(String s : properties)
    {
      int bar = s.indexOf('|');
      String bef = s.substring(0, bar);
      String aft = s.substring(bar+1);
      add(new FieldInstance(bef,aft));
    }
  }
  public RecordInstance ()
  {
    super();
  }
  public ArrayList<RecordInstance> getChildren()
  {
    return kids;
  }
  /**
   * Rebuilds the "type|name" strings the Property constructor reads; child records are not
   * included.
   */
  public Property toProperty ()
  {
    Property res = new Property();
    for (int i = 0; i < this.size(); i++)
    {
      res.add(get(i).getType()+'|'+get(i).getName());
    }
    return res;
  }
  /**
   * Aggregate (fn_form) fields are skipped and children become DATASET(...) entries; example:
   * fields STRING a and INTEGER b give "{ STRING a ,INTEGER b}". inline is only passed on to
   * children.
   */
  public String toECL(boolean inline)
  {
    String t = "{";
    for (int i = 0; i < this.size(); i++)
    {
      if(!get(i).isFn_form())
        t = t +  " " + (t.length()>1 ? "," : "")+ get(i).getType() + ' ' + get(i).getName();
    }
    for (int i = 0; i < this.GetChildCount(); i++)
    {
      if(t != "{"){
        t+=",";
      }
      t+="DATASET("+this.GetChild(i).toECL(inline)+") "+this.GetChild(i).getName();
    }
    return t + "}";
  }

  //same as above, but... no dataset statements
  public String getFieldList()
  {
    // Unlike toECL this keeps aggregate fields; example: " STRING a , INTEGER b".
    String t = "";
    for (int i = 0; i < this.size(); i++)
    {
      t = t + " " + (i!=0 ? ", " : "") + get(i).getType() + ' ' + get(i).getName();
    }
    return t;
  }
  public void AddChild (RecordInstance r)
  {
    kids.add(r);
  }
  public int GetChildCount()
  {
    if(kids==null)return 0;
    return kids.size();
  }
  public RecordInstance GetChild(int n)
  {
    return kids.get(n);
  }
  public RecordInstance UpdateChild(int n,RecordInstance r)
  {
    return kids.set(n, r);
  }
  public boolean hasQualifiedChildren()
  {
    for(int i=0;i<this.GetChildCount();i++)
    {
      if(GetChild(i).size()>0)
        return true;
    }
    return false;
  }
  /**
   * Returns the first child with the given name, or null when none match.
   */
  public RecordInstance GetChild(String cn)
  {
    for(RecordInstance ri : kids)
    {
      if(ri.getName().equals(cn))
        return ri;
    }
    return null;
  }
  public FieldInstance getField (String name)
  {
    for (FieldInstance fi : this)
    {
      if (fi.getName() != null && fi.getName().equals(name))
        return fi;
    }
    return null;
  }

  /**
   * A match is an equivalent field, a field with the same name, a field that feeds the aggregate,
   * or a child record named like the field; children are searched recursively.
   */
  public boolean sourceForField (FieldInstance fimatch)
  {
    for (FieldInstance fi : this)
    {
      if(fi.equivalent(fimatch))
        return true;
      if (fi.getName() != null && (fi.getName().equals(fimatch.getName())|| fi.isSourceForAggField(fimatch)))
        return true;
    }
    if (kids!=null)
    {
      for(RecordInstance ri:kids)
      {
        if(ri.getName()!=null && ri.getName().equals(fimatch.getName()))
           return true;

        if(ri.sourceForField(fimatch))
          return true;
      }
    }
    return false;
  }

  /**
   * Writes one line per field, e.g. "FIELD:city:TYPE(STRING):0,0"; the TYPE part is left out when
   * the type is null.
   */
  public void generateSPC(HIPIEOutput o) throws Exception
  {
    for (FieldInstance f : this)
    {
      String s = "FIELD:" + f.getName() + ":";
      if (f.getType() != null)
        s += "TYPE(" + f.getType() + "):";
      o.write(s + "0,0", 0);
    }
  }

  public boolean containsField (FieldInstance fi)
  {
    for (FieldInstance f : this)
    {
      if (f.equivalent(fi)) return true;
    }
    return false;
  }

  public void addUnique (FieldInstance fi)
  {
    if (!containsField(fi))
      add(fi);
  }

  /**
   * Aggregate fields of q are ignored, and a null q counts as contained.
   */
  public boolean containsAllNonAggregate (RecordInstance q)
  {
    if (q==null)
      return true;
    for (FieldInstance f: q)
    {
      if (f.isFn_form() || containsField(f))
        continue;
      else
        return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    return toString(true);
  }
  public String toString(boolean includeType)
  {
    // A record with no fields renders as "" even if it has children.
    if(this.size()==0)return "";
    String s = "{";
    for (int i = 0; i < this.size(); i++)
    {
      if(i>0)s+=",";
      s += this.get(i).toString(includeType);
    }
    for(int i=0;i<GetChildCount();i++)
    {
      if(s!="{") s+=",";
      s+=GetChild(i).getName()+this.GetChild(i).toString(includeType);
    }
    return s + "}";
  }

  public boolean hasAggregate ()
  {
    for (FieldInstance fi : this)
    {
      if (fi.isFn_form()) return true;
    }
    return false;
  }

  //does this record have ingredients for a 3-phase aggregation
  //  ie.  an aggregate on top of another aggregate
  public boolean has3Phase ()
  {
    for (FieldInstance fi : this)
    {
      if(fi.is3Phase())return true;
    }
    return false;
  }

  /**
   * With include_aggregates false, aggregate fields are skipped, so only plain fields must appear
   * in q.
   */
  public boolean isContainedWithin (RecordInstance q, boolean include_aggregates)
  {
    for (FieldInstance fi : this)
    {
      if (fi.isFn_form() && !include_aggregates) continue;
      if (!q.containsField(fi))
      {
        return false;
      }
    }
    return true;
  }

  public boolean isProjectableFrom (RecordInstance q)
  {
    for (FieldInstance fi : q)
    {
      if (!containsField(fi))
      {
        return false;
      }
    }
    if(q.hasAggregate() && !isContainedWithin (q, false))
    {
      return false;
    }
    return false;
  }

  /**
   * Emits WILD for each field until the first one named in filters; example: fields a,b,c with
   * filters [b] give ",WILD(a)".
   */
  public String generateWildTo (ArrayList<String> filters)
  {
    String sofar = "";
    for (FieldInstance fi : this)
    {
      if (filters.contains(fi.getName())) break;
      sofar += ",WILD(" + fi.getName() + ")";
    }

    return sofar;
  }

  public void AddAggregateIngredients ()
  {
    for (int i = 0; i < this.size(); i++)
      get(i).AddAggregateIngredients(this);
  }


  /**
   * Fields map to output elements using their base type, and each child becomes a DATASET element
   * holding its own converted elements.
   */
  public ArrayList<Element> toOutputElements()
  {
    ArrayList<Element> els=new ArrayList<Element>();
    for(FieldInstance fi:this)
    {
      OutputElement oe=new OutputElement();
      oe.setType(fi.getTypeBase());
      oe.setName(fi.getName());
      els.add(oe);
    }
    for(RecordInstance ri:this.kids)
    {
      OutputElement oe=new OutputElement();
      oe.setName(ri.getName());
      oe.setType("DATASET");
      oe.setChildElements(ri.toOutputElements());
      els.add(oe);
    }
    return els;
  }
  /**
   * If the first item is a String, every item becomes a STRING field named by its text; otherwise
   * only the first item's map defines the layout. The list is cast to ArrayList, so other List
   * types are rejected.
   */
  public static RecordInstance CreateRecordInstance(List<Object> json)
  {
    RecordInstance ri=new RecordInstance();
    ArrayList<Object> vals=(ArrayList<Object>)json;
    if(vals.size()==0)
      return ri;
    if(vals.get(0) instanceof String)
    {
      for(Object obj: vals)
      {
        FieldInstance fi=new FieldInstance("STRING",obj.toString());
        ri.add(fi);
      }
      return ri;
    }
    @SuppressWarnings("rawtypes")
    Map itemmap=(Map)vals.get(0);
    for (@SuppressWarnings("rawtypes") Object item :  itemmap.entrySet())
    {
      Map.Entry e =(Map.Entry)item;
      // A list value becomes a child record named by its key; Integer, Boolean and Float values
      // map to INTEGER, BOOLEAN and REAL, and any other value, such as a Double or Long, maps to
      // STRING.
      if(e.getValue() instanceof ArrayList)
      {
        RecordInstance ri2=RecordInstance.CreateRecordInstance((ArrayList<Object>)e.getValue());
        ri2.setName((String)e.getKey());
        ri.AddChild(ri2);
      }
      else
      {
        if (e.getValue() instanceof Integer)
          ri.add(new FieldInstance("INTEGER", (String)e.getKey()));
        else if (e.getValue() instanceof Boolean)
          ri.add(new FieldInstance("BOOLEAN", (String)e.getKey()));
        else if (e.getValue() instanceof Float)
          ri.add(new FieldInstance("REAL", (String)e.getKey()));
        else
          ri.add(new FieldInstance("STRING", (String)e.getKey()));
      }
    }
    return ri;
  }

}
