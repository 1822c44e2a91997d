/*
 * Tests RankNormalizeMS by writing small tab-separated matrices to a temporary folder, running its
 * entry point, constructor or reference normalization, and reading chosen output columns back by
 * name. Expected values are worked by hand from the inputs.
 */
package elsalix.core.proteomics;

import static org.junit.Assert.assertArrayEquals;

import elsalix.core.datastructures.MatrixWithHeaders;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RankNormalizeMSTest {

	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	private File file(String name, String text) throws Exception {
		File rtrn=new File(folder.getRoot(), name);
		// The TemporaryFolder rule gives each test a fresh folder, so reusing a file name across
		// tests is harmless.
		Files.writeString(rtrn.toPath(), text);
		return rtrn;
	}

	private static double[] column(String file, String column) throws Exception {
		MatrixWithHeaders matrix=new MatrixWithHeaders(new File(file));
		double[] rtrn=new double[matrix.getNumberRows()];
		for(int i=0; i<rtrn.length; i++){
			// Rows are read in file order, so each array lines up with the saved row order.
			rtrn[i]=matrix.get(matrix.getRowName(i), column);
		}
		return rtrn;
	}

	@Test
	public void mainWritesMedianNormalizedEnrichmentAndZScores() throws Exception {
		// Even row counts: E's median is (2+6)/2=4, C1's and C2's are 1.
		File matrix=file("in.matrix", "protein\tE\tC1\tC2\nP1\t1\t0.5\t0.25\nP2\t2\t0.5\t0.5\nP3\t6\t1.5\t1.5\nP4\t8\t4\t8\n");
		File samples=file("samples.txt", "Experiment\tE\tC1\ncontrol\tC1\tC2\n");
		String save=folder.getRoot()+"/out.matrix";

		// Arguments are the input matrix, the output path and the sample file; the enrichment and
		// z-score files are found by suffixes added to the output path.
		RankNormalizeMS.main(new String[]{matrix.getPath(), save, samples.getPath()});

		assertArrayEquals(new double[]{0.25, 0.5, 1.5, 2}, column(save, "E"), 1e-9);
		assertArrayEquals(new double[]{0.5, 0.5, 1.5, 4}, column(save, "C1"), 1e-9);
		// The expected enrichment is log2 of normalized E over normalized C1: 0.25/0.5 and 2/4
		// give -1, while 0.5/0.5 and 1.5/1.5 give 0.
		assertArrayEquals(new double[]{-1, 0, 0, -1}, column(save+".enrichment.matrix", "E"), 1e-9);
		// log2(C1/C2) is 1, 0, 0, -1: mean 0, sample stdev sqrt(2/3).
		double z=-1/Math.sqrt(2.0/3);
		// Each -1 enrichment becomes (-1-0)/sqrt(2/3) against the control pair's spread, and each
		// 0 stays 0.
		assertArrayEquals(new double[]{z, 0, 0, z}, column(save+".zscore.matrix", "E"), 1e-9);
	}

	@Test
	public void constructorWritesRankAndScaleMatrices() throws Exception {
		File matrix=file("in.matrix", "protein\tX\tY\nP1\t3\t1\nP2\t1\t2\nP3\t3\t5\n");
		String save=folder.getRoot()+"/out";

		// Only the constructor runs; the rank and scale matrices are expected at the save path
		// plus ".rank.matrix" and ".scale.matrix".
		new RankNormalizeMS(new MatrixWithHeaders(matrix), save);

		// X is 3, 1, 3, so the tied 3s share rank 2.5; Y's 1, 2, 5 has no ties and ranks 1, 2, 3;
		// X scaled by its sum of 7.
		assertArrayEquals(new double[]{2.5, 1, 2.5}, column(save+".rank.matrix", "X"), 1e-9);
		assertArrayEquals(new double[]{1, 2, 3}, column(save+".rank.matrix", "Y"), 1e-9);
		assertArrayEquals(new double[]{3.0/7, 1.0/7, 3.0/7}, column(save+".scale.matrix", "X"), 1e-9);
	}

	@Test
	public void normalizeToReferenceProteinDividesEachColumnByTheReference() throws Exception {
		MatrixWithHeaders matrix=new MatrixWithHeaders(Arrays.asList("P", "R"), Arrays.asList("X", "Y"));
		matrix.set("P", "X", 1);
		matrix.set("P", "Y", 8);
		matrix.set("R", "X", 2);
		matrix.set("R", "Y", 4);

		MatrixWithHeaders norm=RankNormalizeMS.normalizeToReferenceProtein(matrix, "R");

		// Each column is divided by R's value: P gives 1/2=0.5 and 8/4=2, and R itself becomes 1.
		assertArrayEquals(new double[]{0.5, 2}, norm.getRow("P"), 1e-9);
		assertArrayEquals(new double[]{1, 1}, norm.getRow("R"), 1e-9);
	}
}
