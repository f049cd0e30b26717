/*
 * Holds two static helpers around ECL tooling. ExplodeModFile splits a combined mod text into
 * per-module attribute texts, optionally writing each one to basedir/module/attribute.ecl.
 * generateSaltMod writes a spec to a uniquely named temp file and runs the salt executable from
 * SALT_DIR on it. It collects the command line, the generated ECL, the log and any stderr output
 * into an ECLPackage.
 */
package org.callavik.HIPIE.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.HError;

/**
 * Contains HPCC specific utils
 */
public class HPCCUtility {
    
    /**
     * Same as the two-argument form with no directory, so nothing is written to disk and only the
     * map is returned.
     */
    public static HashMap<String,HashMap<String,String>> ExplodeModFile(String fileContent) throws Exception
    {
        return ExplodeModFile (null,fileContent);
    }
    
    /**
     * Exploded files from a mods directory file
     * @param basedir directory to write to or null
     * @param fileContent
     * @return  HashMap(modname, HashMap(filename, filecontent))
     * @throws Exception 
     */
    public static HashMap<String,HashMap<String,String>> ExplodeModFile(String basedir,String fileContent) throws Exception
    {
        HashMap<String,HashMap<String,String>> explodedfiles=new HashMap<String,HashMap<String,String>>();
        // Normalizes the upper-case marker so a single split handles both spellings; any non-blank
        // text before the first marker forms its own chunk and must itself start with a
        // module.attribute line.
        fileContent=fileContent.replace("//IMPORT:", "//Import:");
        String[] files=fileContent.split("//Import:");
        File fl=new File(".");
        for (int i=0; i<files.length; i++)
        {
            if (files[i].trim().length()==0)
                continue;
            String lines[]=files[i].split("\n");
            String first=lines[0].trim();
            if (first.startsWith("//Import:"))
            {
                first=first.substring("//Import:".length());
            }
            
            // Example: "//Import:Mod.Attr\nbody\n//Import:Mod.Other\nx" splits into chunks
            // "Mod.Attr\nbody\n" and "Mod.Other\nx"; the first gives module "mod" (lower-cased),
            // attribute "Attr" and text "body". A header with no dot or several dots, such as
            // "a.b.c", throws.
            String filedata[]=first.split("\\.");
            if (filedata.length!=2)
            {
                throw  new Exception("Invalid mod file " + fl.getAbsolutePath() +": expecting valid import statement (//Import:modulename.attributename), not " + first);
            }
            String modulename=filedata[0].toLowerCase();
            String attributename=filedata[1];
            String filetext=files[i].substring(lines[0].length()).trim();
            if (basedir!=null)
            {
                File dir=new File(basedir, modulename);
                if (!dir.exists())
                {
                    // mkdir creates only the last level, so if basedir itself is missing nothing
                    // is created and the write below throws.
                    dir.mkdir();
                }
                fl=new File(basedir,modulename + File.separator +  attributename + ".ecl");
                Trace.Info("Writing " + fl.getAbsolutePath());			
                // An existing file is overwritten, so a repeated module.attribute header leaves
                // only the later text on disk, while the map below accumulates both.
                Files.write(fl.toPath(), filetext.getBytes(StandardCharsets.UTF_8));
            }

            if (!explodedfiles.containsKey(modulename))
            {
                explodedfiles.put(modulename,new HashMap<String,String>());
            }
            if (!explodedfiles.get(modulename).containsKey(attributename))
            {
                explodedfiles.get(modulename).put(attributename,"");
            }
            // Each chunk's text plus a newline is appended to the attribute's entry, so the
            // example yields {"mod": {"Attr": "body\n", "Other": "x\n"}}.
            explodedfiles.get(modulename).put(attributename,explodedfiles.get(modulename).get(attributename) + filetext + "\n");
        }
        return explodedfiles;
    }
    
    public static  ECLPackage generateSaltMod(String spc,String option,String moduleLabel, Boolean saveTempFiles) throws Exception
    {
        ECLPackage results = null;
        // A null or empty spec yields null rather than an empty package.
        if (spc == null || spc.length() == 0) return results;
        String saltDirStr=PropertyManager.GetProperty("SALT_DIR");
        if (saltDirStr == null || saltDirStr.length() == 0)
        {
            throw new Exception("Property SALT_DIR Not found in config file " + PropertyManager.GetPropertyFilename());
        }
        String tempDirStr=PropertyManager.GetProperty("TEMP_DIR");
        if (tempDirStr == null || tempDirStr.length() == 0)
        {
            throw new Exception("Property TEMP_DIR Not found in config file " + PropertyManager.GetPropertyFilename());
        }
        File saltDir = new File(saltDirStr);
        File tempDir = new File(tempDirStr);
            // Quit if config variables are not set right
        if (!saltDir.exists()) 
                throw new Exception("Salt directory + " + saltDir.getAbsolutePath() +" does not exist, cannot generate salt module ");
        // Only the temp directory is created on demand, and only one level deep; the salt
        // directory must already hold the executable.
        if (!tempDir.exists()) 
                Files.createDirectory(tempDir.toPath());
        String procName = "salt";
        if (System.getProperty("os.name").startsWith("Windows")) procName = "salt.exe";
        File saltProc = new File(saltDir,procName);
        if (!saltProc.exists())
                throw new Exception("Salt executable + " + saltProc.getAbsolutePath() +" does not exist");
        if (!saltProc.canExecute())
                throw new Exception("You do not have execute rights on Salt executable + " + saltProc.getAbsolutePath());

        // Millisecond time plus a random UUID keeps the in, out and log file names of concurrent
        // runs apart.
        String prefix = String.valueOf(new Date().getTime()) + "." + UUID.randomUUID().toString() + ".";
        File tempfilein = new File(tempDir, prefix + "in");
        File tempfileout = new File(tempDir, prefix + "out");
        File tempfilelog = new File(tempDir, prefix + "log");
        try {
                Files.write(tempfilein.toPath(), spc.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Error writing salt spc to temp file " + tempfilein.getAbsolutePath() +": " + e.getMessage() );
        }
        // Argument order is the executable, the optional option, -M with the module label, -e with
        // the log path, then the input spec path.
        ArrayList<String> paramsAL = new ArrayList<String>();
        paramsAL.add(saltProc.getAbsolutePath());
        if (option != null) paramsAL.add(option);
        if (moduleLabel != null) paramsAL.add("-M" + moduleLabel);
        paramsAL.add("-e" + tempfilelog.getAbsolutePath());
        paramsAL.add(tempfilein.getAbsolutePath());
        String[] params = new String[paramsAL.size()];
        paramsAL.toArray(params);
        //
        // Setup the program
        //
        
        ProcessBuilder pb = new ProcessBuilder(params);
        results = new ECLPackage();
        results.setEclCommand(pb.command().toString());
        // Standard output goes straight to the out file, which becomes the packaged ECL; the
        // process runs with SALT_DIR as its working directory.
        pb.redirectOutput(tempfileout);
        pb.directory(saltDir);
        //
        // Run the program
        //
        Process p = pb.start();

        //
        // Give the process a moment before reading its error stream
        //
        try {
                Thread.sleep(1000);
        } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
        }
        
        
        String errorText="";
        InputStream in = null;
        BufferedReader br = null;
        try {
                in = p.getErrorStream();
                br = new BufferedReader (new InputStreamReader(in));
                String lineErr;
                // readLine blocks until salt writes a line or closes stderr, so this loop ends
                // only once the process's error stream is closed, normally at exit.
                while ((lineErr=br.readLine()) != null)
                {
                    errorText = errorText + lineErr + "\r\n";
                }
        } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Error reading salt errors:" + e.getMessage());

        } finally {
                try {
                        if (br != null) br.close();
                        if (in != null) in.close();
                } catch (Exception ignore) {
                }
        }
        if ((errorText != null)&&(!errorText.equals("")))
        {
            // Any stderr text at all is recorded as one SALT_ERROR compile error carrying the
            // whole text.
            results.getCompileErrors().add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.HPCC, HipieErrorCode.SALT_ERROR, errorText));
        }
        String salt_mod = ""; 
        try {
            salt_mod = new String (Files.readAllBytes(tempfileout.toPath()),StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing output file leaves the ECL empty and makes errorText non-empty, which
            // keeps the temp files on disk.
            errorText = errorText + "\n" + " ecl not compiled";
        }
        results.setPackagedEcl(salt_mod);
        Trace.Info(results.getEclCommand());
        // Unlike the output file, a missing log file is not caught and makes the whole call throw.
        String log = new String(Files.readAllBytes(tempfilelog.toPath()), StandardCharsets.UTF_8);
        results.setLog(log);
        // Temp files are removed only after a clean run: no stderr text, non-empty ECL and
        // saveTempFiles false; otherwise all three stay for inspection.
        if (errorText.equals("") && (!salt_mod.equals("")) && !saveTempFiles)
        {
            Files.delete(tempfilein.toPath());
            Files.delete(tempfileout.toPath());
            Files.delete(tempfilelog.toPath());
        }
        return results;
    }
}
