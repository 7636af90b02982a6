package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's TaskStackBuilder (served only as an AAR), with just the
 * members the app calls; each hands on to the platform's android.app.TaskStackBuilder.
 */
public class TaskStackBuilder {
	private final android.app.TaskStackBuilder builder;

	private TaskStackBuilder(Context context) {
		builder = android.app.TaskStackBuilder.create(context);
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(context);
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		builder.addNextIntent(nextIntent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags) {
		return builder.getPendingIntent(requestCode, flags);
	}
}
