/*
 * Normalizes a protein-by-sample mass spectrometry matrix and turns sample-versus-control log2
 * ratios into z-scores. main median-normalizes the input and reads Experiment and Control pairings
 * from a tab-separated list. It scores every control-versus-control pair by the spread of its log2
 * ratios, and the widest pair supplies the mean and deviation that scale all sample enrichments.
 * The constructor and normalizeToReferenceProtein are separate routes for rank and scale
 * normalization or reference-row division.
 */
package elsalix.core.proteomics;

import elsalix.core.annotation.io.BEDFileIO;
import elsalix.core.datastructures.MatrixWithHeaders;
import elsalix.core.math.Statistics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RankNormalizeMS {
	
	
	/**
	 * Writes two matrices derived from the same input, named save plus ".rank.matrix" and save
	 * plus ".scale.matrix".
	 */
	public RankNormalizeMS(MatrixWithHeaders matrix, String save) throws IOException{
		
		
		MatrixWithHeaders rankNorm=Statistics.rankNormalize(matrix);
		rankNorm.write(save+".rank.matrix");
		
		MatrixWithHeaders scaleNorm=Statistics.scaleNormalize(matrix);
		scaleNorm.write(save+".scale.matrix");
		
		
	}
	
	
	public static MatrixWithHeaders normalizeToReferenceProtein(MatrixWithHeaders matrix, String referenceProtein){
		MatrixWithHeaders rtrn=new MatrixWithHeaders(matrix.getRowNames(), matrix.getColumnNames());
		
		// Each cell is divided by the reference protein's value in its column, so that row becomes
		// all 1; a zero reference value gives infinite or NaN cells in that column.
		double[] referenceVals=matrix.getRow(referenceProtein);
		
		for(int row=0; row<matrix.getNumberRows(); row++){
			for(int col=0; col<matrix.getNumberColumns(); col++){
				double val=matrix.get(row, col);
				double norm=val/referenceVals[col];
				rtrn.set(row, col, norm);
			}
		}
	
		return rtrn;
	}


	/**
	 * Keeps lines whose first tab field equals type, ignoring case; the second field is the key
	 * and the rest its values, so "Experiment\tS1\tC1" maps S1 to [C1]. A repeated key keeps its
	 * last line, and a matching line needs at least two fields.
	 */
	private static Map<String, List<String>> parseList(String input, String type) throws IOException {
		Map<String, List<String>> rtrn=new TreeMap<String, List<String>>();
		List<String> lines=BEDFileIO.loadLines(input);
		
		for(String line: lines){
			String[] tokens=line.split("\t");
			if(tokens[0].equalsIgnoreCase(type)){
				String key=tokens[1];
				List<String> vals=new ArrayList<String>();
				for(int i=2; i<tokens.length; i++){
					vals.add(tokens[i]);
				}
				rtrn.put(key, vals);
			}
			
						
		}
		
		return rtrn;
	}
	
	
	private static double[] computeEnrichment(MatrixWithHeaders medianNorm, String s1, String s2) {
		double[] vals=new double[medianNorm.getNumberRows()];
		for(int i=0; i<vals.length; i++){
			String row=medianNorm.getRowName(i);
			double v1=medianNorm.get(row, s1);
			double v2=medianNorm.get(row, s2);
			vals[i]=Math.log(v1/v2)/Math.log(2);
		}
		
		double mean=Statistics.mean(vals);
		double stdev=Statistics.stdev(vals, mean);
		
		// Spread is the larger magnitude of mean plus or minus one stdev: mean 0.2 and stdev 0.5
		// give max(0.7, 0.3) = 0.7.
		double max=Math.max(Math.abs(mean+stdev), Math.abs(mean-stdev));
		
		
		double[] rtrn={max, mean, stdev};
		return rtrn;
	}
	
	
	private static MatrixWithHeaders normalizeZ(MatrixWithHeaders enrichment, double[] stats){
		MatrixWithHeaders rtrn=new MatrixWithHeaders(enrichment.getRowNames(), enrichment.getColumnNames());
		
		for(String row: enrichment.getRowNames()){
			for(String column: enrichment.getColumnNames()){
				double val=enrichment.get(row, column);
				// stats[1] is the mean and stats[2] the standard deviation returned by
				// computeEnrichment.
				double z=(val-stats[1])/stats[2];
				rtrn.set(row, column, z);
			}
		}
		
		return rtrn;
	}
	
	
	public static void main(String[] args) throws IOException{
		MatrixWithHeaders mwh=new MatrixWithHeaders(new File(args[0]));
		String save=args[1];
		
		MatrixWithHeaders medianNorm=mwh.medianNormalize();
		medianNorm.write(save);		

		
		Map<String, List<String>> samples=parseList(args[2], "Experiment");
		Map<String, List<String>> controls=parseList(args[2], "Control");
		
		// At least one Control line with a value is needed, since stats is dereferenced right
		// after the loop.
		double max=-1;
		double[] stats=null;
		for(String s1: controls.keySet()){
			for(String s2: controls.get(s1)){
				double[] pairStats=computeEnrichment(medianNorm, s1, s2);
				
				if(pairStats[0]>max){
					max=pairStats[0];
					stats=pairStats;
				}
				System.err.println(s1 + " "+s2+ " "+ pairStats[0]);
			}
		}
		System.err.println(max + " "+ stats[0]+ " "+stats[1]+ " "+stats[2]);
		
		
		List<String> sampleNames=new ArrayList<String>();
		sampleNames.addAll(samples.keySet());
		
		MatrixWithHeaders enrichment=new MatrixWithHeaders(medianNorm.getRowNames(), sampleNames);
		
		for(String sample: samples.keySet()){
			
			// Each sample is compared against the first value listed on its Experiment line.
			String control=samples.get(sample).iterator().next();
			
			for(String row: enrichment.getRowNames()){
				double v1=medianNorm.get(row, sample);
				double v2=medianNorm.get(row, control);
				enrichment.set(row, sample, Math.log(v1/v2)/Math.log(2));
				
			}
			
		}
		enrichment.write(save+".enrichment.matrix");
		
		MatrixWithHeaders z=normalizeZ(enrichment, stats);
		// Cells whose log ratio was NaN, as from 0/0, are set to 0.
		z=z.replaceNaN(0);
		z.write(save+".zscore.matrix");
	}
	
}
