/*
 * Builds one contract text from constant pieces around a swappable inline template, parses it into
 * a Contract, and checks three things: its parse errors, the ECL and visualization DDL that the
 * shared HIPIEService produces, and a round trip through toString. Variant tests edit the text
 * with String.replace before parsing. Each replace target must therefore stay verbatim in the
 * constants, or the variant quietly parses as the base contract. The last test builds a
 * RecordInstance by hand and checks its aggregate ECL without the service.
 */
package org.callavik.HIPIE.dude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A contract with inputs, a dataset output, a GENERATES INLINE template and a visualization, read
 * by ContractReader and generated through HIPIEService.
 */
public class ContractElementsTest
{
	static final String HEADER = "NAME Sales;\nLABEL \"Sales\";\nAUTHOR tester;\nVERSION 1;\nCATEGORY TEST;\n"
			+ "DESCRIPTION \"Sales by state\";\n";
	/**
	 * The defaults matter: the first test overrides only region, so minimum's default 5 must still
	 * appear in the generated DATASET row.
	 */
	static final String INPUTS = "INPUTS\n  STRING region: DEFAULT(\"west\");\n  INT minimum: DEFAULT(5);\nEND\n";
	/**
	 * The exact text "DATASET sales: WUID" is a replace target in the URL test. The fields state
	 * and amount are what the TABLE and its qualifier refer to.
	 */
	static final String OUTPUTS = "OUTPUTS\n  DATASET sales: WUID\n    STRING state;\n    INTEGER amount;\n  END\nEND\n";
	/**
	 * The ending "VALUE(state, amount);" is the replace target for the tests that append SELECTS,
	 * SORT, X or ENABLE to the TABLE.
	 */
	static final String VISUALS = "VISUALIZE Dashboard: TITLE(\"Sales\");\n"
			+ "  TABLE bystate(sales{state, amount}): TITLE(\"By state\"), LABEL(\"State\",\"Amount\"), VALUE(state, amount);\n"
			+ "END\n";

	static String contract(String template)
	{
		// Sections go in a fixed order: header, inputs, outputs, the template wrapped in GENERATES
		// INLINE and ENDGENERATES, then the visualization block.
		return HEADER + INPUTS + OUTPUTS + "GENERATES INLINE\n" + template + "\nENDGENERATES\n" + VISUALS;
	}

	/**
	 * The tags %region% and %minimum% take input values, and %^esales% becomes the exported name
	 * of the sales output. The first test expects the exported name in the form Ins<digits>_sales.
	 */
	static final String TEMPLATE = "%^esales% := DATASET([{'%region%', %minimum%}], {STRING state, INTEGER amount});";

	static HIPIEService service;

	@BeforeClass
	public static void start() throws Exception
	{
		service = new HIPIEService();
	}

	@Test
	public void generatesEclWithInputsAndTheVisualizationDDL() throws Exception
	{
		Contract cm = new Contract("Sales", contract(TEMPLATE));
		assertEquals(0, cm.getErrors().size());

		HashMap<String, String> inputs = new HashMap<String, String>();
		inputs.put("region", "east");
		String ecl = service.getContractECL("Mod", cm, "tester", inputs).getAllECL(null);
		// With region set to "east" and minimum left at 5, the template yields DATASET([{'east',
		// 5}]. The Ins<digits> instance prefix is captured because the DDL attribute and the build
		// call below both embed it.
		Matcher m = Pattern.compile("EXPORT (Ins\\d+)_sales := DATASET\\(\\[\\{'east', 5\\}\\]").matcher(ecl);
		assertTrue(ecl, m.find());
		String instance = m.group(1);
		assertTrue(ecl, ecl.contains("_" + instance + "_DDL := '"));
		assertTrue(ecl, ecl.contains("Build_" + instance + "_sales.BuildAll"));

		// The DDL text parses to a JSON array with one section per VISUALIZE block, so the single
		// Dashboard block gives size 1.
		JSONArray sections = (JSONArray) JSONValue.parse(service.getContractDDL("tester", cm));
		assertEquals(1, sections.size());
		JSONObject section = (JSONObject) sections.get(0);
		assertEquals("Sales", section.get("title"));
		JSONObject chart = (JSONObject) ((JSONArray) section.get("visualizations")).get(0);
		assertEquals("bystate", chart.get("id"));
		assertEquals("table", chart.get("type"));
		assertEquals("By state", chart.get("title"));
		JSONArray fields = (JSONArray) chart.get("fields");
		// LABEL("State","Amount") is stored per field under properties.label, in the same order as
		// VALUE.
		assertEquals("State", ((JSONObject) ((JSONObject) fields.get(0)).get("properties")).get("label"));
		assertEquals("amount", ((JSONObject) fields.get(1)).get("id"));
		JSONObject datasource = (JSONObject) ((JSONArray) section.get("datasources")).get(0);
		// The chart's source.id picks its datasource, and source.output picks one of that
		// datasource's outputs. That output's notify list must name the chart back.
		assertEquals(((JSONObject) chart.get("source")).get("id"), datasource.get("id"));
		assertEquals(Boolean.TRUE, datasource.get("WUID"));
		JSONObject fetch = (JSONObject) ((JSONArray) datasource.get("outputs")).get(0);
		assertEquals(((JSONObject) chart.get("source")).get("output"), fetch.get("id"));
		assertTrue(((JSONArray) fetch.get("notify")).contains("bystate"));
	}

	@Test
	public void urlBasedOutputIsServedWithTheServiceUrlSplicedIntoTheDDL() throws Exception
	{
		// Dropping WUID from the output declaration makes the ECL serve the dataset by URL
		// instead.
		Contract cm = new Contract("Sales", contract(TEMPLATE).replace("DATASET sales: WUID", "DATASET sales"));
		String ecl = service.getContractECL("Mod", cm, "tester", new HashMap<String, String>()).getAllECL(null);
		// The ECL string literal is split so that $.HIPIEConfig.RoxieServiceURL is spliced in at
		// run time, followed by the module name Mod.
		assertTrue(ecl, ecl.contains("\"URL\":\"' + $.HIPIEConfig.RoxieServiceURL + 'Mod."));
		assertTrue(ecl, ecl.contains("BOOLEAN Refresh := (BOOLEAN)'' : STORED('Refresh');"));
	}

	@Test
	public void selectEventsAreKeysOfTheChartNotSourceMappings() throws Exception
	{
		Contract cm = new Contract("Sales", contract(TEMPLATE).replace("VALUE(state, amount);",
				"VALUE(state, amount), SELECTS(state->bystate), SORT(-amount);"));
		JSONObject chart = (JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) JSONValue.parse(service.getContractDDL("tester", cm)))
				.get(0)).get("visualizations")).get(0);
		JSONObject mappings = (JSONObject) ((JSONObject) chart.get("source")).get("mappings");
		// SORT(-amount) keeps the minus sign in a one-element sort array.
		assertEquals("[\"-amount\"]", mappings.get("sort").toString());
		// SELECTS must produce a click event on the chart itself, not an events entry in the
		// source mappings.
		assertFalse(mappings.containsKey("events"));
		assertTrue(((JSONObject) chart.get("events")).containsKey("click"));
	}

	@Test
	public void writesBackTheSameContract() throws Exception
	{
		Contract cm = new Contract("Sales", contract(TEMPLATE));
		// Parse, print, parse again: the second parse must be error-free and print identically.
		Contract again = new Contract("Sales", cm.toString());
		assertEquals(0, again.getErrors().size());
		assertEquals(cm.toString(), again.toString());
	}

	@Test
	public void templateTagNamingNoElementIsInvalid() throws Exception
	{
		// %regoin% names no input or output, so exactly one INVALID_ECL_TEMPLATE error is
		// expected.
		Contract cm = new Contract("Sales", contract(TEMPLATE + "\nx := %regoin%;"));
		assertEquals(1, cm.getErrors().getErrors(HipieErrorCode.INVALID_ECL_TEMPLATE).size());
	}

	@Test
	public void visualizationOfMissingOutputOrFieldIsInvalid() throws Exception
	{
		// "sale" names no output, which gives INVALID_VIZ_OUTPUT_FIELD. "amt" is not a field of
		// sales, which gives INVALID_QUALIFIER_FIELD with a message naming the field.
		Contract cm = new Contract("Sales", contract(TEMPLATE).replace("sales{state, amount}", "sale{state}"));
		assertFalse(cm.getErrors().getErrors(HipieErrorCode.INVALID_VIZ_OUTPUT_FIELD).isEmpty());
		cm = new Contract("Sales", contract(TEMPLATE).replace("sales{state, amount}", "sales{state, amt}"));
		assertTrue(cm.getErrors().getErrors(HipieErrorCode.INVALID_QUALIFIER_FIELD).toString().contains("field amt "));
	}

	@Test
	public void xWithoutYIsInvalid() throws Exception
	{
		Contract cm = new Contract("Sales", contract(TEMPLATE).replace("VALUE(state, amount);", "VALUE(state, amount), X(state);"));
		assertEquals(1, cm.getErrors().getErrors(HipieErrorCode.INVALID_X_Y_Z).size());
	}

	@Test
	public void aChartSwitchedOffIsLeftOutOfTheDDL() throws Exception
	{
		// Adds a BOOL input ShowTable that defaults to false and gates the TABLE with
		// ENABLE(ShowTable). The test then passes "false" explicitly and checks that the chart's
		// id is absent from the ECL.
		Contract cm = new Contract("Sales", contract(TEMPLATE).replace("INT minimum: DEFAULT(5);", "INT minimum: DEFAULT(5);\n  BOOL ShowTable: DEFAULT(false);")
				.replace("VALUE(state, amount);", "VALUE(state, amount), ENABLE(ShowTable);"));
		HashMap<String, String> inputs = new HashMap<String, String>();
		inputs.put("ShowTable", "false");
		String ecl = service.getContractECL("Mod", cm, "tester", inputs).getAllECL(null);
		assertFalse(ecl, ecl.contains("\"id\":\"bystate\""));
	}

	@Test
	public void averageIsFinishedFromItsSumAndCount()
	{
		RecordInstance ri = new RecordInstance();
		ri.add(new FieldInstance(null, "state"));
		ri.add(new FieldInstance("AVE", "amount"));
		// AddAggregateIngredients appends sum_amount and cnt after the existing fields. That
		// leaves index 1 as ave_amount, 2 as sum_amount and 3 as cnt.
		ri.AddAggregateIngredients();
		// At stage 1 each field computes its own aggregate over GROUP.
		assertEquals(",ave_amount := AVE(GROUP,amount),sum_amount := SUM(GROUP,amount),cnt := COUNT(GROUP)",
				ri.get(1).toECLAgg(1) + ri.get(2).toECLAgg(1) + ri.get(3).toECLAgg(1));
		// At stage 2 the count is rolled up by summing the earlier counts.
		assertEquals(",cnt := SUM(GROUP,cnt)", ri.get(3).toECLAgg(2));
		// At stage 3 the average is recomputed from sum and count. The guard makes cnt 0 yield 0
		// instead of dividing by zero.
		assertEquals(",ave_amount := IF(cnt=0,0,sum_amount/cnt)", ri.get(1).toECLAgg(3));
	}
}
