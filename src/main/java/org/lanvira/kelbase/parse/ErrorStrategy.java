package org.lanvira.kelbase.parse;

import org.antlr.v4.runtime.DefaultErrorStrategy;

/**
 * The recovery every KEL item installs on the parser it attaches to (BaseKelItem.attach). Each
 * item makes its own, so it holds nothing but ANTLR's default recovery state: errors are reported
 * to the parser's listeners and parsing goes on after single-token insertion or deletion, or
 * after resynchronising on the rule's follow set.
 */
public class ErrorStrategy extends DefaultErrorStrategy
{
}
