package org.lanvira.kelbase;

import java.util.HashMap;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.lanvira.kelbase.parse.KELLexer;
import org.lanvira.kelbase.parse.KELParser;
import org.lanvira.kelbase.parse.KELReader;

/**
 * Reads KEL text into Kel item trees, and keeps merged Kels by id (KelBrowser merges every file it
 * loads under one id).
 */
public class KelService {

  private HashMap<String, Kel> kels = new HashMap<String, Kel>();

  /**
   * Parses the text as a KEL program and walks it into a Kel whose source text is the whole text.
   * Syntax errors are recorded on the returned Kel (getParseErrors) rather than thrown; after
   * them the reader keeps what it could build from the recovered tree.
   */
  public Kel getKelFromText(String text) throws Exception {
    KELReader reader = new KELReader();
    Kel root = reader.getKel();
    // Set before parsing, so syntax errors can quote the lines around them.
    root.setSourceText(text);

    ANTLRInputStream stream = new ANTLRInputStream(text);
    KELLexer lexer = new KELLexer(stream);
    root.attach(lexer);
    KELParser parser = new KELParser(new CommonTokenStream(lexer));
    root.attach(parser);
    ParseTree tree = parser.program();

    reader.setSourceStream(stream);
    try {
      ParseTreeWalker.DEFAULT.walk(reader, tree);
    } catch (RuntimeException e) {
      // A tree recovered from syntax errors may lack parts the reader expects; those errors are
      // already recorded.
      if (parser.getNumberOfSyntaxErrors() == 0)
        throw e;
    }
    return root;
  }

  /**
   * Merges the Kel's items into the Kel kept under id: items of the same kind and name are
   * replaced, so reading a file again does not duplicate what it declares.
   */
  public void addKel(String id, Kel kel) {
    Kel merged = kels.get(id);
    if (merged == null) {
      merged = new Kel();
      merged.setName(id);
      kels.put(id, merged);
    }
    merged.removeChildren(kel.getChildren());
    merged.addChildren(kel.getChildren());
  }

  public Kel getKel(String id) {
    return kels.get(id);
  }
}
