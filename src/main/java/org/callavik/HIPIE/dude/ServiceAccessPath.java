/*
 * An access path for a service element; it passes its visual reference and parent to AccessPath
 * and returns no fetch-structure ECL.
 */
package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;

public class ServiceAccessPath extends AccessPath
{
  ServiceElement service;
  private static final long serialVersionUID = 1L;

  public ServiceAccessPath(VisualReference vr, OutputElement parent)
  {
    super(vr,parent);
  }

  @Override
  public String getFetchStructureECL(ContractInstance ci)
  {
    return "";
  }  
}
