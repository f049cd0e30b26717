/*
 * Reads a model-family file and writes the ECL for the whole family through an HIPIEOutputString.
 * The constructor takes the module name from a leading MODULE: line and turns each later non-blank
 * line not starting with // into a Model. generate emits two macro variants per model,
 * AppendAll_Debug and AppendAll function macros chaining every model, a BWR_AppendAll call, an
 * AsResults function macro with Base, Attr and Validation results, and finally an RCCodes
 * dictionary. The names in all_ind and the codes in rcs are gathered inside generate, before the
 * text that needs them.
 */
package org.callavik.LUCI;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.callavik.HIPIE.HIPIEOutputString;

public class Family
{
    String module;
    ArrayList<Model> models = new ArrayList<Model>();
    /**
     * Independent names merged from all models; as a set each name appears once, and since it is
     * not changed between gencalls and returnAppendAll both walk it in the same order.
     */
    HashSet<String> all_ind = new HashSet<String>();
    /**
     * Reason codes keyed by string and filled by each Model's addRCs, so a code shared by several
     * models yields one dictionary entry.
     */
    HashMap<String,RC> rcs = new HashMap<String,RC>();
    public Family(String filename)
    {
        try (BufferedReader f =  new BufferedReader(new FileReader(filename)))
        {
            String line = f.readLine(); // first line has to be module
            if(line == null || !line.startsWith("MODULE:"))
                System.out.println("Model Family must start with MODULE:"+line);
            else
            {
                // Drops the seven-character MODULE: prefix, so MODULE:Scores gives the module
                // Scores.
                module = line.substring(7);
                while((line = f.readLine()) != null)
                {
                    if(line.length() > 0 && !line.startsWith("//"))
                    {
                        models.add(new Model(line,this));
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    void getRCs()
    {
        for(Model m:models)
        {
            m.addRCs(rcs);
        }
    }
    void getindependants()
    {
        for(Model m:models)
        {
            all_ind.addAll(m.getAll_ind());
        }
    }
    public void generate(HIPIEOutputString h) throws IOException
    {
        // Must run first: gencalls and returnAppendAll append one parameter per collected name.
        getindependants();
        for(Model m:models)
        {
            h.setECLModuleName(module);
            h.write("//Import:"+module+"."+m.getMacroName(false),0);
            m.generate(h,false);
            h.write("//Import:"+module+"."+m.getMacroName(true),0);
            m.generate(h,true);
        }
        gencalls(h,true);
        gencalls(h, false);
        h.write("//Import:"+module+".BWR_AppendAll",0);
        h.write("IMPORT "+module+";",0);
        // With models A and B and names x and y this writes Mod.AppendAll(myfile,do_A,do_B,x,y);
        // with the names in set order.
        h.write(returnAppendAll(false),0);

        h.write("//Import:"+module+".AsResults",0);
        h.write("EXPORT AsResults(infile) := FUNCTIONMACRO",0);
        h.write("IMPORT "+module+",LUCI;",0);
        h.write("Res(DATASET(RECORDOF(infile)) myfile) := MODULE(LUCI.Results)",1);
        h.write("IMPORT iesp;",1);
        h.write("SHARED RCToMessage(SET OF STRING5 rc) := FUNCTION",1);
        h.write("d1 := DATASET(rc,{ STRING5 Code });",2);
        h.write("iesp.ins_share_iss.t_InsuranceScoreMessage into(d1 le) := TRANSFORM",2);
        h.write("SELF.MessageType := "+module+".RCCodes(le.code).GroupType;",3);
        h.write("SELF.Description := "+module+".RCCodes(le.code).Description;",3);
        h.write("SELF.Code := le.code;",3);
        h.write("END;",2);
        h.write("RETURN PROJECT(d1,into(LEFT));",2);
        h.write("END;",1);
        h.write("// Simple and quick",2);
        generateAsResult(h, 0);
        h.write("// With attributes",2);
        generateAsResult(h,1);
        h.write("// Validation",2);
        generateAsResult(h,2);
        h.write("END;",1);
        h.write("RETURN res(infile);",1);
        h.write("ENDMACRO;",0);

        getRCs();
        h.write("//Import:"+module+".RCCodes",0);
        h.write("EXPORT RCCodes(STRING5 Code) := MODULE",0);
        h.write("EXPORT Dct := DICTIONARY([",0);
        // Keeps a comma off the first dictionary entry.
        boolean first = true;
        for(RC r:rcs.values())
        {
            h.write((first ? "" :",")+"{'"+r.getCode()+"'=>'"+r.getGroupType()+"','"+r.getDescription()+"'}",4);
            first = false;
        }
        h.write("],{ STRING5 Code => STRING GroupType, STRING Description }) : ONCE;",4);

        h.write("EXPORT GroupType := Dct[Code].GroupType;",0);
        h.write("EXPORT Description := Dct[Code].Description;",0);
        h.write("END;",0);

    }
    private void generateAsResult(HIPIEOutputString h,int level) throws IOException
    {
        // Level 0 is Base, 1 is Attr and any other value Validation; from level 2 up the debug
        // AppendAll is called.
        String sn = level == 0  ? "Base" : level == 1 ? "Attr" : "Validation";
        h.write(sn+"F := "+returnAppendAll(level >= 2),2);
        for(Model m:models)
            m.generateAsResult(h,sn,level);
        String s = "EXPORT "+sn+"() := ";
        for(int i =0;i < models.size();i++)
        {
            // For models A and B at level 0 this builds EXPORT Base() := AAsBase+BAsBase;
            s += (i == 0 ? "" : "+")+models.get(i).getName()+"As"+sn;
        }
        h.write(s+";",1);
    }
    private String returnAppendAll(boolean debug)
    {
        String s= module+".AppendAll"+(debug ? "_Debug" : "")+"(myfile";
        for(Model m:models)
        {
            s += ",do_"+m.getName();
        }
        for(String s1:all_ind)
        {
            s += ","+s1;
        }
        return s+");";
    }
    void gencalls(HIPIEOutputString h,boolean debug) throws IOException
    {
        h.write("//Import:"+module+".AppendAll"+(debug ? "_Debug" : ""),0);
        String s= "EXPORT AppendAll"+(debug ? "_Debug" : "")+"(infile";
        for(Model m:models)
        {
            s += ",do_"+m.getName();
        }
        for(String s1:all_ind)
        {
            // The definition takes pa_ parameters, while the call built by returnAppendAll passes
            // the bare names in the same set order.
            s += ",pa_"+s1;
        }
        h.write(s+") := FUNCTIONMACRO",0);
        h.write("Step0 := infile;",1);
        // Step0 is the input and Step<n> is returned, n being the model count, so the calls
        // indexed 0 to n-1 are what lie between.
        for(int i = 0;i < models.size();i++)
        {
            models.get(i).generate_call(h,i,debug);
        }
        h.write("RETURN Step"+models.size()+";",1);
        h.write("ENDMACRO;",0);
    }

    public String getModule()
    {
        return module;
    }

}
