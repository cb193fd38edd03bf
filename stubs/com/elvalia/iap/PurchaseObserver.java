package com.elvalia.iap;

import android.app.Activity;
import android.os.Handler;

/*
 * Stand-in for the Android Market billing service's observer: the game extends it
 * and ResponseHandler calls it back.
 */
public abstract class PurchaseObserver
{
	public PurchaseObserver(Activity activity, Handler handler)
	{
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
