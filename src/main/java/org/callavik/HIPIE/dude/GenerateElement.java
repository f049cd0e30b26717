package org.callavik.HIPIE.dude;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.ParseContext;

/**
 * The GENERATES section of a contract, and the base of its generators.
 *
 * The contract holds one GenerateElement whose children are the generators (inline ECL, KEL,
 * SALT); it hands generation, actions and validation on to them. A generator's raw text is a
 * template whose tags are replaced against a contract instance:
 * <ul>
 * <li>%name% - the ECL value of the input name (INPUTS.name alike): its value, a record's ECL
 * layout, the instance-qualified name of an output, or the definition another instance's output
 * it references;</li>
 * <li>%^ename% - the export of output name, EXPORT &lt;instance&gt;_&lt;name&gt;.</li>
 * </ul>
 */
public class GenerateElement extends Element
{
	/**
	 * A tag: an optional ^ and letter, then a name, between percent signs. A lone % (an ECL modulo)
	 * is left alone.
	 */
	private static final Pattern TAG = Pattern.compile("%(\\^[a-zA-Z])?([A-Za-z_][A-Za-z0-9_.]*)%");
	public static final String EXPORT_TAG = "^e";

	private String rawText = null;

	public GenerateElement()
	{
	}

	public GenerateElement(String text)
	{
		this.rawText = text;
	}

	public GenerateElement(ParseContext parseContext, String text)
	{
		super(parseContext);
		this.rawText = text;
	}

	public String getRawText()
	{
		return rawText;
	}

	public void setRawText(String rawText)
	{
		this.rawText = rawText;
	}

	/**
	 * The raw text with its tags replaced against the instance. Without an instance each tag is
	 * only checked against the contract and replaced by its name. A tag naming nothing in the
	 * contract, or an export tag naming no output, throws.
	 */
	public String getText(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		if (rawText == null)
			return "";
		Contract c = ci != null ? ci.getContract() : getContract();
		Matcher m = TAG.matcher(rawText);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String name = new FieldInstance(null, m.group(2)).getName();
			Element e = c == null ? null : c.getElement(name);
			if (c != null && e == null)
				throw new Exception("Template tag " + m.group() + " in " + getTagContext() + " names no element of contract " + c.getName());
			String value;
			if (m.group(1) != null)
			{
				if (!EXPORT_TAG.equals(m.group(1)))
					throw new Exception("Unknown template tag " + m.group() + " in " + getTagContext());
				if (c != null && !(e instanceof OutputElement))
					throw new Exception("Template tag " + m.group() + " exports " + name + ", which is not an output");
				value = "EXPORT " + (ci != null ? ci.getName() + "_" : "") + name;
			}
			else if (ci != null)
			{
				value = ci.getECLProperty(name, false, o);
				if (value == null)
					value = "";
			}
			else
				value = name;
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String getTagContext()
	{
		return getContract() != null ? "the GENERATES section of " + getContract().getName() : "template " + rawText;
	}

	/**
	 * The section generates its generators in order; a generator writes its substituted text into
	 * the current attribute.
	 */
	public void generate(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		for (Element e : getChildElements())
			((GenerateElement) e).generate(ci, o);
		if (rawText != null)
			o.write(getText(ci, o), 1);
	}

	/**
	 * The section hands on to its generators; plain text has no actions of its own.
	 */
	public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		for (Element e : getChildElements())
			((GenerateElement) e).generateActions(ci, o);
	}

	@Override
	public ErrorBlock validate()
	{
		ErrorBlock eb = new ErrorBlock();
		eb.addAll(getParseErrors());
		for (Element e : getChildElements())
			eb.addAll(e.validate());
		if (rawText != null)
		{
			try
			{
				HIPIEOutput o = new HIPIEOutputString();
				o.setUsername("temp");
				getText(null, o);
			}
			catch (Exception e)
			{
				eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_ECL_TEMPLATE, e.getMessage()));
			}
		}
		return eb;
	}

	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		ErrorBlock eb = new ErrorBlock();
		for (Element e : getChildElements())
			eb.addAll(e.validate(ci));
		if (rawText != null)
		{
			eb.addAll(getParseErrors());
			try
			{
				HIPIEOutput o = new HIPIEOutputString();
				o.setUsername(ci.getCurrentUsername());
				getText(ci, o);
			}
			catch (Exception e)
			{
				eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_ECL_TEMPLATE, e.getMessage()));
			}
		}
		return eb;
	}

	@Override
	public ErrorBlock validate(String value, ContractInstance ci)
	{
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(RecordInstance ri)
	{
		return new ErrorBlock();
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String type) throws Exception
	{
		return null;
	}

	/**
	 * The section writes its generators back; a bare template is its raw text.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Element e : getChildElements())
			sb.append(e.toString());
		if (rawText != null)
			sb.append(rawText);
		return sb.toString();
	}
}
