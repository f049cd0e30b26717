/*
 * Lists the three visibility levels a definition can carry: local, shared, export.
 */
package org.lanvira.kel.ecl;

public enum EclVis {
	local,
	shared,
	export
}
