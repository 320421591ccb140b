/*
 * Robolectric tests that click FindBugsMainActivity's buttons by index, then check the list screen
 * it starts or the text of its results view. install registers fake push packages in the shadow
 * package manager, and shownList reads back the started list. The upload test runs MonitorServer
 * as a separate java process. The error test runs LogUploadThread directly.
 */
package com.baidu.push.detecttoolsfordeveloper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FindBugsMainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

	/** Installs a package with a push version and priority (0: none); returns its push_sync preferences. */
	private SharedPreferences.Editor install(String name, int version, int priority, int receivers) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		ApplicationInfo application = info.applicationInfo = new ApplicationInfo();
		application.targetSdkVersion = 23;
		application.dataDir = app.getDataDir() + "/" + name;
		application.metaData = new Bundle();
		// Both keys are always put, so passing 0 stores an explicit 0, which the tests treat as
		// undeclared.
		application.metaData.putInt(PushInfoUtils.VERSION_KEY, version);
		application.metaData.putInt(PushInfoUtils.PRIORITY_KEY, priority);
		packages.installPackage(info);
		// Each receiver gets its own name and the BIND_SYNC action. A package with 0 receivers,
		// such as com.example.none, is absent from the expected lists.
		for (int i = 0; i < receivers; i++) {
			ComponentName receiver = new ComponentName(name, "Receiver" + i);
			packages.addReceiverIfNotPresent(receiver);
			packages.addIntentFilterForReceiver(receiver, new IntentFilter("com.baidu.android.pushservice.action.BIND_SYNC"));
		}
		// Opens the preferences named <package>.push_sync in that package's context, so the caller
		// can write version and priority fallbacks and must commit them.
		return app.createPackageContext(name, Context.CONTEXT_IGNORE_SECURITY)
				.getSharedPreferences(name + ".push_sync", Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE).edit();
	}

	/**
	 * Starts a fresh activity on each call. Child 0 of the content frame is the activity's
	 * LinearLayout, whose children are the three buttons and then the results view.
	 */
	private static ViewGroup click(int button) {
		ViewGroup screen = (ViewGroup) ((ViewGroup) Robolectric.setupActivity(FindBugsMainActivity.class)
				.findViewById(android.R.id.content)).getChildAt(0);
		screen.getChildAt(button).performClick();
		return screen;
	}

	/**
	 * Works only after a click that started an activity: it builds UsingPushAppList from the
	 * intent taken by getNextStartedActivity. The first entry is the title, then the text of each
	 * laid-out row.
	 */
	private List<String> shownList() {
		UsingPushAppList list = Robolectric.buildActivity(UsingPushAppList.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		List<String> shown = new ArrayList<>(Arrays.asList(list.getTitle().toString()));
		for (int i = 0; i < list.getListView().getChildCount(); i++)
			shown.add(((TextView) list.getListView().getChildAt(i)).getText().toString());
		return shown;
	}

	@Test
	public void installedAppsButtonListsThePushPackages() throws Exception {
		install("com.example.two", 25, 7, 2);
		ComponentName service = new ComponentName("com.example.two", "PushService");
		// Only com.example.two gets an exported service with the PUSH_SERVICE action, and only its
		// row expects enable=true.
		packages.addServiceIfNotPresent(service).exported = true;
		packages.addIntentFilterForService(service, new IntentFilter("com.baidu.android.pushservice.action.PUSH_SERVICE"));
		install("com.example.one", 22, 1, 1);
		install("com.example.none", 25, 1, 0);

		click(1);
		assertEquals(Arrays.asList("\u96c6\u6210\u4e86PushSDK\u7684\u5e94\u7528",
				"com.example.one\n\t\tversion2=22   priority=1   enable=false",
				"com.example.two\n\t\tversion2=25   priority=7   enable=true"), shownList());
	}

	@Test
	public void runningServicesButtonListsTheRunningPushServices() throws Exception {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		// app0 has no BIND_SYNC receiver and app1 has one. Both get a running PushService, yet
		// only app1 is expected in the list.
		for (int receivers = 0; receivers < 2; receivers++) {
			install("com.example.app" + receivers, 25, 1, receivers);
			running.add(new ActivityManager.RunningServiceInfo());
			running.get(receivers).service = new ComponentName("com.example.app" + receivers,
					"com.baidu.android.pushservice.PushService");
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);

		click(2);
		assertEquals(Arrays.asList("\u6b63\u5728\u8fd0\u884c\u7684Push\u670d\u52a1", "com.example.app1, version = 25"),
				shownList());
	}

	@Test
	public void uploadButtonSendsEachLogFileToTheMonitorServer() throws Exception {
		File stored = Files.createTempDirectory("monitor").toFile();
		// Launches the server's source file with this JVM's java binary, relative to the project
		// folder, and passes the temp folder to store into.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/MonitorServer.java", stored.getPath()).start();
		try {
			server.getInputStream().read(); // its first line tells that it listens
			// The second log holds a zero byte, 0xff, and a CRLF followed by dashes, as in a
			// multipart delimiter, to check that the bytes arrive unchanged.
			byte[][] logs = {"first log".getBytes("UTF-8"), {0, (byte) 0xff, '\r', '\n', '-', '-'}};
			for (int i = 0; i < 2; i++)
				Files.write(new File(app.getExternalFilesDir("logs"), i + ".log").toPath(), logs[i]);

			TextView results = (TextView) click(0).getChildAt(3);
			// Waits up to 300 × 50 ms = 15 s for both results: two lines of 200, each with its
			// newline, make 8 characters. Each idle delivers the handler messages posted since the
			// last one.
			for (int i = 0; i < 300 && results.length() < 8; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("200\n200\n", results.getText().toString());
			for (int i = 0; i < 2; i++)
				assertArrayEquals(logs[i], Files.readAllBytes(new File(stored, "test/test/" + i + ".log").toPath()));
		}
		finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void uploadErrorPaths() throws Exception {
		List<Integer> results = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.what));
		File logs = app.getExternalFilesDir("logs");
		Files.write(new File(logs, "a.log").toPath(), new byte[1]);
		// A missing folder sends nothing; an upload with no server listening sends -1.
		new LogUploadThread(logs + "/none", handler).run();
		new LogUploadThread(logs.getPath(), handler).run();
		// run() is called on the test thread, and the posted results arrive only once the main
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(-1), results);
	}

	@Test
	public void undeclaredVersionFallsBackToThePushSyncPreferences() throws Exception {
		// A declared version and priority of 0 make the scan read these preferences, which commit
		// writes before the scan.
		install("com.example.both", 0, 0, 1).putInt("version2", 21).putInt("version", 9).putLong("priority2", 5).commit();
		install("com.example.old", 0, 0, 1).putInt("version", 20).putLong("priority2", 2).commit();
		install("com.example.zero", 0, 0, 1).putInt("version2", 0).putInt("version", 0).commit();

		// version2 wins over version, which shows as version1; enable shows from version 21 on; both keys at 0 leave it out.
		assertEquals(Arrays.asList("com.example.both\n\t\tversion2=21   priority=5   enable=false",
				"com.example.old\n\t\tversion1= 20"), PushAppScanner.getPushVersions(app));
	}
}
