/*
 * Keeps the diagnostics providers registered at runtime in one list and finds them by id. When
 * several providers share an id, it prefers the one whose class came from the caller's class
 * loader. Instrumentation is fetched from the holder on each call rather than stored.
 */
package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.DiagnosticsInfoManager;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.InstrumentationHolder;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DiagnosticsProviderManager implements DiagnosticsInfoManager {
	
	private static final Logger LOG = LoggerFactory.getLogger("Toolbar");

	/**
	 * Providers stay in registration order and duplicates are allowed; ArrayList.remove drops only
	 * the first element equal to the argument.
	 */
	private final List providers = new ArrayList();
	
	public void addDiagnosticsInfoProvider(DiagnosticsInfoProvider provider) {
		providers.add(provider);
		LOG.info(new StringBuffer().append("Added provider ").append(provider.getId()).toString());
	}

	public void removeDiagnosticsInfoProvider(DiagnosticsInfoProvider provider) {
		providers.remove(provider);
	}

	/**
	 * Returns the live list, so a caller's changes alter the registry itself.
	 */
	public List getDiagnosticsInfoProviders() {
		return providers;
	}

	public DiagnosticsInfoProvider getProvider(String id, ClassLoader loader) {
		List ids = new ArrayList();
		DiagnosticsInfoProvider result = null;
		for (Iterator iterator = providers.iterator(); iterator.hasNext();) {
			DiagnosticsInfoProvider provider = (DiagnosticsInfoProvider) iterator.next();
			if (provider.getId().equals(id)) {
				result = provider;
				// A provider loaded by the given class loader wins; otherwise the last match is returned.
				if (result.getClass().getClassLoader() == loader)
					return result;
			}
			// Every provider visited adds its id here, whether or not it matched; the list is used
			// only in the log message below.
			ids.add(provider.getId());
		}
		// Logs only when no provider had the id at all. A match from another class loader is
		// returned without a log line.
		if (result == null)
			LOG.info(new StringBuffer().append("Unable to find provider ").append(id).append(". Available providers: ").append(ids).toString());
		return result;
	}
	
	public Instrumentation getInstrumentation() {
		return InstrumentationHolder.getInstrumentation();
	}
	
}
