package com.almevel.HKBS;

import android.content.Intent;
import android.os.Bundle;

import com.misatec.ElipsBaseActivity;
import com.misatec.ElipsDrawable;
import com.misatec.ElipsLayout;
import com.misatec.ElipsPort;
import com.misatec.ElipsScreenStackManager;
import com.misatec.IOPPaymentsService;
import com.misatec.IOPPaymentsServiceCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The launcher: it lays out the app's files, shows the main surface with the splash and starts
 * the engine once that has been drawn.
 */
public class Elips extends ElipsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElipsPort.appDir = getApplicationInfo().dataDir;
		ElipsPort.workingDir = ElipsPort.appDir + "/elips_fs";
		ElipsPort.packageName = getPackageName();
		ElipsPort.apkFile = getPackageResourcePath();
		if (!new File(ElipsPort.workingDir).exists())
			unpackFileSystem(ElipsPort.workingDir);

		setContentView(R.layout.main);
		ElipsLayout layout = (ElipsLayout) findViewById(R.id.elipsContentView);
		layout.isMainLayout = true;
		ElipsPort.setView(layout);
		layout.setElipsDrawable(new ElipsDrawable(layout, 0, ElipsPort.isScreen32()));
		ElipsPort.setOPPaymentsServiceCreator(new IOPPaymentsServiceCreator() {
			public IOPPaymentsService createPaymentsService() {
				return new OPPaymentsService();
			}
		});
		// Posted, so that the splash is drawn before the engine starts.
		layout.post(new Runnable() {
			public void run() {
				ElipsPort.createInstance();
				handleIntent(getIntent());
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (ElipsPort.getInstance() != null)
			handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		ElipsPort.getInstance().handleDelayedNotification(intent);
		ElipsPort.getInstance().handleDelayedPaymentStateChanged(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing() && ElipsPort.getInstance() != null) {
			ElipsPort.getInstance().unbindPaymentsService();
			ElipsScreenStackManager.removeScreenViewActivity(this);
			ElipsPort.destroyInstance();
		}
	}

	/** Unpacks raw/elips_fs, the app's file tree as a zip, into dir. */
	private void unpackFileSystem(String dir) {
		try {
			ZipInputStream zip = new ZipInputStream(getResources().openRawResource(R.raw.elips_fs));
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				for (int n; (n = zip.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				out.close();
			}
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
