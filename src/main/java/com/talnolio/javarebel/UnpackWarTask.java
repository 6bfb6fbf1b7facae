package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class UnpackWarTask implements PrivilegedAction {

	final WarArchive archive;

	UnpackWarTask(WarArchive parameter) {
		archive = parameter;
	}

	/**
	 * Runs the refresh under doPrivileged; the result is always null.
	 */
	public Object run() {
		WarArchive.runRefresh(archive);
		return null;
	}
}
