/*
 * Runnable that builds and shows the delete-old-records dialog. The dialog has a single-choice
 * list of six ranges, a Delete button wired to DeleteConfirmListener and a Cancel button that only
 * closes it.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;

class DeleteRecordsDialog implements Runnable{
	final StaisticalAnalysisActivity activity;

	DeleteRecordsDialog(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_delete_earthquake_database);
		String[] values={
				activity.getString(R.string.delete_records_before_1_months),
				activity.getString(R.string.delete_records_before_2_months),
				activity.getString(R.string.delete_records_before_3_months),
				activity.getString(R.string.delete_records_before_6_months),
				activity.getString(R.string.delete_records_before_1_year),
				activity.getString(R.string.delete_records_before_2_years),
		};
		// The reset comes before showing, and no item starts checked (-1 below). Pressing Delete
		// without a choice therefore passes 0 months.
		activity.deleteMonths=0;
		builder.setSingleChoiceItems(values, -1,
				new DeleteRangeChoiceListener(this));
		builder.setPositiveButton(R.string.delete, new DeleteConfirmListener(this));
		builder.setNegativeButton(R.string.cancel,null);
		AlertDialog dialog=builder.create();
		dialog.show();
	}
}
