/*
 * Builds the start screen in code: three buttons and a results view in one vertical layout. The
 * upload button reports each upload through a main-looper handler. The other two list push apps,
 * the last by starting UsingPushAppList with its list and title as extras.
 */
package com.baidu.push.detecttoolsfordeveloper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The start screen: its buttons start the three jobs; upload results show below them. */
public class FindBugsMainActivity extends Activity {

	static final String TAG = "FindBugsMainActivity";

	private static final String RUNNING_TITLE = "\u6b63\u5728\u8fd0\u884c\u7684Push\u670d\u52a1";

	private TextView uploadResults;

	/**
	 * Runs on the main looper, so results posted from the upload work are appended on the UI
	 * thread. what is an HTTP status such as 200, or -1 for a failed upload, which shows the fixed
	 * failure text instead.
	 */
	private final Handler uploadHandler = new Handler(Looper.getMainLooper(), msg -> {
		uploadResults.append((msg.what == -1 ? "\u4e0a\u4f20\u5931\u8d25" : String.valueOf(msg.what)) + "\n");
		return true;
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The order of these calls fixes the child indices the tests click: 0 upload, 1 installed
		// apps, 2 running services, 3 the results view.
		addButton(layout, "\u4e0a\u4f20\u65e5\u5fd7\u6587\u4ef6", v -> PushAppScanner.uploadLogs(
				getExternalFilesDir("logs").getPath(), uploadHandler));
		addButton(layout, "\u5df2\u5b89\u88c5\u7684Push\u5e94\u7528", v -> PushAppScanner.showPushAppList(this));
		addButton(layout, RUNNING_TITLE, v -> {
			Intent intent = new Intent(this, UsingPushAppList.class);
			intent.putStringArrayListExtra("allVersions", PushAppScanner.getRunningPushServices(this));
			intent.putExtra("listTitle", RUNNING_TITLE);
			startActivity(intent);
		});
		uploadResults = new TextView(this);
		layout.addView(uploadResults);
		setContentView(layout);
	}

	private void addButton(LinearLayout layout, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		layout.addView(button);
	}
}
