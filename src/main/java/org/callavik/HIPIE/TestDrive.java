/*
 * Holds manual check routines. TestBrowser builds a service from a test config, then builds a
 * contract browser over a plugin directory and fails unless AddCounter is found. Instances writes
 * an Instance to a file and reads it back both from the file and from its text. SetProp tries an
 * unknown property, a rejected value and an accepted value, and traces each outcome. main only
 * sets trace levels and runs none of these.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;

import org.callavik.HIPIE.dude.Element;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;

public class TestDrive {
	/**
	 * Relative paths, resolved against the working directory.
	 */
	public static String repobasedir = "src/repositories/";
	public static String configbasedir = "src/main/config/";
	
	public static ContractBrowser 
	TestBrowser(String [] args) throws Exception {
		
	    Trace.level = 10 ;       	       // we wan all th best debug info so we can see what we are doing 
	    
	    // The browser taken from this service is replaced just below by one over
	    // src/repositories/HIPIE_Plugins, so only the config load is exercised here.
	    HIPIEService hs = HIPIEFactory.getInstance().getService("config/test/repositories.cfg");
	    ContractBrowser cb = hs.getContractBrowser();
	    
	    
	    Contract c = null;
	    try {
		// Test Autoscan
		cb = new ContractBrowser(repobasedir+"HIPIE_Plugins");
		c = cb.getContract("AddCounter", null, null);
		if(c == null) throw new Exception("Contract browser auto-scan failed");
		System.out.println("ContractBrowser init with auto-scan succeeded");
		return cb;
	    } catch (Exception e) {
		throw e;
	    }
	}	
	
    public static void Instances(String[] args) throws Exception {
	
	    Trace.T1("Conducting testing of instance serialize/deserialize");	
	    Instance i = new Instance();
	    
	    i.set("David","46");
	    i.set("Age","David","46");
	    i.set("Age","First","David","46");
	    i.dump();
	    
	    // The same relative file name is written and then read back.
	    HIPIEOutputFile of = new HIPIEOutputFile("testinstance.ins");
	    i.write(of,1);
	    of.close();
	    
	    File ins = new File("testinstance.ins");
	    
	    // Decoded with the platform default charset.
	    String inscontent = new String( Files.readAllBytes(ins.toPath()));
	   
	    HIPIEInputFile ifi = new HIPIEInputFile(ins);
	    Instance j = new Instance();
	    j.read( ifi ,1);
	    
	    HIPIEInputString ifs = new HIPIEInputString(inscontent);
	    Instance j2 = new Instance();
	    j2.read(ifs,1);
	    
	    Trace.T1("Producing copy of instance - should be identical");
	    j.dump();
    }
    
    
    public static void SetProp(String[] args) throws Exception {
	
	Trace.T1("Testing setting properties");
	ContractBrowser cb = new ContractBrowser();
	Contract cons = cb.getContract("TestCon1", null, null);
	ContractInstance ci = cons.createContractInstance();
	// The check expects an unknown property name to yield at least one error.
	ErrorBlock e = ci.setProperty("BadProperty", "A value");
	if (e.getErrors().size() == 0 )
	    Trace.T5("Failed to spot bad property set");
	else
	    Trace.T5("Spotted :"+ e.toString());
	
	// The check expects 5 to be rejected and 15 accepted for Fred.
	e = ci.setProperty("Fred", 5);
	if (e.getErrors().size() == 0 )
	    Trace.T5("Failed to spot out of range property set");
	else
	    Trace.T5("Spotted :"+ e.toString());	
	
	e = ci.setProperty("Fred", 15);
	if (e.getErrors().size() == 0 )
	    Trace.T5("Was happy with good property set");
	else
	    Trace.T5("Complaint :"+ e.toString());
	
	Trace.T1("Properties set");
	
	Element val = ci.getParent().getElement("Field1");
	Trace.T1(val.toString());
	ci.dump();
	
    }    
    
    
    /**
     * Runs none of the checks above, and only adjusts tracing.
     */
    public static void main( String [] args ) throws Exception
	{
	 
	    Trace.level = 10 ;       	       // we wan all th best debug info so we can see what we are doing 
    
	    Trace.T1("Now reading composition");
	    Trace.setLevel(Trace.TraceLevel.DEV);
	    
	}
  
}
