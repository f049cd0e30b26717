/*
 * Emits the ECL that fetches and outputs data for a visualization backed by a service.
 * getFetchFilterECL calls the FetchRows function built by ServiceElement, passing param_<name> for
 * each input that is also a filter and a type default for the rest. It then selects the output
 * dataset by name and adds the filters that are not service inputs as a record filter. The code
 * casts accessPath to ServiceAccessPath, the type ServiceElement.CreateAP supplies.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.List;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.utils.Utility;

public class ServiceVisualReference extends VisualReference 
{ 	
  /**
   * Set by ServiceElement.CreateVR to the service's input list.
   */
  List<Element> inputElements =  new ArrayList<Element>();
  private static final long serialVersionUID = 1L;
	
	public ServiceVisualReference(VisualElement ve, RecordInstance ri, FieldInstance fi, ContractInstance ci, OutputElement parent)
	{
	  super(ve,ri,fi,ci,parent);
	}
	
	public ServiceVisualReference(VisualElement ve, RecordInstance ri, ArrayList<FieldInstance> fl, ContractInstance ci, OutputElement parent)
	{
	  super(ve,ri,fl,ci,parent);
	}
	
  @Override
  public void GenerateFetchOutput(ContractInstance ci, HIPIEOutput output) throws Exception
  {
	  String mappath="";
	  // Output names use the first field's basis data source when it has one, and the parent's
	  // otherwise.
	  if (size() > 0 && get(0).getBasis() != null)
	      mappath = get(0).getBasis().getDatasourceName(ci);
	    else
	      mappath = parent.getDatasourceName(ci);
    output.write("OUTPUT(Fetched_"+mappath+"."+fetch_name()+",NAMED('"+fetch_name()+"'),ALL);",1);
    output.write("OUTPUT(Fetched_"+mappath+"."+change_name()+",NAMED('"+fetch_name()+"_changed'));",1);
  }
  
  public boolean isBaseServiceFilter(String fieldname)
  {
    // True when the field name matches a service input ignoring case, meaning that filter is
    // passed into the service call. Returns false for a null name or service.
    ServiceElement se = ((ServiceAccessPath)this.accessPath).service;
    if(se==null || fieldname==null)
      return false;
    for(Element e : se.getInputElements())
    {
      if(e.getName().equalsIgnoreCase(fieldname))
        return true;
    }
    return false;
  }
  
  private boolean hasFilterIgnoreCase(String inputname)
  {
    for(String name : getFilter())
    {
      if(name.equalsIgnoreCase(inputname))
        return true;
    }
    return false;
  }
  
  @Override
  public String getFetchFilterECL(String into,ContractInstance ci)
  {
    ServiceAccessPath sap = (ServiceAccessPath)this.accessPath;
    
    String l = sap.getFetchStructureECL(ci);
    
    // One-row input dataset holding a blank value; real values reach the service through the
    // FetchRows parameters and DefParams.
    l+="dsdefault:=DATASET([{''}],InputLayout_"+ci.getName()+"_"+sap.service.getName()+");\n";
    
    String mappath="";
    if (size() > 0 && get(0).getBasis() != null)
      mappath = get(0).getBasis().getName();
    else
      mappath = sap.getName();
     
    l+="      "+into+" := FetchRows_"+ci.getName()+"_"+sap.service.getName()+"(dsdefault";
    for(Element e : sap.service.getInputElements())
    {
      if(hasFilterIgnoreCase(e.getName()))
      {
        l+=",param_"+e.getName();
      }
      else
      {
         String defaultval = "''";
         if(Utility.IsNumericType(e.getType()))
           defaultval = "0";
         else if(Utility.IsBooleanType(e.getType()))
           defaultval = "false";
        l+=","+defaultval; 
      }
    }
    
    // Picks the named output dataset out of the row that FetchRows returns.
    l+=")."+mappath; 
    
    //Add filters that cannot be pushed to base service;
    if(this.filters != null && this.filters.size()>0)
    {
      String filter = "";
      String keyfields="";
      for(String name : this.getFilter())
      {
        // Filters that are not inputs are joined with AND, e.g. filters a and b give (param_a=a
        // AND param_b=b) after the dataset.
        if(!isBaseServiceFilter(name))
        {
          if(!keyfields.equals(""))
            keyfields += " AND ";
          keyfields+="param_"+name+"="+name;
        }
      }
      filter+= keyfields;
      if(!filter.isEmpty())
        filter = "("+filter+")";
      l+=filter;
    }
    l+=";";

    return l;
  }
}
