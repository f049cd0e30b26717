/*
 * Writes diagnostic text to up to three optional file streams, for parse, symbol and plan output,
 * each gated by one shared enabled flag. A process-wide instance is kept in the static logger
 * field, and configure replaces it with a new instance. pushPlan and popPlan temporarily redirect
 * plan output and must be called in matched pairs. When context display is on, each line is
 * prefixed with the current context padded to a fixed width.
 */
package org.lanvira.kel.admin;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class Logger
{
	private boolean    enabled     = false;
	private boolean    showContext = false;
	private String     contextFormat = "%s";
	private String     parseFN     = null;
	private PrintStream parse      = null;
	private String     symbolFN    = null;
	private PrintStream symbol     = null;
	private String     planFN      = null;
	private PrintStream plan       = null;
	private String     currentContext = null;
	
	public static Logger logger = new Logger(); // By default logging is disabled
	
	public Logger()
	{
	}
	
	/**
	 * Streams are created in parse, symbol, plan order, each after its file name is stored. A
	 * later channel naming the same file as an earlier one reuses that stream instead of
	 * truncating the file again.
	 */
	public Logger(boolean enabled, boolean showContext, int contextWidth, String parseFN, String symbolFN, String planFN)
	{
		this.enabled = enabled;
		this.showContext = showContext;
		this.parseFN = parseFN;
		this.parse = createStream(parseFN);
		this.symbolFN = symbolFN;
		this.symbol = createStream(symbolFN);
		this.planFN = planFN;
		this.plan = createStream(planFN);
		// A width of 20 gives "%-20s %s", which left-justifies the context in 20 columns before
		// the message.
		this.contextFormat = "%-" + Integer.toString(contextWidth) + "s %s";
	}
	
	/**
	 * Replaces the shared Logger.logger, not this instance, so existing references keep the old
	 * settings.
	 */
	public void configure(boolean enabled, boolean showContext, int contextWidth, String parseFN, String symbolFN, String planFN)
	{
		logger = new Logger(enabled, showContext, contextWidth, parseFN, symbolFN, planFN);
	}
	
	public boolean isEnabled() { return enabled; }
	public boolean isParseEnabled() { return enabled && parse != null; }
	public boolean isSymbolEnabled() { return enabled && symbol != null; }
	public boolean isPlanEnabled() { return enabled && plan != null; }
	
	public void logParse(String msg) { if (enabled && parse != null) log(parse, msg); }
	public void logSymbol(String msg) { if (enabled && symbol != null) log(symbol, msg); }
	public void logPlan(String msg) { if (enabled && plan != null) log(plan, msg); }
	
	/**
	 * Saves the plan stream and both flags, then forces enabled on. Until popPlan restores the
	 * saved state, parse and symbol output is let through as well.
	 */
	public LoggingState pushPlan(PrintStream sink, boolean showContext)
	{
		LoggingState result = new LoggingState(plan, this.showContext, enabled);
		plan = sink;
		this.showContext = showContext;
		enabled = true;
		return result;
	}
	
	public void popPlan(LoggingState state)
	{
		plan = state.plan;
		showContext = state.showContext;
		enabled = state.enabled;
	}
	
	public void setContext(String context)
	{
		currentContext = context;
	}
	
	private PrintStream createStream(String fn)
	{
		if (fn != null)
		{
			// Avoid re-creating streams where possible
			if (parse != null && parseFN.equals(fn))
				return parse;
			if (symbol != null && symbolFN.equals(fn))
				return symbol;
			if (plan != null && planFN.equals(fn))
				return plan;
			
			try
			{
				// Opening with append false truncates the file, and the PrintStream flushes on
				// each println. A failure returns null, which leaves that channel disabled.
				FileOutputStream out = new FileOutputStream(fn, false);
				return new PrintStream(out, true);
			}
			catch (Exception e)
			{
				// We simply ignore the error and return null
				return null;
			}
		}
		else
			return null;
	}
	
	private void log(PrintStream sink, String msg)
	{
		// A null context is printed as empty text, so the padding still lines up.
		if (showContext)
			msg = String.format(contextFormat, currentContext != null ? currentContext : "", msg);
		sink.println(msg);
	}
	
	public static class LoggingState
	{
		public PrintStream plan;
		public boolean     showContext;
		public boolean     enabled;
		
		public LoggingState(PrintStream plan, boolean showContext, boolean enabled)
		{
			this.plan = plan;
			this.showContext = showContext;
			this.enabled = enabled;
		}
	}
}
