package org.lanvira.kelbase.error;

import org.lanvira.error.IErrorSource;

/**
 * Where errors of the KEL reader come from: every item of a Kel tree reports as KEL.
 */
public enum KelSourceType implements IErrorSource
{
	KEL
}
