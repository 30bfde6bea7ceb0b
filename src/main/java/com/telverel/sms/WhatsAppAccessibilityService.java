package com.telverel.sms;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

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

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        List<AccessibilityNodeInfo> buttons = root.findAccessibilityNodeInfosByViewId(packageName + ":id/send");
        for (AccessibilityNodeInfo button : buttons) {
            if (button.isEnabled() && button.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                automationActive = false;
                return;
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
