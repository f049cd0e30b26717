/*
 * Tests build on two models: PERSON, where kids is a child set of amount rows under each UID, and
 * EVENT, which has no UID field. The ECL checks use matches() on the whole text with (?s), so .
 * crosses newlines. A backreference such as \1 ties a generated name like __EE<n> at its
 * definition to its later use, so the checks hold whatever numbers the compiler hands out. Error
 * cases check only the K code through assertError.
 */
package org.lanvira.kel.transform.calculus;

import static org.lanvira.kel.KelTests.assertError;
import static org.lanvira.kel.KelTests.compile;
import static org.lanvira.kel.KelTests.compileOk;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Queries with filters, aggregates, child sets and GROUP, compiled through the compiler's
 * in-memory entry point (tuple calculus, then algebra, then ECL).
 */
public class TranslateToCalculusTest
{
    /**
     * kids = {amount} puts each person's amounts into a nested child set, which the aggregate
     * tests read through __PP..._kids_.
     */
    private static final String PERSON =
        "Person := ENTITY(FLAT(UID, STRING name, INTEGER age, INTEGER amount), MODEL(UID, name, age, kids = {amount}));";
    /**
     * EVENT declares no UID, which the K3039 test relies on and which makes COUNT(GROUP) group by
     * plain fields.
     */
    private static final String EVENT =
        "Event := ENTITY(FLAT(STRING kind, INTEGER size), MODEL(*));";

    @Test
    public void filterCountAndSumOverChildSetCompileToEcl()
    {
        String ecl = compileOk(PERSON,
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person(age > 20){name, n := COUNT(kids), s := SUM(kids, amount)};");

        // The filter runs over the entity, the aggregates over each person's child rows.
        assertTrue(ecl, ecl.matches("(?s).*__EE(\\d+)\\(__T\\(__OP2\\(__EE\\1\\._age_,>,__CN\\(20\\)\\)\\)\\).*"));
        // COUNT(kids) counts the rows of each person's own _kids_ dataset.
        assertTrue(ecl, ecl.matches("(?s).*SELF\\._n_ := KEL\\.Aggregates\\.CountN\\(__PP\\d+\\._kids_\\);.*"));
        // SUM first binds the child set to a name, then sums _amount_ over that same name; \1
        // requires both to be one dataset.
        assertTrue(ecl, ecl.matches("(?s).*(__EE\\d+) := __PP\\d+\\._kids_;\\s*SELF\\._s_ := KEL\\.Aggregates\\.SumNN\\(\\1,__T\\(\\1\\)\\._amount_\\);.*"));
    }

    @Test
    public void aCountComparedFromTheLeftFiltersAsAnExistsTest()
    {
        String ecl = compileOk(PERSON,
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person(0 >= COUNT(kids)){name};");

        // 0 >= COUNT(kids) holds only when the count is 0, so the filter becomes a NOT EXISTS test
        // rather than a count.
        assertTrue(ecl, ecl.contains("(NOT EXISTS(__T("));
    }

    @Test
    public void countOfGroupIsGroupedByTheOtherTargets()
    {
        String ecl = compileOk(EVENT,
            "USE events.flat(FLAT, Event);",
            "QUERY: Q <= Event{kind, n := COUNT(GROUP)};");

        // COUNT(GROUP) is grouped by the other target kind. Kinds a, a, b give rows (a, 2) and (b,
        // 1).
        assertTrue(ecl, ecl.matches("(?s).*TABLE\\(__EE\\d+,\\{INTEGER _n_ := COUNT\\(GROUP\\),_kind_\\},_kind_,MERGE\\).*"));
    }

    @Test
    public void averageOfAWholeNullableGroupBesideAFilteredSumIsCalledOverGroup()
    {
        String ecl = compileOk(PERSON,
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person.kids{amount, s := SUM(GROUP(amount > 5), amount), a := AVE(GROUP, amount)};");

        // The filtered GROUP of SUM does not narrow AVE: AVE(GROUP, amount) is still called over
        // the whole GROUP.
        assertTrue(ecl, ecl.contains("KEL.Aggregates.AveNN(GROUP,"));
    }

    @Test
    public void filterThroughReferenceFieldJoinsTheReferencedEntity()
    {
        // City is declared after Person, which references it, and the query still compiles.
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name, City city));",
            "City := ENTITY(FLAT(UID, STRING cname));",
            "USE people.flat(FLAT, Person), cities.flat(FLAT, City);",
            "QUERY: Q <= Person(city.cname = 'X'){name};");

        // The condition on the city stays and only people whose city passes it are kept.
        assertTrue(ecl, ecl.matches("(?s).*(__EE\\d+) := (__EE\\d+)\\(__T\\(__OP2\\(\\2\\._cname_,=,__CN\\('X'\\)\\)\\)\\);.*"
            + ":= __EE\\d+\\._city_ = \\1\\.UID;.*JOIN\\(__EE\\d+,\\1,.*KEEP\\(1\\)\\).*"));
    }

    @Test
    public void countOfLinkedAssociationIsPerRecord()
    {
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name));",
            "City := ENTITY(FLAT(UID, STRING cname));",
            "Lives := ASSOCIATION(FLAT(Person who, City where));",
            "USE people.flat(FLAT, Person), cities.flat(FLAT, City), lives.flat(FLAT, Lives);",
            "QUERY: Q <= Person{name, n := COUNT(Person.Lives)};");

        // Lives rows are linked to a person by _who_ = UID, then counted per UID, so each person
        // gets a count of their own Lives rows.
        assertTrue(ecl, ecl.matches("(?s).*:= __EE\\d+\\._who_ = __EE\\d+\\.UID;.*COUNT\\(GROUP\\),UID\\},UID,MERGE.*"));
    }

    @Test
    public void generatorAddsTheProjectedRecordsThatMeetItsPredicate()
    {
        String ecl = compileOk(PERSON,
            "Senior := ENTITY(FLAT(UID, STRING label));",
            "USE people.flat(FLAT, Person), seniors.flat(FLAT, Senior);",
            "GENERATE Person.age >= 65 => Senior(Person.UID, Person.name);",
            "QUERY: Q <= Senior;");

        // The rule keeps people aged 65 or more and appends (+) their projection to Senior's
        // dataset. Arguments bind by position: Person.UID to UID and Person.name to label, hence
        // SELF._label_ := LEFT._name_.
        assertTrue(ecl, ecl.matches("(?s).*(__EE\\d+) := (__EE\\d+)\\(__T\\(__OP2\\(\\2\\._age_,>=,__CN\\(65\\)\\)\\)\\);"
            + "\\s*SHARED __EE\\d+ := __EE\\d+ \\+ PROJECT\\(\\1,TRANSFORM\\(E_Senior\\.Layout,SELF\\._label_ := LEFT\\._name_,SELF := LEFT\\)\\);.*"));
    }

    @Test
    public void generatedEntityKeepsItsLogicProperty()
    {
        String ecl = compileOk(
            "Author := ENTITY(FLAT(UID, STRING fullname, INTEGER born), MODEL(*));",
            "Member := ENTITY(FLAT(UID, STRING surname, INTEGER fines), MODEL(*));",
            "USE lib_authors.csv(FLAT, Author);",
            "USE lib_members.csv(FLAT, Member);",
            "Author: => victorian := born < 1900;",
            "GENERATE Member.fines > 5000 => Author(Member.UID, Member.surname, 1850);",
            "QUERY: Victorians <= Author(victorian){fullname, born};");

        // Authors made by GENERATE from members with fines over 5000 still pass through Author's
        // victorian property: inside Q_Victorians the dataset is filtered on its own _victorian_
        // field.
        assertTrue(ecl, ecl.matches("(?s).*Q_Victorians := MODULE.*(__EE\\d+)\\(__T\\(\\1\\._victorian_\\)\\).*"));
    }

    @Test
    public void templateTakesTheValueOfTheFieldItIsBoundTo()
    {
        String ecl = compileOk(PERSON,
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person(#u, #n){n};");

        // Templates bind to fields in order, #u to UID and #n to name, so the output n takes
        // _name_.
        assertTrue(ecl, ecl.contains("SELF._n_ := LEFT._name_"));
    }

    @Test
    public void groupOfFilteredSetCountsTheFilteredRecords()
    {
        String ecl = compileOk(EVENT,
            "USE events.flat(FLAT, Event);",
            "QUERY: Q <= Event(size > 1){kind, n := COUNT(GROUP)};");

        // The size filter runs first, and the TABLE that counts per kind reads a dataset defined
        // later, so the counts cover the filtered events.
        assertTrue(ecl, ecl.matches("(?s).*(__EE\\d+)\\(__T\\(__OP2\\(\\1\\._size_,>,__CN\\(1\\)\\)\\)\\);"
            + ".*TABLE\\(__EE\\d+,\\{INTEGER _n_ := COUNT\\(GROUP\\),_kind_\\},_kind_,MERGE\\).*"));
    }

    @Test
    public void filterOnMultiValuedPropertyKeepsRecordsWithAMatchingRow()
    {
        String ecl = compileOk(
            "Person := ENTITY(FLAT(UID, STRING name, INTEGER amount), MODEL(UID, name, *));",
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person(amount > 3){name};");

        // MODEL(UID, name, *) leaves amount in child rows. The condition is compiled into a __JC
        // function over those rows, and a person is kept if any row passes, e.g. amounts 1 and 5
        // keep the person because of 5.
        assertTrue(ecl, ecl.matches("(?s).*__JC(\\d+)\\(E_Person\\.R_O_W_S_Layout (__EE\\d+)\\) := __T\\(__OP2\\(\\2\\._amount_,>,__CN\\(3\\)\\)\\);"
            + "\\s*SHARED __EE\\d+ := __EE\\d+\\(EXISTS\\(__CHILDJOINFILTER\\(\\2,__JC\\1\\)\\)\\);.*"));
    }

    @Test
    public void aggregateValueUsingAnUnrelatedRecordIsReported()
    {
        // The value summed over Person reads City.cname, a record the aggregate is not related to,
        // which gives K3052.
        assertError(compile(PERSON,
            "City := ENTITY(FLAT(UID, STRING cname));",
            "USE people.flat(FLAT, Person), cities.flat(FLAT, City);",
            "QUERY: Q <= City{cname, s := SUM(Person, age + LENGTH(City.cname))};"), "K3052");
    }

    @Test
    public void aggregateValueUsingAMultiValuedPropertyOfItsRecordIsReported()
    {
        // The value summed over Person.Lives multiplies by Person.amount, a multi-valued property
        // of the outer record, which gives K3053.
        assertError(compile(
            "Person := ENTITY(FLAT(UID, STRING name, INTEGER amount), MODEL(UID, name, *));",
            "City := ENTITY(FLAT(UID, STRING cname));",
            "Lives := ASSOCIATION(FLAT(Person who, City where, INTEGER years));",
            "USE people.flat(FLAT, Person), cities.flat(FLAT, City), lives.flat(FLAT, Lives);",
            "QUERY: Q <= Person{name, s := SUM(Person.Lives, years * Person.amount)};"), "K3053");
    }

    @Test
    public void selfScopeAggregateOnEntityWithoutUidIsReported()
    {
        // $SELF aggregates need a UID, and EVENT has none, which gives K3039.
        assertError(compile(EVENT,
            "USE events.flat(FLAT, Event);",
            "QUERY: Q <= Event{kind, m := size$SELF:Max};"), "K3039");
    }

    @Test
    public void groupOutsideProjectionIsReported()
    {
        // GROUP inside a filter instead of a projection gives K3040.
        assertError(compile(EVENT,
            "USE events.flat(FLAT, Event);",
            "QUERY: Q <= Event(COUNT(GROUP) > 1){kind};"), "K3040");
    }

    @Test
    public void groupWithoutPlainTargetIsReported()
    {
        // No plain target is left to group by, which gives K3051.
        assertError(compile(EVENT,
            "USE events.flat(FLAT, Event);",
            "QUERY: Q <= Event{n := COUNT(GROUP)};"), "K3051");
    }

    @Test
    public void twoNestedProjectionsKeepTheirFieldsApart()
    {
        String ecl = compileOk(PERSON,
            "USE people.flat(FLAT, Person);",
            "QUERY: Q <= Person{UID, a := {name}, b := {name}};");

        // Two nested projections of the same field must not declare the same nstring field twice
        // in a row.
        assertTrue(ecl, !ecl.matches("(?s).*(nstring \\w+;)\\s*\\1.*"));
        // Every field read as __r.____<name> must have its own nstring declaration in the ECL.
        Matcher read = Pattern.compile("__r\\.(____\\w+);").matcher(ecl);
        while (read.find())
            assertTrue(read.group(1), ecl.contains("nstring " + read.group(1) + ";"));
    }
}
