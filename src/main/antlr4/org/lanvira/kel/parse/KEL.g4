/*
 * KEL grammar of the compiler. Builder walks the tree it gives; the committed KELListener.java is
 * the compiled listener, so every rule and alternative label here has its enter/exit pair there.
 * Tokens come from imports/KELTokens.g4, shared with the reader's grammar (org.lanvira.kelbase).
 *
 * Shape rules Builder relies on:
 * - the binary operator rules (booleanDisjunction ... valueTerm) are "operand (OP operand)*" with no
 *   other tokens, and each operator's text names an entry of the function table;
 * - entityDeclaration > entityProperty > fieldMapping > mappingElement and
 *   entityProperty > singleRowModel | complexModel > the submodels, and useElement > entityMapping,
 *   with no rule nodes between;
 * - a label Builder reads as one type names one rule.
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
    | logicPropertyStatement SEMI
    | constantDeclStatement SEMI
    | entityGeneratorStatement SEMI
    | queryDeclaration SEMI
    | shellDeclaration SEMI
    | optionBool SEMI
    | optionInt SEMI
    | optionStr SEMI
    ;

// #OPTION(name), #OPTION(name, 2), #OPTION(name, 'text'): name is a command line option's long name.
optionBool
    : OPTION LPAREN name=ID RPAREN
    ;

optionStr
    : OPTION LPAREN name=ID COMMA value=STRING RPAREN
    ;

optionInt
    : OPTION LPAREN name=ID COMMA value=INT RPAREN
    ;

// IMPORT a.b; reads a/b.kel from the import path.
importStatement
    : IMPORT dotId (COMMA dotId)*
    ;

// Person := ENTITY(FLAT(UID, STRING name, age = years NULL(0)), MODEL(*))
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
    : NULL LPAREN c=nonSetConstant RPAREN
    ;

// UID(first, last): a UID built from several fields.
compositeIdSpec
    : {_input.LT(1).getText().equals("UID")}? ID LPAREN dotId (COMMA dotId)* RPAREN
    ;

// MODEL(*) is one row per entity; MODEL(UID, name, {street, city}, *) has single-valued fields,
// submodels in braces (optionally named: addr = {street, city}) and '*' for the remaining fields
// (the ROWS submodel).
singleRowModel
    : MODEL LPAREN STAR RPAREN
    ;

complexModel
    : MODEL LPAREN
      (singleValueSubModel | explicitSubModel | remainderSubModel)
      (COMMA (singleValueSubModel | explicitSubModel | remainderSubModel))*
      RPAREN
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

// USE people.flat(FLAT, Person, Company PREFIX(co_) (size > 0) {name = co_title});
useDeclaration
    : USE useElement (COMMA useElement)*
    ;

useElement
    : attr=dotId LPAREN t=ID (COMMA entityMapping)* RPAREN
    ;

entityMapping
    : e=ID (PREFIX LPAREN p=ID RPAREN)? (LPAREN f=balBit RPAREN)?
      (LBRACE useMappingOverride (COMMA useMappingOverride)* RBRACE)?
    ;

useMappingOverride
    : ef=ID EQ from=dotId nspec=nullSpec?   # normalMappingOverride
    | ef=ID EQ c=nonSetConstant             # constantMappingOverride
    ;

// The filter of a USE mapping is kept as raw text: any tokens with balanced parentheses.
balBit
    : balBitFrag+
    ;

balBitFrag
    : ~(LPAREN | RPAREN)
    | LPAREN balBit? RPAREN
    ;

dotId
    : ID (DOT ID)*
    ;

// Person: age >= 65 => senior := TRUE, band := age DIV 10;   Person.addr: => local := city = 'X';
logicPropertyStatement
    : c=ID (DOT mvp=ID)? COLON p=logicPredicate IMPLIES logicProductions
    ;

// Person: CONST MAXAGE := 120;
constantDeclStatement
    : c=ID COLON CONST logicProductions
    ;

// GENERATE Person.age >= 65 => Senior(Person.UID, Person.name);
entityGeneratorStatement
    : GENERATE logicPredicate IMPLIES entityProductions
    ;

entityProductions
    : entityProduction (COMMA entityProduction)*
    ;

entityProduction
    : name=ID LPAREN expression (COMMA expression)* RPAREN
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

// QUERY: ByName(STRING _name) <= Person(_name){name, age};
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

// SHELL: Names <= Person{UID, name};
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

valueFactor
    : op=MINUS f=valueFactor                          # unaryValueFactor
    | a=valueAtom (op=COLON tp=tableProperty)?        # propValueFactor
    | ref=qualifiedId DOLLAR se=scopeExpression       # scopedValueFactor
    | c=nonSetConstant                                # constValueFactor
    | LPAREN e=expression RPAREN                      # nestedValueFactor
    | LBRACKET expression (COMMA expression)* RBRACKET    # setValueFactor
    ;

// A name with any query operations after it; a template variable; an auto-match parameter.
valueAtom
    : base=simpleLeadingId queryFuncOp*               # queryOpValueAtom
    | p=entityProjection                              # projValueAtom
    | id=templateId                                   # idValueAtom
    | sid=AUTO_ID                                     # autoMatchValueAtom
    ;

// Person(age > 18) filters, COUNT(x) calls, Person{name, n := age} projects, .name selects.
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

// field$SELF:prop, field$OUTER:prop, field$Scope:prop (field is a name or a dotted path)
scopeExpression
    : SELF COLON p=tableProperty                      # selfScopeExpression
    | OUTER COLON p=tableProperty                     # outerScopeExpression
    | se=valueAtom COLON p=tableProperty              # explicitScopeExpression
    ;

// prop or prop(value)
tableProperty
    : id=func_id (LPAREN v=expression RPAREN)?
    ;

func_id
    : ID
    ;

qualifiedId
    : simpleId (DOT simpleId)*
    ;

simpleLeadingId
    : id=simpleId
    ;

// #name: a template variable, bound by position to a field of the filtered set.
templateId
    : HASH id=ID
    ;

simpleId
    : id=ID
    ;

nonSetConstant
    : stringConstant
    | realConstant
    | trueConstant
    | falseConstant
    | generalIntConstant
    | emptySetConstant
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
    : i=intConstant
    ;

intConstant
    : i=INT                                           # decIntConstant
    | MINUS i=INT                                     # negIntCosntant
    | i=HEX                                           # hexConstant
    | i=BIN                                           # binConstant
    ;

emptySetConstant
    : LBRACKET RBRACKET
    ;
