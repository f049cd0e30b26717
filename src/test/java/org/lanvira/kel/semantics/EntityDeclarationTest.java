package org.lanvira.kel.semantics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.lanvira.kel.CompilerInputs;
import org.lanvira.kel.CompilerOutputs;
import org.lanvira.kel.Main;

/**
 * Entities and associations compiled from KEL to ECL through the compiler's in-memory entry point.
 */
public class EntityDeclarationTest
{
    private static CompilerOutputs compile(String... lines)
    {
        return Main.compile(new CompilerInputs(new String[] { "test.kel" }, String.join("\n", lines)));
    }

    private static String compileOk(String... lines)
    {
        CompilerOutputs out = compile(lines);
        assertNull(out.getErrors() == null ? null : Arrays.toString(out.getErrors()), out.getErrors());
        return out.getOutput();
    }

    private static void assertError(CompilerOutputs out, String code)
    {
        assertNotNull("errors expected", out.getErrors());
        assertTrue(Arrays.toString(out.getErrors()), Arrays.toString(out.getErrors()).contains(code));
    }

    @Test
    public void entityWithUseUidAndPropertyCompilesToLayoutMappingAndProperty()
    {
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name, INTEGER age = years NULL(0), STRING phone), MODEL(UID, name, age, {phone}));",
            "USE people.flat(FLAT, Person);",
            "Person: => senior := age >= 65;",
            "QUERY: Seniors <= Person(senior){name, phone};");

        assertTrue(ecl, ecl.contains("EXPORT InLayout := RECORD"));
        assertTrue(ecl, ecl.contains("SHARED __Mapping0 := 'UID:UID,_name_:name:\\'\\',_age_:years:0,_phone_:phone:\\'\\'';"));
        assertTrue(ecl, ecl.contains("KEL.FromFlat(__EE"));
        assertTrue(ecl, ecl.contains("EXPORT _phone_Layout := RECORD"));
        assertTrue(ecl, ecl.contains("DATASET(_phone_Layout) _phone_;"));
        // One row per UID: single-valued fields take their one value, the submodel its rows.
        assertTrue(ecl, ecl.contains("SELF._name_ := KEL.Intake.SingleValue(__recs,_name_);"));
        assertTrue(ecl, ecl.contains("ROLLUP(GROUP(DISTRIBUTE(InData,HASH(UID)),UID,LOCAL,ALL)"));
        assertTrue(ecl, ecl.contains("EXPORT __Result := __PreResult : PERSIST('~temp::KEL::MOD::Person::Result'"));
        assertTrue(ecl, ecl.contains("SELF._senior_ := "));
    }

    @Test
    public void associationLooksUpTheConstructedUidOfItsEntity()
    {
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "Company := ENTITY(FLAT(UID = UID(coname, city), STRING coname, STRING city));",
            "WorksFor := ASSOCIATION(FLAT(Person who, Company employer = UID(coname, city)));",
            "USE people.flat(FLAT, Person), jobs.flat(FLAT, WorksFor, Company PREFIX(co_));",
            "QUERY: Jobs <= WorksFor{who, employer};");

        assertTrue(ecl, ecl.contains("STRING KeyVal := TRIM((STRING)co_coname) + '|' + TRIM((STRING)co_city)"));
        assertTrue(ecl, ecl.contains("PERSIST('~temp::KEL::MOD::Company::UidLookup'"));
        assertTrue(ecl, ecl.contains("E_Company.Lookup,TRIM((STRING)LEFT.coname) + '|' + TRIM((STRING)LEFT.city) = RIGHT.KeyVal"));
        assertTrue(ecl, ecl.contains("SHARED __Mapping0 := '_who_:who:0,_employer_:_employer_:0';"));
        assertTrue(ecl, ecl.contains("uid _who_ := 0;"));
    }

    @Test
    public void associationWithOneReferenceIsReported()
    {
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "Pair := ASSOCIATION(FLAT(Person a, INTEGER weight));",
            "USE people.flat(FLAT, Person), pairs.flat(FLAT, Pair);",
            "QUERY: Q <= Pair{a};"), "K3025");
    }

    @Test
    public void fieldMappedAgainWithAnotherTypeIsReported()
    {
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name), CSV(UID, INTEGER name));",
            "USE people.flat(FLAT, Person), people.csv(CSV, Person);",
            "QUERY: Q <= Person{name};"), "K3006");
    }

    @Test
    public void referenceToAConstructedUidMustConstructIt()
    {
        assertError(compile(
            "Company := ENTITY(FLAT(UID = UID(coname, city), STRING coname, STRING city));",
            "Person := ENTITY(FLAT(UID, Company employer));",
            "USE jobs.flat(FLAT, Company, Person);",
            "QUERY: Q <= Person{employer};"), "K3067");
    }

    @Test
    public void entityReferringToItselfIsReported()
    {
        assertError(compile(
            "Person := ENTITY(FLAT(UID, Person parent));",
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person{parent};"), "K3070");
    }

    @Test
    public void propertyNamedLikeAFieldIsReported()
    {
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "USE people.flat(FLAT, Person);",
            "Person: => name := 'x';",
            "QUERY: Q <= Person{name};"), "K3042");
    }
}
