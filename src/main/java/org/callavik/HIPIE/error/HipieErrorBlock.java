/*
 * Turns HPCC results into HError objects marked as HPCC-type errors. One constructor fills the
 * block from an array of ECL exceptions and keeps only those whose severity reads Error. The
 * static factory parses an XML result and builds a single error from its first row element.
 * Unknown error codes, source types and positions are logged through Trace and replaced by
 * defaults or left unset, so they do not abort the conversion.
 */
package org.callavik.HIPIE.error;

import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLException;

public class HipieErrorBlock extends ErrorBlock
{
	private static final long serialVersionUID = 1L;
	public HipieErrorBlock()
	{
		
	}
	/**
	 * A null array leaves the block empty. The severity test ignores case, so ERROR and error both
	 * pass, while a Warning entry adds nothing.
	 */
	public HipieErrorBlock(ECLException[] errs)
	{
		if (errs == null) return;
		for (int i=0;i<errs.length;i++)
		{
			ECLException ex = errs[i];
			if (ex.getSeverity().equalsIgnoreCase("Error"))
			{
				HError err=null;
				try {
					err = new HError(HError.ErrorLevel.ERROR,
							HipieErrorType.HPCC,
							HipieErrorCode.ECL_RUNTIMEERROR,
							ex.getMessage(),
							null,
							ex.getLineNo(),
							ex.getColumn(),
							ex.getFileName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				add(err);
			}
		}
	}
	
	/**
	 * Returns null when the XML fails to parse or when no child of the root is named row.
	 * Otherwise it returns right after the first such row, so later rows are never read.
	 */
	public static HError CreateHPCCError(String xml)
	{
		Document doc = null;
		 try {
			 // parse without resolving external entities or DTDs
			 SAXReader reader = new SAXReader();
			 reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 doc = reader.read(new StringReader(xml));
		    } catch (Exception e) {
		    	Trace.Error("Invalid xml " +xml);
		           e.printStackTrace();
		           return null;
		         }
		Element root = doc.getRootElement();
		 Iterator<Element> rows = root.elementIterator();
		 while (rows.hasNext())
		 {
			Element row = rows.next();
			if (row.getName().equalsIgnoreCase("row"))
			{
				String errcode = row.elementText("errorcode");
				String description =row.elementText("description");
				String sourcetype = row.elementText("instancedescription");
				String sourceid = row.elementText("plugin");
				String linenum = row.elementText("linenum");
				String colnum = row.elementText("colnum");
				// These defaults stay when the row has no value, or when its value is not the
				// exact name of an enum constant, because valueOf is case-sensitive and throws for
				// unknown names.
				HipieErrorSource src = HipieErrorSource.COMPOSITIONINSTANCE;
				HipieErrorCode ec = HipieErrorCode.ECL_HIPIEERROR;
			
				if (errcode != null) 
					try{
					   ec = HipieErrorCode.valueOf(errcode);
					}
				    catch (Exception e){
						   Trace.Error("Invalid error code " +errcode);
				    }
				if (sourcetype != null) 
					try{
					   src = HipieErrorSource.valueOf(sourcetype);
					}
				    catch (Exception e){
						   Trace.Error("Invalid source type " +sourcetype);
				    }
				// The error is built from the code and description first. Source id, source and
				// each position are set afterwards in separate steps, so a bad column number does
				// not lose the line number.
				HError err = new HError(HError.ErrorLevel.ERROR, HipieErrorType.HPCC, ec, description) ;
				err.setSourceID(sourceid);
			
				try {
					err.setErrorSource(src);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A missing or non-numeric colnum or linenum makes Integer.valueOf throw
				// NumberFormatException, which is logged and leaves that position unset.
				try {
					err.setColNum(Integer.valueOf(colnum));
				} catch (NumberFormatException e) {
					Trace.Error("Invalid column number " +colnum);
				}
				try {
					err.setLineNum(Integer.valueOf(linenum));
				} catch (NumberFormatException e) {
					Trace.Error("Invalid line number " +linenum);
				}
				return err;
				
			}
	            	
		 }
		 return null;
		
	}
}
