package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;
import org.lanvira.error.ErrorBlock;

/**
 *
 * An <code>OptionList</code> is an element that holds a series of options
 * for its container.
 *
 */
public class OptionList extends Element
{
    
  private IElementOptionContainer container;
    
  /**
   * @return the container
   */
  public IElementOptionContainer getContainer()
  {
    return container;
  }

  /**
   * @param container the container to set
   */
  public void setContainer(IElementOptionContainer container)
  {
    this.container = container;
  }

  /**
   * An option list holds no value of its own, so every validate returns null rather than an
   * ErrorBlock. Callers must allow for null.
   */
  @Override
  public ErrorBlock validate()
  {
    return null;
  }

  @Override
  public ErrorBlock validate(String value, ContractInstance ci)
  {
    return null;
  }
  @Override
  public ErrorBlock validate(Property value, ContractInstance ci)
  {
    return null;
  }
  @Override
  public ErrorBlock validate(RecordInstance value)
  {
    return null;
  }

  
  @Override
  public RecordInstance getRecordInstance (ContractInstance contractInstance, String property)
    throws Exception
  {
    return null;
  }
}
