/*
 * Adds a raw name string to an interval and splits it on ";" on demand; ordering and equality
 * still use only the inherited coordinates.
 */
package elsalix.core.rnasprite;

import elsalix.core.annotation.SingleInterval;

import java.util.Arrays;
import java.util.Collection;

/**
 * An RNA read's interval with its names, as written in the cluster file: separated by ";".
 */
public class RNAInterval extends SingleInterval {

	private String name;

	public RNAInterval(String chromosome, int start, int end, String name) {
		super(chromosome, start, end);
		this.name=name;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getAllRNANames() {
		// A name without ";" gives a one-element list.
		return Arrays.asList(name.split(";"));
	}
}
