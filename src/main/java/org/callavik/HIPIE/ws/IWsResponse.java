/*
 * Declares a web-service response: info and error blocks gathered during a request, the result as
 * a string with its MIME type, and the request URL and parameters behind it.
 */
package org.callavik.HIPIE.ws;

import java.util.Map;

import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;

public interface IWsResponse {

    public void addInfo(String info);
    public ErrorBlock getInfo();
    
    public void addErrors(ErrorBlock errors);
    
    public void addError(HError e);
    public void addError(HipieErrorType t, HipieErrorCode c, String s);

    public ErrorBlock getErrors();
    public String getResult() throws Exception;
    public String getResult(boolean pretty) throws Exception;
    public String getMimeType();

    public String getRequestUrl();
    public String getRequestString();
    /**
     * Each parameter name maps to an array, so one name can carry several values.
     */
    public Map<String, String[]> getRequestParams();
    public void setRequestUrl(String url);   
    public void setRequestParams(Map<String, String[]> params);
    
    public void setWsResponseObj(Object obj);
}
