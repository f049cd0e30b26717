/*
 * Base for parsed KEL items arranged as a tree. Children are grouped in sets keyed by each child's
 * `getKelType()` string, and `addChild` links a child back to its parent. Each item is also an
 * ANTLR error listener: `attach` must be called on the parser and lexer before parsing so that
 * syntax errors land here as `HError` entries with nearby source lines. `getParseErrors` gathers
 * errors from the whole subtree and fills in missing file names, and `isValid` rests on it.
 * `setFileName` pushes the name down the tree.
 */
package org.lanvira.kelbase;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.error.IErrorSource;
import org.lanvira.kelbase.error.KelSourceType;
import org.lanvira.kelbase.parse.ErrorStrategy;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseErrorCode;
import org.lanvira.parsing.ParseErrorType;

public abstract class BaseKelItem extends Parsable implements ANTLRErrorListener {

  /**
   * Subclasses hide this with their own constant computed from `getKelType()`. The instance
   * method, not this field, decides a child's grouping key.
   */
  public static String KEL_TYPE = "";

  public String author;

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getKelType() {
    return "";
  }

  public IErrorSource getErrorSource() {
    return KelSourceType.KEL;
  }

  private ErrorStrategy errorHandler = new ErrorStrategy();
  /**
   * Children are keyed by kind string. Being `HashSet`s, items that are equal are kept once, and
   * iteration order is not insertion order.
   */
  private HashMap<String, HashSet<BaseKelItem>> children = new HashMap<String, HashSet<BaseKelItem>>();
  private String sourceText;
  private String type;
  private String name;
  private BaseKelItem parent;

  public String getName() {

    return name;
  }

  public String getType() {

    return type;
  }

  public void setType(String type) {

    this.type = type;
  }


  public void setName(String name) {
    this.name = name;
  }

  public String getSourceText() {

    return sourceText;
  }

  public void setSourceText(String txt) {

    this.sourceText = txt;
  }

  public BaseKelItem getParent() {
    return parent;
  }

  public void setParent(BaseKelItem parent) {
    this.parent = parent;
  }

  public HashMap<String, HashSet<BaseKelItem>> getChildren() {
    return children;
  }

  /**
   * An unknown kind yields a fresh empty set that is not stored, so adding to it leaves the tree
   * unchanged.
   */
  public HashSet<BaseKelItem> getChildren(String type) {
    if (!children.containsKey(type))
      return new HashSet<BaseKelItem>();
    return children.get(type);
  }

  /**
   * The only guard is against adding this item's own parent. The child's parent is overwritten
   * with this item, and its kind group is created on first use.
   */
  public void addChild(BaseKelItem item) throws Exception {
    if (parent != null && parent.equals(item)) {
      throw (new Exception("can't add " + item + ", it is this object's parent"));
    }
    if (!children.containsKey(item.getKelType())) {
      children.put(item.getKelType(), new HashSet<BaseKelItem>());
    }
    item.setParent(this);
    children.get(item.getKelType()).add(item);

  }

  public void addChildren(HashMap<String, HashSet<BaseKelItem>> kids) {
    for (Map.Entry<String, HashSet<BaseKelItem>> item : kids.entrySet()) {
      addChildren(item.getValue());
    }
  }

  /**
   * Unlike `addChild`, this merges the items without setting their parent.
   */
  public void addChildren(HashSet<BaseKelItem> kids) {
    for (BaseKelItem b : kids) {
      if (!children.containsKey(b.getKelType())) {
        children.put(b.getKelType(), new HashSet<BaseKelItem>());
      }
      children.get(b.getKelType()).add(b);
    }
  }

  public void removeChildren(HashMap<String, HashSet<BaseKelItem>> kids) {
    for (Map.Entry<String, HashSet<BaseKelItem>> item : kids.entrySet()) {
      removeChildren(item.getValue());
    }
  }

  /**
   * Removal is by name within each kind. Existing items whose name differs are kept, and so are
   * items where either name is null. For example, ENTITY children {A, B, unnamed} with A removed
   * leave {B, unnamed}. A kind not yet present gets an empty group created.
   */
  public void removeChildren(HashSet<BaseKelItem> kids) {
    for (BaseKelItem b : kids) {
      if (!children.containsKey(b.getKelType())) {
        children.put(b.getKelType(), new HashSet<BaseKelItem>());
      }
      HashSet<BaseKelItem> removed = new HashSet<BaseKelItem>();
      for (BaseKelItem item : children.get(b.getKelType())) {
        if ((item.getName() == null || b.getName() == null || !item.getName().equals(b.getName()))) {
          removed.add(item);
        }
      }
      children.get(b.getKelType()).clear();
      children.get(b.getKelType()).addAll(removed);
    }
  }

  /**
   * `line` is 1-based from ANTLR.
   */
  public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
      int charPositionInLine, String msg, RecognitionException e) {
    String additional = "";
    try {
      String[] lines = this.getSourceText().split("\n");
      int begin = line - 1 < 0 ? 0 : line - 1;
      int end = line + 1 > lines.length ? lines.length : line + 1;
      for (int gettext = begin - 1; gettext < end; gettext++) {
        if (gettext == line - 1) {
          additional += "    >";
        } else {
          additional += "     ";
        }
        if (gettext > -1) {
          additional += lines[gettext];
        }
        additional += "\n";
      }
    } catch (Exception g) {
      g.printStackTrace();
    }
    try {
      HError parseErr = new HError(HError.ErrorLevel.ERROR, ParseErrorType.PARSE,
          ParseErrorCode.ANTLR_SYNTAXERROR, msg, additional, line, charPositionInLine, getFileName());
      this.getParseErrors().add(parseErr);
    } catch (Exception g) {
      g.printStackTrace();
    }
  }

  /**
   * Ambiguity and full-context reports are ignored; only syntax errors are recorded.
   */
  public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
      BitSet ambigAlts, ATNConfigSet configs ) {}

  public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
      BitSet conflictingAlts, ATNConfigSet configs ) {}

  public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
      ATNConfigSet configs ) {}

  /**
   * This drops ANTLR's default listeners so syntax errors are recorded on this item instead of
   * printed. The parser also gets this item's error strategy.
   */
  public void attach(Parser parser) {
    parser.removeErrorListeners();
    parser.addErrorListener(this);
    parser.setErrorHandler(this.errorHandler);
  }

  public void attach(Lexer lexer) {
    lexer.removeErrorListeners();
    lexer.addErrorListener(this);
  }

  /**
   * Source text wins when set. Otherwise each child's text is joined, each preceded by a newline,
   * in hash iteration order.
   */
  public String toString() {
    if (sourceText != null) {
      return sourceText;
    } else {
      StringBuilder sb = new StringBuilder();
      for (HashSet<BaseKelItem> group : children.values()) {
        for (BaseKelItem b : group) {
          sb.append("\n").append(b.toString());
        }
      }
      return sb.toString();
    }
  }

  /**
   * A null indent is treated as empty. A header line is written only for items with source text.
   * Each kind group gets a heading ending in `S:`, and its children are indented one more tab.
   */
  public String getObjectMap(String indent) {
    if (indent == null) {
      indent = "";
    }
    StringBuilder sb = new StringBuilder();
    if (this.getSourceText() != null) {
      sb.append(indent).append(this.getKelType()).append("(").append(name).append(")   --   ")
          .append(this.toString()).append("\n");
    }
    for (Map.Entry<String, HashSet<BaseKelItem>> group : children.entrySet()) {
      sb.append(indent).append("   ").append(group.getKey()).append("S:\n");
      for (BaseKelItem b : group.getValue()) {
        sb.append(b.getObjectMap(indent + "\t"));
      }
    }
    return sb.toString();
  }

  public boolean isValid() {
    return getParseErrors().size() == 0 ? true : false;
  }


  /**
   * Children's errors are added recursively, so an error anywhere below makes every ancestor
   * invalid. Errors with no file name, or with `<unknown>`, take this item's name when it has one.
   */
  public ErrorBlock getParseErrors() {
    ErrorBlock eb = super.getParseErrors();
    if (this.getChildren().size() > 0) {
      for (HashSet<BaseKelItem> b : this.getChildren().values()) {
        for (BaseKelItem bb : b) {
          eb.addAll(bb.getParseErrors());
        }
      }
    }
    for (HError e : eb) {
      if (this.getFileName() != null && (e.getFilename() == null || e.getFilename().equals("<unknown>"))) {
        e.setFilename(this.getFileName());
      }
    }
    return eb;
  }

  public String getFileName() {
    return super.getFileName();
  }

  /**
   * Without a parse context this returns 0, and `getLineNum` does likewise.
   */
  public int getColNum() {
    if(this.getParseContext()!=null){
      return this.getParseContext().getColNum();
    }
    return 0;
  }

  public int getLineNum() {
    if(this.getParseContext()!=null){
      return this.getParseContext().getLineNum();
    }
    return 0;
  }

  public String getParsedText() {
    if(this.getParseContext()!=null){
      return this.getParseContext().getParsedText();
    }
    return "";
  }

  /**
   * The whole subtree gets the same file name, which lets `getParseErrors` label child errors.
   */
  public void setFileName(String fname) {
    this.fileName = fname;
    for (HashSet<BaseKelItem> vals : this.children.values()) {
      for (BaseKelItem b : vals) {
        b.setFileName(fname);
      }
    }
  }
}
