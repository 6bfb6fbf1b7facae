/*
 * Logs reload events through the "Core" AgentLog and forwards warnings, errors and explicit reload
 * notices to the IDE through IdeNotifier. info and infoEcho only log; warn and error also send a
 * RELOAD notification titled "Reload event" at WARN or ERROR level, and notifyReload echoes the
 * message and sends it with the caller's title, level and type.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

public class ReloadLog {
    
    private static final AgentLog LOG = AgentLog.getInstance("Core");

    public static void info(String s) {
        LOG.info(s);
    }
    
    public static void infoEcho(String s) {
        LOG.infoEcho(s);
    }
    
    public static void warn(String s) {
        LOG.warn(s);
        sendToIde("Reload event", s, IDENotificationLevel.WARN, IDENotificationType.RELOAD);
    }
    
    public static void error(String s) {
        LOG.errorEcho(s);
        sendToIde("Reload event", s, IDENotificationLevel.ERROR, IDENotificationType.RELOAD);
    } 
    
    public static void notifyReload(String title, String message, IDENotificationLevel level, IDENotificationType type) {
        LOG.infoEcho(message);
        sendToIde(title, message, level, type);
    }

    private static void sendToIde(String title, String message, IDENotificationLevel level, IDENotificationType type) {
        IdeNotifier.getInstance().send(title, message, level, type);
    }

}
