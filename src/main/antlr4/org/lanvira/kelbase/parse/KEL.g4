/*
 * KEL grammar of the light reader (KELReader builds a Kel item tree from its parse tree). The
 * committed KELListener.java is the compiled listener, so every rule and alternative label here
 * has its enter/exit pair there. It reads the same language as the compiler's grammar
 * (org/lanvira/kel/parse/KEL.g4) with the same tokens (imports/KELTokens.g4); the statements the
 * reader keeps nothing of (entity constants and generators) are matched inside statement.
 *
 * KELReader relies on entityDeclaration > entityProperty > complexModel > explicitSubModel with
 * no rule nodes between, and on logicProduction sitting inside logicStatement.
 */
grammar KEL;

import KELTokens;

program
    : statement* EOF
    ;

statement
    : importStatement SEMI
    | entityDeclaration SEMI
    | useDeclaration SEMI
    | logicStatement SEMI
    | ID COLON CONST ID ASSIGN expression (COMMA ID ASSIGN expression)* SEMI
    | GENERATE (expression (COMMA expression)*)? IMPLIES
      ID LPAREN expression (COMMA expression)* RPAREN
      (COMMA ID LPAREN expression (COMMA expression)* RPAREN)* SEMI
    | queryDeclaration SEMI
    | shellDeclaration SEMI
    | optionBool SEMI
    | optionStr SEMI
    | optionInt SEMI
    ;

optionBool
    : OPTION LPAREN name=ID RPAREN
    ;

optionStr
    : OPTION LPAREN name=ID COMMA value=STRING RPAREN
    ;

optionInt
    : OPTION LPAREN name=ID COMMA value=INT RPAREN
    ;

importStatement
    : IMPORT dotId (COMMA dotId)*
    ;

entityDeclaration
    : ID ASSIGN t=(ENTITY | ASSOCIATION) LPAREN entityProperty (COMMA entityProperty)* RPAREN
    ;

entityProperty
    : fieldMapping
    | singleRowModel
    | complexModel
    ;

fieldMapping
    : fileType LPAREN mappingElement (COMMA mappingElement)* RPAREN
    ;

fileType
    : ID
    ;

mappingElement
    : t=typeId? i=ID (EQ (from=dotId | c=compositeIdSpec))? nspec=nullSpec?
    ;

nullSpec
    : NULL LPAREN c=constant RPAREN
    ;

compositeIdSpec
    : {_input.LT(1).getText().equals("UID")}? ID LPAREN dotId (COMMA dotId)* RPAREN
    ;

complexModel
    : MODEL LPAREN
      (singleValueSubModel | explicitSubModel | remainderSubModel)
      (COMMA (singleValueSubModel | explicitSubModel | remainderSubModel))*
      RPAREN
    ;

singleRowModel
    : MODEL LPAREN STAR RPAREN
    ;

singleValueSubModel
    : i=ID
    ;

remainderSubModel
    : b=STAR
    ;

explicitSubModel
    : (n=ID EQ)? b=LBRACE submodelId (COMMA submodelId)* RBRACE
    ;

submodelId
    : ID
    ;

useDeclaration
    : USE useElement (COMMA useElement)*
    ;

useElement
    : attr=dotId LPAREN (t=ID (COMMA entityMapping)*)? RPAREN
    ;

entityMapping
    : e=ID (PREFIX LPAREN p=ID RPAREN)? (LPAREN expression (COMMA expression)* RPAREN)?
      (LBRACE (normalMappingOverride | constantMappingOverride)
       (COMMA (normalMappingOverride | constantMappingOverride))* RBRACE)?
    ;

normalMappingOverride
    : ef=ID EQ from=dotId nspec=nullSpec?
    ;

constantMappingOverride
    : ef=ID EQ c=constant
    ;

dotId
    : ID (DOT ID)*
    ;

logicStatement
    : c=ID (DOT mvp=ID)? COLON p=logicPredicate IMPLIES logicProductions
    ;

logicPredicate
    : (expression (COMMA expression)*)?
    ;

logicProductions
    : logicProduction (COMMA logicProduction)*
    ;

logicProduction
    : name=ID ASSIGN ex=expression
    ;

queryDeclaration
    : QUERY COLON name=ID (LPAREN ps=qparams RPAREN)? LE expression (COMMA expression)*
    ;

qparams
    : qparam (COMMA qparam)*
    ;

qparam
    : t=typeId? (sid=AUTO_ID | id=ID)
    ;

typeId
    : ID
    ;

shellDeclaration
    : SHELL COLON name=ID LE ex=expression
    ;

expression
    : be=booleanDisjunction
    ;

booleanDisjunction
    : booleanConjunction (OR booleanConjunction)*
    ;

booleanConjunction
    : booleanTerm (AND booleanTerm)*
    ;

booleanTerm
    : op=NOT t=booleanTerm
    | a=booleanAtom
    ;

booleanAtom
    : valueExpression ((EQ | NE | NE2 | LT | GT | LE | GE | EXACT_EQ | EXACT_NE | IN) valueExpression)*
    ;

valueExpression
    : valueTerm ((PLUS | MINUS) valueTerm)*
    ;

valueTerm
    : valueFactor ((STAR | SLASH | PERCENT | DIV) valueFactor)*
    ;

// A bracketed list of expressions is read as a nested value, so set literals the compiler
// accepts parse here too.
valueFactor
    : op=MINUS f=valueFactor                                          # unaryValueFactor
    | a=valueAtom (op=COLON tp=tableProperty)?                        # propValueFactor
    | ref=valueAtom DOLLAR
      (selfScopeExpression | outerScopeExpression | explicitScopeExpression)  # scopedValueFactor
    | c=constant                                                      # constValueFactor
    | ( LPAREN e=expression RPAREN
      | LBRACKET expression (COMMA expression)* RBRACKET )            # nestedValueFactor
    ;

valueAtom
    : base=simpleId queryFuncOp+                                      # queryOpValueAtom
    | p=entityProjection                                              # ProjValueAtom
    | (id=qualifiedId | HASH ID)                                       # idValueAtom
    | sid=AUTO_ID                                                     # autoMatchValueAtom
    ;

queryFuncOp
    : f=funcOrFilter
    | p=entityProjection
    | fs=fieldSelector
    ;

funcOrFilter
    : LPAREN (expression (COMMA expression)*)? RPAREN
    ;

entityProjection
    : LBRACE namedExpression (COMMA namedExpression)* RBRACE
    ;

namedExpression
    : (n=ID ASSIGN)? ex=expression
    ;

fieldSelector
    : DOT id=ID
    ;

selfScopeExpression
    : SELF COLON p=tableProperty
    ;

outerScopeExpression
    : OUTER COLON p=tableProperty
    ;

explicitScopeExpression
    : se=valueAtom COLON p=tableProperty
    ;

tableProperty
    : id=func_id (LPAREN v=expression RPAREN)?
    ;

func_id
    : ID
    ;

qualifiedId
    : simpleId (DOT simpleId)*
    ;

simpleId
    : id=ID
    ;

constant
    : stringConstant
    | realConstant
    | trueConstant
    | falseConstant
    | generalIntConstant
    | emptySetConstant
    | stringSetConstant
    | intSetConstant
    ;

stringConstant
    : s=STRING
    ;

realConstant
    : r=REAL
    ;

trueConstant
    : b=TRUE
    ;

falseConstant
    : b=FALSE
    ;

generalIntConstant
    : decIntConstant
    | negIntCosntant
    | hexConstant
    | binConstant
    ;

decIntConstant
    : i=INT
    ;

negIntCosntant
    : MINUS i=INT
    ;

hexConstant
    : i=HEX
    ;

binConstant
    : i=BIN
    ;

emptySetConstant
    : LBRACKET RBRACKET
    ;

stringSetConstant
    : LBRACKET stringConstant (COMMA stringConstant)* RBRACKET
    ;

intSetConstant
    : LBRACKET generalIntConstant (COMMA generalIntConstant)* RBRACKET
    ;
