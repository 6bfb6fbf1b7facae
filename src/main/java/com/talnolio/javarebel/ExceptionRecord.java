/*
 * Captures, at construction, the creation time, the id of the request current on this thread (null
 * when there is none) and a call-tree node. It also holds an attribute map that is filled in
 * later.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;

class ExceptionRecord {

    private final long timestamp = System.currentTimeMillis();
    /**
     * Maps hex identity ids to objects. ExceptionTracker fills it while rendering a trace or an
     * object, so a ref shown there can be looked up again later.
     */
    private final Map attributes = new HashMap();
    private final CallNode frame;
    private final Object requestId;

    ExceptionRecord(CallNode frame) {
        RequestData currentRequest = RequestInfoManagerFactory.getInstance().getCurrentRequest();
        requestId = (currentRequest != null ? currentRequest.getId() : null);
        this.frame = frame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map getAttributes() {
        return attributes;
    }

    public CallNode getFrame() {
        return frame;
    }

    public Object getRequestId() {
        return requestId;
    }

}
