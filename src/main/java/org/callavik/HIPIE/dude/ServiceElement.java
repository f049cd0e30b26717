/*
 * Generates ECL for a remote service data source: an input record layout built from the service's
 * parameters, one output layout per output child plus a wrapper layout, and a FetchRows function
 * that fills unset parameters and issues a SOAPCALL. Input parameters are children of a separate
 * InputElement container whose parent points back to this element, while output parts are the
 * ordinary kids. generateDatasource writes this base ECL before generateRoxieService. CreateVR and
 * CreateAP hand the input list and this element to the service-specific reference and access path
 * used when fetching.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.List;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.utils.Utility;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;

public class ServiceElement extends OutputElement {

  public static final String SOAP = "SOAP";
  public static final String SCOREDSEARCH_EQUALS_PREFIX =  "= ";

  public InputElement inputElements;

  public ServiceElement()
  {
    super();
    this.inputElements = new InputElement();
    inputElements.setParentContainer(this);
  }

  public ServiceElement(ParseContext pc) {
    super(pc);
    this.inputElements = new InputElement();
    inputElements.setParentContainer(this);
  }

  public ServiceElement(String type, String name, ParseContext pc) {
    super(type,name,pc);
    this.inputElements = new InputElement();
    inputElements.setParentContainer(this);
  }

  /**
   * Rebuilds the container if setInputElements was given null, so callers always get a list rather
   * than a null.
   */
  public List<Element> getInputElements() {
    if(inputElements==null)
    {
      inputElements = new InputElement();
      inputElements.setParentContainer(this);
    }
    return inputElements.getChildElements();
  }

  boolean generated = false;

  @Override
  public void generateDatasource(ContractInstance ci, HIPIEOutput output) throws Exception
  {
    output.write("// Generate code for proxy-roxie "+getDatasourceName(ci),0);
    output.write(generateBaseServiceECL(ci),0);

    generateRoxieService(ci,output);
  }

  @Override
  protected VisualReference CreateVR(VisualElement ds, RecordInstance ri, ArrayList<FieldInstance> fl, ContractInstance ci)
  {
    ServiceVisualReference svr = new ServiceVisualReference(ds,ri,fl,ci,this);
	  svr.inputElements = getInputElements();
    return svr;
  }

  @Override
  protected AccessPath CreateAP(VisualReference vr)
  {
    ServiceAccessPath newsa = new ServiceAccessPath(vr,this);
    newsa.service = this;
    return newsa;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("SERVICE").append(" ").append(getName());
    // Base appears in parentheses only for DATASET-typed services with a non-empty base.
    if (Type.equalsIgnoreCase("DATASET") && this.Base !=null && !this.Base.equals("")) sb.append("(").append(this.Base).append(")");
    sb.append(paramsToString()).append(optionsToString());
    if(inputElements!=null && inputElements.getChildElements().size()>0)
      sb.append(inputElements.toString());
    if (kids == null || kids.size()==0) sb.append(";\n");
            else sb.append("\n\t");
    if (kids!=null && kids.size()>0) {
      for (Element ie : kids) {
    	// Nested ServiceElement kids are left out of the text form.
    	if (!(ie instanceof ServiceElement))
          sb.append("\t").append(((OutputElement)ie).toString());
      }
      sb.append("END\n");
    }
    return sb.toString();
  }

  public void setInputElements(InputElement el)
  {
    if(el!=null)
      el.setParentContainer(this);
    this.inputElements = el;
  }

  public String generateBaseServiceECL(ContractInstance ci)
  {
    // Layout names join the contract and service names, e.g. contract C and service S give
    // InputLayout_C_S, the name FetchRows and ServiceVisualReference's dsdefault refer to.
    String l = "EXPORT InputLayout_"+ci.getName()+"_"+this.getName()+" := RECORD\n";

    for(Element e : this.getInputElements())
    {
      InputElement ie = (InputElement) e;
      l+="        "+e.getType()+ " "+e.getName()+"{XPATH('"+e.getName().toLowerCase()+"')}:=";
      if(e.hasOption("DEFAULT"))
      {
        String val = e.getOption("DEFAULT").getParam(0);
        if(Utility.IsTextType(ie.getType()))
        {
          ElementOption ss = e.getOption("SCOREDSEARCH");

          // For a text input that has SCOREDSEARCH, a default with no leading operator gets "= "
          // added, so a default of abc is emitted as '= abc'. Single quotes are then escaped so
          // the value stays inside the ECL string literal.
          if(ss!=null && val.length()>0 && !val.startsWith("=")&& !val.startsWith(">") && !val.startsWith("<") && !val.startsWith("*"))
            val = SCOREDSEARCH_EQUALS_PREFIX+val;
          val = val.replace("'","\\'");
          l+="'"+val+"'";
        }
        else
          l+=val;
      }
      else if(Utility.IsBooleanType(ie.getType()))
        l+= "false";
      else if(Utility.IsNumericType(ie.getType()))
        l+= 0;
      else
        l+="''";
      l+=";\n";
    }

    // With no inputs, a placeholder string field gives the layout a field for dsdefault's single
    // '' value.
    if(this.getInputElements().size()==0)
    {
      l+="       STRING defaultinput:='';";
    }

    //input layout
    l+="      END;\n";


    String xpath = "";
    String soapurl = "";
    String soapservice = "";
    if (this.hasOption("XPATH") && this.getOption("XPATH").getParamCount()>0)
       xpath = this.getOption("XPATH").getParam(0);
    if(this.hasOption(ServiceElement.SOAP)&& this.getOption(ServiceElement.SOAP).getParamCount()>0)
    {
      soapurl = this.getOption(ServiceElement.SOAP).getParam(0);
      if(this.getOption(ServiceElement.SOAP).getParamCount()>1)
        soapservice = this.getOption(ServiceElement.SOAP).getParam(1);
      // A URL starting with HIPIE. is emitted as an ECL expression, and any other URL is quoted as
      // a literal.
      if(!soapurl.startsWith("HIPIE."))
        soapurl = "'"+soapurl+"'";
    }



    //output layout

    String wrapperoutput = "EXPORT OutputLayout_"+ci.getName()+"_"+this.getName()+":=RECORD\n";
    for(Element outputel : this.kids)
    {
      l+="EXPORT OutputLayout_"+ci.getName()+"_"+outputel.getName()+" := RECORD\n";
      // If getRecordInstance throws, the error is logged and this empty instance is used, so that
      // output layout is emitted with no fields.
      RecordInstance ri = new RecordInstance();
      try
      {
        ri = outputel.getRecordInstance(ci,null);
      }
      catch(Exception e)
      {
        Trace.Error("Error retrieving record instance for service output "+outputel.getName()+":"+e.getMessage());
        e.printStackTrace();
      }
      String out = "";
      for(FieldInstance fi : ri)
      {
        // Skips a field whose type and name are already declared in this layout.
        if(!out.contains(" "+fi.getTypeBase()+" "+fi.getName()+"{XPATH("))
          out+="        "+fi.getTypeBase()+" "+ fi.getName()+"{XPATH('"+fi.getName().toLowerCase()+"')};\n";
      }

      l+=out;
      l+="      END;\n";

      // Each output child must carry an XPATH option, because its first parameter is read here
      // without a check.
      wrapperoutput+= "DATASET(OutputLayout_"+ci.getName()+"_"+outputel.getName()+") "+outputel.getName()+"{xpath('"+outputel.getOption("XPATH").getParam(0)+"')};\n";
    }
    l+=wrapperoutput+"       END;\n";


    // FetchRows takes the input dataset plus one Param_ argument per input, in input order;
    // getFetchFilterECL passes its arguments in that same order.
    l+="EXPORT FetchRows_"+ci.getName()+"_"+this.getName()+"(DATASET(InputLayout_"+ci.getName()+"_"+this.getName()+") din";
    for(Element e : this.getInputElements())
      l+=","+e.getType()+ " Param_"+e.getName();

    l+=") :=FUNCTION\n";

    // check for default values
    l+="InputLayout_"+ci.getName()+"_"+this.getName()+" DefParams(InputLayout_"+ci.getName()+"_"+this.getName()+" Le) := TRANSFORM\n";

    String prefix = "";
    if (this.hasOption("SCOREDSEARCH"))
       prefix = "'"+SCOREDSEARCH_EQUALS_PREFIX+"'";

    for(Element e : this.getInputElements())
    {
      String defaultval = "''";
      if(Utility.IsNumericType(e.getType()))
        defaultval = "0";
      else if(Utility.IsBooleanType(e.getType()))
        defaultval = "false";
      String sscheck = "param_"+e.getName();

      if(e.getType().equals("STRING") && this.hasOption("SCOREDSEARCH"))
        sscheck = "if (param_"+e.getName()+"[1] in ['=','>','<','*'],param_"+e.getName()+","+prefix+"+ "+"param_"+e.getName()+")";

      // A parameter equal to its type's default keeps the value from the input row. Otherwise the
      // parameter is used, and under SCOREDSEARCH a STRING parameter without a leading operator
      // gets "= " prepended.
      l+="\t\tSELF."+e.getName()+":=  IF (param_"+e.getName()+"="+defaultval+",le."+e.getName()+", "+sscheck+");\n";
    }

    l+="\t\tSELF := Le;\n\tEND;";

    // Each din row goes through DefParams before the call, and the response is read into the
    // wrapper output layout at the XPATH option. RETURN res[1] then yields the first row, whose
    // fields are the output datasets.
    l+="\t\tres:= SOAPCALL(din,"+soapurl+",'"+soapservice+"',InputLayout_"+ci.getName()+"_"+this.getName()+", DefParams(LEFT),"+
       "DATASET(OutputLayout_"+ci.getName()+"_"+this.getName()+"),LITERAL,XPATH('"+xpath+"'));\n";

    l+="\t\tRETURN res[1];\n    END;\n";

    return l;
  }

  public void addInputElement(Element el)
  {
    // The parent is set to the container, not the service, matching how the constructors link the
    // container itself.
    el.setParentContainer(inputElements);
    this.inputElements.addChildElement(el);
  }
}
