/*
 * Holds the string constants used as generated member, layout, transform, parameter, dataset,
 * logical file and library names. Entries containing %s or %d are String.format patterns, taking
 * names or integer counters respectively; the rest stand as they are. The class has no state and
 * no methods, so every value is a compile-time constant.
 */
package org.lanvira.kel.semantics;

public class Names
{
    // Module
    public static final String KEL_MODULE           = "KEL";
    /**
     * This and the other dotted names, such as the intake and aggregate entries, spell out the KEL
     * prefix literally rather than building it from KEL_MODULE. Changing the module name therefore
     * means editing each of them.
     */
    public static final String KEL_NULL_MODULE      = "KEL.Null";

    // Entity
    public static final String REC_PTR              = "__RecPtr";
    public static final String TYP_NAME             = "Typ";
    public static final String INLAYOUT_NAME        = "InLayout";
    public static final String LAYOUT_NAME          = "Layout";
    /**
     * Formatting with an entity name such as Person gives Person_Layout; COMPOSITE_CHILD_LAYOUT
     * holds the same pattern separately.
     */
    public static final String LAYOUT_CHILD_NAME    = "%s_Layout";
    /**
     * The flat suffix and field prefix have no placeholder, so they can only be joined to other
     * names by concatenation.
     */
    public static final String LAYOUT_FLAT_SUFFIX   = "_Flat";
    public static final String LAYOUT_FLAT_FIELD_PREFIX  = "__";

    // Mapping
    public static final String MAPPING_NAME         = "__Mapping";
    public static final String FIELDS_NAME          = "__Fields";
    
    // Transform (Mapping)
    public static final String MAPPING_TRANSFORM    = "%s_Transform";
    /**
     * Several transform parameters share the value __r, including this one, the rollup and nested
     * join left sides, the join right side, the rank parameters and the composite left sides. They
     * are separate constants, so changing one leaves the others at __r.
     */
    public static final String MAPPING_TRANSFORM_PARAM = "__r";

    // Source
    public static final String SOURCE_NAME          = "__d%d";

    /**
     * Each of these takes a single %s. With a source named Orders, FILTERED_SOURCE_NAME gives
     * Orders_Prefiltered and INVALID_SINGLE_VALUE gives Orders_SingleValue_Invalid.
     */
    public static final String FILTERED_SOURCE_NAME = "%s_Prefiltered";
    public static final String KEL_FILTERED_SOURCE_NAME = "%s_KELfiltered";
    public static final String INVALID_SOURCE_NAME  = "%s_Invalid";
    public static final String INVALID_SINGLE_VALUE = "%s_SingleValue_Invalid";
    public static final String COMBINEDSOURCE_NAME  = "InData";
    public static final String SANITY_NAME          = "SanityCheck";

    // errors
    public static final String NULL_COUNTS_NAME     = "NullCounts";
    public static final String INTAKE_SINGLE        = "KEL.Intake.SingleValue";
    public static final String INTAKE_MULTI_CHECK   = "KEL.Intake.DetectMultipleValues";


    // Rollup (from correlations and fk)
    public static final String ROLLUP_TRANSFORM_NAME = "%s__Rollup";
    public static final String ROLLUP_TRANSFORM_LEFT = "__r";
    public static final String ROLLUP_TRANSFORM_RIGHT = "__recs";
    /**
     * The source name and field name patterns are identical, so a counter of 2 gives __EE2 for
     * both.
     */
    public static final String ROLLUP_SOURCE_NAME   = "__EE%d";
    public static final String ROLLUP_SOURCE_FIELD_NAME = "__EE%d";

    // nested join
    public static final String NESTEDJOIN_TRANSFORM_NAME = "__Join%s";
    public static final String NESTEDJOIN_TRANSFORM_LEFT = "__r";
    public static final String NESTEDJOIN_TRANSFORM_RIGHT = "__recs";

    // temp project
    public static final String PROJECT_TRANSFORM_NAME = "%s__Project";
    /**
     * Takes an integer through %d, so 1 gives __PP1, while the transform name above takes a %s
     * instead.
     */
    public static final String PROJECT_TRANSFORM_PARAM = "__PP%d";

    // joins
    public static final String JOIN_CONDITION_NAME  = "__JC%d";
    public static final String JOIN_FLAG_NAME       = "__JF%d";
    public static final String JOIN_TRANSFORM_NAME  = "__JT%d";
    public static final String JOIN_TRANSFORM_LEFT  = "__l";
    public static final String JOIN_TRANSFORM_RIGHT = "__r";
    public static final String JOIN_TRANSFORM_COUNTER = "__c";

    // Files
    public static final String AlMOST_FINAL_INTERNAL_NAME = "__PreResult";
    public static final String FINAL_INTERNAL_NAME  = "__Result";
    public static final String FINAL_NAME           = "Result";
    /**
     * FINAL_NAME is concatenated in at compile time, so the pattern is ~temp::KEL::%s::%s::Result
     * and needs two %s arguments in order. For example, A and B give ~temp::KEL::A::B::Result.
     */
    public static final String PERSIST_ENTITY_FILENAME = "~temp::KEL::%s::%s::" + FINAL_NAME;
    public static final String PERSIST_ANNOTATED_ENTITY_FILENAME = "~temp::KEL::%s::%s::Annotated";
    public static final String PERSIST_UID_LOOKUP_FILENAME = "~temp::KEL::%s::%s::UidLookup";

    // Index
    public static final String INDEX_NAME_TEMPLATE  = "IDX_%s";
    public static final String INDEX_WRAPPED_NAME_TEMPLATE  = "IDX_%s_Wrapped";
    public static final String INDEX_LAYOUT_TEMPLATE = "IDX_%s_Layout";
    public static final String INDEX_FLAT_SOURCE_LAYOUT = "__IDX_%s_Flat";
    public static final String INDEX_FLAT_FIELD_PREFIX = "__";
    public static final String INDEX_PROJ_TEMPLATE = "IDX_%s_Projected";
    public static final String INDEX_FILTERED_SOURCE_NAME = "__IDX_%s_Filtered";
    public static final String INDEX_NORMALIZE      = "__IDX_%s_Norm_%d";
    public static final String INDEX_DEDUP          = "__IDX_%s_Dedup";
    public static final String BUILD_INDEX_TEMPLATE = "IDX_%s_Build";
    public static final String UID_INDEX_NAME       = "%s_UID";
    public static final String UID_INDEX_WRAPPED_NAME = "%s_UID_Wrapped";
    /**
     * Takes one %s, so Person gives ~key::KEL::Person::UID. Unlike the persisted entity files
     * above, it starts with ~key:: rather than ~temp::.
     */
    public static final String UID_INDEX_FILENAME   = "~key::KEL::%s::UID";
    /**
     * The association name takes three %s arguments joined by underscores, and its file name the
     * same three joined by ::. The lookup index pair takes two, with the two field separator
     * constants holding the matching _ and ::.
     */
    public static final String ASSOC_INDEX_NAME     = "%s_%s_%s";
    public static final String ASSOC_INDEX_FILENAME = "~key::KEL::%s::%s::%s";
    public static final String LOOKUP_INDEX_NAME    = "%s_%s";
    public static final String LOOKUP_INDEX_NAME_FIELD_SEP = "_";
    public static final String LOOKUP_INDEX_FILENAME = "~key::KEL::%s::%s";
    public static final String LOOKUP_INDEX_FILENAME_FIELD_SEP = "::";
    public static final String VARSIZE_INDEX_NAME = "__%s_Key";
    /**
     * Same value as COMPOSITE_BUILD_ALL, though the two are separate constants.
     */
    public static final String BUILDMODULE_BUILDALL = "BuildAll";
    public static final String BUILDER_NAME         = "BWR_%s";

    // mapping
    public static final String FROMFLAT_MACRO = "KEL.FromFlat";
    public static final String SOURCECOUNT_NAME = "__RecordCount";

    // Composite Index
    public static final String COMPOSITE_MODULE = "Composite";
    /**
     * Composite entries with no placeholder, such as Layout, File and Fetch, are used verbatim;
     * the others take one %s, as ID_%s with Person gives ID_Person.
     */
    public static final String COMPOSITE_ID  = "ID_%s";
    public static final String COMPOSITE_ID_ALL  = "ID_All";
    public static final String COMPOSITE_LAYOUT = "Layout";
    public static final String COMPOSITE_CHILD_LAYOUT = "%s_Layout";
    public static final String COMPOSITE_CHILD_UID = "__UID";
    public static final String COMPOSITE_EXP        = "Stream";
    public static final String COMPOSITE_FILE       = "File";
    public static final String COMPOSITE_BUILD      = "Build_FileWithIndex";
    /**
     * COMPOSITE_FILE is concatenated in, giving ~key::KEL::%s::%s::Composite::File with two %s
     * arguments.
     */
    public static final String COMPOSITE_DATA_FILENAME = "~key::KEL::%s::%s::Composite::" + COMPOSITE_FILE;
    public static final String COMPOSITE_BUILD_DATA = "Build_File";
    public static final String COMPOSITE_INDEX      = "File_Index";
    public static final String COMPOSITE_BUILD_INDEX = "Build_File_Index";
    public static final String COMPOSITE_INDEX_FILENAME = "~key::KEL::%s::%s::Composite::Index";
    public static final String COMPOSITE_CHILD_INDEX = "%s_PayloadByUID";
    public static final String COMPOSITE_BUILD_CHILD_INDEX = "Build_%s_Index";
    /**
     * Takes three %s arguments, the last one placed between Composite and Payload.
     */
    public static final String COMPOSITE_CHILD_INDEX_FILENAME = "~key::KEL::%s::%s::Composite::%s::Payload";
    public static final String COMPOSITE_BUILD_ALL  = "BuildAll";
    public static final String COMPOSITE_EXP_PATTERN = "%s_Composite";
    public static final String COMPOSITE_UID_PATTERN = "%s_UIDs";
    public static final String COMPOSITE_BASE       = "Base";
    public static final String COMPOSITE_SORTED_SOURCE = "%s_Sorted";
    public static final String COMPOSITE_DEDUPED_WITHUID_SOURCE = "%s_DebugUID"; // Typically used for debugging, as contains UID
    public static final String COMPOSITE_DEDUPED_SOURCE = "%s_Dedup";
    public static final String COMPOSITE_COMBINED_SOURCE = "%s_Combined";
    public static final String COMPOSITE_TRANSFORM  = "%s_Denorm";
    public static final String COMPOSITE_TRANSFORM_LEFT = "__r";
    public static final String COMPOSITE_TRANSFORM_RIGHT = "__recs";
    public static final String COMPOSITE_ID_STREAM = "ID_Stream_Layout";
    public static final String COMPOSITE_ID_STREAM_FIELD = "UniqueId";
    public static final String COMPOSITE_FETCH = "Fetch";
    public static final String COMPOSITE_FETCH_IDS = "ins";
    public static final String COMPOSITE_FETCH_BITMAP = "ToFetch";
    public static final String COMPOSITE_FETCH_UPDATE = "Update";
    public static final String COMPOSITE_FETCH_UPDATE_ID = "__ID";
    public static final String COMPOSITE_FETCH_UPDATE_BASE = "__Base";
    public static final String COMPOSITE_FETCH_CHILD = "%s_Fetch";
    public static final String COMPOSITE_RESULT_NAME = "ResultFromComposite";
    public static final String COMPOSITE_RESULT_PARAM = "__fdc";
    public static final String COMPOSITE_RESULT_COMBINED_LAYOUT = "__CombinedLayout";
    public static final String COMPOSITE_RESULT_TRANSFORM = "__CombineSources";
    public static final String COMPOSITE_RESULT_TRANSFORM_LEFT = "__r";
    /**
     * Takes an integer through %d, so 0 gives __Source0.
     */
    public static final String COMPOSITE_RESULT_SOURCE_NAME = "__Source%d";
    public static final String COMPOSITE_RESULT_COMBINEDSOURCE_NAME         = "__All";
    public static final String COMPOSITE_RESULT_FIELD_NAME = "__Result";

    // Shell
    public static final String SHELL_RESULT         = "Result";

    // Aggregates
    public static final String RANK_CALC_WEIGHTS    = "KEL.Aggregates.NTileWeight";
    /**
     * The rank function and record names are dotted references under KEL.Aggregates; RANK_REC_TYPE
     * and RANK_REC_TYPE_NULL differ only by the trailing N.
     */
    public static final String RANK_CALC_RANKWEIGHTS = "KEL.Aggregates.RankWeight";
    public static final String RANK_CALC_RANKWEIGHTSDOWN = "KEL.Aggregates.RankWeightDown";
    public static final String RANK_FIELD_NUMBER    = "number";
    public static final String RANK_FIELD_SIZE      = "size";
    public static final String RANK_FIELD_POS       = "pos";
    public static final String RANK_WEIGHT_LAYOUT   = "%s_WeightLayout";
    public static final String RANK_WEIGHT_TRANSFORM = "%s_WeightCalc";
    public static final String RANK_WEIGHT_PARAM    = "__r";
    public static final String RANK_REC_TYPE        = "KEL.Aggregates.RankedField";
    public static final String RANK_REC_TYPE_NULL   = "KEL.Aggregates.RankedFieldN";
    public static final String RANK_NORM_TRANSFORM  = "%s_Normalize";
    public static final String RANK_NORM_PARAM      = "__r";
    public static final String RANK_FUNC_SIMPLE     = "KEL.Aggregates.RankingSimple";
    public static final String RANK_FUNC_GROUPED_SMALL = "KEL.Aggregates.RankingGroupedSmall";
    public static final String RANK_FUNC_GROUPED_LARGE = "KEL.Aggregates.RankingGroupedLarge";
    public static final String RANK_FUNC_GROUPED_UNKNOWN = "KEL.Aggregates.RankingGroup";
    /**
     * Counter pattern, so 3 gives __RK3.
     */
    public static final String RANK_PROJ_NAME       = "__RK%d";

    // Lookup
    public static final String LOOKUP_IDTOT_INDEX   = "UID_IdToText";
    public static final String LOOKUP_TTOID_INDEX   = "UID_TextToId";
    /**
     * Both lookup file names end in :: with no placeholder, so any suffix has to be concatenated
     * rather than formatted.
     */
    public static final String LOOKUP_IDTOT_INDEX_FILE   = "~temp::kel::IDtoT::";
    public static final String LOOKUP_TTOID_INDEX_FILE   = "~temp::kel::TtoID::";
    public static final String LOOKUP_BY_UID        = "GetText";
    public static final String LOOKUP_BY_ID         = "GetId";
    public static final String LOOKUP_KEY_VALUE     = "KeyVal";
    public static final String LOOKUP_DATASET       = "Lookup";


}
