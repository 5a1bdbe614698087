/*
 * A material that its subclass displays as a system notification.
 */
package com.gardavio.android.armada.impl;

public abstract class NotificationMaterialImpl extends MaterialImpl {
    public abstract void showAsNotification();
}
