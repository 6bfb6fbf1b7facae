/*
 * When the watched WAR changes, pushes the file's current timestamp into the archive and then asks
 * the archive to refresh.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class WarFileListener extends FileEventAdapter {

	final WarArchive archive;

	WarFileListener(WarArchive archive) {
		this.archive = archive;
	}

	public void onFileChange(File file) {
		WarArchive.setPushedTimestamp(archive, WarArchive.getWarFile(archive).lastModified());
		archive.onChange();
	}
}
