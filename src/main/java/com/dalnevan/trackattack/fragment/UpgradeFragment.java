/*
 * Shows the upgrade screen: a title and subtitle for the current build type, a list of items that
 * can still be bought and a list of what was already purchased, all rebuilt from BillingGateway on
 * every resume. Tapping an available item starts a purchase flow through BillingGateway. The
 * shared purchaseListener then records the purchase, tells the user and calls initView again, so
 * both lists reflect the new state. The fragment keeps no list state of its own, so each rebuild
 * starts by clearing the containers.
 */
package com.dalnevan.trackattack.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.adapters.PurchaseAdapter;
import com.dalnevan.trackattack.adapters.SkuDetailsAdapter;
import com.dalnevan.trackattack.data.upgrade.BillingGateway;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.List;
import java.util.Locale;

public class UpgradeFragment extends SherlockFragment {

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume, rather than once in onCreateView, lets the lists follow purchases
		// made while the screen was away.
		this.initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_upgrade, container, false);
		UIUtils.setCommonFontCascade(v);
		return v;
	}
	
	private void initView() {
		TextView txtUpgradeTitle = (TextView) this.getActivity().findViewById(R.id.txt_upgrade_page_title);
		TextView txtUpgradeSubTitle = (TextView) this.getActivity().findViewById(R.id.txt_upgrade_page_subtitle);
		// The title format string takes the build type's name as its single argument.
		txtUpgradeTitle.setText(String.format(Locale.US,TrackAttackApp.getInstance().getString(R.string.title_upgrade), 
				TrackAttackApp.getInstance().getAppBuildType().name));
		// The subtitle is picked by the build type's ordinal, so the entries of
		// app_version_descriptions must stay in the enum's declaration order.
		txtUpgradeSubTitle.setText(TrackAttackApp.getInstance().getResources().getStringArray(R.array.app_version_descriptions)[TrackAttackApp.getInstance().getAppBuildType().ordinal()]);
		ViewGroup contAvailableFeatures = (ViewGroup) this.getActivity().findViewById(R.id.cont_available_features);
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		List<SkuDetails> available = BillingGateway.getAvailableItems(TrackAttackApp.getInstance().getAppBuildType());
		// Clearing first keeps repeated resumes from stacking duplicate rows.
		contAvailableFeatures.removeAllViews();
		// The adapter is only a view factory and is never attached to a list. Each row is made
		// with getView and a null convertView, then added to the container by hand.
		SkuDetailsAdapter adapter = new SkuDetailsAdapter(this.getActivity());
		for (SkuDetails details: available) {
			adapter.add(details);
		}
		if(adapter.isEmpty()){
			TextView empty = (TextView) inflater.inflate(R.layout.item_textview, contAvailableFeatures, false);
			empty.setText(R.string.lbl_upgrade_nothing_to_buy);
			contAvailableFeatures.addView(empty);
		} else {
			for(int i=0; i<adapter.getCount(); i++) {
    			View item = adapter.getView(i, null, null);
    			item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked row's tag, as a string, is taken as the SKU to buy.
						UpgradeFragment.this.proceedItemPurchase(v.getTag().toString());					
					}
				});
    			contAvailableFeatures.addView(item);
    			// Inflating with a root and no attach flag adds the separator straight to the
    			// container, after every row including the last.
    			inflater.inflate(R.layout.item_separator, contAvailableFeatures);
    		}
		}
		
		ViewGroup contPurchaisedFeatures = (ViewGroup) this.getActivity().findViewById(R.id.cont_purchaised_features);
		contPurchaisedFeatures.removeAllViews();
		PurchaseAdapter purchaseAdapter = new PurchaseAdapter(this.getActivity(), BillingGateway.getUpgradePack());
		if(purchaseAdapter.isEmpty()){
			TextView empty = (TextView) inflater.inflate(R.layout.item_textview, contPurchaisedFeatures, false);
			empty.setText(R.string.lbl_upgrade_nothing_purchased);
			contPurchaisedFeatures.addView(empty);
		} else {
			for(int i=0; i<purchaseAdapter.getCount(); i++) {
				View item = purchaseAdapter.getView(i, null, null);
				contPurchaisedFeatures.addView(item);
				inflater.inflate(R.layout.item_separator, contPurchaisedFeatures);
			}
		}
	}
	
	private void proceedItemPurchase(String sku) {		
		// The SKU doubles as the extra payload string handed to the purchase flow.
		BillingGateway.launchPurchaseFlow(this.getActivity(), sku, RC_REQUEST, purchaseListener, sku);
	}

	/**
	 * Request code given to each purchase launch, so the purchase result can be matched to this
	 * flow.
	 */
	public static final int RC_REQUEST = 100201;

	private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (!result.isSuccess()) {
				Toast.makeText(
						TrackAttackApp.getInstance(),
						TrackAttackApp.getInstance().getString(R.string.err_upgrade),
						Toast.LENGTH_SHORT).show();
			} else {
				// The purchase is handed to BillingGateway before anything is shown, so the
				// rebuild at the end sees it.
				BillingGateway.processPurchase(info);
				// When the fragment is detached, getActivity is null, so the application context
				// is used instead.
				AlertDialog.Builder bld = new AlertDialog.Builder(UpgradeFragment.this.getActivity() == null ? TrackAttackApp.getInstance() : UpgradeFragment.this.getActivity());
				bld.setTitle(R.string.lbl_upgrade_successful);
				// The dialog names the bought item by the title of its SKU details in the cached
				// inventory.
				bld.setMessage(String.format(
						Locale.US,
						TrackAttackApp
								.getInstance()
								.getString(
										R.string.lbl_upgrade_successful_text),
						BillingGateway.getInventory().getSkuDetails(info.getSku())
								.getTitle()));
				bld.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				try{
					bld.create().show();
				} catch (Exception e) {
					// Showing the dialog can fail; fall back to a toast
					String str = String.format(
							Locale.US,
							TrackAttackApp
									.getInstance()
									.getString(
											R.string.lbl_upgrade_successful_text),
							BillingGateway.getInventory().getSkuDetails(info.getSku())
									.getTitle());					
					Toast.makeText(
							TrackAttackApp.getInstance(),
							str,
							Toast.LENGTH_SHORT).show();
				}
				// Rebuilds both lists so the bought item moves from the available list to the
				// purchased one.
				UpgradeFragment.this.initView();
			}
		}
	};
}
