/*
 * Single-choice handler that turns the picked row of the delete dialog into a negative month count
 * on the activity.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DeleteRangeChoiceListener implements DialogInterface.OnClickListener{
	final DeleteRecordsDialog owner;

	DeleteRangeChoiceListener(DeleteRecordsDialog deleteRecordsDialog) {
		owner = deleteRecordsDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Indexes 0 to 5 follow the label order in DeleteRecordsDialog: 1, 2, 3, 6, 12 and 24
		// months. Any other index leaves deleteMonths unchanged.
		if(which==0)owner.activity.deleteMonths=-1;
		else if(which==1)owner.activity.deleteMonths=-2;
		else if(which==2)owner.activity.deleteMonths=-3;
		else if(which==3)owner.activity.deleteMonths=-6;
		else if(which==4)owner.activity.deleteMonths=-12;
		else if(which==5)owner.activity.deleteMonths=-24;
	}
}
