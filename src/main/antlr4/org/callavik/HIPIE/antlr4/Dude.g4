/*
 * Grammar of HIPIE plug-in contracts (.dud) and compositions (.cmp).
 *
 * The readers (ContractReader, CompositionReader, base.HIPIEElementReader) use no labels or
 * accessors, only getChild(i), getChildCount() and getText(), so every rule keeps its parts at
 * fixed child positions; the comment above each rule names the positions the readers take.
 * A contract starts with properties ("KEY v1,v2;") followed by sections closed with END:
 *
 *   NAME Example;
 *   PERMISSIONS VIEW:PUBLIC; EDIT:USER("u"),GROUP("g"); END
 *   INPUTS STRING title: LABEL("Title"), DEFAULT("x"); ENUM(a,b=c) pick: OPTIONAL; END
 *   OUTPUTS DATASET result(base): DATABOMB STRING name; END END
 *   GENERATES INLINE ...raw ECL... ENDGENERATES
 */
grammar Dude;

// c0 is the first property of the file; an empty file leaves it without children.
program
  : base_prop
    ( base_prop
    | permissions
    | input_section
    | output_section
    | integrate_section
    | generate_section
    | visual_section
    | custom_section
    | resource_section
    | composition_header
    )*
    EOF
  ;

// c0 key, c1 value list (items at even positions). The ';' may be left out.
base_prop
  : 'CATEGORY' category_type_list ';'?
  | ( 'NAME' | 'LICENSE' | 'TEMPLATE' | 'COPYRIGHT' | 'DESCRIPTION' | 'AUTHOR' | 'VERSION'
    | 'LABEL' | 'ID' | 'ICON' | 'SMALLICON' | 'REPOSITORY' | UID
    ) value_list ';'?
  ;

category_type
  : value
  ;

category_type_list
  : category_type ( ',' category_type )*
  ;

// A single word, number or quoted string; keywords may be used as names too.
value
  : IDENT | UID | STRING | INT | NUMBER | UUID
  | '-' INT | '-' NUMBER
  | 'NAME' | 'LICENSE' | 'TEMPLATE' | 'COPYRIGHT' | 'DESCRIPTION' | 'AUTHOR' | 'VERSION'
  | 'LABEL' | 'ID' | 'CATEGORY' | 'ICON' | 'SMALLICON' | 'REPOSITORY'
  | 'INT' | 'BOOL' | 'REAL' | 'STRING' | 'RECORD' | 'GROUP' | 'DATASET' | 'KELBASE'
  | 'ENTITY' | 'ATTRIBUTE' | 'FIELD' | 'ACTION' | 'ERROR' | 'SERVICE'
  | 'TYPE' | 'FORMFIELD' | 'VISIBILITY' | 'MODAL' | 'VISIBLE' | 'LINK' | 'MERGE'
  | 'KEL' | 'SALT' | 'INLINE'
  ;

value_list
  : value ( ',' value )*
  ;

// Option parameters: items at even positions, each a value or name=value.
token_list
  : viz_assign ( ',' viz_assign )*
  ;

// 1 child: a bare name; 3 children: name = value list.
assign
  : value '=' value_list
  | value
  ;

assign_list
  : assign*
  ;

// Instances of a composition.
composition_header
  : contract_instance+
  ;

// c1 the instance id.
instance_id
  : '(' value ')'
  ;

instance_options
  : instance_option ( ',' instance_option )*
  ;

// c0 name, c2 list.
instance_option
  : value '(' token_list ')'
  ;

// INSTANCE Canon.Name(id): OPTION(list)  key=v1,v2 ...  END
// c1 the (dotted) contract name, c2 the id node.
contract_instance
  : 'INSTANCE' value instance_id ( ':' instance_options )? assign_list 'END'
  ;

// A field of an input DATASET: c0 type, c1 name.
field_decl
  : input_simple_types value ( '(' enum_list ')' )? ( ':' input_options )? ';'
  ;

// c0 ATTRIBUTE, c1 name.
kel_attr_decl
  : 'ATTRIBUTE' value ( ':' input_options )? ';'
  ;

// c0 ENTITY, c1 name.
kel_entity_decl_simple
  : 'ENTITY' value ( ':' input_options )? ';'
  ;

// c0 ENTITY, c1 name; the attributes are its children.
kel_entity_decl
  : 'ENTITY' value ( ':' input_options )? kel_attr_decl* 'END'
  ;

// c0 name, c2 the value when written name = value.
enum_entry
  : value '=' value
  | value
  ;

enum_list
  : enum_entry ( ',' enum_entry )*
  ;

// ENUM(a,b=c): the type of the input it starts.
enum_decl
  : 'ENUM' '(' enum_list ')'
  ;

input_section
  : 'INPUTS' input* 'END'
  ;

input_simple_types
  : 'INT' | 'BOOL' | 'REAL' | 'STRING' | 'RECORD' | 'FIELD'
  ;

// c0 type, c1 name for every alternative.
input
  : ( input_simple_types | enum_decl ) value ( '(' enum_list ')' )? ( ':' input_options )? ';'  # inputSimple
  | 'DATASET' value ( '(' enum_list ')' )? ( ':' input_options )? ( ';' | field_decl* 'END' )     # inputDataset
  | 'KELBASE' value ( ':' input_options )? ( ';' | ( kel_entity_decl | kel_entity_decl_simple )* 'END' )  # inputKelbase
  | 'GROUP' value ( ':' input_options )? ( ';' | input* 'END' )                                   # inputGroup
  ;

input_options
  : input_option ( ',' input_option )*
  ;

// One child (a name) or four: NAME ( list ), the list at c2.
input_option
  : 'FORMFIELD' '(' formfield_option ')'
  | 'TYPE' '(' inputtype_options ')'
  | value '(' token_list ')'
  | value
  ;

// The form field shown for an input (TEXT, TEXTAREA, CHECKBOX, SELECT ...).
formfield_option
  : value
  ;

// A field type an input of type FIELD accepts.
inputtype_option
  : value
  ;

inputtype_options
  : inputtype_option ( ',' inputtype_option )*
  ;

// INTEGRATE: the SERVICE outputs.
integrate_section
  : 'INTEGRATE' output* 'END'
  ;

output_section
  : 'OUTPUTS' output* 'END'
  ;

// A field of an output DATASET: c0 type, c1 name.
outfield_decl
  : input_simple_types value ( ':' output_options )? ';'
  ;

// Field types of the data platform that are no Dude keywords (UNSIGNED4, STRING20 ...).
eclfield_type
  : IDENT
  ;

// c0 type, c1 name; the bare DATASET form opens a nested dataset (nested_dataset_decl).
ecloutput_decl
  : eclfield_type value ( ':' output_options )? ';'
  | 'DATASET'
  ;

// c0 type, c1 name.
service_input_value
  : ( input_simple_types | enum_decl ) value ( '(' enum_list ')' )? ( ':' input_options )? ';'
  ;

service_input_section
  : 'INPUTS' service_input_value* 'END'
  ;

// DATASET name(base): options fields END, inside a dataset or a service: c0 type, c1 name.
nested_dataset_decl
  : ecloutput_decl value output_base? ( ':' output_options )?
    ( ';' | ( outfield_decl | nested_dataset_decl | ecloutput_decl )* 'END' )
  ;

// One child (a name) or four: NAME ( list ), the list at c2.
output_option
  : value '(' token_list ')'
  | value
  ;

output_options
  : output_option ( ',' output_option )*
  ;

// c0 type, c1 name for every alternative.
output
  : ( input_simple_types | 'ACTION' | 'ERROR' ) value ( ':' output_options )? ';'               # outputSimple
  | 'DATASET' value output_base? ( ':' output_options )?
    ( outfield_decl | nested_dataset_decl | ecloutput_decl )* 'END'                              # outputDataset1
  | 'DATASET' value output_base? ( ':' output_options )? ';'                                     # outputDataset2
  | 'SERVICE' value ( ':' output_options )? service_input_section? ';'                           # outputService1
  | 'SERVICE' value ( ':' output_options )? service_input_section? nested_dataset_decl* 'END'    # outputService2
  ;

// ( base ): c1 the base.
output_base
  : '(' value ')'
  ;

permissions
  : 'PERMISSIONS' permission* 'END'
  ;

// VIEW:PUBLIC;  EDIT:USER("u"),GROUP("g");  c0 type, c2 level.
permission
  : value ':' value ';'
  | value ':' custom_permission_level ( ',' custom_permission_level )* ';'
  ;

// USER("a","b") or GROUP("g"): c0 the kind, items at even positions from 2.
custom_permission_level
  : value '(' value ( ',' value )* ')'
  ;

generate_section
  : 'GENERATES' generate 'ENDGENERATES'
  ;

// The raw text up to ENDGENERATES; the reader takes it from the source, spacing and all.
generate_text
  : ( ~'ENDGENERATES' )+
  ;

generate
  : 'INLINE' generate_text?                             # generateInline
  | 'SALT' '(' value ')' ':' value generate_text?       # generateSALT
  | 'KEL' '(' value ')' generate_text?                  # generateKel
  ;

// VISUALIZE name: options; visualizations END.  c1 name.
visual_section
  : 'VISUALIZE' value ( ':' visual_section_options )? ';'? visualization* 'END'
  ;

// The kind of a visualization (TABLE, PIE ...): the reader types the visualization with it before
// its options are read, as LABEL and VALUE take their form from that kind.
vis_name
  : value
  ;

// An input of a visualization: c0 type, c1 name.
viz_input_value
  : ( input_simple_types | enum_decl ) value ( '(' enum_list ')' )? ( ':' input_options )? ';'
  ;

viz_basis_parens
  : '(' vis_basis ')'
  ;

// TYPE name(basis): options;  or, with inputs, TYPE name(basis): options inputs END.
// c0 type, c1 name.
visualization
  : vis_name value viz_basis_parens? ( ':' visual_options )? ( ';' | viz_input_value* 'END' )
  ;

// c0 the output name, c1 an optional ("filter").
vis_basis
  : value vis_filter? vis_basis_qualifiers?
  ;

vis_filter
  : '(' STRING ')'
  ;

// {field, COUNT, SUM(x), child{a,b}}
vis_basis_qualifiers
  : '{' qfunction ( ',' qfunction )* '}'
  ;

qfunction
  : nest_basis_qualifier
  | function
  ;

// c0 the name of the nested record.
nest_basis_qualifier
  : value vis_basis_qualifiers
  ;

countfunction
  : 'COUNT'
  ;

// F ( f )
aggfunction
  : value '(' value ')'
  ;

// 1 child: a field, COUNT or F(f); 2: a sort order and one of those; 4: F ( COUNT );
// 6: F ( f , INT ).
function
  : countfunction
  | aggfunction
  | value
  | ( '+' | '-' ) ( countfunction | aggfunction | value )
  | value '(' countfunction ')'
  | value '(' ( countfunction | aggfunction | value ) ',' INT ')'
  ;

visual_section_options
  : visual_section_option ( ',' visual_section_option )*
  ;

// One child (a name) or four: NAME ( list ), the list at c2.
visual_section_option
  : 'VISIBILITY' '(' visibility_option ')'
  | value '(' token_list ')'
  | value
  ;

visual_options
  : ( visual_option | select_option ) ( ',' ( visual_option | select_option ) )*
  ;

viz_assign
  : value '=' value
  | value
  ;

viz_assign_list
  : viz_assign ( ',' viz_assign )*
  ;

// ENUM("value"=RESOURCE, ...): c2 the list.
viz_enum_decl
  : 'ENUM' '(' viz_assign_list ')'
  ;

// c0 the option name, c2 the first parameter.
visual_option
  : link_option
  | visual_customoption '(' ( assign | function ) ( ',' ( assign | function ) )* ')'
  | value '(' ( assign | function ) ',' viz_enum_decl ')'
  | value visual_multival ( assign | function ) ( ',' ( assign | function ) )+ ')'
  | value '(' ( assign | function ) ')'
  | value
  ;

// The quoted event name of a SELECTS.
selectevent
  : STRING
  ;

// field->target1,target2[,MERGE]: c0 the driving field, targets at even positions from 2.
selectoptionmapping
  : value '->' value ( ',' value )* ( ',' 'MERGE' )?
  ;

// SELECTS("dblclick", a->b, ...)
select_option
  : 'SELECTS' '(' ( selectevent ',' )? selectoptionmapping ( ',' selectoptionmapping )* ')'
  ;

// LINK(target, options): c2 the target.
link_option
  : 'LINK' '(' value ( ',' visual_options )? ')'
  ;

// The '(' of an option with several parameters.
visual_multival
  : '('
  ;

visibility_option
  : 'MODAL' | 'VISIBLE'
  ;

// The name of a custom (_name) option.
visual_customoption
  : UID
  ;

// NAME key value; ... END: c0 name.
custom_section
  : IDENT custom_value* 'END'
  ;

// c0 name, c1 value.
custom_value
  : value value ';'
  ;

resource_type
  : value
  ;

// One child (a name) or four: NAME ( list ), the list at c2.
resource_option
  : value '(' token_list ')'
  | value
  ;

resource_options
  : resource_option ( ',' resource_option )*
  ;

// c0 type, c1 name.
resource_value
  : resource_type value ( ( ':' | ',' ) resource_options )? ';'
  ;

resource_section
  : 'RESOURCES' resource_value* 'END'
  ;

STRING
  : '"' ( '\\' . | ~["\\\r\n] )* '"'
  | '\'' ( '\\' . | ~['\\\r\n] )* '\''
  ;

UUID
  : HEX+ ( '-' HEX+ )+
  ;

NUMBER
  : [0-9]+ ( '.' [0-9]+ )+
  ;

INT
  : [0-9]+
  ;

// A name, possibly dotted (INPUTS.name, Repository.Plugin).
IDENT
  : [a-zA-Z] [a-zA-Z0-9_]* ( '.' [a-zA-Z_] [a-zA-Z0-9_]* )*
  ;

// A custom name: _name.
UID
  : '_' [a-zA-Z0-9_]*
  ;

fragment HEX
  : [0-9a-fA-F]
  ;

LINE_COMMENT
  : '//' ~[\r\n]* -> skip
  ;

BLOCK_COMMENT
  : '/*' .*? '*/' -> skip
  ;

WS
  : [ \t\r\n\f]+ -> skip
  ;

// Any other character: only generated text (GENERATES ... ENDGENERATES) may hold it.
ANY
  : .
  ;
