/*
 * Checks scorecard ECL generated from model CSV files listed in a family .mff file. There are
 * three entry points: TestDrive.main, the -luci option of CommandLineService and the Family
 * constructor. write joins lines into a file under the temporary folder. The assertions match
 * exact fragments of the generated ECL, so a change in spacing or naming during generation breaks
 * them.
 */
package org.callavik.LUCI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.callavik.HIPIE.commandline.CommandLineService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FamilyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lines are joined by \n with no trailing break; an existing file of the same name is
	 * overwritten.
	 */
	private File write(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
		return f;
	}

	@Test
	public void testDriveGeneratesTheShippedFamily() throws Exception {
		// TestDrive is expected to write luci/mff.mod relative to the working folder, so the test
		// must start in the project folder.
		TestDrive.main(new String[0]);
		String ecl = new String(Files.readAllBytes(new File("luci/mff.mod").toPath()));
		// one scorecard: the model's score is the scorecard's, named with the model
		assertTrue(ecl.contains("SELF.M1_Score := CHOOSE(M1_ex,200,100,M1_S1_Score);"));
		assertTrue(ecl.contains("SELF.M1_Reasons := CHOOSE(M1_ex,['I0001'],['N0001'],M1_S1_Reasons);"));
		assertTrue(ecl.contains("M1_S1_age_range := WHICH(le.p_age >= 0 AND le.p_age < 30,le.p_age >= 30);"));
		// The score is clamped to the range 300 to 850, for example 900 becomes 850 and 250
		// becomes 300, then rounded.
		assertTrue(ecl.contains("INTEGER2 M1_S1_Score := ROUND( MAP (  M1_S1_Score1 < 300 => 300, M1_S1_Score1 > 850 => 850,M1_S1_Score1));"));
		assertTrue(ecl.contains("SELF.INSUFFICIENT_INFO := le.M1_Insufficient_Info;"));
		assertTrue(ecl.contains("SELF.NO_HIT := le.M1_No_Hit;"));
		assertTrue(ecl.contains("{'R0002'=>'ADV','Age, experience'}"));
	}

	@Test
	public void commandLineGeneratesTwoScorecardsWithSelectorAndScaling() throws Exception {
		// The two L2SE conditions, age < 40 and age >= 40, become the WHICH that selects between
		// the Young and Old scorecards, as the assertions below check.
		File model = write("M2.csv",
				"L1MD,M2,Two cards,Y,SimpleAll",
				"L1SF,1,0,1000,Raw_point*2",
				"L2SC,1,Young,100,,N,N,0,N,0",
				"L2SC,1,Old,200,,N,N,0,N,0",
				"L2SE,1,Young,age < 40",
				"L2SE,1,Old,age >= 40",
				"L2SF,1,Old,0,50,Raw_point+1",
				"L2SF,1,Old,50,50,Raw_point-1",
				"L3AT,1,Young,INTEGER,age,0,40,5,0,NUMBER,1,9,R0009",
				"L3AT,1,Old,INTEGER,debt,0,10,0,3,SCALE,2,4,R0010");
		// The family file has a MODULE line, a comment line that is skipped, and the model path.
		File fam = write("fam.mff", "MODULE:Fam2", "// the second family", model.getPath());
		File out = new File(tmp.getRoot(), "out.ecl");
		// -o names the output file; without it the test could not find the ECL.
		CommandLineService.run(new String[] { "-luci", fam.getPath(), "-o", out.getPath() });
		String ecl = new String(Files.readAllBytes(out.toPath()));

		assertTrue(ecl.contains("UNSIGNED1 M2_sc := WHICH("));
		assertTrue(ecl.contains("le.p_age < 40"));
		assertTrue(ecl.contains("SELF.M2_Score := CHOOSE(M2_sc,"));
		// The 0 to 1000 range and Raw_point*2 become the SF function: a value of 10 gives 20, and
		// 2000 falls through to 999.
		assertTrue(ecl.contains("REAL8 SF(REAL8 predlrat) := MAP (\n    predlrat >= 0.0 AND predlrat <= 1000.0 => predlrat*2,999);"));
		// Old's two ranges chain into one MAP: 10 gives 11, and 60 misses the 0 to 50 branch and
		// takes the last row, giving 59.
		assertTrue(ecl.contains("REAL M2_Old_Score1 := SF( MAP (\n    M2_Old_Score0 >= 0.0 AND M2_Old_Score0 <= 50.0 => M2_Old_Score0+1,\n    M2_Old_Score0-1));"));
		// The debt attribute's SCALE row gives le.p_debt*3.0 when its range matches and 0
		// otherwise.
		assertTrue(ecl.contains("REAL8 M2_Old_debt_score := CHOOSE(M2_Old_debt_range,le.p_debt*3.0,0);"));
		// SimpleAll: one pass of reasons, every contribution counts, and a best list beside it
		assertTrue(ecl.contains("SET OF STRING5 M2_Young_Reasons := M2_Young_Reasons_Expected;"));
		// Contributions with a nonempty reason code are ranked by largest contribution first,
		// keeping four.
		assertTrue(ecl.contains("(reason_code<>'',true),4,-Contribution,Reason_Code)"));
		assertTrue(ecl.contains("M2_Young_Reasons_best"));
		assertFalse(ecl.contains("IF(M2_Young_Reasons_Expected = []"));
	}

	/**
	 * The L1EX row has fewer columns than the reader indexes, and the constructor lets the array
	 * error escape.
	 */
	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void aRecordLackingFieldsIsRefused() throws Exception {
		File model = write("M3.csv", "L1MD,M3,Short,N,SimpleASC", "L1EX,1,No_Hit,100");
		// Constructing Family reads the family file and its models at once, so no further call is
		// needed to hit the error.
		new Family(write("fam.mff", "MODULE:Fam3", model.getPath()).getPath());
	}
}
