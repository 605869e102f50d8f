// Stand-in for the NativeX reward data.
package com.nativex.monetization.communication;

public class RedeemRewardData {}
