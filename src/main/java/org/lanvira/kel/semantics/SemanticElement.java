package org.lanvira.kel.semantics;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.lang3.StringUtils;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.Logger;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public abstract class SemanticElement {
	// Elements have a sequence number in the order they are created.
	private static final boolean checkLinks = false;
	/**
	 * One counter is shared by every element and by makeUniqueName, so seq values are unique until
	 * reset.
	 */
	private static int num = 0;
	protected int seq;
	protected SourceLocation source;
	protected BaseType type;
	protected boolean eclExport;  // Results produced by this element are exported from the current module; exporting also exports the associated layout
	protected String eclNameOverride;
	protected static int debugLevel = 0;

	public SemanticElement(SourceLocation source) {
		this.seq = num++;
		this.source = source;
	}

	public SourceLocation getSource() {
		return source;
	}

	/**
	 * The type is computed once and cached. A null from calcType reports error 1002 once and
	 * caches ErrorType, so later calls report nothing.
	 */
	public BaseType getType() {
		if (type == null) {
			type = calcType();
		}
		if (type == null) {
			ErrorManager.errors.report(Errors.INTERNAL_NO_TYPE, source, this.getClass().getName());
			type = new ErrorType();
		}
		return type;
	}

        /**
         * The flags are ignored here, and only subclasses can make them matter.
         */
        public BaseType getType(boolean allowDualRole, boolean useMainRole) {
            return getType();
        }

	public BaseType calcType() {
		return null;
	}

	/**
	 * An element is deduped if it is a record set (synonymous with the element
	 * being a member of a record set). All record sets are deduped, as KEL
	 * guarantees set semantics. Expressions that return records/records might
	 * not be deduped.
	 */
	public boolean isDeduped() {
		return true;
	}

	public AbstractSet getSetFromType() {
		return getType().getSet();
	}

	public AbstractSet getLayoutForEcl() {
		return getSetFromType();
	}

	/**
	 * Resolve sub-references in element. Checker/Planner will need this done
	 * before being able to produce an output plan.
	 */
	public void resolve(Scope symbols) {
		// Do nothing.
	}

	public String getUniqueName() {
		// seq 42 gives "__UNQ000042", and values above six digits just grow longer.
		return String.format("__UNQ%06d", seq);
	}

	public int getNodeId() {
		return seq;
	}

	public String getNodeLabel() {
		return String.format("__ND%d", seq);
	}

	/**
	 * Takes a number from the same counter, so element seq values skip it.
	 */
	public static String makeUniqueName(String pattern) {
		return String.format(pattern, num++);
	}

	public String getName() {
		return "";
	}

	public boolean isEclExport() {
		return eclExport;
	}

	public void setEclExport(boolean export) {
		// The layout is exported only on a false-to-true change. Clearing the flag never touches
		// the layout.
		if (!eclExport && export) {
			eclExport = true;
			AbstractSet s = getLayoutForEcl();
			if (s != null) s.setEclExport(export);
		} else
			eclExport = export;
	}
	public EclVis getEclExportState() { return eclExport ? EclVis.export : EclVis.shared; }

	public String getEclNameOverride() { return eclNameOverride; }
	public void setEclNameOverride(String eclNameOverride) { this.eclNameOverride = eclNameOverride; }

	/**
	 * NB: Do not call this during query compilation! It will cause unique names
	 * to be re-used, and will mess up datastructures in the compiler maps etc,
	 * and will cause all sorts of odd asserts to fail.
	 */
	public static void reset() {
		num = 0;
	}

	public void log(String msg) {
		if (Logger.logger.isPlanEnabled()) {
			Logger.logger.logPlan(msg);
			log(1);
		}
	}
	public void log(int indent) {
		log(this.toString(), indent);
	}

	protected void log(String text, int indent) {
		if (Logger.logger.isPlanEnabled())
			Logger.logger.logPlan(StringUtils.repeat(' ',indent*2) + text);
	}

	public static void debug(String msg) {
		Logger.logger.logPlan(msg);
	}

	/**
	 * Plan logging goes to memory while the element logs itself, and the finally block always
	 * restores the previous target.
	 */
	private String toDebug() {
		OutputStream s = new ByteArrayOutputStream();
		PrintStream inMemLog = new PrintStream(s);
		Logger.LoggingState save = Logger.logger.pushPlan(inMemLog, false);
		try {
			log(0);
			return s.toString();
		} finally {
			Logger.logger.popPlan(save);
		}
	}

	/**
	 * These reads run Constant's static initialisation when this class is initialised.
	 */
	private static Constant load_t = Constant.t;

	private static Constant load_f = Constant.f;
}
