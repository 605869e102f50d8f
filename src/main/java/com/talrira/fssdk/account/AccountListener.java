/*
 * Callbacks through which account code reports login success, cancellation and errors, logout,
 * data slot reads and writes, friend request names and general account events.
 */
package com.talrira.fssdk.account;

public interface AccountListener {
    /**
     * The mode argument carries a notification constant; FacebookAccount always passes
     * NOTIFICATION_LOGGED_IN.
     */
    public void onLoginSuccess(AccountManager.AccountID id, int mode);
    public void onLoginCancelled(AccountManager.AccountID id);
    public void onLoginError(AccountManager.AccountID id, int errorCode);
    public void onLogout(AccountManager.AccountID id);
    public void onDataRead(AccountManager.DataSlotType type, int id, String name, String data);
    public void onDataWrite(boolean result);
    public void onReadFriendRequests(String[] names);
    void onEvent(AccountManager.AccountEvent evt);
}
