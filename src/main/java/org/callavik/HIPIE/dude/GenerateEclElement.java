package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.lanvira.parsing.ParseContext;

/**
 * GENERATES INLINE: an ECL template written into the composition's module. Its dataset outputs
 * are exported with %^e&lt;output&gt;% tags.
 */
public class GenerateEclElement extends GenerateElement
{
	public GenerateEclElement(ParseContext parseContext, String text)
	{
		super(parseContext, text);
	}

	/**
	 * Writes the substituted ECL. IMPORT lines can't stand inside the module, so they go to the
	 * imports of the build instead.
	 */
	@Override
	public void generate(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		StringBuilder ecl = new StringBuilder();
		for (String line : getText(ci, o).split("\r?\n"))
		{
			if (line.trim().toUpperCase().startsWith("IMPORT "))
				o.noteImport(line.trim());
			else
				ecl.append(line).append("\n");
		}
		o.write(ecl.toString().trim(), 1);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nGENERATES INLINE\n");
		if (getRawText() != null)
			sb.append(getRawText());
		sb.append("\nENDGENERATES\n");
		return sb.toString();
	}
}
