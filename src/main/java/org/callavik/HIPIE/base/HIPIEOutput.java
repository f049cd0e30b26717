package org.callavik.HIPIE.base;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.lanvira.io.FileFinder;
import org.callavik.HIPIE.utils.Trace;

public abstract class HIPIEOutput {

    /**
     * Helper functions that getFunctionECL leaves out unless there are services. Entries must be
     * lowercase to match.
     */
    ArrayList<String> serviceFunctions = new ArrayList<String>(){
        private static final long serialVersionUID = 1L;
        {
            add("fn_deletequery");
            add("fn_findquery");
            add("fn_publishworkunit");
            add("sleep");
            add("hipieconfig");
        }
    };
    
    
    
    /**
     * Types of data that can be included in an hipie build
     *
     */
    public enum OutputType {

        SERVICE,//service ecl
		ACTION,//action ecl (the stuff intended to run a workunit)
        ACTIONIMPORT,//imports tagged with //import tags
		
		MODULE,//main module ecl
		SALT,//generated salt ecl (spc, gen, mod)
        DASHBOARDLINKS,// subset of action or service ecl related to generating dashboard links
		
		KEL,//kel definitions
		KELACTION// kel ecl for a bwr
    }
	
	
    /**
     * Current type of ecl being written to the file *
     */
    protected OutputType currentOutputType=null;
	
    /**
     * User name *
     */
    String username;

    HashSet<String> wi = new HashSet<String>();
    /**
     * Name of the ecl module *
     */
    String eclModuleName = "";
    
    // when set, service deployment skips undeploying the existing services
    boolean serviceVizOnly=false;

    /**
     * Services, including those found by traversing salt spcs *
     */
    HashMap<String, String> services = new HashMap<String, String>();

    /**
     * Attributes for supporting dashboard links *
     */
    HashMap<String, String> dashboardlinks = new HashMap<String, String>();

    /**
     * actions *
     */
    HashMap<String, String> actions = new HashMap<String, String>();
    /**
     * kel actions, kept in insertion order
     */
    LinkedHashMap<String, String> kelactions = new LinkedHashMap<String, String>();
    /**
     * functions *
     */
    HashMap<String, String> functions = new HashMap<String, String>();
    /**
     * SALT specifications here *
     */
    HashMap<String, String> saltspcs = new HashMap<String, String>();
    /**
     * modules *
     */
    HashMap<String, String> modules = new HashMap<String, String>();
    /**
     * KEL attributes here *
     */
    HashMap<String, String> kelAttributes = new HashMap<String, String>();
	/**
	 * Global exported variables that the user has entered
	 */
	HashMap<FieldInstance,String> globals=new HashMap<FieldInstance,String>();
	
	/**
	 * Global set of modules imported by the actions
	 */
	HashSet<String> actionImports=new HashSet<String>();
    /**
     * Salt attrs generated from spcs although they can be hand-written *
     */
    String generatedSaltMods = null;

    /**
     * Name of the attribute last passed in *
     */
    String currentAttributeName = "";
    /**
     * Current attribute built from 0 or n writes. The attribute is
     * flushed when a new attribute name is noted.
     */
    StringBuilder currentAttribute = new StringBuilder();

    /**
     * Single indent string *
     */
    private final String INDENT = "  ";
    /**
     * repo of indenting strings *
     */
    private HashMap<Integer, String> indents = new HashMap<Integer, String>();

    /**
     * If no repo is explicitly set, here is a default repo *
     */
    IRepository defaultRepo = null;
	
	/**
	 * includes should be the collection of directories to be passed to the compiler.
	 */
	HashSet<String> includes = new HashSet<String>();
    
    /**
     * Drops what was collected for a build so the instance can start another. Module name, user,
     * repository and the viz flag are kept.
     */
    public void close() {

        wi = new HashSet<String>();
        functions = new HashMap<String, String>();
        currentAttribute = new StringBuilder();
        currentAttributeName = "";
        // flush and clear all attributes
        services = new HashMap<String, String>();
        dashboardlinks = new HashMap<String, String>();
        saltspcs = new HashMap<String, String>();
        generatedSaltMods = null;
        actions = new HashMap<String, String>();
        kelactions = new LinkedHashMap<String, String>();
        kelAttributes = new HashMap<String, String>();
        modules = new HashMap<String, String>();
        currentOutputType = null;
		actionImports=new HashSet<String>();
		includes=new HashSet<String>();
		globals=new HashMap<FieldInstance,String>();
    }

    abstract public void write(String s, int level) throws Exception;

	public void noteImport(String module) throws Exception{
		//called when we see an import and apply it to the ECL. It should be added to the list of
		// global imports for all the ECL builds
		actionImports.add(module);
	}
	
    public void noteAttribute(String mname, String sname) throws Exception {

        // "Mod" and "Attr" become "Mod.Attr".
        noteAttribute(mname + "." + sname);
	
    }
	
	/**
	 * Plain substring match on the buffered, unflushed text.
	 */
	public boolean contains(String sname){
		if(this.currentAttribute==null)return false;
		return this.currentAttribute.toString().contains(sname);
	}
	
    /**
     * Files the buffered text under the current output type's map, then switches to sname. An
     * empty buffer is never stored, only renamed. The same name returns early so writes keep
     * appending. With no output type the buffer is kept and only an //Import tag for sname is
     * written.
     */
    public void noteAttribute(String sname) throws Exception {
		if(currentAttribute==null || currentAttribute.toString().length()==0){
			//Empty current attribute
			Trace.Dev("No current attribute value; setting current attribute name to "+sname);
			this.currentAttributeName=sname;
		} else if(this.currentOutputType==null){
			//no current output type, just write the sname
			Trace.Dev("No output type; writing //import tag for "+sname+" to stream");
			write(this.getImportAttribute(sname),0);
			return;
		} else if(currentAttributeName.equals(sname)){
			//duplicate- no value to these
			Trace.Dev("Current attribute name already '"+sname+"'; return");
			return;
		} else if(OutputType.ACTION.equals(this.currentOutputType)){
			Trace.Dev("Setting action item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			actions.put(this.currentAttributeName, this.currentAttribute.toString());
		} else if(OutputType.KELACTION.equals(this.currentOutputType)){
			Trace.Dev("Setting kelaction item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			kelactions.put(this.currentAttributeName, this.currentAttribute.toString());	
		} else if(OutputType.KEL.equals(this.currentOutputType)){
			Trace.Dev("Setting kel item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			kelAttributes.put(this.currentAttributeName, this.currentAttribute.toString());	
		} else if(OutputType.DASHBOARDLINKS.equals(this.currentOutputType)){
			Trace.Dev("Setting dashboardlink item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			dashboardlinks.put(this.currentAttributeName, this.currentAttribute.toString());
		} else if(OutputType.SALT.equals(this.currentOutputType)){
			Trace.Dev("Setting salt item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			saltspcs.put(this.currentAttributeName, this.currentAttribute.toString());
		} else if(OutputType.SERVICE.equals(this.currentOutputType)){
			Trace.Dev("Setting service item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			services.put(this.currentAttributeName, currentAttribute.toString());	
		}else if(OutputType.MODULE.equals(this.currentOutputType)){
			Trace.Dev("Setting module item "+this.currentAttributeName+" to "+this.currentAttribute.toString());
			modules.put(this.currentAttributeName, currentAttribute.toString());	
		}
        //clear attribute, set new name
		Trace.Dev("Clearing current attribute, setting current attribute name to "+sname);
        this.currentAttributeName = sname;
        currentAttribute = new StringBuilder();
		
		//set the current attribute to contents of hashmaps now
		if(modules.containsKey(sname)){
			currentAttribute=new StringBuilder(modules.get(sname));
		}else if(services.containsKey(sname)){
			currentAttribute=new StringBuilder(services.get(sname));
		}
		if(actions.containsKey(sname)){
			currentAttribute = new StringBuilder(actions.get(sname));
		}
		if(kelactions.containsKey(sname)){
			currentAttribute = new StringBuilder(kelactions.get(sname));
		}
		if(dashboardlinks.containsKey(sname)){
			currentAttribute=new StringBuilder(dashboardlinks.get(sname));
		}
		if(saltspcs.containsKey(sname)){
			currentAttribute=new StringBuilder(saltspcs.get(sname));
		}
		if(kelAttributes.containsKey(sname)){
			currentAttribute=new StringBuilder(kelAttributes.get(sname));
		}
    }
	
	/**
	 * The "//Import:" line is what getSaltECL splits generated ECL on. Any failure looking up the
	 * host leaves "Unknown".
	 */
	public String getImportAttribute(String sname){
		String result = "\r\n//Import:"+sname+"\r\n";
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		String mdate = sdf.format(new Date());

		String host = "Unknown";
		try{
			host = InetAddress.getLocalHost().getHostName();
		}catch(Exception e){
			
		}
		//The timestamp is always in GMT
		result += "// Modified on " + mdate + " by HIPIE on machine " + host;
		return result;
	}
	
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    /**
     * Write indented output to the current attribute and return the indented output
     */
    protected String _write(String s, int level) throws IOException {
        if(s==null)return "";
        StringBuffer BW = new StringBuffer();
        BW.append(getIndent(level)).append(s);
		if(currentAttribute==null)currentAttribute=new StringBuilder();
        currentAttribute.append(BW.toString());
		if(!OutputType.ACTION.equals(currentOutputType))currentAttribute.append("\r\n");//We don't add cr's to action attrs
        return BW.append("\r\n").toString();
    }
    
    protected String generateParallel(Collection<String> items, int level){
    	return generateMulti("PARALLEL",items,level);
    }
    
    public String generateSequential(Collection<String> items, int level){
    	return generateMulti("SEQUENTIAL",items,level);
    }
    
    /**
     * Returns null for no items. One item gets only its indent and a trailing ";". For ["a;","b"]
     * at level 1 the result is "  SEQUENTIAL(\r\n    a,\n    b\n  )", with each item's own ";"
     * stripped.
     */
    private String generateMulti(String action, Collection<String> items, int level){
    	StringBuffer BW = new StringBuffer();
    	int i=0;
    	if(items==null || items.size()==0)return null;//empty, no contents so empty block
    	if(items.size()==1){
    		//dont sequentialize with one
    		String itm = items.iterator().next().trim();
    		if(!itm.endsWith(";"))itm+=";";
    		BW.append(getIndent(level)).append(itm);	
    		return BW.toString();
    	}
		BW.append(getIndent(level)).append(action).append("(\r\n");
		for(String s:items){
			s=s.trim();
			i++;
			if(s.endsWith(";"))s=s.substring(0,s.length()-1);
			BW.append(getIndent(level+1)).append(s);
			if(i<items.size())BW.append(",");
			BW.append("\n");
		}
		BW.append(getIndent(level)).append(")");
		return BW.toString();
    }
    
    /**
     * Two spaces per level, so level 3 gives six spaces.
     */
    protected String getIndent(int level) {
        if (!indents.containsKey(level)) {
            String s = "";
            while (level-- > 0) {
                s = INDENT + s;
            }
            indents.put(level, s);
        }
        return indents.get(level);
    }

    public String getECLModuleName() {
        return this.eclModuleName;
    }

    public void setECLModuleName(String s) {

        this.eclModuleName = s;
    }

    /**
     * Returns null if no module name is set
     */
    public String getECLModuleFilename() {
        // For "Mod" this gives Mod/Mod.mod with the platform separator.
        if (eclModuleName == null) {
            return null;
        }
        String s = eclModuleName + File.separator + eclModuleName + ".mod";
        return s;
    }
	
	
	
    /**
     * Get all the attributes into the correct order.
     */
    public String getAllECL(IRepository repo) throws Exception {
        StringBuilder sb = new StringBuilder();

        //1) Global variables
		sb.append(getGlobalVariableECL());
		
		//2) WIP modules
		sb.append(getModuleECL());
		
		//2.5) KEL definitions
		sb.append(getKelECL());
		
        //3) new Salt definitions generated
        sb.append(getSaltECL());

        //4) Services loaded from salt sections
        sb.append(getServiceECL());

        //5) Functions loaded into HIPIE's ecl dir
        sb.append(getFunctionECL(repo));
		
		//6) Get all the actions (including dashboard, kel action attrs)
		sb.append(getActionECL(false));
		
		//7) Service deployment actions
		if(services.size()>0)sb.append(getActionECL(true));

        return sb.toString().trim();
    }
	
	public void setRepository(IRepository repo){
		this.defaultRepo=repo;
	}

    public String getFunctionECL(IRepository repo) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (repo == null && defaultRepo == null) {
            Trace.Warning("No ecl repo specified, not including functions");
            return sb.toString();
        }else if(repo==null) repo = defaultRepo;
        File dir = new File(repo.getLocaldir(), "ecl/functions");
        // listFiles gives null when the directory is missing or not a directory.
        File functions[] = dir.listFiles();
        if (functions == null) {
            if(this.services.size()>0){
                String msg = "No function files found in directory " + dir.getAbsolutePath() + " . Service deployment ECL will not compile.";
                Trace.Error(msg);
            }
            return "";
        }

        for (int i = 0; i < functions.length; i++) {
            String filecontent = new String(Files.readAllBytes(functions[i].toPath()), StandardCharsets.UTF_8);
            // Lowercased and every ".ecl" removed before matching serviceFunctions, so
            // "FN_FindQuery.ecl" matches "fn_findquery".
            String functionname = functions[i].getName().toLowerCase();
            if (functionname.endsWith(".ecl")) {
                functionname = functionname.replace(".ecl", "");
            }
            // Service helper functions are only included when there are services
            if (services.size() == 0 && serviceFunctions.contains(functionname)) {
                continue;
            }
			sb.append(getImportAttribute(eclModuleName+"."+functionname)).append("\n");
            sb.append(getIndent(1)).append(filecontent).append("\n");
        }
        return sb.toString();
    }

    /**
     * Get the services, generating the salt ecl first if that has not been done yet
     */
    public HashMap<String, String> getServices() throws Exception {
            if(this.generatedSaltMods==null && saltspcs.size()>0){
                //salt spcs have not been generated yet; doing so may add services
                getSaltECL();
            }
        return services;
    }

    public String getServiceECL() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> service : services.entrySet()) {
			sb.append(this.getImportAttribute(service.getKey())).append("\r\n");
            // Each service gets its own workunit name, which is the service key.
            sb.append(getIndent(1)).append("#WORKUNIT('name','").append(service.getKey()).append("');\r\n");
            sb.append(getIndent(1)).append(service.getValue()).append("\r\n");
        }
        return sb.toString().trim();
    }
	
	public String getModuleECL() throws Exception {
		StringBuilder sb=new StringBuilder();
		for(Map.Entry<String, String> mod:modules.entrySet()){
			sb.append(this.getImportAttribute(mod.getKey())).append("\r\n");
			sb.append(getIndent(1)).append("IMPORT ").append(eclModuleName).append(" as HIPIE;\n");
			sb.append(getIndent(1)).append(mod.getValue()).append("\r\n");
		}
		return sb.toString();
	}
	
	public String getGlobalVariableECL() throws Exception{
		StringBuilder sb=new StringBuilder();
		for(Map.Entry<FieldInstance, String> mod:globals.entrySet()){
			// Names and values are uppercased. For field "limit" of type "string" with value "abc"
			// this gives EXPORT STRING LIMIT := 'ABC' : STORED('LIMIT');
			String varname = mod.getKey().getName().toUpperCase();
			String attrname = this.getECLModuleName()+"."+varname;
			sb.append(this.getImportAttribute(attrname)).append("\r\n");
			sb.append(getIndent(1)).append("EXPORT ");
			
			sb.append(mod.getKey().getType().toUpperCase()).append(" ").append(varname);
			sb.append(" := '").append(mod.getValue().toUpperCase()).append
				("' : STORED('").append(varname).append("');\r\n");
		}
		return sb.toString();
	}
	
	public String getImportECL() throws Exception{
		StringBuilder sb = new StringBuilder();
        sb.append(getIndent(1)).append("IMPORT ").append(eclModuleName).append(" as HIPIE;\n");
        // lib_thorlib is imported only when services exist.
        if(services.size()>0) sb.append(getIndent(1)).append("IMPORT lib_thorlib;\n");
		
		for(String imp: this.actionImports){
			// "Std" becomes "IMPORT Std;". Entries already starting with import in any case, '#'
			// or '//' are not prefixed.
			if(!imp.toLowerCase().startsWith("import") && !imp.startsWith("#") && !imp.startsWith("//"))imp="IMPORT "+imp;
			if(!imp.endsWith(";"))imp=imp.trim()+";";
			sb.append(getIndent(1)).append(imp).append("\n");
		}
		return sb.toString().trim()+"\n";
	}

    /**
     * Cached once built. A thrown compile error leaves the cache null, so the next call tries
     * again. Must run before service output, because "-sa" specs add entries to services.
     */
    public String getSaltECL() throws Exception {
        if (generatedSaltMods == null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> saltspc : saltspcs.entrySet()) {
                // Entries whose key lacks the SPC_ prefix are copied as-is, not run through SALT.
                if(!saltspc.getKey().startsWith("SPC_")){
					sb.append(this.getImportAttribute(saltspc.getKey())).append("\r\n");			
					sb.append(getIndent(1)).append(saltspc.getValue()).append("\r\n");
					continue;
				}
				String spc = saltspc.getValue();
				String option=null;
				// For "OPTIONS: -sa\nMODULE:..." the option is "-sa" and the spec starts at
				// MODULE. The header must be followed by "MODULE" and a newline, or substring
				// throws.
				if(spc.startsWith("OPTIONS:")){
					option = spc.substring(8,spc.indexOf("MODULE")).trim();
					spc=spc.substring(spc.indexOf("\n")).trim();
				}
                //this had better be an SPC
                ECLPackage mod = HPCCUtility.generateSaltMod(spc, option, null, false);
                if (mod.getCompileErrors() != null && mod.getCompileErrors().size() > 0) {
                    String msg = "Error generating salt for spc " + saltspc.getKey() + ":" + mod.getCompileErrors().toString();
                    Trace.Error(msg);
                    Trace.Error(mod.getEclCommand());
                    throw new Exception(msg);
                }
                sb.append(mod.getPackagedEcl()).append("\r\n");
                
                if("-sa".equals(option)){
					//export service definitions
                    // Parse the generated attributes into services
                    String[] items = mod.getPackagedEcl().split("//Import:");
                    for (int i=0;i<items.length;i++) {
						
                        if (!items[i].trim().equals("") 
								&& !items[i].trim().startsWith(this.getECLModuleName()+".GenerationDocs")
								&& !items[i].trim().startsWith(this.getECLModuleName()+".Config")) {
                            String svc = items[i].trim();
                            String svcname = svc.substring(0,svc.indexOf("\n")).trim();
							svc = svc.substring(svcname.length()).trim();
                            services.put(svcname, svc);
                        }
                    }
                }
            }
            generatedSaltMods = sb.toString();
        }
        return generatedSaltMods;
    }

    public String getKelECL() throws Exception {
        if (this.kelAttributes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> attr : kelAttributes.entrySet()) {
            sb.append(this.getImportAttribute(attr.getKey())).append("\r\n");
            
            sb.append(getIndent(1)).append(attr.getValue()).append("\r\n");
            
            
        }
        // Always ends with a blank CRLF, even with no KEL attributes.
        sb.append("\r\n");
        return sb.toString();
    }

    public String getActionECL(Boolean includeServiceDeploy) throws Exception {
		return this.getActionECL(includeServiceDeploy, true);
	}
	
    public String getActionECL(Boolean includeServiceDeploy, Boolean includeHeader) throws Exception {
		StringBuilder sb=new StringBuilder();
		String mname=this.eclModuleName+".BWR_"+this.eclModuleName;
		if(includeServiceDeploy)mname+="_deployServices";
		String dash = this.getDashboardLinkDS();
		// Stored in actions, so it stays there after this call. A later call never replaces it.
		if(dash!=null && !dash.equals("") && !actions.containsKey("Dashboard Links")){
			actions.put("Dashboard Links", dash);
		}
		if(includeHeader){
			sb.append(this.getImportAttribute(mname)).append("\n");
			sb.append(getImportECL());
		}
		//Without service deployment and without KEL actions, just return the 
		// raw action ecl
		if(!includeServiceDeploy && this.kelactions.size()==0){
			for(String action: actions.values()){
				if(!action.endsWith(";"))action+=";";
				sb.append(this.getIndent(1)).append(action.trim()).append("\n");
			}
			return sb.toString();
		}
		
		//build a list of blocks
		ArrayList<String> steps = new ArrayList<String>();
		if(includeServiceDeploy && !serviceVizOnly){
			//First undeploy any svc you may have here
			String svcundeploy = this.generateSequential(this.getServiceUndeployActions(),2);
			if(svcundeploy!=null){
				steps.add(svcundeploy);
				steps.add(getIndent(3)+eclModuleName+".Sleep(90)");
			}
		}
		// This local shadows the field, so the field is reached through this.kelactions.
		String kelactions = generateSequential(this.kelactions.values(), 2);
		if(kelactions!=null){
			steps.add(kelactions);
		}
		String act = generateParallel(this.actions.values(),3);
		if(act!=null){
			steps.add(act);
		}		
		if(includeServiceDeploy){
			String svcdeploy = generateParallel(this.getServiceDeployActions(), 2);
			if(svcdeploy!=null){
				steps.add(svcdeploy);
			}
		}
		
		String everything = generateSequential(steps, 1);
		
		sb.append(everything).append("\r\n");
		
		return sb.toString();
		
	}
	
	/**
	 * Insertion order keeps each Find ahead of its Delete. For module "Mod" and service
	 * "Mod.Search" the result is named 'Find_search' and queries 'mod.search'.
	 */
	public LinkedHashSet<String> getServiceUndeployActions(){
		LinkedHashSet<String> cmds = new LinkedHashSet<String>();
		
		for(String svc : services.keySet()){
			String svcname = svc.toLowerCase().replace(eclModuleName.toLowerCase()+".", "");
			cmds.add(this.getIndent(3)+"OUTPUT("+this.eclModuleName+".FN_FindQuery('"+svc.toLowerCase()+"'),named('Find_"+svcname+"'))");
			cmds.add(this.getIndent(3)+"OUTPUT("+this.eclModuleName+".FN_DeleteQuery('"+svc.toLowerCase()+"'),named('Delete_"+svcname+"'))");

		}
		return cmds;
	}
	
	//service deployment for a module
	public HashSet<String> getServiceDeployActions(){
		HashSet<String> cmds = new HashSet<String>();
		int i=1;
		// WUID numbers start at 1 and follow keySet order. The returned HashSet has no set order.
		for(String svc : services.keySet()){
			String svcname = svc.toLowerCase().replace(eclModuleName.toLowerCase()+".", "");
			cmds.add(this.getIndent(3)+"OUTPUT("+this.eclModuleName+".FN_PublishWorkunit("+eclModuleName+".HIPIEConfig.ServiceWUID"+i+"),named('Publish_"+svcname+"'))");
			i++;
		}
		return cmds;
	}
	

    public void setOutputType(OutputType val) throws Exception{
        // The flush must come before the type changes, or the pending text would be filed under
        // the new type's map.
        noteAttribute("");//This ensures any active attribute is flushed out
        this.currentOutputType = val;
		Trace.Dev("Set current output type to "+String.valueOf(val));
    }

    /**
     * Returns "" when there are no links, which getActionECL treats as nothing to add. Each stored
     * value must be one row matching the six varstring fields.
     */
    public String getDashboardLinkDS(){
        StringBuilder sb = new StringBuilder();
        if (this.dashboardlinks.size() == 0) {
            return sb.toString();
        }
        sb.append("OUTPUT(DATASET([");
        int i = 1;
        for (Map.Entry<String, String> item : dashboardlinks.entrySet()) {
            sb.append(item.getValue());
            if (i < dashboardlinks.size()) {
                sb.append(",");
            }
            i++;
        }
        sb.append("], {varstring Test__javascript,varstring hostname__javascript,varstring port__javascript,varstring Wuid__javascript,varstring ResultName__javascript,varstring Sequence__javascript}),NAMED('Dashboard_Links'));");
        return sb.toString();
    }

    public OutputType getOutputType() {
        return currentOutputType;
    }
	
	public HashMap<FieldInstance,String> getGlobalVariables(){
		
		return globals;
		
	}
	
	public void setIncludes(HashSet<String> inc){
		this.includes=inc;
	}
	
	public void addInclude(String inc){
		if(includes==null)includes=new HashSet<String>();
		includes.add(inc);
	}
	
	
	/**
	 * Get the include paths the compile will need, including the
	 * repositories that hold the SALT and KEL folders when those are used.
	 */
	public HashSet<String> getIncludes(HPCCConnection conn, RepositoryManager rm) throws Exception{
		// get a clean copy
		HashSet<String> all = new HashSet<String>();
		if(this.includes==null)return all;
		all.addAll(includes);
		
		if(rm==null)return all;
		// see what repositories need to be added
		int saltrepos=0,kelrepos=0;
		// Legacy connections skip the repository scan. conn is only used when rm is non-null.
		if(!conn.isLegacyFlag()){
			
			for (IRepository repo : rm.getRepos().values()) {
				
				// Matches SALT, SALT3 or SALT33 folders. A repository holding both SALT and KEL is
				// added once.
				if(hasSalt() && FileFinder.Exists(repo.getLocaldir(), "^SALT\\d{0,2}$")){
					//has at least one salt folder in it, add the whole thing
					all.add(repo.getLocaldir());
                    saltrepos++;
				}
				
				if(hasKel() && FileFinder.Exists(repo.getLocaldir(), "^KEL\\d{0,2}$")){
					//has at least one KEL folder in it, add the whole thing
					all.add(repo.getLocaldir());
                    kelrepos++;
				}
			}
			
			// Exactly one matching repository is required for each of SALT and KEL in use. Zero or
			// several throws.
			if(hasSalt()){
				if(saltrepos==0){
                    throw new Exception("Salt ecl was generated, but no repositories containing SALT folders were configured. ECL Errors will occur.");
                }
                if(saltrepos>1){
                    throw new Exception("More than one repository exists containing SALT folders. ECL Compilation errors will occur due to duplicate directories in the compile import path.");    
                }
			}
			if(hasKel()){
				if(kelrepos==0){
                    throw new Exception("KEL ecl was generated, but no repositories containing KEL folders were configured. ECL Errors will occur.");
                }
                if(kelrepos>1){
                    throw new Exception("More than one repository exists containing KEL folders. ECL Compilation errors will occur due to duplicate directories in the compile import path.");    
                }
			}
		}
		return all;
	}

    private boolean hasSalt() {
        if(this.saltspcs!=null && saltspcs.size()>0)return true;
        return false;
    }
    
    private boolean hasKel() {
        if(this.kelAttributes!=null && kelAttributes.size()>0) return true;
        return false;
    }

    public String getCurrentAttributeName() { 
        return this.currentAttributeName;
    }

    public boolean isServiceVizOnly() {
        return serviceVizOnly;
    }

    public void setServiceVizOnly(boolean serviceVizOnly) {
        this.serviceVizOnly = serviceVizOnly;
    }
	
}
