/*
 * Holds one string value with an update flag: setData stores the value and raises the flag, which
 * stays set until clearUpdateFlag resets it.
 */
package com.talrira.fssdk.account;

public class DataStorageItem {
    private boolean mIsUpdated;
    private String mData;

    public void clearUpdateFlag() {
        mIsUpdated = false;
    }

    public String getData() {
        return mData;
    }

    public boolean getIsUpdated() {
        return mIsUpdated;
    }

    public void setData(String newData) {
        mData = newData;
        mIsUpdated = true;
    }
}
