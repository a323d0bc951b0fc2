/*
 * Lists purchasable SKU details, showing each one's title, description and price, and tags each
 * row view with its SKU. A null item is shown as a row of dashes, and its tag is "-".
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.billing.util.SkuDetails;
import com.dalnevan.trackattack.R;

public class SkuDetailsAdapter extends ArrayAdapter<SkuDetails>{

    public SkuDetailsAdapter(Context context){
        super(context,0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_upgrade, parent, false);
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.txt_upgrade_name);
        TextView txtPrice = (TextView) convertView.findViewById(R.id.txt_upgrade_price);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txt_upgrade_buy_date);
        SkuDetails details = getItem(position);

        // A null item still gets a complete row, so the list never shows stale text from a
        // recycled view.
        if (details == null){
            txtName.setText("-");
            txtDate.setText("-");
            txtPrice.setText("-");

            convertView.setTag("-");
        }
        else{
            txtName.setText(details.getTitle());
            // The layout's date field is filled with the SKU description here.
            txtDate.setText(details.getDescription());
            txtPrice.setText(details.getPrice());

            // The row is tagged with the SKU string, so a click handler can tell which product was
            // picked. Rows for null items carry "-" instead.
            convertView.setTag(details.getSku());
        }
        return convertView;
    }
}
