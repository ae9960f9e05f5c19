/*
 * Delete-button handler that asks the activity's service to remove records older than the
 * activity's deleteMonths, passing the activity as the second argument.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
	final DeleteRecordsDialog owner;

	DeleteConfirmListener(DeleteRecordsDialog deleteRecordsDialog) {
		owner = deleteRecordsDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.service.deleteOldRecords(
				owner.activity.deleteMonths, owner.activity);
	}
}
