/*
 * Computes simple summaries of arrays and collections of doubles, and two column-wise
 * normalizations of a MatrixWithHeaders. Each normalization builds a new matrix with the same
 * names and reads the input only by position.
 */
package elsalix.core.math;

import elsalix.core.datastructures.MatrixWithHeaders;

import java.util.Arrays;
import java.util.Collection;

public class Statistics {

	public static double mean(double[] vals) {
		double sum=0;
		for(int i=0; i<vals.length; i++){
			sum+=vals[i];
		}
		// An empty array gives 0/0, which is NaN.
		return sum/vals.length;
	}

	/**
	 * Sample standard deviation (divides by n-1) around the given mean.
	 */
	public static double stdev(double[] vals, double mean) {
		double sum=0;
		for(int i=0; i<vals.length; i++){
			sum+=(vals[i]-mean)*(vals[i]-mean);
		}
		// With a single value the divisor is zero, so the result is NaN.
		return Math.sqrt(sum/(vals.length-1));
	}

	public static double sum(Collection<Double> vals) {
		double rtrn=0;
		// A null element throws NullPointerException when unboxed; an empty collection sums to 0.
		for(double val: vals){
			rtrn+=val;
		}
		return rtrn;
	}

	public static double max(Collection<Double> vals) {
		// An empty collection returns negative infinity.
		double rtrn=Double.NEGATIVE_INFINITY;
		for(double val: vals){
			rtrn=Math.max(rtrn, val);
		}
		return rtrn;
	}

	/**
	 * Replaces each value by its rank within its column: 1 for the smallest, ties sharing their mean
	 * rank.
	 */
	public static MatrixWithHeaders rankNormalize(MatrixWithHeaders matrix) {
		MatrixWithHeaders rtrn=new MatrixWithHeaders(matrix.getRowNames(), matrix.getColumnNames());
		for(int col=0; col<matrix.getNumberColumns(); col++){
			double[] sorted=new double[matrix.getNumberRows()];
			for(int row=0; row<sorted.length; row++){
				sorted[row]=matrix.get(row, col);
			}
			Arrays.sort(sorted);
			for(int row=0; row<sorted.length; row++){
				double val=matrix.get(row, col);
				int first=0;
				// The scan stops because val itself is in sorted; first is its lowest sorted
				// position and last its highest, ranked as their average plus one. Column 3, 1, 3
				// sorts to 1, 3, 3, so each 3 spans positions 1 to 2 and gets (1+2)/2+1=2.5.
				while(sorted[first]<val){first++;}
				int last=first;
				while(last+1<sorted.length && sorted[last+1]==val){last++;}
				rtrn.set(row, col, (first+last)/2.0+1);
			}
		}
		return rtrn;
	}

	/**
	 * Divides each value by the sum of its column.
	 */
	public static MatrixWithHeaders scaleNormalize(MatrixWithHeaders matrix) {
		MatrixWithHeaders rtrn=new MatrixWithHeaders(matrix.getRowNames(), matrix.getColumnNames());
		for(int col=0; col<matrix.getNumberColumns(); col++){
			double sum=0;
			for(int row=0; row<matrix.getNumberRows(); row++){
				sum+=matrix.get(row, col);
			}
			for(int row=0; row<matrix.getNumberRows(); row++){
				// A column summing to zero yields infinity or NaN; column 3, 1, 3 sums to 7 and
				// becomes 3/7, 1/7, 3/7.
				rtrn.set(row, col, matrix.get(row, col)/sum);
			}
		}
		return rtrn;
	}
}
