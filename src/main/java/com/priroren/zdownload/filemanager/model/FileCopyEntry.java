package com.priroren.zdownload.filemanager.model;

public class FileCopyEntry {
	public boolean isDirectory;
	public String name;
	public String sourcePath;
	public String targetPath;
	
	FileCopyEntry(boolean isDirectory, String sourcePath) {
		this(isDirectory, sourcePath, null);
	}

	FileCopyEntry(boolean isDirectory, String sourcePath, String targetPath) {
		this.isDirectory = isDirectory;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
	}
}
