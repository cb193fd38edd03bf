package com.elvalia.iap;

import android.content.Context;

/*
 * Stand-in for the Android Market billing service. No purchase is ever paid for here:
 * billing is reported as supported, a purchase request comes back to the registered
 * observer as not bought, and restoring finds no purchases. Only an outside call to
 * ResponseHandler.purchaseResponse can report an item as purchased.
 */
public class BillingService
{
	public class RequestPurchase
	{
		public String mProductId;

		RequestPurchase(String productId)
		{
			mProductId = productId;
		}
	}

	public class RestoreTransactions
	{
	}

	public void setContext(Context context)
	{
	}

	public void reset()
	{
	}

	public boolean checkBillingSupported()
	{
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		RequestPurchase request = new RequestPurchase(productId);
		ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, productId, developerPayload);
		return true;
	}

	public boolean restoreTransactions()
	{
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}
}
