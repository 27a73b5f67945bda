package com.misatec;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * The engine's file system over the application package: the entries of the apk, opened as a
 * zip, under a name, beside the application's data directory.
 */
public class ApkFs {
	private final String name;
	private final String apkPath;
	private ZipFile zipFile;
	private String appDir;

	public ApkFs(String name, String apkPath) {
		this.name = name;
		this.apkPath = apkPath;
	}

	public void init() {
		try {
			zipFile = new ZipFile(apkPath);
		} catch (IOException e) {
			System.err.println(name + ": cannot open " + apkPath);
		}
	}

	public void setAppDir(String dir) {
		appDir = dir;
	}
}
