/*
 * Runs ComputeEnrichmentBasedOnAbundance end to end on a four-cluster file, checking the count
 * bedGraphs, the normalized bedGraphs, the case where no cluster fits the size range and the usage
 * message on too few arguments. A last test reads the same file directly through
 * BarcodingDataStreaming and Cluster.bin, including rereading after close.
 */
package elsalix.core.rnasprite.enrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import elsalix.core.annotation.SingleInterval;
import elsalix.core.rnasprite.BarcodingDataStreaming;
import elsalix.core.rnasprite.Cluster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComputeEnrichmentBasedOnAbundanceTest {

	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	/**
	 * BC1 has four reads, three DNA and one RNA carrying two names; BC2 has two with RNA Malat1;
	 * BC3 has two DNA only; BC4 has five DNA. The size bounds in the tests select among these
	 * counts.
	 */
	private static final String CLUSTERS=
			"BC1\tDPM(+)_chr1:150-160\tDPM(-)_chr1:170-180\tDPM(+)_chr2:50\tRPM(+)_Xist;Tsix_chrX:1000-1100\n"
			+"BC2\tDPM(+)_chr1:120-130\tRPM(-)_Malat1_chr11:500-600\n"
			+"BC3\tDPM(+)_chr2:10-20\tDPM(+)_chr1:250-260\n"
			+"BC4\tDPM_chr1:1-2\tDPM_chr1:3-4\tDPM_chr1:5-6\tDPM_chr1:7-8\tDPM_chr1:9-10\n";

	private File clusters() throws Exception {
		File rtrn=folder.newFile("clusters.txt");
		Files.writeString(rtrn.toPath(), CLUSTERS);
		return rtrn;
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(folder.getRoot(), path).toPath());
	}

	@Test
	public void mainWritesCountsAndNormalizedBedgraphsPerRNA() throws Exception {
		String save=folder.getRoot()+"/out";

		// Arguments are the cluster file, the output directory, the bin width 100 and the size
		// bounds 2 and 4; the expected totals come from BC1 to BC3, whose bins give chr1:100-200
		// twice, chr1:200-300 once and chr2:0-100 twice.
		ComputeEnrichmentBasedOnAbundance.main(new String[]{clusters().getPath(), save, "100", "2", "4"});

		// BC4 has 5 reads and is left out; BC1's two chr1 reads share one bin and count once.
		assertEquals("chr1\t100\t200\t2.0\nchr1\t200\t300\t1.0\nchr2\t0\t100\t2.0\n", read("out/counts/total.bedgraph"));
		// Xist's counts come from BC1 alone; Tsix names the same read, so its expected normalized
		// file uses Xist's numbers.
		assertEquals("chr1\t100\t200\t1.0\nchr2\t0\t100\t1.0\n", read("out/counts/Xist.bedgraph"));
		assertEquals("chr1\t100\t200\t1.0\n", read("out/counts/Malat1.bedgraph"));
		// Xist: p=2/(5-2), mean (2-1)*2/3, 95th Poisson percentile 2, so 1/2.
		assertEquals("chr1\t100\t200\t0.5\nchr2\t0\t100\t0.5\n", read("out/normalized/Tsix.bedgraph"));
		// Malat1: p=1/4, mean 1/4, percentile 1.
		assertEquals("chr1\t100\t200\t1.0\n", read("out/normalized/Malat1.bedgraph"));
		// total is the background, not an RNA, so it has no ratio file.
		assertFalse(new File(save+"/normalized/total.bedgraph").exists());
	}

	@Test
	public void mainWithNoClusterInRangeWritesAnEmptyTotal() throws Exception {
		// Bounds 10 to 20 match no cluster, yet the total file is still written, empty, and the
		// normalized directory exists with nothing in it.
		ComputeEnrichmentBasedOnAbundance.main(new String[]{clusters().getPath(), folder.getRoot()+"/out", "100", "10", "20"});

		assertEquals("", read("out/counts/total.bedgraph"));
		assertEquals(0, new File(folder.getRoot(), "out/normalized").list().length);
	}

	@Test
	public void mainWithFewerThanFiveArgumentsPrintsUsage() throws Exception {
		PrintStream err=System.err;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// System.err is swapped in to capture the usage text and restored in finally so later
		// tests print normally.
		System.setErr(new PrintStream(out));
		try{
			ComputeEnrichmentBasedOnAbundance.main(new String[]{clusters().getPath(), folder.getRoot()+"/out"});
		}finally{
			System.setErr(err);
		}
		assertTrue(out.toString().startsWith("args[0]=cluster file"));
		// With too few arguments the output directory is never created.
		assertFalse(new File(folder.getRoot(), "out").exists());
	}

	@Test
	public void streamReadsClusterLinesAndStartsAgainAfterClose() throws Exception {
		BarcodingDataStreaming data=new BarcodingDataStreaming(clusters());

		// next is called without hasNext, which works because next reads ahead itself.
		Cluster c=data.next();
		assertEquals(4, c.getClusterSize());
		assertEquals(3, c.getDNAClusterSize());
		assertEquals(Arrays.asList("Tsix", "Xist"), new ArrayList<String>(c.getRNANames()));
		assertEquals("Xist;Tsix", c.getAllRNARegions().iterator().next().getName());
		List<String> dna=new ArrayList<String>();
		for(SingleInterval r: c.getAllDNAIntervals()){dna.add(r.toUCSC());}
		// DNA intervals keep file order, and the lone "chr2:50" becomes 50-51.
		assertEquals(Arrays.asList("chr1:150-160", "chr1:170-180", "chr2:50-51"), dna);

		List<String> bins=new ArrayList<String>();
		for(SingleInterval r: c.bin(100).getAllDNAIntervals()){bins.add(r.toUCSC());}
		// Binning sorts and merges: both chr1 reads fall in 100-200 and appear once.
		assertEquals(Arrays.asList("chr1:100-200", "chr2:0-100"), bins);

		int count=1;
		// count starts at 1 for the cluster already read, so four lines give 4.
		while(data.hasNext()){data.next(); count++;}
		data.close();
		assertEquals(4, count);
		// After close, hasNext reopens the file and the first cluster, BC1 with 4 reads, comes
		// back.
		assertTrue(data.hasNext());
		assertEquals(4, data.next().getClusterSize());
		data.close();
	}
}
