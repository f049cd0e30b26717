/*
 * Checks an ECL resource against the application's configuration when a contract instance is
 * validated. The inherited checks run first. Then the URL option picks one of two paths. A URL
 * ending in ".git" must match a configured Git repository. Any other URL must match an HPCC
 * connection, which is then tested and must carry the legacy flag. Every problem, including
 * unexpected exceptions, goes into the returned block as a warning rather than being thrown.
 */
package org.callavik.HIPIE.dude.resource;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.GitRepository;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.lanvira.error.ErrorBlock;

public class EclResourceElement extends ResourceElement {

	public EclResourceElement(Element eo) {
		super(eo);
	}

	@Override
	public ErrorBlock validate(ContractInstance ci) {
		
		// This class has no validate() override, so this runs the inherited walk over child
		// resources.
		ErrorBlock eb=validate();
		
		try {
			String espurl=getOptionValue("URL", "","");
			// Nothing beyond the inherited checks happens when URL is empty or no HPCC manager is
			// present, even for a Git URL.
			if (!espurl.isEmpty()&&ci.getContainer()!=null&&ci.getContainer().getHPCCManager()!=null){
				 
				if (espurl.endsWith(".git")){
					boolean found=false;
					for (IRepository repo:ci.getContainer().getRepositoryManager().getRepos().values()){
						// Git URLs are compared exactly, case included, and the loop keeps going
						// after a match.
						if (repo instanceof GitRepository && ((GitRepository) repo).getUrl().equals(espurl)){
							found=true;
						}
					}
					if (!found){
						eb.add(createWarning(HipieErrorType.VALIDATE,
								HipieErrorCode.INVALID_RESOURCE, 
								"A Git Repository with url "+espurl+" is not configured for the application"));
					}
				}else{
					 boolean found=false;
					for (HPCCConnection conn:ci.getContainer().getHPCCManager().getConnections().values()){
						// A "/" is appended, unless already present, before the case-insensitive match
						// against each connection's ESP url.
						String hpccurl=espurl.endsWith("/")?espurl:espurl+"/";
						if (hpccurl.equalsIgnoreCase(conn.getESPUrl())){
							found=true;
							boolean connect=false;
							try {
								connect=conn.testConnection();
								if (!connect){
									eb.add(createWarning(HipieErrorType.VALIDATE,
											HipieErrorCode.INVALID_RESOURCE, 
											"Could not connect to ecl repository "+espurl));
								}
							} catch (Exception e) {
								eb.add(createWarning(HipieErrorType.VALIDATE,
										HipieErrorCode.INVALID_RESOURCE, 
										e.getMessage()));
							}
							// Only a successful test reaches this check; a failed or throwing test
							// has already added its own warning.
							if (connect&&!conn.isLegacyFlag()){
								eb.add(createWarning(HipieErrorType.VALIDATE,
										HipieErrorCode.INVALID_RESOURCE, 
										"HPCC cluster "+espurl+" is not connected to a legacy HPCC ECL Repository"));
							}
						}
					}
					if (!found){
						eb.add(createWarning(HipieErrorType.VALIDATE,
								HipieErrorCode.INVALID_RESOURCE, 
								"An HPCC Connection or Repository with url "+espurl+" is not configured for the application"));
					}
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
