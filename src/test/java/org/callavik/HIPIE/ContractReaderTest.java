/*
 * Tests reading contract text into a Contract: header properties, inputs with options, an
 * enumerated input, a DATABOMB output with child fields, permissions, the raw GENERATES body,
 * elements under INTEGRATE, syntax errors with their line and an unknown permission level. Each
 * test builds a Contract from a literal string and checks its parsed elements, getParseErrors or
 * validate.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.ServiceElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.junit.Test;
import org.lanvira.error.HError;

/**
 * Contracts read through the Dude grammar and ContractReader.
 */
public class ContractReaderTest
{
    // LABEL has no ';', as in the header HIPIEService.getDatabomb puts in front of visualizations.
    private static final String SMALL = "NAME Small;\nLABEL \"Small one\"\nVERSION 1.0;\n"
            + "PERMISSIONS\n  VIEW:PUBLIC;\n  EDIT:USER(\"Alice\",\"bob\");\nEND\n"
            + "INPUTS\n  STRING title: LABEL(\"Title\"), DEFAULT(\"x\");\n  ENUM(a,b=\"B\") pick: OPTIONAL;\nEND\n"
            + "OUTPUTS\n  DATASET result(base): DATABOMB\n    STRING name;\n    UNSIGNED4 amount;\n  END\nEND\n"
            + "GENERATES INLINE\n%^eresult% := DATASET([{'a', 1}], {STRING name, UNSIGNED4 amount});\nENDGENERATES\n";

    /**
     * Elements become "TYPE name" so a whole list can be compared as one string; other objects use
     * toString.
     */
    private static List<String> names(List<? extends Object> elements)
    {
        List<String> out = new ArrayList<String>();
        for (Object o : elements)
            out.add(o instanceof Element ? ((Element) o).getType() + " " + ((Element) o).getName() : o.toString());
        return out;
    }

    @Test
    public void readsPropertiesInputsOutputsAndPermissions() throws Exception
    {
        Contract c = new Contract("Small", SMALL);
        assertEquals(c.getParseErrors().toString(), 0, c.getParseErrors().size());
        assertEquals("Small", c.getName());
        assertEquals("Small one", c.getProperty("LABEL", "", ","));
        assertEquals("1.0", c.getProperty("VERSION", "", ","));

        // Inputs keep their declaration order; DEFAULT is read back as an option of the element.
        assertEquals("[STRING title, ENUM pick]", names(c.getInputElements()).toString());
        Element title = c.getInputElements().get(0);
        assertEquals("x", title.getOptionValue("DEFAULT", "", ","));
        List<String> entries = new ArrayList<String>();
        for (FieldInstance fi : c.getInputElements().get(1).getParams())
            entries.add(fi.getName() + (fi.getAssignment() == null ? "" : "=" + fi.getAssignment()));
        // ENUM entries keep their order: a has no assignment, b has B with its quotes removed.
        assertEquals("[a, b=B]", entries.toString());

        assertEquals("[DATASET result]", names(c.getOutputElements()).toString());
        OutputElement result = (OutputElement) c.getOutputElements().get(0);
        // The name in parentheses after the output name is its base, and the nested fields are its
        // children.
        assertEquals("base", result.getBase());
        assertTrue(result.hasOption("DATABOMB"));
        assertEquals("[STRING name, UNSIGNED4 amount]", names(result.getChildElements()).toString());

        // VIEW:PUBLIC gives level PUBLIC; a USER list gives CUSTOM with ids lower-cased, so Alice
        // is found as alice.
        assertEquals(Permission.PermissionLevel.PUBLIC, c.permissions.get(Permission.PermissionType.VIEW).getPermissionLevel());
        Permission edit = c.permissions.get(Permission.PermissionType.EDIT);
        assertEquals(Permission.PermissionLevel.CUSTOM, edit.getPermissionLevel());
        assertTrue(edit.getUserIds().contains("alice") && edit.getUserIds().contains("bob"));

        // The generated text is kept as written, spacing and quotes included.
        assertEquals("%^eresult% := DATASET([{'a', 1}], {STRING name, UNSIGNED4 amount});",
                ((GenerateElement) c.getGenerateElements().get(0)).getRawText());
    }

    @Test
    public void inputsAndOutputsAfterAServiceBelongToTheContract() throws Exception
    {
        // The SERVICE's own INPUTS stay with the service; the top-level INPUTS after INTEGRATE are
        // the contract's, and the service is listed among the outputs ahead of the ACTION.
        Contract c = new Contract("Svc", "NAME Svc;\nINTEGRATE\n  SERVICE lookup: SOAP(\"http://127.0.0.1:1/x\",\"lookup\")\n"
                + "  INPUTS\n    STRING q;\n  END\n  ;\nEND\nINPUTS\n  STRING title;\nEND\nOUTPUTS\n  ACTION act;\nEND\n");
        assertEquals("[STRING title]", names(c.getInputElements()).toString());
        assertEquals("[SERVICE lookup, ACTION act]", names(c.getOutputElements()).toString());
        assertEquals("[STRING q]", names(((ServiceElement) c.getOutputElements().get(0)).getInputElements()).toString());
    }

    @Test
    public void reportsASyntaxErrorWithItsLine() throws Exception
    {
        Contract c = new Contract("Small", "NAME Small;\nINPUTS\n  STRING title;\n  STRING : other;\nEND\n");
        assertEquals(c.getParseErrors().toString(), 1, c.getParseErrors().getErrors(HipieErrorCode.ANTLR_SYNTAXERROR).size());
        HError err = c.getParseErrors().iterator().next();
        assertEquals(Integer.valueOf(4), err.getLineNum());
    }

    @Test
    public void anEmptyRequiredPropertyIsReported() throws Exception
    {
        // An empty LABEL parses without error and is reported only by validate.
        Contract c = new Contract("Small", SMALL.replace("LABEL \"Small one\"", "LABEL \"\""));
        assertTrue(c.validate().toString(), c.validate().toString().contains("LABEL property is required"));
    }

    @Test
    public void aPermissionWithAnUnknownLevelKeepsTheDefault() throws Exception
    {
        // The unknown level OPEN is one parse error; EDIT stays PRIVATE, and writing the contract
        // out shows EDIT:PRIVATE.
        Contract c = new Contract("Small", SMALL.replace("EDIT:USER(\"Alice\",\"bob\");", "EDIT:OPEN;"));
        assertEquals(1, c.getParseErrors().size());
        assertEquals(Permission.PermissionLevel.PRIVATE, c.permissions.get(Permission.PermissionType.EDIT).getPermissionLevel());
        assertTrue(c.toString().contains("EDIT:PRIVATE;"));
    }
}
