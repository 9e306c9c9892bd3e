/*
 * Test application that runs the real startup in onCreate and then gives the package a signature.
 * emulateNeonDevice writes an apk zip with one x86 library entry. It points the package's
 * sourceDir and the app's apkPath at that apk and sets Build.CPU_ABI to x86. Tests call it before
 * starting activities that check the device's player support.
 */
package com.alnolia.phone.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app as it runs on the test device: its package is signed (Robolectric leaves the
 * signatures out), and a test may make the device an x86 phone whose APK carries x86 libraries,
 * which the app counts as NEON support.
 */
public class TestPhoneKankanApplication extends PhoneKankanApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Changes the mutable package info that the shadow package manager returns from then on.
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {new Signature("30820122")};
    }

    public void emulateNeonDevice() throws IOException {
        File apk = new File(getCacheDir(), "app.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("lib/x86/libplayer.so"));
        // The entry has no content; closing the stream finishes the zip so it can be read back.
        zip.close();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        apkPath = apk.getPath();
        // CPU_ABI is a static final field, so it is set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
    }
}
