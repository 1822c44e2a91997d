/*
 * Stores a double matrix addressed by position or by row and column name, loads and saves it as
 * tab-separated text, and builds new matrices by median normalization, NaN replacement and column
 * selection. Name lookups go through two maps filled once in the constructor from the name lists.
 * The derived methods each build a fresh zero-filled matrix and leave this one unchanged. The file
 * constructor reads all lines first, takes column names from the header and row names from the
 * first field of each later line, and only then parses the numbers.
 */
package elsalix.core.datastructures;

import elsalix.core.annotation.io.BEDFileIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A matrix of doubles with named rows and columns, kept in the order given. As a file it is
 * tab-separated: a header line (a label, then the column names), then one line per row (the row
 * name, then one number per column).
 */
public class MatrixWithHeaders {

	private List<String> rowNames;
	private List<String> columnNames;
	/**
	 * If a name appears twice, the later position overwrites the earlier one here, so name-based
	 * access reaches only the last row or column with that name.
	 */
	private Map<String, Integer> rowIndex=new HashMap<String, Integer>();
	private Map<String, Integer> columnIndex=new HashMap<String, Integer>();
	private double[][] values;

	public MatrixWithHeaders(List<String> rows, List<String> columns) {
		this.rowNames=new ArrayList<String>(rows);
		this.columnNames=new ArrayList<String>(columns);
		for(int i=0; i<rowNames.size(); i++){rowIndex.put(rowNames.get(i), i);}
		for(int i=0; i<columnNames.size(); i++){columnIndex.put(columnNames.get(i), i);}
		this.values=new double[rowNames.size()][columnNames.size()];
	}

	public MatrixWithHeaders(File file) throws IOException {
		// A constructor must call this(...) first, so the lines are loaded here and the column and
		// row names come from static helpers before any value is parsed.
		this(BEDFileIO.loadLines(file.getPath()));
	}

	private MatrixWithHeaders(List<String> lines) {
		this(rowsOf(lines), columnsOf(lines));
		for(int row=0; row<getNumberRows(); row++){
			String[] tokens=lines.get(row+1).split("\t");
			for(int col=0; col<getNumberColumns(); col++){
				values[row][col]=Double.parseDouble(tokens[col+1]);
			}
		}
	}

	private static List<String> columnsOf(List<String> lines) {
		String[] header=lines.get(0).split("\t");
		// The first header field is a label and is dropped, e.g. "protein\tE\tC1" gives columns E
		// and C1; the main constructor copies this sublist into its own list.
		return Arrays.asList(header).subList(1, header.length);
	}

	private static List<String> rowsOf(List<String> lines) {
		List<String> rtrn=new ArrayList<String>();
		for(String line: lines.subList(1, lines.size())){
			// The row name is the text before the first tab.
			rtrn.add(line.split("\t")[0]);
		}
		return rtrn;
	}

	public List<String> getRowNames() {
		// The stored list itself is returned; the name maps were filled at construction and do not
		// follow later changes to it.
		return rowNames;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public String getRowName(int row) {
		return rowNames.get(row);
	}

	public int getNumberRows() {
		return rowNames.size();
	}

	public int getNumberColumns() {
		return columnNames.size();
	}

	public double get(int row, int column) {
		return values[row][column];
	}

	public void set(int row, int column, double value) {
		values[row][column]=value;
	}

	public double get(String row, String column) {
		// An unknown name throws IllegalArgumentException from index instead of failing on a null
		// index.
		return values[index(rowIndex, row)][index(columnIndex, column)];
	}

	public void set(String row, String column, double value) {
		values[index(rowIndex, row)][index(columnIndex, column)]=value;
	}

	/**
	 * Reads, then writes, through the name-based get and set, so an unknown name fails before
	 * anything changes.
	 */
	public void incrementCount(String row, String column, double amount) {
		set(row, column, get(row, column)+amount);
	}

	public double[] getRow(String row) {
		// A copy is returned, so changing the array leaves the matrix as it was.
		return values[index(rowIndex, row)].clone();
	}

	private static int index(Map<String, Integer> names, String name) {
		Integer rtrn=names.get(name);
		if(rtrn==null){throw new IllegalArgumentException("No row or column named "+name);}
		return rtrn;
	}

	public void write(String save) throws IOException {
		FileWriter writer=new FileWriter(save);
		// The header label is always "name", whatever label a loaded file had, e.g. "protein".
		writer.write("name");
		for(String column: columnNames){writer.write("\t"+column);}
		writer.write("\n");
		for(int row=0; row<getNumberRows(); row++){
			writer.write(rowNames.get(row));
			for(int col=0; col<getNumberColumns(); col++){writer.write("\t"+values[row][col]);}
			writer.write("\n");
		}
		writer.close();
	}

	/**
	 * A new matrix in which each column is divided by that column's median.
	 */
	public MatrixWithHeaders medianNormalize() {
		// Each column is sorted as a copy so the original row order stays intact for the division
		// below.
		MatrixWithHeaders rtrn=new MatrixWithHeaders(rowNames, columnNames);
		for(int col=0; col<getNumberColumns(); col++){
			double[] sorted=new double[getNumberRows()];
			for(int row=0; row<sorted.length; row++){sorted[row]=values[row][col];}
			Arrays.sort(sorted);
			int mid=sorted.length/2;
			// Odd counts take the middle value, even counts average the two middle ones: 1, 2, 6,
			// 8 gives (2+6)/2=4. With no rows the even branch reads index -1 and throws.
			double median=sorted.length%2==1 ? sorted[mid] : (sorted[mid-1]+sorted[mid])/2;
			// A zero median gives infinity for non-zero values and NaN for zeros, by double
			// division.
			for(int row=0; row<sorted.length; row++){rtrn.values[row][col]=values[row][col]/median;}
		}
		return rtrn;
	}

	public MatrixWithHeaders replaceNaN(double replacement) {
		MatrixWithHeaders rtrn=new MatrixWithHeaders(rowNames, columnNames);
		for(int row=0; row<getNumberRows(); row++){
			for(int col=0; col<getNumberColumns(); col++){
				// Only NaN is replaced; infinities pass through unchanged.
				rtrn.values[row][col]=Double.isNaN(values[row][col]) ? replacement : values[row][col];
			}
		}
		return rtrn;
	}

	/**
	 * All rows and only the named columns, in this matrix's column order.
	 */
	public MatrixWithHeaders submatrixByColumnNames(Collection<String> columns) {
		List<String> kept=new ArrayList<String>();
		for(String column: columnNames){
			// Requested names that are not columns here are ignored, duplicates in the argument
			// add nothing, and the order follows this matrix, not the collection.
			if(columns.contains(column)){kept.add(column);}
		}
		MatrixWithHeaders rtrn=new MatrixWithHeaders(rowNames, kept);
		for(String row: rowNames){
			for(String column: kept){rtrn.set(row, column, get(row, column));}
		}
		return rtrn;
	}
}
