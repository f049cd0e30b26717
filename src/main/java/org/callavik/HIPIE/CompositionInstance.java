package org.callavik.HIPIE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.ws.client.platform.WorkunitInfo;
import org.callavik.HIPIE.utils.Trace;

/**
 * One generation or run of a composition, by one user on one platform connection. Its properties
 * are the values of the composition's global inputs for this run; a global input without a value
 * here takes its DEFAULT.
 */
public class CompositionInstance extends Instance {

	/**
	 * Application value that tags the workunit of this one run.
	 */
	public static final String RUN_ID_KEY = "CompositionInstanceId";

	private Composition composition;
	private HPCCConnection connection;
	private WorkunitInfo workunit = null;
	private String runId = UUID.randomUUID().toString();
	public ErrorBlock compileErrors = new ErrorBlock();
	private ErrorBlock runErrors = new ErrorBlock();

	public CompositionInstance(Composition cmp, String user) {
		this(cmp, null, user);
	}

	/**
	 * Takes no number from the instance counter, so contract instances made later keep theirs.
	 */
	public CompositionInstance(Composition cmp, HPCCConnection conn, String user) {
		super(false);
		setErrorSource(HipieErrorSource.COMPOSITIONINSTANCE);
		this.composition = cmp;
		this.connection = conn;
		setCurrentUsername(user);
		if (cmp != null)
			setFileName(cmp.getFileName());
	}

	public Composition getComposition() {
		return composition;
	}

	public HPCCConnection getHPCCConnection() {
		return connection;
	}

	public void setProperty(String property, String value) {
		set(property, value);
	}

	/**
	 * The value of a global input for this run: the one set here, else the input's DEFAULT.
	 */
	public String getGlobalValue(Element input) {
		String value = get(input.getName());
		if (value == null)
			value = input.getDefault();
		return value;
	}

	public ErrorBlock getCompileErrors() {
		return compileErrors;
	}

	public ErrorBlock getRunErrors() {
		return runErrors;
	}

	/**
	 * The composition's parse and validation errors, and each global input's value checked against
	 * its input (a required one without a value is reported). With compile, the generated ECL is
	 * also compiled on the connection and its errors become the compile errors.
	 */
	public ErrorBlock validate(boolean compile) throws Exception {
		ErrorBlock eb = new ErrorBlock();
		eb.addAll(composition.getParseErrors());
		eb.addAll(composition.validate());
		for (Element ie : composition.getInputElements()) {
			eb.addAll(ie.validate(getGlobalValue(ie)));
		}
		if (compile && eb.getErrors().size() == 0 && connection != null) {
			compile(newPackage());
			eb.addAll(compileErrors);
		}
		return eb;
	}

	/**
	 * Writes the composition's ECL to o: the global inputs, one module holding every contract
	 * instance (each after the instances it reads from), the services, the actions with the
	 * instances' error outputs, and the dashboard links.
	 */
	public void generateECL(HIPIEOutput o) throws Exception {
		long beginTime = System.currentTimeMillis();
		if (o.getUsername() == null)
			o.setUsername(getCurrentUsername());
		String user = o.getUsername();
		String module = composition.getECLModuleName(user);
		String attribute = composition.getECLAttributeName(user);
		o.setECLModuleName(module);

		// Global inputs are exported as GLOBAL_<NAME>, the name the instances' references use.
		for (Element ie : composition.getInputElements()) {
			String value = getGlobalValue(ie);
			if (value != null)
				o.getGlobalVariables().put(new FieldInstance("STRING", "GLOBAL_" + ie.getName().toUpperCase()), value);
		}

		List<ContractInstance> cis = new ArrayList<ContractInstance>(composition.getContractInstances().values());
		o.setOutputType(HIPIEOutput.OutputType.MODULE);
		o.noteAttribute(module, attribute);
		o.write("EXPORT " + attribute + " := MODULE", 0);
		for (ContractInstance ci : cis)
			ci.resetGenerate();
		// An instance is generated once every instance it reads from has been.
		HashSet<ContractInstance> done = new HashSet<ContractInstance>();
		boolean progress = true;
		while (progress) {
			progress = false;
			for (ContractInstance ci : cis) {
				if (!done.contains(ci) && ci.canGenerate()) {
					o.write("// " + ci.getContract().getCanonicalName() + "(" + ci.getName() + ")", 1);
					ci.generate(o);
					done.add(ci);
					progress = true;
				}
			}
		}
		if (done.size() < cis.size()) {
			ArrayList<String> left = new ArrayList<String>();
			for (ContractInstance ci : cis)
				if (!done.contains(ci))
					left.add(ci.getName());
			throw new Exception("Contract instances " + left + " of composition " + composition.getCanonicalName()
					+ " read from each other and cannot be generated");
		}
		o.write("END;", 0);

		o.setOutputType(HIPIEOutput.OutputType.SERVICE);
		for (ContractInstance ci : cis)
			ci.generateServices(o);

		o.setOutputType(HIPIEOutput.OutputType.ACTION);
		HashSet<String> errorOutputs = new HashSet<String>();
		for (ContractInstance ci : cis) {
			ci.generateImports(o);
			ci.generateActions(o);
			ci.getECLErrors(errorOutputs);
		}
		for (String err : errorOutputs) {
			o.noteAttribute(err);
			o.write("OUTPUT(" + module + "." + attribute + "." + err + ",NAMED('" + err + "'))", 1);
		}

		o.setOutputType(HIPIEOutput.OutputType.DASHBOARDLINKS);
		for (ContractInstance ci : cis)
			ci.generateDashboardLink(o);
		// Files the last attribute.
		o.setOutputType(null);
		// Refuses SALT or KEL ECL that the connection's repositories can't compile.
		if (connection != null)
			o.getIncludes(connection, composition.getRepositoryManager());
		Trace.Trace("CompositionInstance.generateECL() timing:" + String.valueOf(System.currentTimeMillis() - beginTime));
	}

	/**
	 * Compiles the composition's ECL on the connection and, when it compiles, runs it. The run's
	 * workunit is tagged with the composition's id, this run's id and the global values, and kept.
	 */
	public void run() throws Exception {
		if (connection == null)
			throw new Exception("No platform connection given to run composition " + composition.getCanonicalName());
		runErrors = new ErrorBlock();
		ECLPackage pkg = newPackage();
		compile(pkg);
		if (compileErrors.getErrors().size() > 0)
			return;
		// Only the run is tagged, so the compile's workunit is no run of the composition.
		pkg.addApplicationValue(Composition.COMPOSITION_ID_KEY, composition.getId());
		pkg.addApplicationValue(RUN_ID_KEY, runId);
		for (Element ie : composition.getInputElements()) {
			String value = getGlobalValue(ie);
			if (value != null)
				pkg.addApplicationValue("GLOBAL_" + ie.getName().toUpperCase(), value);
		}
		String oldKey = getKey();
		try {
			connection.runECLPackage(pkg, connection.getThorCluster(), pkg.getJobname());
			// The workunit's errors join the package's compile errors; those of the run are new.
			runErrors.addAll(pkg.getCompileErrors());
			runErrors.removeAll(compileErrors);
		} catch (Exception e) {
			runErrors.add(createError(HipieErrorType.HPCC, HipieErrorCode.ECL_RUNTIMEERROR, "Error running composition "
					+ composition.getCanonicalName() + ":" + e.getMessage()));
			return;
		}
		for (WorkunitInfo wu : connection.getWorkunitsbyAppValue(RUN_ID_KEY, runId))
			workunit = wu;
		if (workunit == null) {
			runErrors.add(createError(HipieErrorType.HPCC, HipieErrorCode.ECL_RUNTIMEERROR, "No workunit found for run "
					+ runId + " of composition " + composition.getCanonicalName()));
			return;
		}
		if (isFailed())
			runErrors.add(createError(HipieErrorType.HPCC, HipieErrorCode.ECL_RUNTIMEERROR, "Workunit " + getWorkunitId() + " of composition "
					+ composition.getCanonicalName() + " " + workunit.getState()));
		// Known by its workunit from now on.
		if (composition.getCompositionInstances().get(oldKey) == this) {
			composition.getCompositionInstances().remove(oldKey);
			composition.addCompositionInstance(this);
		}
	}

	/**
	 * The generated ECL packaged for the platform.
	 */
	private ECLPackage newPackage() throws Exception {
		HIPIEOutputString o = new HIPIEOutputString();
		o.setUsername(getCurrentUsername());
		o.setRepository(composition.getRepository());
		generateECL(o);
		ECLPackage pkg = new ECLPackage();
		pkg.setPackagedEcl(o.getAllECL(composition.getRepository()));
		pkg.setJobname(Utility.getJobNamePrefix() + composition.getCanonicalName() + "_" + getCurrentUsername());
		return pkg;
	}

	private void compile(ECLPackage pkg) throws Exception {
		compileErrors = new ErrorBlock();
		try {
			connection.compileECLPackage(pkg, connection.getThorCluster());
			compileErrors.addAll(pkg.getCompileErrors());
		} catch (Exception e) {
			compileErrors.add(createError(HipieErrorType.HPCC, HipieErrorCode.ECL_SYNTAXERROR, "Error compiling composition "
					+ composition.getCanonicalName() + ":" + e.getMessage()));
		}
	}

	/**
	 * The key of this run among the composition's runs: its workunit id once it has one.
	 */
	public String getKey() {
		if (getWorkunitId() != null)
			return getWorkunitId();
		return runId;
	}

	public WorkunitInfo getWorkunit() {
		return workunit;
	}

	public void setWorkunit(WorkunitInfo wu) {
		this.workunit = wu;
	}

	public String getWorkunitId() {
		if (workunit == null)
			return null;
		return workunit.getWuid();
	}

	public String getConnectionURL() {
		if (connection == null)
			return null;
		return connection.getUrl();
	}

	public String getCompositionName() {
		return composition.getName();
	}

	public String getCompositionId() {
		return composition.getId();
	}

	/**
	 * The workunit's state, lower case; "" without a workunit.
	 */
	private String getState() {
		if (workunit == null || workunit.getState() == null)
			return "";
		return workunit.getState().toLowerCase();
	}

	public boolean isComplete() {
		return getState().startsWith("complete");
	}

	public boolean isFailed() {
		return getState().startsWith("fail") || getState().startsWith("abort");
	}

	public boolean isPaused() {
		return getState().contains("paused");
	}

	public boolean isRunning() {
		return !getState().isEmpty() && !getState().equals("unknown") && !getState().equals("compiled") && !isComplete() && !isFailed()
				&& !isPaused();
	}
}
