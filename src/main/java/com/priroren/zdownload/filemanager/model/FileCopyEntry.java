package com.priroren.zdownload.filemanager.model;

public class FileCopyEntry {
	public boolean isDirectory;
	public String name;
	public String path;
	public String targetPath;
	// Drive ids of a Google Drive target entry and of its folder, filled while uploading
	public String driveId;
	public String driveParentId;
	
	FileCopyEntry(boolean isDirectory, String sourcePath) {
		this(isDirectory, sourcePath, null);
	}

	FileCopyEntry(boolean isDirectory, String sourcePath, String targetPath) {
		this.isDirectory = isDirectory;
		this.path = sourcePath;
		this.targetPath = targetPath;
	}
}
