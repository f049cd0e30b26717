/*
 * Kinds of component an HIPIE error can be attributed to, used as an IErrorSource.
 */
package org.callavik.HIPIE.error;

import org.lanvira.error.IErrorSource;

public enum HipieErrorSource implements IErrorSource
{
	CONTRACT,
	CONTRACTINSTANCE,
	COMPOSITION,
	COMPOSITIONINSTANCE,
	HPCC_MANAGER,
	CONTRACT_BROWSER,
	COMPOSITION_BROWSER,
	REPOSITORY_MANAGER,
	KEL
}
