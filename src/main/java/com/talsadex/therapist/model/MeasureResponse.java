/*
 * Holds a list of MeasureSeries in measureDetails; the getter and setter pass the list by
 * reference.
 */
package com.talsadex.therapist.model;

import java.util.ArrayList;

public class MeasureResponse
{
	private ArrayList<MeasureSeries> measureDetails;

	public ArrayList<MeasureSeries> getMeasureDetails()
	{
		return measureDetails;
	}

	public void setMeasureDetails(ArrayList<MeasureSeries> measureDetails)
	{
		this.measureDetails = measureDetails;
	}
}
