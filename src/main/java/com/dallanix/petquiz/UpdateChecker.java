/*
 * Asks Google Play's in-app update library whether a newer version is out and, when one is and
 * an immediate update is allowed, starts the immediate update flow. Where the store cannot be
 * reached the request fails quietly and the start goes on.
 */
package com.dallanix.petquiz;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** 스토어 업데이트 확인 — 있으면 즉시 업데이트 화면을 띄운다. */
public final class UpdateChecker {
    private UpdateChecker() {}

    public static void check(Activity activity) {
        try {
            check(activity, AppUpdateManagerFactory.create(activity));
        } catch (RuntimeException ignored) {}
    }

    static void check(Activity activity, AppUpdateManager manager) {
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                manager.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
            }
        });
    }
}
