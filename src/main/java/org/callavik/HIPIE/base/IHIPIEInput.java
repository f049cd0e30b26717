/*
 * Declares a two-method input contract: read text at a given level, then close.
 */
package org.callavik.HIPIE.base;

public interface IHIPIEInput {
    public String read(int level) throws Exception;
    public void close();
	
}
