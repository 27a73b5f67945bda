package com.almevel.HKBS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misatec.OPPaymentsConstants;

/**
 * Hands the market's broadcasts to OPPaymentsService: a notification asks for the purchase
 * information, and response codes and purchase state changes go on as they are.
 */
public class OPPaymentsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent service = new Intent(context, OPPaymentsService.class);
		if (OPPaymentsConstants.ACTION_NOTIFY.equals(action)) {
			service.setAction(OPPaymentsConstants.ACTION_GET_PURCHASE_INFORMATION);
			service.putExtra(OPPaymentsConstants.EXTRA_NOTIFICATION_ID, intent.getStringExtra(OPPaymentsConstants.EXTRA_NOTIFICATION_ID));
		} else if (OPPaymentsConstants.ACTION_RESPONSE_CODE.equals(action) || OPPaymentsConstants.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			service.setAction(action);
			service.putExtras(intent);
		} else {
			return;
		}
		context.startService(service);
	}
}
