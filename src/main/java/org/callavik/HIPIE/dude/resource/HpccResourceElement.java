/*
 * Validates resources that live on an HPCC cluster; the index, logical-file and superfile types
 * reuse it unchanged. validate only checks that URL, CLUSTER and DALIIP are present, and each
 * missing one adds its own error. validate(ContractInstance) adds to those results. It looks up
 * the URL among the configured HPCC connections and tests the connection. When FILENAME is set, it
 * also checks that the file exists there.
 */
package org.callavik.HIPIE.dude.resource;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.lanvira.error.ErrorBlock;

public class HpccResourceElement extends ResourceElement{

	public HpccResourceElement(Element eo) {
		super(eo);
	}

	@Override
	public ErrorBlock validate() {
		ErrorBlock eb = new ErrorBlock();
		try {
			if (!hasOption("URL")) 
				eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "URL(val) option required"));
			if (!hasOption("CLUSTER")) 
				eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "CLUSTER(val) option required"));

			if (!hasOption("DALIIP")) 
				eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "DALIIP(val) option required"));
		} catch (Exception e) {
			try {
				eb.add(createWarning(HipieErrorType.UNKNOWN,HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return eb;
	}

	@Override
	public ErrorBlock validate(ContractInstance ci) {
		ErrorBlock eb=validate();
		
		try {
			String espurl=getOptionValue("URL", "","");
			if (!espurl.isEmpty()&&ci.getContainer()!=null&&ci.getContainer().getHPCCManager()!=null){
				
				boolean found=false;
				 if (!espurl.endsWith("/")){
					 espurl=espurl+"/";
				 }
				 for (HPCCConnection conn:ci.getContainer().getHPCCManager().getConnections().values()){
					if (espurl.equalsIgnoreCase(conn.getESPUrl())){
						found=true;
						boolean connect=false;
						try {
							connect=conn.testConnection();
							if (!connect){
								eb.add(createWarning(HipieErrorType.VALIDATE,
										HipieErrorCode.INVALID_RESOURCE, 
										"Could not connect to "+espurl));
							}
						} catch (Exception e) {
							eb.add(createWarning(HipieErrorType.VALIDATE,
									HipieErrorCode.INVALID_RESOURCE, 
									e.getMessage()));
						}
						String fname=getOptionValue("FILENAME", "","");
						// The file is looked up only after a successful connection test.
						if (connect&&!fname.isEmpty()){
							try {
								// A false answer is turned into an exception, so it and any lookup
								// failure end in the same warning text.
								if (!conn.fileExists(fname,null,false)){
									throw new Exception("file "+fname+" does not exist");
								}
							} catch (Exception e) {
								eb.add(createWarning(HipieErrorType.VALIDATE,
										HipieErrorCode.INVALID_RESOURCE, 
										"File "+fname+" does not exist at "+espurl));
							}
						}
					}
				}
				if (!found){
					eb.add(createWarning(HipieErrorType.VALIDATE,
							HipieErrorCode.INVALID_RESOURCE, 
							"An HPCC Connection with ESP url "+espurl+" is not configured for the application"));
				}
			}
		} catch (Exception e) {
			try {
				eb.add(createWarning(HipieErrorType.UNKNOWN,
						HipieErrorCode.UNCAUGHT_EXCEPTION, 
						e.getMessage()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return eb;
		
	}
}
