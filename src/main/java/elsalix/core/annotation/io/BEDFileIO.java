/*
 * Reads a whole text file into a list of lines, and writes a map from intervals to values as
 * bedGraph-style text with one tab-separated line per interval.
 */
package elsalix.core.annotation.io;

import elsalix.core.annotation.SingleInterval;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class BEDFileIO {

	public static List<String> loadLines(String file) throws IOException {
		return Files.readAllLines(Paths.get(file));
	}

	/**
	 * Writes one tab-separated line per entry: chromosome, start, end and value, in the map's order.
	 */
	public static void writeBEDGraph(Map<SingleInterval, Double> map, String save) throws IOException {
		FileWriter writer=new FileWriter(save);
		// Lines come out in the map's iteration order, so a sorted map gives sorted output; values
		// print through Double's text form, e.g. "2.0".
		for(SingleInterval region: map.keySet()){
			writer.write(region.getChromosome()+"\t"+region.getStart()+"\t"+region.getEnd()+"\t"+map.get(region)+"\n");
		}
		writer.close();
	}
}
