package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.ParseContext;

/**
 * Indicates that an element can contain sub-elements and options (if it is not
 * aggregated)
 *
 */
public interface IElementOptionContainer
{
	public String getType();

	public void addOption(String type);

	public void addOption(String type, ParseContext parseContext);

	/**
	 * Determine if an element has an option
	 */
	public Boolean hasOption(String oname);

	/**
	 * Get's one of the options by it's type.
	 */
	public ElementOption getOption(String type);

	/**
	 * Validates that a FieldInstance is a valid reference anywhere one might
	 * occur - parameters etc
	 */
	public ErrorBlock validateFieldReference(FieldInstance fr, ContractInstance ci);

	/**
	 * Get the parent contract
	 */
	public Contract getContract();

	/**
	 * Get the name
	 */
	public String getName();

	/**
	 * Get parent container
	 */
	public Element getParentContainer();


	/**
	 * Count the number of child elements
	 */
	public int countChildElements();

	/**
	 * Determine if a value looks like a field reference as opposed to a constant value
	 */
	public boolean isFieldReference(FieldInstance v);

	/**
	 * Same check as above, applied to a bare name rather than a FieldInstance.
	 */
	public boolean isFieldReference(String name);

	/**
	 * Resolves a field reference against the given contract instance.
	 */
	public FieldInstance resolveFieldReference(FieldInstance field, ContractInstance ci);
}
