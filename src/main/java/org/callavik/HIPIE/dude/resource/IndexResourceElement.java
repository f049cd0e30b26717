/*
 * Index resources, validated exactly like HPCC resources with nothing added.
 */
package org.callavik.HIPIE.dude.resource;

import org.callavik.HIPIE.dude.Element;

/**
*  INDEX resource type
*
*/
public class IndexResourceElement extends HpccResourceElement{

	public IndexResourceElement(Element eo) {
		super(eo);
	}
	
}
