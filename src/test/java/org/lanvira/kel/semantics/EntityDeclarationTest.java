/*
 * Each test hands KEL lines to KelTests.compileOk, which returns the generated ECL text, or to
 * compile, whose getErrors() gives messages shaped "test.kel:row,col:error Kcode - text". Each
 * argument is one source line: the K3065 case reports row 2 for the second argument. Successful
 * cases look for fixed ECL fragments, and failing cases check an error code through assertError or
 * the full message list.
 */
package org.lanvira.kel.semantics;

import static org.lanvira.kel.KelTests.assertError;
import static org.lanvira.kel.KelTests.compile;
import static org.lanvira.kel.KelTests.compileOk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Entities and associations compiled from KEL to ECL through the compiler's in-memory entry point.
 */
public class EntityDeclarationTest
{
    @Test
    public void entityWithUseUidAndPropertyCompilesToLayoutMappingAndProperty()
    {
        // Person mixes single-valued fields with a submodel {phone}, and age is read from the
        // column years with NULL(0), so the mapping, the rollup and the submodel layout below all
        // come from this one entity.
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name, INTEGER age = years NULL(0), STRING phone), MODEL(UID, name, age, {phone}));",
            "USE people.flat(FLAT, Person);",
            "Person: => senior := age >= 65;",
            "QUERY: Seniors <= Person(senior){name, phone};");

        assertTrue(ecl, ecl.contains("EXPORT InLayout := RECORD"));
        // Each field is written as ecl-name:column:null-default, comma separated. For example,
        // INTEGER age = years NULL(0) gives _age_:years:0, STRING fields default to an escaped
        // empty string, and UID maps to itself.
        assertTrue(ecl, ecl.contains("SHARED __Mapping0 := 'UID:UID,_name_:name:\\'\\',_age_:years:0,_phone_:phone:\\'\\'';"));
        assertTrue(ecl, ecl.contains("KEL.FromFlat(__EE"));
        // The submodel {phone} gets a layout of its own and is held as a nested dataset on each
        // Person row.
        assertTrue(ecl, ecl.contains("EXPORT _phone_Layout := RECORD"));
        assertTrue(ecl, ecl.contains("DATASET(_phone_Layout) _phone_;"));
        // One row per UID: single-valued fields take their one value, the submodel its rows.
        assertTrue(ecl, ecl.contains("SELF._name_ := KEL.Intake.SingleValue(__recs,_name_);"));
        // Input rows are distributed by hash of UID and grouped on UID, so all rows of one UID
        // roll up into one record.
        assertTrue(ecl, ecl.contains("ROLLUP(GROUP(DISTRIBUTE(InData,HASH(UID)),UID,LOCAL,ALL)"));
        // The persisted result name is built from the entity name Person.
        assertTrue(ecl, ecl.contains("EXPORT __Result := __PreResult : PERSIST('~temp::KEL::MOD::Person::Result'"));
        assertTrue(ecl, ecl.contains("SELF._senior_ := "));
    }

    @Test
    public void associationLooksUpTheConstructedUidOfItsEntity()
    {
        // Company's UID is built from coname and city, and WorksFor's employer builds the same
        // pair. WorksFor and Company share jobs.flat, with Company's columns read under the prefix
        // co_.
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "Company := ENTITY(FLAT(UID = UID(coname, city), STRING coname, STRING city));",
            "WorksFor := ASSOCIATION(FLAT(Person who, Company employer = UID(coname, city)));",
            "USE people.flat(FLAT, Person), jobs.flat(FLAT, WorksFor, Company PREFIX(co_));",
            "QUERY: Jobs <= WorksFor{who, employer};");

        // The lookup key joins the trimmed values with '|': coname 'Acme' and city 'Oslo' give
        // 'Acme|Oslo'. Company reads the prefixed columns co_coname and co_city.
        assertTrue(ecl, ecl.contains("STRING KeyVal := TRIM((STRING)co_coname) + '|' + TRIM((STRING)co_city)"));
        assertTrue(ecl, ecl.contains("PERSIST('~temp::KEL::MOD::Company::UidLookup'"));
        // The association side builds the same key from its own unprefixed columns and joins it
        // against Company's lookup key.
        assertTrue(ecl, ecl.contains("E_Company.Lookup,TRIM((STRING)LEFT.coname) + '|' + TRIM((STRING)LEFT.city) = RIGHT.KeyVal"));
        // employer is filled from the lookup and so maps to itself, while who comes straight from
        // the column who, both with null 0.
        assertTrue(ecl, ecl.contains("SHARED __Mapping0 := '_who_:who:0,_employer_:_employer_:0';"));
        // A uid field defaults to 0.
        assertTrue(ecl, ecl.contains("uid _who_ := 0;"));
    }

    @Test
    public void associationWithOneReferenceIsReported()
    {
        // Pair has one entity reference (Person a) plus a plain INTEGER, which gives K3025.
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "Pair := ASSOCIATION(FLAT(Person a, INTEGER weight));",
            "USE people.flat(FLAT, Person), pairs.flat(FLAT, Pair);",
            "QUERY: Q <= Pair{a};"), "K3025");
    }

    @Test
    public void fieldMappedAgainWithAnotherTypeIsReported()
    {
        // name is STRING in the FLAT mapping and INTEGER in the CSV mapping, which gives K3006.
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name), CSV(UID, INTEGER name));",
            "USE people.flat(FLAT, Person), people.csv(CSV, Person);",
            "QUERY: Q <= Person{name};"), "K3006");
    }

    @Test
    public void referenceToAConstructedUidMustConstructIt()
    {
        // Company's UID is constructed, but Person's employer reference gives no = UID(...) to
        // build it, which gives K3067.
        assertError(compile(
            "Company := ENTITY(FLAT(UID = UID(coname, city), STRING coname, STRING city));",
            "Person := ENTITY(FLAT(UID, Company employer));",
            "USE jobs.flat(FLAT, Company, Person);",
            "QUERY: Q <= Person{employer};"), "K3067");
    }

    @Test
    public void entityReferringToItselfIsReported()
    {
        // A field of Person whose type is Person gives K3070.
        assertError(compile(
            "Person := ENTITY(FLAT(UID, Person parent));",
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person{parent};"), "K3070");
    }

    @Test
    public void propertyNamedLikeAFieldIsReported()
    {
        // The property name collides with the field name, which gives K3042.
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "USE people.flat(FLAT, Person);",
            "Person: => name := 'x';",
            "QUERY: Q <= Person{name};"), "K3042");
    }

    @Test
    public void referenceFieldWithNullOtherThanZeroReportsK3065()
    {
        // Row 2, column 49 is the first letter of "employer" in the second line, counted from 1,
        // so the error points at the reference field and not at NULL(5).
        assertArrayEquals(new String[] { "test.kel:2,49:error K3065 - ENTITY reference NULL value must remain zero" },
                compile("Company := ENTITY(FLAT(UID, STRING name), MODEL(*));",
                        "Person := ENTITY(FLAT(UID, STRING name, Company employer NULL(5)), MODEL(*));",
                        "USE people.flat(FLAT, Person), co.flat(FLAT, Company);",
                        "QUERY: P <= Person;", "").getErrors());
    }

    private static String[] constantErrors(String constants)
    {
        return compile("Person := ENTITY(FLAT(UID, STRING name), MODEL(*));",
                "USE people.flat(FLAT, Person);",
                "Person: CONST " + constants + ";",
                "QUERY: Q <= Person{name, b := Person.B};", "").getErrors();
    }

    @Test
    public void entityConstantUsedByAQueryMustBeAConstantValueAndNotCircular()
    {
        // With "B := 1 + 1", the test expects K3081 at the name B. A definition of B that reads
        // Person.B gives K3050.
        assertArrayEquals(new String[] { "test.kel:3,15:error K3081 - Expression does not evaluate to a constant value" },
                constantErrors("B := 1 + 1"));
        assertArrayEquals(new String[] { "test.kel:3,15:error K3050 - the definition of B creates a direct or indirect circular reference" },
                constantErrors("B := Person.B"));
    }

    @Test
    public void fieldListedAgainInASubmodelIsReported()
    {
        // name appears both as a single field and inside the submodel {name}, which gives K3009.
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name, INTEGER age), MODEL(UID, name, age, {name}));",
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person{name};"), "K3009");
    }
}
