/*
 * Tokens shared by the two KEL grammars (the compiler's org.lanvira.kel.parse.KEL and the reader's
 * org.lanvira.kelbase.parse.KEL), so the same KEL text lexes the same for both.
 *
 * Keywords are upper case and identifiers are case-sensitive. An identifier starting with '_' is an
 * auto-match (or positional, '_1') parameter. Strings are single-quoted with the escapes \r \n \t
 * \\ \' and three-digit octal. Integers are decimal, hex (0FFx or 0xFF) or binary (101b or 0b101).
 */
lexer grammar KELTokens;

IMPORT      : 'IMPORT' ;
ENTITY      : 'ENTITY' ;
ASSOCIATION : 'ASSOCIATION' ;
MODEL       : 'MODEL' ;
USE         : 'USE' ;
PREFIX      : 'PREFIX' ;
QUERY       : 'QUERY' ;
SHELL       : 'SHELL' ;
CONST       : 'CONST' ;
GENERATE    : 'GENERATE' ;
NULL        : 'NULL' ;
TRUE        : 'TRUE' ;
FALSE       : 'FALSE' ;
AND         : 'AND' ;
OR          : 'OR' ;
NOT         : 'NOT' ;
IN          : 'IN' ;
DIV         : 'DIV' ;
SELF        : 'SELF' ;
OUTER       : 'OUTER' ;
OPTION      : '#OPTION' ;

ASSIGN      : ':=' ;
IMPLIES     : '=>' ;
EXACT_EQ    : '===' ;
EXACT_NE    : '!!=' ;
LE          : '<=' ;
GE          : '>=' ;
NE          : '!=' ;
NE2         : '<>' ;
EQ          : '=' ;
LT          : '<' ;
GT          : '>' ;
PLUS        : '+' ;
MINUS       : '-' ;
STAR        : '*' ;
SLASH       : '/' ;
PERCENT     : '%' ;
COLON       : ':' ;
SEMI        : ';' ;
COMMA       : ',' ;
DOT         : '.' ;
DOLLAR      : '$' ;
HASH        : '#' ;
LPAREN      : '(' ;
RPAREN      : ')' ;
LBRACE      : '{' ;
RBRACE      : '}' ;
LBRACKET    : '[' ;
RBRACKET    : ']' ;

REAL        : [0-9]+ '.' [0-9]+ ([eE] [+\-]? [0-9]+)?
            | [0-9]+ [eE] [+\-]? [0-9]+
            ;
HEX         : '0' [xX] [0-9a-fA-F]+
            | [0-9] [0-9a-fA-F]* 'x'
            ;
BIN         : '0' [bB] [01]+
            | [01]+ 'b'
            ;
INT         : [0-9]+ ;
STRING      : '\'' ( '\\' . | ~['\\\r\n] )* '\'' ;
AUTO_ID     : '_' [a-zA-Z0-9_]+ ;
ID          : [a-zA-Z] [a-zA-Z0-9_]* ;

LINE_COMMENT  : '//' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS            : [ \t\r\n\f]+ -> skip ;
