/*
 * Turns each non-empty line of a cluster file into a Cluster, sorting each read into DNA or RNA by
 * its prefix. hasNext reads ahead into nextLine and next consumes that line, so the two calls can
 * be mixed freely. close drops the reader and the buffered line, and a later hasNext reopens the
 * file from the top.
 */
package elsalix.core.rnasprite;

import elsalix.core.annotation.SingleInterval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Reads a SPRITE cluster file one cluster at a time. Each line is a barcode, then one
 * tab-separated field per read: "DPM[strand]_chrom:start-end" for DNA and
 * "RPM[strand]_names_chrom:start-end" for RNA, where a position may also be "chrom:start". After
 * close() the next hasNext() starts again from the first line.
 */
public class BarcodingDataStreaming {

	private File file;
	private BufferedReader reader;
	private String nextLine;

	public BarcodingDataStreaming(File file) throws IOException {
		this.file=file;
		this.reader=new BufferedReader(new FileReader(file));
	}

	public boolean hasNext() {
		try{
			// Reopening here when the reader is null is what lets the stream be read again after
			// close.
			if(reader==null){reader=new BufferedReader(new FileReader(file));}
			// Empty lines are skipped; at end of file false is returned and the reader stays open.
			while(nextLine==null || nextLine.isEmpty()){
				nextLine=reader.readLine();
				if(nextLine==null){return false;}
			}
			return true;
		}catch(IOException e){throw new UncheckedIOException(e);}
	}

	public Cluster next() {
		if(!hasNext()){throw new NoSuchElementException();}
		// hasNext guarantees a non-empty line here; clearing it afterwards makes the next call
		// read on.
		String[] tokens=nextLine.split("\t");
		nextLine=null;
		Collection<SingleInterval> dna=new ArrayList<SingleInterval>();
		Collection<RNAInterval> rna=new ArrayList<RNAInterval>();
		for(int i=1; i<tokens.length; i++){
			String read=tokens[i];
			// Token 0 is the barcode and is skipped; the position is the text after the last
			// underscore, the chromosome the text before its last colon, so
			// "RPM(+)_Xist;Tsix_chrX:1000-1100" gives chrX, 1000, 1100.
			String position=read.substring(read.lastIndexOf('_')+1);
			String chromosome=position.substring(0, position.lastIndexOf(':'));
			String[] range=position.substring(position.lastIndexOf(':')+1).split("-");
			int start=Integer.parseInt(range[0]);
			// A single coordinate such as "chr2:50" becomes the one-base interval 50-51.
			int end=range.length>1 ? Integer.parseInt(range[1]) : start+1;
			if(read.startsWith("RPM")){
				// The names lie between the first and last underscore, e.g. "Xist;Tsix"; any token
				// not starting with "RPM" is taken as DNA.
				String names=read.substring(read.indexOf('_')+1, read.lastIndexOf('_'));
				rna.add(new RNAInterval(chromosome, start, end, names));
			}
			else{
				dna.add(new SingleInterval(chromosome, start, end));
			}
		}
		return new Cluster(dna, rna);
	}

	public void close() {
		try{
			if(reader!=null){reader.close();}
			reader=null;
			nextLine=null;
		}catch(IOException e){throw new UncheckedIOException(e);}
	}
}
