/*
 * Handles image resources given by a local file, a URL or a font character, checked in that order,
 * so the first option present wins. validate confirms the chosen source is usable, and getContent
 * turns it into a CSS value. toJSON writes either a font name and character label or that CSS
 * value, then lets each custom option add its own keys.
 */
package org.callavik.HIPIE.dude.resource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minidev.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.HttpUtility;
import org.lanvira.error.ErrorBlock;

/**
 * 
 *   IMAGE resource type (local file, URL or font character source).
 *
 */
public class ImageResourceElement extends ResourceElement{

	public ImageResourceElement(Element eo) {
		super(eo);
	}

	@Override
	public ErrorBlock validate() {
		ErrorBlock eb = new ErrorBlock();
		try {
			if (!hasOption("FILENAME")&&!hasOption("URL")&&!hasOption("FONT")) 
				eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "IMAGE resource type must have either FILENAME,FONT or URL specified"));
		
			if (hasOption("FILENAME")){
				// FILENAME is resolved against the directory of the source file this element was
				// parsed from, not the working directory.
				File res=new File(
						new File(getFileName()).getParent(),
						getOptionValue("FILENAME","","" ));
				// Unlike the plain FILE type, a missing image is an error rather than a warning.
				if (!res.exists())
					eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.FILE_NOT_FOUND, res.getAbsolutePath()+" does not exist"));
	
				if(res.exists()){
					try {
						Files.readAllBytes(res.toPath());
					} catch (Exception e) {
						eb.add(createWarning(HipieErrorType.VALIDATE,HipieErrorCode.FILE_NOT_FOUND, "Could not read file "+res.getAbsolutePath()));
					}
				}
			}else if (hasOption("URL")){
				String url=getOptionValue("URL","","" );
				try {
					HttpUtility.TestConnection(url, null, null, true);
				} catch (Exception e) {
					eb.add(createWarning(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_RESOURCE, e.getMessage()));
				}
			}else if (hasOption("FONT")){
				// For FONT the character comes from VALUE; FONT's own value is not checked here.
				String val=getOptionValue("VALUE","","" );
				if (val.isEmpty()){
					eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "A font character VALUE is required for IMAGE resources of type FONT"));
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

	/**
	 * Takes no parameter, so it does not replace getContent(boolean), and the inherited toString
	 * gets null for images.
	 */
	public String getContent()throws Exception{
		
		if (hasOption("FILENAME")){
			String fname=getOptionValue("FILENAME","","" );
			File res=new File(
					new File(getFileName()).getParent(),
					fname);
			if (!res.exists()) return "";
			// Builds a data URI from the lower-cased extension: "logo.PNG" gives
			// "url(data:image/png;base64,...)". A missing file gives an empty string.
			return "url(data:image/"+FilenameUtils.getExtension(res.getAbsolutePath()).toLowerCase()+";base64,"+new String(org.apache.commons.codec.binary.Base64.encodeBase64(Files.readAllBytes(res.toPath())), StandardCharsets.UTF_8)+")";
		}else if (hasOption("URL")){
			String url=getOptionValue("URL","","" );
			return "url(\""+url+"\")";
		}else if (hasOption("FONT")){
			String font=getOptionValue("VALUE","","" );
			return font;
		}

		return "";
	}
	
	@Override
	public JSONObject toJSON(JSONObject jo, ContractInstance ci, HIPIEOutput o) throws Exception{
		if (jo==null) jo=new JSONObject();
		
		if (this.hasOption("FONT")){
			jo.put("font", this.getOptionValue("FONT", "","" ));
			
			if (this.hasOption("VALUE")&&this.getOption("VALUE").getParamCount()>0){
				// The first VALUE parameter is resolved as a field reference against the contract
				// instance, and that field's label becomes faChar.
				FieldInstance fieldInstance= this.resolveFieldReference(this.getOption("VALUE").getParams().get(0),ci);
				jo.put("faChar", fieldInstance.getFieldLabel());		
			}
		
		}else if(this.hasOption("URL")||this.hasOption("FILENAME")){
			jo.put("url", getContent());	
		}
			
		// Each custom option receives the object returned by the previous one, so it can add to it
		// or replace it.
		for(ElementOption eo: customOptions.values()){
			jo=eo.toJSON(jo, ci, o);
		}

		
		return jo;
	}
	
}
