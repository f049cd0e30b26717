/*
 * Checks Utility's password encryption round trip, and how getDatabombOutputFields turns CSV
 * headers and a JSON field map into output record layouts keyed by output name. fields renders a
 * RecordInstance as a list of "TYPE name" entries, which keeps assertions to one string
 * comparison.
 */
package org.callavik.HIPIE.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.junit.Test;

public class UtilityTest
{
    /**
     * Walks the record's fields in order, so the comparisons also check field order.
     */
    private static String fields(RecordInstance ri)
    {
        ArrayList<String> out = new ArrayList<String>();
        for (FieldInstance fi : ri)
            out.add(fi.getType() + " " + fi.getName());
        return out.toString();
    }

    @Test
    public void passwordsComeBackFromTheirEncryptedForm()
    {
        String sealed = Utility.encrypt("s3cret:pw");
        assertNotEquals("s3cret:pw", sealed);
        // Decrypting the encrypted text gives back the exact input, colon included.
        assertEquals("s3cret:pw", Utility.decrypt(sealed));
        // A value that was never encrypted is no password.
        assertNull(Utility.decrypt("s3cret:pw"));
    }

    @Test
    public void databombFieldsComeFromCsvHeadersAndJson() throws Exception
    {
        HashMap<String, String> csvs = new HashMap<String, String>();
        // The quoted header "total, in USD" keeps its comma, so the record gets two fields, not
        // three; the CRLF ends the header row.
        csvs.put("sales.csv", "state,\"total, in USD\"\r\nCA,\"1,5\"\r\n");
        String dud = "VISUALIZE Dash;\n  TABLE t(Sales): LABEL(\"State\",\"Total\");\nEND\n";
        HashMap<String, RecordInstance> outputs = Utility.getDatabombOutputFields(csvs, "{\"people\":[\"name\",\"age\"]}", dud,
                true, ',', '"', '\\', "\n");
        // The CSV fills the output its contract names, matched regardless of case.
        assertEquals("[Sales, people]", outputs.keySet().toString());
        // The output key is Sales, the spelling the visualization uses, not the file name
        // sales.csv.
        assertEquals("[STRING state, STRING total, in USD]", fields(outputs.get("Sales")));
        // Names from the JSON array become STRING fields in array order.
        assertEquals("[STRING name, STRING age]", fields(outputs.get("people")));
    }
}
