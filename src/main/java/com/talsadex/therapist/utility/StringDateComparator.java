/*
 * Orders MeasureDataPoint objects by the natural ascending order of their calendar dates, for use
 * when sorting.
 */
package com.talsadex.therapist.utility;

import com.talsadex.therapist.model.MeasureDataPoint;

import java.util.Comparator;

public class StringDateComparator implements Comparator <MeasureDataPoint>{

	@Override
	public int compare(MeasureDataPoint o1, MeasureDataPoint o2) {
		
		return o1.getCalendarDate().compareTo(o2.getCalendarDate());
	}
	
	

}
