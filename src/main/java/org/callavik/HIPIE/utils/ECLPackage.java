package org.callavik.HIPIE.utils;

import java.util.ArrayList;

import org.callavik.HIPIE.error.HipieErrorBlock;
import org.lanvira.error.ErrorBlock;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ApplicationValue;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.NamedValue;
import org.lanvira.ws.client.platform.WorkunitInfo;

/**
 * ECL ready to be compiled or run on the platform, with the job name and the values the workunit
 * carries, and what came back: the workunit, its errors, and the command and log of a local
 * generator (SALT) that produced the ECL.
 */
public class ECLPackage {
	/** The application the values of HIPIE workunits are kept under (HPCCConnection searches it). */
	public static final String APPLICATION = "HIPIE";

	private String packagedEcl;
	private String eclCommand;
	private String log;
	private String jobname;
	private WorkunitInfo workunit;
	private ErrorBlock compileErrors = new ErrorBlock();
	private ArrayList<NamedValue> namedValues = new ArrayList<NamedValue>();
	private ArrayList<ApplicationValue> applicationValues = new ArrayList<ApplicationValue>();

	public String getPackagedEcl() { return packagedEcl; }
	public void setPackagedEcl(String packagedEcl) { this.packagedEcl = packagedEcl; }
	public String getEclCommand() { return eclCommand; }
	public void setEclCommand(String eclCommand) { this.eclCommand = eclCommand; }
	public void setLog(String log) { this.log = log; }
	public String getJobname() { return jobname; }
	public void setJobname(String jobname) { this.jobname = jobname; }

	/**
	 * Errors of the generator and of the workunit; never null.
	 */
	public ErrorBlock getCompileErrors() {
		return compileErrors;
	}

	public NamedValue[] getNamedValues() {
		return namedValues.toArray(new NamedValue[namedValues.size()]);
	}

	public ApplicationValue[] getApplicationValues() {
		return applicationValues.toArray(new ApplicationValue[applicationValues.size()]);
	}

	public void addApplicationValue(String name, String value) {
		applicationValues.add(new ApplicationValue(APPLICATION, name, value));
	}

	/**
	 * The workunit the package was compiled or run as; its errors join the compile errors.
	 */
	public void setWorkunit(WorkunitInfo workunit) {
		this.workunit = workunit;
		if (workunit != null)
			compileErrors.addAll(new HipieErrorBlock(workunit.getExceptions()));
	}
}
