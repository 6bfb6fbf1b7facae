/*
 * Wraps an archive refresh as a PrivilegedAction for AccessController.doPrivileged; run returns
 * null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class UnpackWarTask implements PrivilegedAction {

	final WarArchive archive;

	UnpackWarTask(WarArchive archive) {
		this.archive = archive;
	}

	public Object run() {
		WarArchive.runRefresh(archive);
		return null;
	}
}
