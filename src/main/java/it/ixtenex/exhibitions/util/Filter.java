/*
 * A start-date query filter that appends itself as a SQL condition to an existing selection. A
 * start date of -1, as in the shared EMPTY instance, adds nothing. equals and hashCode use only
 * the start date.
 */
package it.ixtenex.exhibitions.util;

import java.io.Serializable;

public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	// Static members
	public static final Filter EMPTY = new Filter(-1); //Empty filter - initialize to include everything in the datastore

	// SQL selections constants
	private static final String AND = " AND ";
	private static final String GREATER = " > ";
	
	// Filter members
	private long startDate;
	
	
	// Constructors
	public Filter(long startDate) {
		this.startDate = startDate;
	}

	
	// Getters & setters
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long start_date) {
		this.startDate = start_date;
	}
	
	public StringBuilder addToSelection(StringBuilder selection) {
		
		if(selection == null) {
			selection = new StringBuilder(0);
		}
		//Apply start_date filter
		if(startDate != -1) {
			// Example: "city = 'MI'" with start date 1000 becomes "city = 'MI' AND start_date >
			// 1000". An empty selection gets no leading AND.
			if(selection.length() > 0) {
				selection.append(AND);
			}
			selection.append("start_date");
			selection.append(GREATER);
			selection.append(startDate);
		}

		return selection;
	}
	
	@Override
	public int hashCode() {
		return 31 + (int) (startDate ^ (startDate >>> 32));
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Filter other = (Filter) obj;
		if (startDate != other.startDate)
			return false;
		return true;
	}
	
}
