/*
 * Serves the tracker's exception list under the id "exceptions", passing its own id and the
 * request path straight to ExceptionTracker.buildExceptionsInfo.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;

class ExceptionsProvider implements DiagnosticsInfoProvider {

    final ExceptionTracker tracker;

    ExceptionsProvider(ExceptionTracker tracker) {
        this.tracker = tracker;
    }

    public String getId() {
        return "exceptions";
    }

    public DiagnosticsInfo getDiagnosticsInfo(String[] path) {
        return tracker.buildExceptionsInfo(getId(), path);
    }

}
