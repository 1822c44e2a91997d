/*
 * Holds a chromosome name with start and end coordinates and defines one ordering that serves both
 * sorting and equality, so two intervals are equal exactly when all three fields match.
 */
package elsalix.core.annotation;

/**
 * A genomic interval: chromosome, start and end. Sorts by chromosome, then start, then end.
 */
public class SingleInterval implements Comparable<SingleInterval> {

	private String chromosome;
	private int start;
	private int end;

	public SingleInterval(String chromosome, int start, int end) {
		this.chromosome=chromosome;
		this.start=start;
		this.end=end;
	}

	public String getChromosome() {
		return chromosome;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String toUCSC() {
		return chromosome+":"+start+"-"+end;
	}

	@Override
	public int compareTo(SingleInterval other) {
		int rtrn=chromosome.compareTo(other.chromosome);
		if(rtrn==0){rtrn=Integer.compare(start, other.start);}
		if(rtrn==0){rtrn=Integer.compare(end, other.end);}
		return rtrn;
	}

	@Override
	public boolean equals(Object o) {
		// Equality goes through compareTo, which reads only chromosome, start and end, so an
		// RNAInterval equals a plain SingleInterval with the same coordinates whatever its names.
		return o instanceof SingleInterval && compareTo((SingleInterval)o)==0;
	}

	@Override
	public int hashCode() {
		// Hashing the "chrom:start-end" text keeps hashCode consistent with equals, since equal
		// intervals always produce the same text.
		return toUCSC().hashCode();
	}
}
