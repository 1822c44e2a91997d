/*
 * Counts, for each RNA name and for a "total" background, how many size-filtered clusters touch
 * each binned genomic region, then scores each RNA's counts against an expectation built from the
 * rest of the background. The constructor runs the map-based path: computeCountsPerRNA streams the
 * clusters, write stores raw counts as bedgraphs under counts/, normalize converts them to
 * observed over expected ratios, and write stores those under normalized/. The other helpers hold
 * a matrix-based count, permutation samplers and frequency estimates. Every helper that takes a
 * stream reads it until hasNext is false and then closes it, so two of them cannot share one pass.
 */
package elsalix.core.rnasprite.enrichment;

import elsalix.core.annotation.SingleInterval;
import elsalix.core.annotation.io.BEDFileIO;
import elsalix.core.datastructures.MatrixWithHeaders;
import elsalix.core.datastructures.Pair;
import elsalix.core.math.Statistics;
import elsalix.core.rnasprite.BarcodingDataStreaming;
import elsalix.core.rnasprite.Cluster;
import elsalix.core.rnasprite.RNAInterval;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.math3.distribution.PoissonDistribution;

public class ComputeEnrichmentBasedOnAbundance {

	int minCluster;
	int maxCluster;
	/**
	 * Bin width for Cluster.bin; the constructor replaces this default with its resolution
	 * argument.
	 */
	int binResolution=100000;
	/**
	 * Number of simulated rounds built by both getRandom methods.
	 */
	int numPerm=100;
	int minNum=10;

	
	public ComputeEnrichmentBasedOnAbundance(BarcodingDataStreaming data, String saveDir, int resolution, int min, int max) throws IOException {
		this.minCluster=min;
		this.maxCluster=max;
		this.binResolution=resolution;
		
		
		computeCoverage(data, minCluster, maxCluster, saveDir);
		

	}

	
	/**
	 * Order matters: the raw counts are written before normalize derives ratios from them, and
	 * both directories sit under saveDir.
	 */
	private void computeCoverage(BarcodingDataStreaming data, int min, int max, String saveDir) throws IOException {
		
		
		Map<String, Map<SingleInterval, Double>> countsByRNA=computeCountsPerRNA(data, min, max);
		write(saveDir+"/counts/", countsByRNA);
		Map<String, Map<SingleInterval, Double>> normalized=normalize(countsByRNA);
		write(saveDir+"/normalized/", normalized);
	
	}
	
	

	private Map<String, Map<SingleInterval, Double>> normalize(Map<String, Map<SingleInterval, Double>> countsByRNA) {
		Map<String, Map<SingleInterval, Double>> rtrn=new TreeMap<String, Map<SingleInterval, Double>>();
		
		// Background size is the sum of all per-bin counts under "total", so a cluster touching
		// three bins adds 3.
		double totalNumRegions=sumTotal(countsByRNA.get("total"));
		
		for(String rna: countsByRNA.keySet()){
			// "total" is the background itself: with nothing left over, p would be n/0.
			if(rna.equals("total")){continue;}
			Map<SingleInterval, Double> enrichment=new TreeMap<SingleInterval, Double>();
			Map<SingleInterval, Double> map=countsByRNA.get(rna);
			
			double numRegions=Statistics.sum(countsByRNA.get(rna).values());
			
			// The background for an RNA is total minus its own counts, so p is its share relative
			// to everything else. Example: 200 RNA counts against 1200 total gives p = 200/1000 =
			// 0.2.
			double p=numRegions/(totalNumRegions-numRegions);
			
			for(SingleInterval region: map.keySet()){
				double observed=map.get(region);
				double mean=(countsByRNA.get("total").get(region)-observed)*p;
				
				// The expectation is the 95th percentile of a Poisson with the bin's leftover
				// background times p, so only counts above a high chance level score above 1.
				// Example: total 30, observed 5, p 0.2 gives mean 5, percentile 9, score 5/9 ≈
				// 0.56.
				double expected=percentile(mean, 0.95);
				enrichment.put(region, observed/expected);
			}
			rtrn.put(rna, enrichment);
			
		}
		
		return rtrn;
	}
	
	
	private double sumTotal(Map<SingleInterval, Double> map) {
		return Statistics.sum(map.values());
	}


	private void write(String save, Map<String, Map<SingleInterval, Double>> countsByRNA) throws IOException {
		// File.mkdir creates only the last directory level, so saveDir must already exist.
		new File(save).mkdir();
		
		
		for(String rna: countsByRNA.keySet()){
			Map<SingleInterval, Double> map=countsByRNA.get(rna);
			// One bedgraph per key, named after the RNA; the counts pass includes a "total" file,
			// while normalized output has none.
			BEDFileIO.writeBEDGraph(map, save+"/"+rna+".bedgraph");
		}
		
		
	}


	private Map<String, Map<SingleInterval, Double>> computeCountsPerRNA( BarcodingDataStreaming data, int min, int max) {
		Map<String, Map<SingleInterval, Double>> rtrn=new TreeMap<String, Map<SingleInterval, Double>>();
		// normalize reads "total" even when no cluster is in the size range.
		rtrn.put("total", new TreeMap<SingleInterval, Double>());
		
		int counter=0;
		
		while(data.hasNext()){
			
			Cluster c=data.next();
			
			// Size bounds are inclusive and come from the fields set by the constructor rather
			// than the min and max parameters.
			if(c.getClusterSize()>=minCluster && c.getClusterSize()<=maxCluster){
				Cluster binned=c.bin(binResolution);
				
				Collection<SingleInterval> regions=binned.getAllDNAIntervals();
				Collection<String> rnaNames=c.getRNANames();
				
				// Adding "total" makes each kept cluster also count toward the background used by
				// normalize.
				rnaNames.add("total");
				
				update(rtrn, rnaNames, regions, c);

			}
			// The counter covers every cluster read, kept or not, and reports progress every
			// 100000.
			if(counter%100000==0){System.err.println(counter);}
			counter++;
			
		}
		
		data.close();
		
		return rtrn;
	}
	
	
	
	/**
	 * Every region of the cluster adds 1 under each RNA name; a cluster with bins b1 and b2 and
	 * RNAs {A, total} raises A:b1, A:b2, total:b1 and total:b2 by one each.
	 */
	private void update(Map<String, Map<SingleInterval, Double>> rtrn, Collection<String> rnaNames, Collection<SingleInterval> regions, Cluster cluster) {
		
		for(String rna: rnaNames){
			if(!rtrn.containsKey(rna)){
				rtrn.put(rna, new TreeMap<SingleInterval, Double>());
			}
			Map<SingleInterval, Double> map=rtrn.get(rna);
			
			for(SingleInterval region: regions){
				
				double count=0;
				if(map.containsKey(region)){count=map.get(region);}
				
				count++;
				map.put(region, count);
			}
			
		}
		
	}


	/**
	 * Counts RNA regions whose name set contains rnaName, so one cluster can contribute several.
	 */
	private int rnaCount(Cluster c, String rnaName) {
		Collection<RNAInterval> rnas=c.getAllRNARegions();
		int rtrn=0;
		for(RNAInterval rna: rnas){
			if(rna.getAllRNANames().contains(rnaName)){
				rtrn++;
			}
		}
		return rtrn;
	}
	

	private MatrixWithHeaders normalize(MatrixWithHeaders mwh) {
		MatrixWithHeaders rtrn=new MatrixWithHeaders(mwh.getRowNames(), mwh.getColumnNames());
		
		double totalNumRegions=mwh.get("num regions", "total");
		
		
		for(String column: mwh.getColumnNames()){
			System.err.println(column);
			double numRegions=mwh.get("num regions", column);
			
			// Unlike the map-based normalize, this version divides by the full total column, which
			// still includes the RNA itself.
			double p=numRegions/totalNumRegions;
			
			for(String row: mwh.getRowNames()){
				
				double observed=mwh.get(row, column);
				double mean=mwh.get(row, "total")*p;
				
				double expected=percentile(mean, 0.95);
				rtrn.set(row, column, observed/expected);
				
			}
			
			
		}
		
		return rtrn;
	}


	/**
	 * The floor of 1 keeps every expectation at least 1, including a zero or negative mean, so
	 * ratios never divide by zero.
	 */
	private static double percentile(double mean, double percentile) {
		double rtrn=1;
		if(mean>0){
			PoissonDistribution dist=new PoissonDistribution(mean);
			rtrn=Math.max(rtrn, dist.inverseCumulativeProbability(percentile));

		}
		return rtrn;
	}

	
	private MatrixWithHeaders filter(MatrixWithHeaders mwh, int minCount){
		Collection<String> rnas=new ArrayList<String>();
		
		for(String rna: mwh.getColumnNames()){
			double count=mwh.get("num clusters", rna);
			// The comparison is strict, so a column with exactly minCount clusters is dropped.
			if(count>minCount){
				rnas.add(rna);
			}
		}
		
		return mwh.submatrixByColumnNames(rnas);
	}
	
	/**
	 * Reads data three times: once for RNA names, once for every genomic bin, then once to count.
	 * Rows "num regions" and "num clusters" hold per-column totals, and bins are rows keyed by
	 * their UCSC strings.
	 */
	private MatrixWithHeaders computeCoverageMatrix(BarcodingDataStreaming data, int minCluster, int maxCluster) {
		
		List<String> genomeBins=new ArrayList<String>();
		List<String> rnas=new ArrayList<String>();
		
		rnas.add("total");
		rnas.add("all RNA");
		rnas.addAll(getRNAList(data));
		
		genomeBins.add("num regions");
		genomeBins.add("num clusters");
		genomeBins.addAll(getAllGenomic(data));
		
		MatrixWithHeaders rtrn=new MatrixWithHeaders(genomeBins, rnas);
		
		int counter=0;
		
		while(data.hasNext()){
			
			Cluster c=data.next();
			
			if(c.getClusterSize()>=minCluster && c.getClusterSize()<=maxCluster){
				Cluster binned=c.bin(binResolution);
				
				Collection<SingleInterval> regions=binned.getAllDNAIntervals();
				Collection<String> rnaNames=c.getRNANames();
				
				update(rtrn, "total", regions);
				// Clusters without RNA count only toward "total"; those with any RNA also count
				// toward "all RNA" and each named RNA.
				if(rnaNames.size()>0){
					update(rtrn, "all RNA", regions);

					
					for(String rna: rnaNames){
						update(rtrn, rna, regions);
					}
				}

			}
			if(counter%100000==0){System.err.println(counter);}
			counter++;
			
		}
		
		data.close();
		
		return rtrn;
	}

	

	
	private Collection<String> getAllGenomic(BarcodingDataStreaming data) {
		Collection<String> rtrn=new TreeSet<String>();
		
		while(data.hasNext()){
			
			Cluster c=data.next();
			
			Cluster binned=c.bin(binResolution);
			
			for(SingleInterval r: binned.getAllDNAIntervals()){
				rtrn.add(r.toUCSC());
			}
			
		}
		
		data.close();
		
		return rtrn;
	}


	private void update(MatrixWithHeaders rtrn, String column, Collection<SingleInterval> regions) {
		
		for(SingleInterval row: regions){
			double score=rtrn.get(row.toUCSC(), column);
			score++;
			rtrn.set(row.toUCSC(), column, score);
		}
		
		// Besides the per-bin increments, the column's cluster count grows by one and its region
		// count by the number of bins, so a three-bin cluster adds 1 and 3.
		rtrn.incrementCount("num clusters", column, 1);
		rtrn.incrementCount("num regions", column, regions.size());
	}

	private List<String> getRNAList(BarcodingDataStreaming data) {
		Collection<String> temp=new TreeSet<String>();
		
		while(data.hasNext()){
			
			Cluster c=data.next();
			temp.addAll(c.getRNANames());
			
		}
		
		data.close();
		
		List<String> rtrn=new ArrayList<String>();
		rtrn.addAll(temp);
		
		return rtrn;
	}
	

	/**
	 * When rna is true only clusters reported by hasRNA count; when false every in-size cluster
	 * counts. Each bin holds how many such clusters touch it.
	 */
	private Map<SingleInterval, Integer> computeCoverage(BarcodingDataStreaming data, int resolution, int min, int max, boolean rna) {
		Map<SingleInterval, Integer> rtrn=new TreeMap<SingleInterval, Integer>();
		
		while(data.hasNext()){
			Cluster c=data.next();
			
			if(c.getClusterSize()>=min && c.getClusterSize()<=max && (!rna || (rna && c.hasRNA()))){
				Cluster binned=c.bin(resolution);
				
				for(SingleInterval bin: binned.getAllDNAIntervals()){
					int count=0;
					if(rtrn.containsKey(bin)){
						count=rtrn.get(bin);
					}
					count++;
					rtrn.put(bin, count);				
				}
				
			}
			
		}
		data.close();
		
		return rtrn;
	}

	
	private double[] maxRandom(Map<SingleInterval, Double>[] randomScores) {
		double[] rtrn=new double[randomScores.length];
		
		
		for(int i=0; i<randomScores.length; i++){
			rtrn[i]=Statistics.max(randomScores[i].values());
		}
		
		
		return rtrn;
	}


	/**
	 * A region absent from a round scores 0 there, via get.
	 */
	private double[] getScores(Map<SingleInterval, Double>[] randomScores, SingleInterval region) {
		double[] rtrn=new double[randomScores.length];
		
		for(int i=0; i<randomScores.length; i++){
			rtrn[i]=get(randomScores[i], region);
		}
		
		return rtrn;
	}


	private double get(Map<SingleInterval, Double> map, SingleInterval region) {
		if(map.containsKey(region)){
			return map.get(region);
		}
		return 0;
	}


	private Map<SingleInterval, Double>[] getRandom(BarcodingDataStreaming data, double rnaFreq) {
		Map<SingleInterval, Double>[] rtrn=new TreeMap[numPerm];
		
		for(int i=0; i<numPerm; i++){
			rtrn[i]=random(data, rnaFreq);
			System.err.println(i + " "+rtrn[i].size());
		}
		
		return rtrn;
	}


	private Map<SingleInterval, Double> random(BarcodingDataStreaming data, double rnaFreq) {
		Map<SingleInterval, Double> rtrn=new TreeMap<SingleInterval, Double>();
		
		while(data.hasNext()){
			Cluster c=data.next();
			
			if(c.getClusterSize()>=minCluster && c.getClusterSize()<=maxCluster ){
				Cluster binned=c.bin(binResolution);
				
				// The Poisson mean is the cluster's RNA count times rnaFreq, and any draw of one
				// or more marks all its bins once. Example: 4 RNAs at frequency 0.05 give mean
				// 0.2, so about 1 − e^−0.2 ≈ 18% of such clusters are picked.
				double p=c.getRNAClusterSize()*rnaFreq;
				
				if(p>0){
					PoissonDistribution poiss=new PoissonDistribution(p);
					int count=poiss.sample();

					if(count>=1){
						addDNA(rtrn, binned);
					}

				}

			}
			
		}
		data.close();
		
		return rtrn;
	}


	private void addDNA(Map<SingleInterval, Double> rtrn, Cluster binned) {
		for(SingleInterval region: binned.getAllDNAIntervals()){
			double score=0;
			if(rtrn.containsKey(region)){score=rtrn.get(region);}
			score++;
			rtrn.put(region, score);
		}
		
	}


	private double[] getRandom(double rnaFreq, double dnaFreq, List<Pair<Integer>> sizes) {
		double[] random=new double[numPerm];
		
		for(int i=0; i<numPerm; i++){
			random[i]=random(rnaFreq, dnaFreq, sizes);
		}
		return random;
	}

	/**
	 * A cluster is a hit when at least one of its value1 DNA draws falls under dnaFreq and at
	 * least one of its value2 RNA draws under rnaFreq; with n draws the chance of a side hitting
	 * is 1 − (1 − f)^n.
	 */
	private double random(double rnaFreq, double dnaFreq, List<Pair<Integer>> sizes) {
		double hits=0;
		for(Pair<Integer> clusterSize: sizes){
			
			boolean dnaHit=false;
			boolean rnaHit=false;
			
			for(int i=0; i<clusterSize.getValue1(); i++){
				double rand=Math.random();
				if(rand<dnaFreq){dnaHit=true;}
			}
			
			for(int i=0; i<clusterSize.getValue2(); i++){
				double rand=Math.random();
				if(rand<rnaFreq){rnaHit=true;}
			}
			
			if(dnaHit && rnaHit){hits++;}
			
		}
		return hits;
	}


	private double getRNAFrequencies(BarcodingDataStreaming data, String rnaName) {
		double specificCount=0;
		double totalCount=0;
		
		while(data.hasNext()){
			Cluster c=data.next();
			
			for(RNAInterval rna: c.getAllRNARegions()){
				if(rna.getName().equals(rnaName)){specificCount++;}
				totalCount++;
			}
			
			
			
		}
		
		data.close();
		
		// Gives the fraction of all RNA regions bearing rnaName; a stream with no RNA regions
		// gives 0/0, which is NaN.
		return specificCount/totalCount;
	}


	/**
	 * Sums, per cluster, expected DNA hits times expected RNA hits. Example: dnaFreq 0.01 over 10
	 * bins and rnaFreq 0.1 over 5 RNAs add 0.1 × 0.5 = 0.05.
	 */
	private double getExpected(double rnaFreq, double dnaFreq, List<Pair<Integer>> sizes) {
		double rtrn=0;
		
		for(Pair<Integer> clusterSize: sizes){
			
			double dnaExpected=dnaFreq*clusterSize.getValue1();
			double rnaExpected=rnaFreq*clusterSize.getValue2();
			
			
			double joint=dnaExpected*rnaExpected;
			rtrn=rtrn+joint;
			
		}
		return rtrn;
	}


	private Map<SingleInterval, Double> getGenomicFrequencies(BarcodingDataStreaming data, Set<SingleInterval> regions, int resolution) {
		Map<SingleInterval, Double> rtrn=new TreeMap<SingleInterval, Double>();
		
		double allGenomicCount=0;
		
		
		
		while(data.hasNext()){
			Cluster c=data.next();
			
			Cluster binned=c.bin(resolution);
			
			for(SingleInterval region: binned.getAllDNAIntervals()){
				double count=0;
				if(rtrn.containsKey(region)){count=rtrn.get(region);}
				count++;
				rtrn.put(region, count);
				allGenomicCount++;
			}
			
		}
		
		data.close();
		
		
		
		
		Map<SingleInterval, Double> normMap=new TreeMap<SingleInterval, Double>();
		for(SingleInterval region: rtrn.keySet()){
			double count=rtrn.get(region);
			// Each bin's count is divided by the count over all bins, so the returned fractions
			// sum to 1.
			double norm=count/allGenomicCount;
			normMap.put(region, norm);
		}
		
		return normMap;
	}


	private List<Pair<Integer>> getClusterSizes(BarcodingDataStreaming data, int resolution) {
		List<Pair<Integer>> rtrn=new ArrayList<Pair<Integer>>();
		
		while(data.hasNext()){
			Cluster c=data.next();
			Cluster binned=c.bin(resolution);
			int dnaSize=binned.getDNAClusterSize();
			int rnaSize=c.getRNAClusterSize();
			// value1 is the binned DNA size and value2 the RNA size, the order getExpected and
			// random(double, double, List) read.
			Pair<Integer> sizes=new Pair<Integer>(dnaSize, rnaSize);
			rtrn.add(sizes);
		}
		
		data.close();
		
		return rtrn;
	}


	public static void main(String[] args) throws IOException{

		
		// Five arguments are required, as listed in usage; fewer prints usage and does nothing
		// else.
		if (args.length>4) {

			BarcodingDataStreaming data=new BarcodingDataStreaming(new File(args[0]));
			String saveDir=args[1];
			new File(saveDir).mkdir();
			
			int resolution=Integer.parseInt(args[2]);
			int min=Integer.parseInt(args[3]);
			int max=Integer.parseInt(args[4]);
			
			new ComputeEnrichmentBasedOnAbundance(data, saveDir, resolution, min, max);
			
		}
		else{
			System.err.println(usage);
		}

	}

	static String usage= "args[0]=cluster file " + "\n"+ 
			" args[1]=save directory "+"\n"+
			" args[2]=resolution "+"\n"+
			" args[3]=min cluster size "+"\n"+
			" args[4]=maxCluster size";
			

			

}
