/*
 * Walks a Dude parse tree as an ANTLR listener and copies what it finds into one HIPIEElement.
 * Base properties set descriptive fields by keyword, and each permission clause builds a
 * Permission that replaces the element's entry for that type. enterPermission creates currentPerm,
 * the nested custom-level handler fills it in, and exitPermission completes and stores it. This
 * order holds because ANTLR exits a child node before its parent.
 */
package org.callavik.HIPIE.base;

import java.util.HashSet;

import org.antlr.v4.runtime.misc.NotNull;
import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.Permission.PermissionLevel;
import org.callavik.HIPIE.dude.Permission.PermissionType;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.utils.Utility;

public class HIPIEElementReader extends DudeBaseListener {
  private HIPIEElement me;
  private Permission currentPerm = null;

  public HIPIEElementReader(HIPIEElement c) {
    this.me = c;
  }

  @Override
  public void exitBase_prop(@NotNull DudeParser.Base_propContext ctx) {
    // Child 0 is the property keyword and child 1 its value with quotes stripped. Keywords match
    // regardless of case, and unknown keywords are ignored.
    String name = ctx.getChild(0).getText();
    String value = Utility.StripQuotes(ctx.getChild(1).getText());
    if (name.equalsIgnoreCase("NAME")) {
      me.setName(value);
    }
    else if (name.equalsIgnoreCase("ID")) {
      me.setId(value);
    }
    // NAME and ID form a separate chain from the rest, so every property is tested against both
    // chains; a NAME property matches nothing in the second chain.
    if (name.equalsIgnoreCase("LABEL")) {
      me.setLabel(value);
    }
    else if (name.equalsIgnoreCase("AUTHOR")) {
      me.setAuthor(value);
    }
    else if (name.equalsIgnoreCase("DESCRIPTION")) {
      me.setDescription(value);
    }
    else if (name.equalsIgnoreCase("CATEGORY")) {
      me.setCategory(value);
    }
    else if (name.equalsIgnoreCase("VERSION")) {
      me.setVersion(value);
    }
    else if (name.equalsIgnoreCase("TEMPLATE")) {
      me.setTemplateName(value);
    }

  }
  @Override
  public void enterPermission (@NotNull DudeParser.PermissionContext ctx) {
    // A new Permission for each clause keeps the users or groups of one clause out of the next.
    currentPerm = new Permission();
  }

  @Override
  public void exitCustom_permission_level (@NotNull DudeParser.Custom_permission_levelContext ctx) {
    String type = ctx.getChild(0).getText();
    // This type comparison is case-sensitive, unlike the keyword matching for base properties.
    if (type.equals("USER") || type.equals("GROUP")) {
      HashSet<String> items = new HashSet<String>();
      // Values sit at every second child starting at index 2; with five children that means
      // indices 2 and 4. Each value is lowercased before its quotes are stripped, and the set
      // drops duplicates.
      for (int i = 2 ; i < ctx.getChildCount() ; i = i + 2) {
        items.add(Utility.StripQuotes(ctx.getChild(i).getText().toLowerCase()));
      }
      if (items.size() == 0) {
        try {
          me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,"No " +( type.toLowerCase()) +"s specified for custom permission level " +ctx.getText(),ctx);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The level becomes CUSTOM whether or not any values were found.
      currentPerm.setPermissionLevel(PermissionLevel.CUSTOM);
      if (type.equals("USER")) {
        currentPerm.getUserIds().addAll(items);
      }
      else if (type.equals("GROUP")) {
        currentPerm.getGroups().addAll(items);
      }
    } else {
        try {
          me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,"Invalid custom permission level type " +type +". Valid types are GROUP and USER.");          
        }
        catch (Exception e) {
          e.printStackTrace();
        }

    }

    
  }
  @Override
  public void exitPermission (@NotNull DudeParser.PermissionContext ctx) {
    // Fewer than two children means the clause has no level, so it is reported and kept out of the
    // element's permissions.
    if (ctx.getChildCount() < 2) {
      try {
        me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,"Invalid Permission Syntax " +ctx.getText(),ctx);          
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    try {
      // valueOf throws for any text that is not exactly the name of a PermissionType constant,
      // including its case; that is reported and the clause dropped.
      PermissionType pt = PermissionType.valueOf( ctx.getChild(0).getText());
      currentPerm.setPermissionType(pt);
    }
    catch (Exception e) {
      try {
        me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,"Invalid Permission type " +ctx.getChild(0).getText(),ctx);          
      }
      catch (Exception e1) {
        e1.printStackTrace();
      }
      return;
    }
    try {
      // A level already set by the nested custom-level handler is kept; otherwise child 2 is read
      // as a PermissionLevel name.
      if (currentPerm.getPermissionLevel() == null) {
        PermissionLevel pl = PermissionLevel.valueOf(ctx.getChild(2).getText());
        currentPerm.setPermissionLevel(pl);
      }
    }
    catch (Exception e) {
      try {
        me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,"Invalid Permission level " +ctx.getChild(2).getText(),ctx);  
      }
      catch (Exception e1) {
        e1.printStackTrace();
      }     
      return;
    }
    // Replaces the default PRIVATE entry, or an entry from an earlier clause, for this type.
    this.me.permissions.put(currentPerm.getPermissionType(), currentPerm);
  }
 




}
