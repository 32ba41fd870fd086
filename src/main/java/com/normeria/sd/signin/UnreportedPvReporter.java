/*
 * Background thread that resends each row of "noreportpv" through SignInHelper.reportPageView and
 * deletes the rows the server accepted. It walks the cursor from the first row and gives each row
 * up to three attempts. A row that fails stays for a later run. The cursor and database are closed
 * in finally.
 */
package com.normeria.sd.signin;

import android.database.Cursor;

import com.normeria.sd.db.DbHelper;
import com.normeria.sd.device.Logger;

class UnreportedPvReporter extends Thread {
	final SignInHelper owner;

	UnreportedPvReporter(SignInHelper owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		DbHelper db = new DbHelper(owner.context);
		Cursor cursor = null;

		try {
			db.open();

			cursor = db.queryAll("noreportpv");
			cursor.moveToFirst();

			// An empty table returns at once; the cursor and the database are closed below.
			if (cursor.getCount() <= 0)
				return;

			/* 首先上报第一行 */
			if (reportCursorRow(cursor)) {
				// Rows are deleted by their statTime text, the same key saveUnreportedPv checks.
				db.delete("noreportpv", "statTime='" + cursor.getString(1) + "'");
			}

			/* 上报已成功后，将上传内容从数据库中清理 */
			while (cursor.moveToNext()) {
				if (reportCursorRow(cursor)) {
					db.delete("noreportpv", "statTime='" + cursor.getString(1) + "'");
				}
			}
		} catch (Exception e) {
			Logger.logError("SignInHelper", "An error occurred when openning database, because " + e.toString(), 0);
		} finally {
			if (cursor != null) cursor.close();
			db.close();
		}

		super.run();
	}

	private boolean reportCursorRow(Cursor cursor) {
		boolean isSuccessful = false;
		// Column 2 holds the count and column 1 the statTime text; a non-numeric statTime throws
		// and ends the run through the catch.
		int total = cursor.getInt(2);
		long statTime = Long.parseLong(cursor.getString(1));
		// Stops at the first accepted attempt; three failures leave the row in place.
		for (int pvTryCount = 0; !isSuccessful && pvTryCount < 3; pvTryCount++) {
			isSuccessful = SignInHelper.reportPageView(owner.context, statTime, total);
		}

		if (isSuccessful) {
			return true;
		}

		return false;
	}
}
