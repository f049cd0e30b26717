/*
 * Builds a tree of KEL items, rooted at one Kel object, from an ANTLR parse tree while a walker
 * drives the enter and exit callbacks. Each enter callback that opens a construct calls moveDown,
 * which adds a new item under the current one and makes it current. The matching exit callback
 * fills in names and types and then calls moveUp to return to the parent, so every moveDown must
 * be balanced by exactly one moveUp. Entity names travel down the parse tree through stringValues,
 * so nested callbacks can label their items and trace output. Call setSourceStream before the walk
 * if each item should record its exact source text.
 */
package org.lanvira.kelbase.parse;

import java.util.HashSet;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeProperty;
import org.lanvira.kelbase.Association;
import org.lanvira.kelbase.Attribute;
import org.lanvira.kelbase.BaseKelItem;
import org.lanvira.kelbase.Entity;
import org.lanvira.kelbase.FieldMapping;
import org.lanvira.kelbase.Import;
import org.lanvira.kelbase.Kel;
import org.lanvira.kelbase.LogicProduction;
import org.lanvira.kelbase.Model;
import org.lanvira.kelbase.Parameter;
import org.lanvira.kelbase.Property;
import org.lanvira.kelbase.Query;
import org.lanvira.kelbase.Shell;
import org.lanvira.kelbase.UseStatement;
import org.lanvira.kelbase.parse.KELParser.ComplexModelContext;
import org.lanvira.kelbase.parse.KELParser.DotIdContext;
import org.lanvira.kelbase.parse.KELParser.EntityDeclarationContext;
import org.lanvira.kelbase.parse.KELParser.EntityPropertyContext;
import org.lanvira.kelbase.parse.KELParser.ExplicitSubModelContext;
import org.lanvira.kelbase.parse.KELParser.ExpressionContext;
import org.lanvira.kelbase.parse.KELParser.ImportStatementContext;
import org.lanvira.kelbase.parse.KELParser.LogicPredicateContext;
import org.lanvira.kelbase.parse.KELParser.LogicProductionContext;
import org.lanvira.kelbase.parse.KELParser.LogicStatementContext;
import org.lanvira.kelbase.parse.KELParser.MappingElementContext;
import org.lanvira.kelbase.parse.KELParser.QparamContext;
import org.lanvira.kelbase.parse.KELParser.QueryDeclarationContext;
import org.lanvira.kelbase.parse.KELParser.RemainderSubModelContext;
import org.lanvira.kelbase.parse.KELParser.ShellDeclarationContext;
import org.lanvira.kelbase.parse.KELParser.SingleRowModelContext;
import org.lanvira.kelbase.parse.KELParser.SingleValueSubModelContext;
import org.lanvira.kelbase.parse.KELParser.SubmodelIdContext;
import org.lanvira.kelbase.parse.KELParser.UseElementContext;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;
import org.lanvira.parsing.ParseErrorCode;

public class KELReader extends KELBaseListener
{
    /**
     * Maps parse nodes to a string inherited from above; moveDown copies the parent node's value
     * onto each node it handles, and entity declarations replace it with their own name.
     */
    private ParseTreeProperty<String> stringValues = new ParseTreeProperty<String>();
    private ErrorListener errorHandler = new ErrorListener();
    private CharStream sourceStream;
    private Kel root = new Kel();

    /**
     * currentObj is the item that new children attach to; it starts at root and moves with each
     * moveDown/moveUp.
     */
    private BaseKelItem parent = root;
    private BaseKelItem currentObj = parent;
    /**
     * The logic statement being walked; its productions read the entity, submodel and predicate
     * from it.
     */
    private LogicStatementContext currLogic = null;
    
    public KELReader()
    {
      // Links the error listener back to this reader.
      errorHandler.setParent(this);
    }

    @Override
    public void enterImportStatement(ImportStatementContext ctx) 
    {
    }

    @Override 
    public void exitImportStatement(ImportStatementContext ctx) 
    { 
      // Each dotted id in one import statement becomes its own Import, with the whole statement as
      // its parse context but only that id's text as its source text.
      for (DotIdContext id : ctx.dotId())
      {
        moveDown(ctx, new Import());
        moveUp(id);
      }
    }

    @Override 
    public void enterEntityDeclaration(EntityDeclarationContext ctx) 
    { 
      // Any keyword other than ENTITY produces an Association.
      boolean isEntity = ctx.t.getText().equals("ENTITY");
      String entityName = ctx.ID().getText();

      if (isEntity)
      {
        moveDown(ctx, new Entity());
      }
      else
      {
        // Associations
        moveDown(ctx, new Association());
      }
      
      currentObj.setName(entityName);
      // Must run after moveDown, because moveDown stores the inherited parent string on ctx and
      // this overwrites it with the entity name, which the children then see.
      put(ctx, entityName);
    }
    
    @Override 
    public void exitEntityDeclaration(EntityDeclarationContext ctx) 
    {
    	// Only entities already attached to root when this declaration closes are found, so an
    	// association can only pick up entities declared before it.
    	HashSet<BaseKelItem> entities = new HashSet<BaseKelItem>();
    	if (root!=null) entities = root.getChildren(Entity.KEL_TYPE);
    	
      if (currentObj instanceof Association)
      {
    	  Association ass = (Association)currentObj;

    	  HashSet<BaseKelItem> properties = ass.getChildren(Property.KEL_TYPE);
    	  if (properties != null)
    	  {
    		  for (BaseKelItem prop : properties)
    		  {
    	            HashSet<BaseKelItem> mappings = prop.getChildren(FieldMapping.KEL_TYPE);
    	            
    	            if (mappings != null)
    	            {
    	              // Find the FieldMappings and propagate the names up to the EntityAssociation object
    	              for (BaseKelItem fm : mappings)
    	              {
    	                // A mapping's type is added to the association's entity list only when it
    	                // matches the name of a known Entity; the break stops at the first match.
    	                if (fm.getType()!=null)
    	                {
    	                  for (BaseKelItem ent : entities)
    	                  {
    	                    if (ent.getName().equals(fm.getType()))
    	                    {
    	                      ass.getEntities().add(fm.getType());
    	                      break;
    	                    }
    	                  }
    	                }
    	              }
    	            }
    		  }
    	  }
      }

      moveUp(ctx);
    }

    @Override 
    public void enterEntityProperty(EntityPropertyContext ctx) 
    {
      moveDown(ctx, new Property());
    }

    @Override 
    public void exitEntityProperty(EntityPropertyContext ctx) 
    {
      moveUp(ctx);
    }
    
    @Override 
    public void enterMappingElement(MappingElementContext ctx) 
    {
      moveDown(ctx, new FieldMapping());
    }

    @Override 
    public void exitMappingElement(MappingElementContext ctx) 
    {
      String entity = getParentString(ctx);
      String propertyName = ctx.getText();
      if (ctx.i!=null)
        propertyName = ctx.i.getText();
      // UID always gets type UID; otherwise the type comes from t or stays null. For example, a
      // mapping written as plain "UID" gets name and type both "UID".
      String propertyType = propertyName.equals("UID") ? "UID" : (ctx.t!=null ? ctx.t.getText() : null);

      currentObj.setName(propertyName);
      currentObj.setType(propertyType);
      
      moveUp(ctx);
      
      Trace.Debug("  Property: " + entity + "." + propertyName + "[" + propertyType + "]" );
    }
    
    @Override 
    public void enterSingleRowModel(SingleRowModelContext ctx) 
    {
      moveDown(ctx, new Model());
    }
    
    @Override 
    public void exitSingleRowModel(SingleRowModelContext ctx) 
    {
      // The entity name is read from the parse parent's stored string and is used only in the
      // trace message.
      String entity = getParentString(ctx);
      Trace.Debug("  " + entity + " uses the single row model" );
      moveUp(ctx);
    }

    @Override 
    public void enterComplexModel(ComplexModelContext ctx) 
    {
      moveDown(ctx, new Model());
    }
    
    @Override 
    public void exitComplexModel(ComplexModelContext ctx) 
    {
      moveUp(ctx);
    }
    
    @Override 
    public void enterSingleValueSubModel(SingleValueSubModelContext ctx) 
    { 
      moveDown(ctx, new Property());
      // The property takes the text of the single value identifier as its name.
      currentObj.setName(ctx.i.getText());
      
      Trace.Debug("    Property: " + ctx.i.getText() );
    } 
    
    @Override 
    public void exitSingleValueSubModel(SingleValueSubModelContext ctx) 
    {
      moveUp(ctx);
    }
    
    @Override 
    public void enterExplicitSubModel(ExplicitSubModelContext ctx) 
    { 
      moveDown(ctx, new Model());
    } 
    
    @Override 
    public void exitExplicitSubModel(ExplicitSubModelContext ctx) 
    {
      String entity = getParentString(ctx);
      // Without an explicit name n, the first submodel id names the model. For example, in entity
      // Person with ids a and b this gives model Person.a with child models Person.a.a and
      // Person.a.b.
      String modelName = (ctx.n!=null ? ctx.n.getText() : ctx.submodelId().get(0).getText());
      
      currentObj.setName(entity + "." + modelName);
      Trace.Debug("  Model: " + entity + "." + modelName );

      for (SubmodelIdContext id : ctx.submodelId())
      {
        // Each submodel id gets its own child Model, opened and closed right away so it holds no
        // further children.
        moveDown(id, new Model());
        currentObj.setName(entity + "." + modelName + "." + id.getText());
        moveUp(id);
      }
      
      moveUp(ctx);
    }

    @Override public void enterRemainderSubModel(RemainderSubModelContext ctx) 
    { 
      moveDown(ctx, new Model());
    } 
    
    @Override public void exitRemainderSubModel(RemainderSubModelContext ctx) 
    { 
      moveUp(ctx);
      
      Trace.Debug("  Model: ROWS" );
    }
    
    @Override
    public void enterLogicStatement(LogicStatementContext ctx) {
      moveDown(ctx, new Attribute());
      // Kept so that exitLogicProduction, which sees only its own context, can read the enclosing
      // statement's parts.
      currLogic = ctx;
    }

    @Override 
    public void enterLogicProduction(LogicProductionContext ctx)
    {
      moveDown(ctx, new LogicProduction());
    }
    
    @Override
    public void exitLogicProduction(LogicProductionContext ctx) 
    {
      String entity = currLogic.c.getText();
      String submodel = currLogic.mvp!=null ? currLogic.mvp.getText() : null;
      LogicPredicateContext predicate = currLogic.p;
      String propertyName = ctx.name.getText();
      ExpressionContext propertyValue = ctx.ex;
           
      // The name is entity.property or entity.submodel.property; for example entity Person, no
      // submodel and property age give Person.age.
      currentObj.setName(entity + "." + (submodel!=null ? submodel + "." : "" ) + propertyName);
      
      // The cast holds as long as every child opened inside the production has been closed again,
      // leaving the item from enterLogicProduction current.
      LogicProduction attr = (LogicProduction)currentObj;
      attr.setEntity(entity);
      attr.setSubmodel(submodel);
      attr.setPropertyName(propertyName);
      attr.setPredicate(predicate.getText());
      attr.setPropertyValue(propertyValue.getText());
      
      Trace.Debug("LogicProperty: " + entity + "." + (submodel!=null ? submodel + "." : "" ) + propertyName );
      Trace.Debug("  Predicate: " + predicate.getText() );

      moveUp(ctx);
    }
    
    @Override
    public void exitLogicStatement(LogicStatementContext ctx) {
      // If we are only holding 1 LogicProduction then push up its name and entity
      if (currentObj.getChildren(LogicProduction.KEL_TYPE).size()==1)
      {
        // With exactly one production the Attribute takes over its name and entity; with several
        // it keeps none of them from this step.
        LogicProduction lp = (LogicProduction)currentObj.getChildren(LogicProduction.KEL_TYPE).iterator().next();
        currentObj.setName(lp.getName());
        ((Attribute)currentObj).setEntity(lp.getEntity());
      }
      
      moveUp(ctx);
    }

    @Override
    public void enterUseElement(UseElementContext ctx) {
        moveDown(ctx, new UseStatement());
    }
    
    @Override 
    public void exitUseElement(UseElementContext ctx)
    {
      // A use element without a t token is recorded as a parse error on the UseStatement; any
      // exception while recording it is printed and the walk continues.
      if (ctx.t!=null)
        put(ctx, ctx.t.getText());
      else
      {
          try {
            currentObj.addParseError(ParseErrorCode.ANTLR_SYNTAXERROR, "Invalid Use Statement Syntax " + ctx.getText());
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
      moveUp(ctx);
    }
    
    @Override 
    public void enterQueryDeclaration(QueryDeclarationContext ctx)
    {
      moveDown(ctx, new Query());
    }
    
    @Override 
    public void exitQueryDeclaration(QueryDeclarationContext ctx) 
    {
      String queryName = ctx.name.getText();
      currentObj.setName(queryName);
      Trace.Debug("Query: " + queryName);
      
      // Qparams
      if (ctx.ps!=null)
      {
        for (QparamContext qp : ctx.ps.qparam())
        {
          moveDown(qp, new Parameter());

          // A parameter without a t token gets a null type.
          String paramType = qp.t != null ? qp.t.getText() : null;
          if (qp.sid!=null)
          {
            Trace.Debug("  Parameter: " + qp.sid.getText() + "[" + paramType + "]" );
            currentObj.setName(qp.sid.getText());
            currentObj.setType(paramType);
            // getText joins token text without hidden whitespace; if a source stream is set,
            // moveUp replaces this with the exact source text.
            currentObj.setSourceText(qp.getText());
          }
          else
          {
            currentObj.setName(qp.id.getText());
            currentObj.setType(paramType);
            currentObj.setSourceText(qp.getText());
            Trace.Debug("  Parameter: " + qp.id.getText() + "[" + paramType + "]" );
          }
          
          // Each Parameter is opened and closed here on exit, since the walker has no callback for
          // parameters.
          moveUp(qp);
        }
      }

      moveUp(ctx);
    }
    
    @Override 
    public void enterShellDeclaration(ShellDeclarationContext ctx) 
    {
      moveDown(ctx, new Shell());
    }

    @Override 
    public void exitShellDeclaration(ShellDeclarationContext ctx) 
    {
      currentObj.setName(ctx.name.getText());
      moveUp(ctx);
    }

    private String getParentString(ParseTree node)
    {
      // Reads only the direct parse-tree parent, so this is null when that parent never had a
      // value stored.
      return stringValues.get(node.getParent());
    }

    private void put(ParseTree node, String value)
    {
      stringValues.put(node, value);
    }
    
    // STATIC Factory Methods for this class
  	public static CharStream getSourceStream(String sourceName) throws Exception
  	{
      // Reads the entire file as UTF-8 into a stream for the lexer.
      final ANTLRFileStream fileStream = new ANTLRFileStream(sourceName, "UTF-8");
      return fileStream;
  	}
    public Kel getKel()
    {
      return root;
    }
    
  	public void setSourceStream(CharStream stream)
    {
      sourceStream = stream;
    }
    
    /*
     * Move the current pointer back "up" the chain
     */
    private void moveUp(ParserRuleContext ctx)
    {
      // The source text spans the construct's first through last token, both ends included.
      int start = ctx.start.getStartIndex();
      int stop = ctx.stop.getStopIndex();
      Interval interval = new Interval(start, stop);
      // With no stream set, items keep whatever source text they already have.
      if (sourceStream!=null) 
        currentObj.setSourceText(sourceStream.getText(interval));
      // Returns to the item that getParent reports, which is why an unmatched moveUp would leave
      // the wrong item current.
      currentObj = currentObj.getParent();
    }

    /*
     * Move the current pointer "down" the chain and set up to there
     */
    private void moveDown(ParserRuleContext ctx, BaseKelItem moveto)
    {
      // When currentObj is null the new item is not linked and stays uncurrent; only the string
      // propagation below still happens.
      if (currentObj!=null)
      {
        //
        // Link up and set the context of the object currently being created
        try
        {
          currentObj.addChild(moveto);
        }
        catch(Exception e)
        {
          // If addChild throws, the error is printed and the new item still becomes current, so
          // the walk continues.
          e.printStackTrace();
        }
        
        parent = currentObj;
        currentObj = moveto;
        currentObj.setParseContext(new ParseContext(ctx));
      }

      // set the parent string
      put(ctx, getParentString(ctx));
    }

    public ErrorListener getErrorHandler()
    {
      return errorHandler;
    }

    public BaseKelItem getCurrentObject()
    {
    	// Falls back to root so callers never get null.
    	if (currentObj==null) return root;
    	else return currentObj;
    }
}
