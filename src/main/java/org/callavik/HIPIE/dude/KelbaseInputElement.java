/*
 * Validates and renders select inputs tied to a KEL knowledge base. An element is one of three
 * kinds by its type: KELBASE (picks a kel file), ENTITY or ATTRIBUTE. getKelbase walks up the
 * parent chain to the owning KELBASE element, and getKel loads the kel file named by that
 * element's contract-instance property through the container's KelBrowser. validate,
 * getAllowedValues and generateOptions all use that loaded kel to check the entered value, list
 * entity or attribute names, and build HTML option tags. An ENTITY element's onchange script
 * filters the options of its child ATTRIBUTE selects by the chosen entity name.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.KelBrowser;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.kelbase.Attribute;
import org.lanvira.kelbase.Entity;
import org.lanvira.kelbase.Kel;
import org.lanvira.parsing.ParseContext;

public class KelbaseInputElement extends InputElement
{
  public KelbaseInputElement()
  {
  }
  public KelbaseInputElement(ParseContext p)
  {
    super(p);
  }
  public KelbaseInputElement(String type,String name, ParseContext parseContext)
  {
    super(type, name,parseContext);
  }

  @Override
  public ErrorBlock validate(ContractInstance ci,String value,ErrorBlock e)
  {
    e=super.validate(ci,value,e); //before we do kel processing, we want base value checking
    // kel stays null if the lookup throws, since the exception is swallowed; the ATTRIBUTE and
    // ENTITY checks below then skip, and the KELBASE branch reports the missing file itself.
    Kel kel=null;
    try
    {
      kel=getKel(ci);
    }
    catch(Exception ex)
    {
    }
    
    if(Type.equals("KELBASE"))
    {
      try
      {
        KelBrowser kb=ci.getContainer().getKelBrowser();
        // An absent or empty browser is thrown here and caught below, so it is reported as an
        // UNCAUGHT_EXCEPTION system error rather than a validation error.
        if((kb==null)||(kb.getItems().size()==0))
        {
          throw new Exception("No Kel files found");
        }
        // The kel file name is stored under this element's own name; when it is null none of the
        // three branches adds an error.
        String kbname=ci.getProperty(getName());
        // Order matters: an unknown file name is reported first, then a known name that still
        // failed to load, and only a loaded kel contributes its parse errors.
        if((kbname!=null)&&!kb.hasItem(kbname, null))
          e.add((ci.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Kel file "+kbname+" for KelBase "+getName()+" not found")));
        else if((kbname!=null)&&(kel==null))
        {
          e.add((ci.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RESOURCE, "Kel file "+kbname+" not found")));
        }
        else if(kel!=null)
        {
          e.addAll(kel.getParseErrors());
        }
        
      }
      catch(Exception ex)
      {
        String msg = ex.getMessage();
        // getMessage can be null, so the exception's class name is used to keep the error text
        // non-empty.
        if (msg == null) {
          msg = ex.getClass().getName();
        }
        // createError can itself throw; catching it here lets validate still return the block.
        try {
          e.add((ci.createError(HipieErrorType.SYSTEM,
            HipieErrorCode.UNCAUGHT_EXCEPTION, msg)));
        }
        catch (Exception inner) {
          inner.printStackTrace();
        }
        ex.printStackTrace();
      }
    }
    if(Type.equals("ATTRIBUTE")&&kel!=null)
    {
      try
      {
        // The entered value is looked up as an attribute name in the resolved kel.
        Attribute attribute=kel.getAttribute(value);
        if(attribute==null)
          e.add((ci.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Attribute "+value+" does not exist in kelbase "+kel.getName())));
        else if(getParentContainer()!=null && getParentContainer().getType().equals("ENTITY"))
        {
          // The entity chosen in the parent ENTITY select is compared with the attribute's entity;
          // if no entity is chosen yet (null), the pairing is not checked.
          String entname=ci.get(getParentContainer().getName());
          if(entname!=null&&!entname.equals(attribute.getEntity()))
          {
            e.add((ci.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Attribute "+value+" is not an attribute of entity "+entname)));
          }
        }
      }
      catch(Exception ex)
      {
        try
        {
          e.add((ci.createError(HipieErrorType.SYSTEM,HipieErrorCode.UNCAUGHT_EXCEPTION, ex.getMessage())));
        }
        catch (Exception inner) {
          inner.printStackTrace();
        }
        ex.printStackTrace();
      }
    }
    if(Type.equals("ENTITY")&&kel!=null)
    {
      try
      {
        Entity entity=kel.getEntity(value);
        if(entity==null)
          e.add((ci.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Entity "+value+" does not exist in kelbase "+kel.getName())));
      }
      catch(Exception ex)
      {
        try
        {
          e.add((ci.createError(HipieErrorType.SYSTEM,HipieErrorCode.UNCAUGHT_EXCEPTION, ex.getMessage())));
        }
        catch (Exception inner) {
          inner.printStackTrace();
        }
        
      }
    }
    // Returns the block produced by the base validation with every kel error appended to it.
    return e;
  }



  
  @Override
  public HashSet<FieldInstance> getAllowedValues (Contract c, ContractInstance contractInstance)
    throws Exception
  {
    // LinkedHashSet keeps the kel's entity or attribute order for the rendered options.
    HashSet<FieldInstance> allowedValues = new LinkedHashSet<FieldInstance>();
    if (contractInstance == null) return allowedValues;
    // getKel throws when the container, browser, file name or file is missing, so those cases
    // reach the caller; the kel==null branches below only cover a null returned by the browser
    // lookup.
    Kel kel = getKel(contractInstance);
    if (Type.equals("ENTITY"))
    {
      // A single placeholder with an empty value stands in for an empty list.
      if (kel==null)
        allowedValues.add(new FieldInstance(null,"",new Property("No Entities Exist")));
      else
      {
        for (Entity e: kel.getEntities())
        {
          allowedValues.add(new FieldInstance(null,e.getName(),new Property(e.getName())));
        }
      }
    }
    if (Type.equals("ATTRIBUTE"))
    {
      if (kel==null)
        allowedValues.add(new FieldInstance(null,"",new Property("No Attributes Exist")));
      else
      {
        for (Attribute e: kel.getAttributes())
        {
          allowedValues.add(new FieldInstance(null,e.getName(),new Property(e.getName())));
        }
      }
    }
    return allowedValues;
  }
  
  @Override
  public String getFieldLength()
  {
    // Select boxes use the FIELDLENGTH option, defaulting to "100".
    if (getHTMLType().equals("select"))
      return getOptionValue("FIELDLENGTH","100","");
    return super.getFieldLength();
  }

  @Override
  protected String getOnChange(Contract c,ContractInstance ci) throws Exception
  {
    ArrayList <String> thingsToEnable=new ArrayList <String>();
    if(ci != null)
    {
      if(getType().equals("ENTITY"))
      {
        for (Element ie : c.getInputElements("ATTRIBUTE"))
        {
          // Only ATTRIBUTE inputs whose parent is this exact element object are wired to this
          // entity select.
          if (ie.getParentContainer()!=null && ie.getParentContainer()==this)
          {
            thingsToEnable.add(ie.getName());
          }
        }
        //child attribute selects get their options filtered by the chosen entity name
        String onchangestring="";
        for(String elname : thingsToEnable)
        {
          // Example: for child "attr1" the handler is filterOptionsStartingWith('attr1',this.value
          // + '.'); choosing entity "person" keeps options such as "person.age".
          String cmd="filterOptionsStartingWith('"+elname+"',this.value + '.');";
          onchangestring  +=cmd;
        }    
        return onchangestring;
      }
    }
    // Non-ENTITY elements, or calls without a contract instance, get an empty handler.
    return "";
  }
  
  
  /**
   * Resolves the kel file for this element by reading the owning KELBASE element's property from
   * the instance; each missing step throws with a message naming what was absent.
   */
  public Kel getKel(ContractInstance ci) throws Exception
  {
    InputElement kelbaseContainer=getKelbase();
    if(kelbaseContainer==null)
      throw new Exception("This kel input element doesn't have a kelbase container");
    KelBrowser kb=ci.getContainer().getKelBrowser();
    if((kb==null)||(kb.getItems().size()==0))
    {
      throw new Exception("No Kel files found");
    }
    // The file name comes from the kelbase container's property, not this element's, so entity and
    // attribute children share their parent's chosen file.
    String kbname = ci.getProperty(kelbaseContainer.getName());
    if(kbname==null) throw new Exception("Missing Property " + kelbaseContainer.getName());
    if(!kb.hasItem(kbname, null)) throw new Exception(kbname + " not found in kel repositories");
    return kb.getKel(kbname,null,null);
  }
  
  //returns the kelbase element that this item refers to:
  //either itself or the nearest kelbase ancestor
  public InputElement getKelbase()
  {
    if(this.getType().equals("KELBASE"))
    {
      return this;
    }
    // Recursion stops at a KELBASE element, or returns null once a parent is absent or not a
    // KelbaseInputElement.
    if(this.getParentContainer()!=null && this.getParentContainer() instanceof KelbaseInputElement)
    {
      return ((KelbaseInputElement)this.getParentContainer()).getKelbase();
    }
    return null;
  }
 
  @Override
  public String generateOptions(Contract c, ContractInstance contractInstance) throws Exception
  {
    HashSet<FieldInstance> allowedValues = getAllowedValues(c, contractInstance);
    String defaultValue = getOptionValue("DEFAULT","", "");
    String outputstring = "";
    boolean isVisible=true;
    boolean isAttribute=false;
    String contractInstanceValue="";
    String parententityname=null;
    if(contractInstance!=null && contractInstance.getProperty(this.name)!= null)
    {
        // The stored value, if any, is later matched case-insensitively to mark the selected
        // option.
        contractInstanceValue = contractInstance.getProperty(this.name);
    }
    // An attribute under an entity is hidden until an entity is chosen; once one is, its name
    // becomes the prefix for visible options.
    if(getParentContainer()!=null && getParentContainer().getType().equals("ENTITY"))
    {
      isVisible=false;    
      isAttribute=true;
      if(contractInstance!=null && contractInstance.getProperty(this.getParentContainer().getName())!=null)
      {
        parententityname=contractInstance.getProperty(this.getParentContainer().getName());
        isVisible=true;
      }
    }
    for (FieldInstance fi : allowedValues)
    {
      String optionclass="";
      // Example: with parent entity "person", option "person.age" gets class "visibleoption";
      // other options under an entity get "invisibleoption", and elements without an entity parent
      // get an empty class.
      if(fi.getName().startsWith(parententityname+".")&& isVisible)
      {
        optionclass= "visibleoption";   
      }
      else if(isAttribute)
      {         
        optionclass= "invisibleoption";      
      }  
      outputstring += "<option class=\"" + optionclass + "\" value=\"" + StringEscapeUtils.escapeHtml4(fi.getName()) + "\"";
      // A stored value decides the selection; otherwise the DEFAULT option, or an option equal to
      // this element's name, is marked selected.
      if(contractInstance != null && contractInstance.get(name)!=null)
      {                              
        if (contractInstanceValue.equalsIgnoreCase(fi.getName()))
          outputstring += " selected";
      }
      else
      {
        if(defaultValue.equalsIgnoreCase(fi.getName()))
          outputstring += " selected";
        else if(getName().equalsIgnoreCase(fi.getName()))
          outputstring += " selected";        
      }
      outputstring += ">";
      // The label is the escaped assignment text (its strings joined by commas) when non-empty,
      // else the escaped value name.
      if (fi.getAssignment() != null && !fi.getAssignment().toString().equals(""))
         outputstring += StringEscapeUtils.escapeHtml4(fi.getAssignment().toString()) + "</option>";
      else
        outputstring += StringEscapeUtils.escapeHtml4(fi.getName()) + "</option>";
    }
    return outputstring;
  }
}
