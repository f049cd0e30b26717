/*
 * Superfile resources, validated by the inherited HPCC resource checks with nothing added.
 */
package org.callavik.HIPIE.dude.resource;

import org.callavik.HIPIE.dude.Element;

/**
*  SUPERFILE resource type
*
*/
public class SuperfileResourceElement extends HpccResourceElement{

	public SuperfileResourceElement(Element eo) {
		super(eo);
	}

}
