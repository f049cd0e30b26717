/*
 * Models a parameter element, either declared with an explicit type or auto-injected with a
 * matches name, and on resolve rejects any type whose ECL form is a reference. Preparation does
 * nothing, so the ECL label is simply the name with a fixed prefix.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.PlaceholderType;
import org.lanvira.kel.types.ValueType;

/**
 * ECL Parameter and KEL auto-injected (matches) parameters.
 */
public class Parameter extends Element implements Result {

  private Boolean autoMatching = false;
  private String autoMatchName;
  
  public Parameter(String name, String type, SourceLocation source) {
    super(name, type, false, source);
    // A missing or empty type string falls back to a non-nullable placeholder type instead of
    // leaving the type unset.
    if (type == null || type.isEmpty()) {
      this.type = new PlaceholderType(BaseType.NullFlavor.NOTNULLABLE);
    }
  }
  
  public Parameter(String name, String type, String matches, SourceLocation source) {
    this(name, type, source);
    // Only this constructor sets auto-matching, so a plain parameter reports false and its match
    // name stays null.
    autoMatching = true;
    autoMatchName = matches;
  }

  public Boolean isAutoMatching() {return autoMatching;}
  public String getAutoMatchName() {return autoMatchName;}
  
  /**
   * Use built in ECL parameter syntax.
   */
  @Override
  public void prepare(EclCont within) {
    // No further prep
  }
  
  @Override
  public String getLabelName(EclCont within) {
    return "__P" + name;
  }
  
  @Override
  public void resolve(Scope symbols) {
    if (this.type.getEclType().isRef()) {
      ErrorManager.errors.report(Errors.VALUE_TYPE_REQ, source, this.type.getEclType().getName());
      this.type = ValueType.unk;
    }
  }

  @Override
  public void log(int indent) {
    log("Paramenter[type=" + type.getLogName() + ", name=" + name + "]", indent);
  }
}
