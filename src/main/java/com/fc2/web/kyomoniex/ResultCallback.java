/*
 * Receives the results of three statistics operations: label loads, record deletions and record
 * loads.
 */
package com.fc2.web.kyomoniex;

import java.util.LinkedList;

public interface ResultCallback{
	void onLabelsLoaded(String[] labels,LinkedList data);
	
	/**
	 * Receives the number of rows that were deleted.
	 */
	void onRecordsDeleted(int lines);
	
	void onRecordsLoaded(LinkedList data,int year,long id);
}
