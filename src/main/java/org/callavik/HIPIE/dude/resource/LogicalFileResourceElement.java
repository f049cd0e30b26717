/*
 * Logical-file resources, which take all their validation unchanged from the HPCC resource type.
 */
package org.callavik.HIPIE.dude.resource;

import org.callavik.HIPIE.dude.Element;

/**
*  LOGICALFILE resource type
*
*/
public class LogicalFileResourceElement extends HpccResourceElement{

	public LogicalFileResourceElement(Element eo) {
		super(eo);
	}

}
