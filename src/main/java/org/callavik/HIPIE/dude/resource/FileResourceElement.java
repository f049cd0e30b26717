/*
 * Validates and serves a local file named by the FILENAME option, with the path taken as given
 * rather than relative to a source file. validate reports a missing option as an error, then adds
 * warnings if the path does not exist or cannot be read in full. getContent returns the file's
 * bytes Base64-encoded.
 */
package org.callavik.HIPIE.dude.resource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

/** 
 *   LOCALFILE resource type
 * 
 */
public class FileResourceElement extends ResourceElement{

	public FileResourceElement(Element eo) {
		super(eo);
	}

	@Override
	public ErrorBlock validate() {
		ErrorBlock eb = new ErrorBlock();
		try {
			if (!hasOption("FILENAME")) 
				eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "FILENAME(val) option required"));
			
			// The existence check still runs when FILENAME was missing, so that case can add a
			// second entry.
			File res=new File(getOptionValue("FILENAME","","" ));
			if (!res.exists())
				eb.add(createWarning(HipieErrorType.VALIDATE,HipieErrorCode.FILE_NOT_FOUND, res.getAbsolutePath()+" does not exist"));

			if(res.exists()){
				try {
					Files.readAllBytes(res.toPath());
				} catch (Exception e) {
					eb.add(createWarning(HipieErrorType.VALIDATE,HipieErrorCode.FILE_NOT_FOUND, "Could not read file "+res.getAbsolutePath()));
				}
			}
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
	public String getContent(boolean base64Encoded)throws Exception{
		File res=new File(getOptionValue("FILENAME","","" ));
		if (!res.exists()) return null;
		
		// The bytes are Base64-encoded whatever base64Encoded says; a missing file gives null
		// instead.
		return new String(org.apache.commons.codec.binary.Base64.encodeBase64(Files.readAllBytes(res.toPath())), StandardCharsets.UTF_8);			

	}
	
}
