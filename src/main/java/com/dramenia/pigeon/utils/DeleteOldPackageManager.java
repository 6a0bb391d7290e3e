/*
 * Checks whether a package with a given name is installed and reports the answer through a
 * listener. find stores the name and scans the installed packages synchronously on the caller's
 * thread.
 */
package com.dramenia.pigeon.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 如果找到要删除的包名
 */
public class DeleteOldPackageManager {
    private ArrayList<String> listForPackageName = new ArrayList<String>();
    private Context context;
    private String packageName;

    private FindOldPackageListener findOldPackageListener;
    public DeleteOldPackageManager(Context context, FindOldPackageListener findOldPackageListener) {
        this.context = context;
        this.findOldPackageListener = findOldPackageListener;
    }

    public void find(String packageName) {
        this.packageName = packageName;
        findAllPackage();

    }

    private void findAllPackage() {
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        // Each scan makes exactly one listener call: didFound on the first exact name match, which
        // ends the scan, otherwise didNotFound after the whole list has been checked.
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals(packageName)) {
               findOldPackageListener.didFound();
               return;
            }
        }

        findOldPackageListener.didNotFound();
    }

    public interface FindOldPackageListener {
        public void didFound();
        public void didNotFound();
    }
}
