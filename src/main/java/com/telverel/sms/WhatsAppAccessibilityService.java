package com.telverel.sms;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * While automation is active, presses the send button of a WhatsApp chat that an auto-reply opened,
 * once, then turns automation off.
 */
public class WhatsAppAccessibilityService extends AccessibilityService {

    private static WhatsAppAccessibilityService instance;
    private static volatile boolean automationActive = false;

    /**
     * The connected service, or null while the user has not enabled it.
     */
    public static WhatsAppAccessibilityService getInstance() {
        return instance;
    }

    public static void setAutomationActive(boolean active) {
        automationActive = active;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!automationActive || event.getPackageName() == null) return;
        String packageName = event.getPackageName().toString();
        if (!packageName.equals("com.whatsapp") && !packageName.equals("com.whatsapp.w4b")) return;

        AccessibilityNodeInfo button = findByViewId(getRootInActiveWindow(), packageName + ":id/send");
        if (button != null && button.isEnabled() && button.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            automationActive = false;
        }
    }

    private AccessibilityNodeInfo findByViewId(AccessibilityNodeInfo node, String viewId) {
        if (node == null || viewId.equals(node.getViewIdResourceName())) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findByViewId(node.getChild(i), viewId);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void onInterrupt() {
    }
}
