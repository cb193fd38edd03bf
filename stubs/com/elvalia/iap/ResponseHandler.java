package com.elvalia.iap;

/*
 * Stand-in for the Android Market billing service's response handler: it hands each
 * answer of the billing stand-in to the registered observer.
 */
public class ResponseHandler
{
	private static PurchaseObserver observer = null;

	public static void register(PurchaseObserver purchaseObserver)
	{
		observer = purchaseObserver;
	}

	// an item's new state, as the Market would report it
	public static void purchaseResponse(Consts.PurchaseState purchaseState, String productId, String developerPayload)
	{
		if (observer != null)
		{
			observer.onPurchaseStateChange(purchaseState, productId, 1, System.currentTimeMillis(), developerPayload);
		}
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
	{
		if (observer != null)
		{
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
	{
		if (observer != null)
		{
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
