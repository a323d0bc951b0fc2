/*
 * Shows fixed pairs of strings as two-line rows in an alert-dialog style list. The constructor
 * adds the items in the order given, and TwoLineItem is a plain holder with public name and sub
 * fields.
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnevan.trackattack.R;

public class TwoLineItemAdapter extends ArrayAdapter<TwoLineItemAdapter.TwoLineItem> {

    /**
     * Both fields are public and can be changed, and the row shows whatever they hold when getView
     * runs.
     */
    public static class TwoLineItem{
        public TwoLineItem(String name, String sub){
            this.name = name;
            this.sub = sub;
        }

        public String name;
        public String sub;
    }

    public TwoLineItemAdapter(Context context, TwoLineItem ... items){
        super(context, 0);

        // Passing no items gives an empty adapter.
        for (TwoLineItem item : items){
            add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_alert_dialog, parent, false);
        }

        final TextView txtName = (TextView)convertView.findViewById(R.id.txt_name);
        final TextView txtSub = (TextView)convertView.findViewById(R.id.txt_sub);

        txtName.setText(getItem(position).name);
        txtSub.setText(getItem(position).sub);

        return convertView;
    }
}
