/*
 * Lists the upgrade purchases that an UpgradePack marks as owned, one row per purchase. The
 * constructor adds at most three purchases, always in the order free-to-laptimer, free-to-pro,
 * laptimer-to-pro, and skips any whose flag is false. Each row takes its title from the billing
 * inventory's SKU details and its date from the purchase time.
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.upgrade.BillingGateway;
import com.dalnevan.trackattack.data.upgrade.UpgradePack;

import java.util.Date;

public class PurchaseAdapter extends ArrayAdapter<Purchase>{

    public PurchaseAdapter(Context context, UpgradePack upgradePacks){
        super(context,0);
        if (upgradePacks.isFreeToLaptimer()){
            add(upgradePacks.getFreeToLaptimer());
        }
        if (upgradePacks.isFreeToPro()){
            add(upgradePacks.getFreeToPro());
        }
        if (upgradePacks.isLaptimerToPro()){
            add(upgradePacks.getLaptimerToPro());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_upgrade, parent, false);
        }

        // The shared item_upgrade layout has a price field, which is hidden here because the item
        // is already bought.
        View priceView = convertView.findViewById(R.id.txt_upgrade_price);
        priceView.setVisibility(View.GONE);
        TextView txtName = (TextView) convertView.findViewById(R.id.txt_upgrade_name);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txt_upgrade_buy_date);

        Purchase purchase = getItem(position);
        // The title comes from the inventory held by BillingGateway, looked up by the purchase's
        // SKU, not from the Purchase itself.
        SkuDetails details = BillingGateway.getInventory().getSkuDetails(purchase.getSku());

        txtName.setText(details.getTitle());
        // The purchase time is in epoch milliseconds and is formatted with the same pattern used
        // for race names.
        txtDate.setText(RM_Race.RACE_NAME_TIMEFORMAT.format(new Date(purchase.getPurchaseTime())));

        // The row is tagged with the SKU string, so code holding only the view can find out which
        // upgrade it shows.
        convertView.setTag(details.getSku());
        return convertView;
    }
}
