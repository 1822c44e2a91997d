/*
 * Groups a cluster's DNA and RNA intervals, keeping the collections it is given rather than
 * copies. bin builds a new cluster whose DNA is reduced to fixed-width bins while sharing the same
 * RNA collection.
 */
package elsalix.core.rnasprite;

import elsalix.core.annotation.SingleInterval;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * One cluster's DNA and RNA reads.
 */
public class Cluster {

	private Collection<SingleInterval> dna;
	private Collection<RNAInterval> rna;

	public Cluster(Collection<SingleInterval> dna, Collection<RNAInterval> rna) {
		this.dna=dna;
		this.rna=rna;
	}

	public int getClusterSize() {
		// Sizes count reads, so repeated reads each count.
		return getDNAClusterSize()+getRNAClusterSize();
	}

	public int getDNAClusterSize() {
		return dna.size();
	}

	public int getRNAClusterSize() {
		return rna.size();
	}

	public boolean hasRNA() {
		return !rna.isEmpty();
	}

	public Collection<SingleInterval> getAllDNAIntervals() {
		return dna;
	}

	public Collection<RNAInterval> getAllRNARegions() {
		return rna;
	}

	/**
	 * A new set of every RNA name in the cluster, which the caller may change.
	 */
	public Set<String> getRNANames() {
		// The TreeSet keeps each name once and sorted, so "Xist;Tsix" gives Tsix, Xist.
		Set<String> rtrn=new TreeSet<String>();
		for(RNAInterval read: rna){
			rtrn.addAll(read.getAllRNANames());
		}
		return rtrn;
	}

	/**
	 * A cluster whose DNA intervals are the resolution-wide bins that its DNA reads start in, each
	 * bin once, so that the cluster counts once per bin. The RNA reads stay as they are.
	 */
	public Cluster bin(int resolution) {
		Set<SingleInterval> bins=new TreeSet<SingleInterval>();
		for(SingleInterval read: dna){
			// Integer division rounds a non-negative start down to its bin: 150 and 170 at
			// resolution 100 both give 100-200, which the set keeps once; resolution 0 throws
			// ArithmeticException.
			int start=(read.getStart()/resolution)*resolution;
			bins.add(new SingleInterval(read.getChromosome(), start, start+resolution));
		}
		return new Cluster(bins, rna);
	}
}
