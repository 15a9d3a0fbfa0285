/*
 * Screen that lists applicable upgrades and reference documents and lets the user download and
 * install one. On each resume it registers with EventBus, binds its views and calls downloadIndex.
 * That fetches the three index files and, in the DownloadTask callback, parses them into
 * UpgradeItems and installs an UpgradeArrayAdapter. Row clicks go through selectSingleItem, which
 * keeps at most one item selected and points selectedUpgrade at it, and enableButtons derives the
 * upgrade button's state and label from that field. The upgrade button downloads the selection or,
 * once downloaded, installs it. While isUpgrading is set, bus events are forwarded to the selected
 * item.
 */
package com.ellelix.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.application.SupportServerPath;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.HelpItem;
import com.ellelix.help.DocumentFileItem;
import com.ellelix.industrial.R;
import com.ellelix.services.DownloadTask;
import com.ellelix.services.NetworkFileItem;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class UpgradeActivity extends Activity implements View.OnClickListener {
	ListView lvUpgrades;
	Button btnUpgrade, btnCancel, btnHelp;
	TextView tvHeader;
	UpgradeArrayAdapter upgradeArrayAdapter;
	Context myContext;
	private final Global gData = Global.getInstance();

	private static final String TAG = "UPGR";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_upgrade);

		// Handled by Global; the activity does not undo it in this class.
		gData.enableConditionalScreenOn();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
		super.onResume();
		// Must be set before downloadIndex, which passes myContext to DownloadTask and the
		// adapter.
		myContext = this;

		eventRegister();

		lvUpgrades				= (ListView) findViewById(R.id.lvUpgrades);
		btnUpgrade				= (Button) findViewById(R.id.btnUpgrade);
		btnCancel				= (Button) findViewById(R.id.btnCancel);
		btnHelp				    = (Button) findViewById(R.id.btnHelp);
		tvHeader					= (TextView) findViewById(R.id.tvHeader);

		btnUpgrade.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		// Stays disabled until a row is selected, since nothing is selected before the index
		// loads.
		btnUpgrade.setEnabled(false);

		// Runs on every resume, so returning to the screen re-fetches all three indexes and
		// replaces the adapter.
		downloadIndex();

		tvHeader.setText(R.string.info_updChecking);
	}

	@Override
	protected void onPause() {
		eventUnregister();
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnCancel) {
			// Unregisters early so no bus event reaches the item while finishing; the guard in
			// eventUnregister makes the later call from onPause a no-op.
			eventUnregister();
			finish();
		}
		else if (id == R.id.btnUpgrade) {
			if (selectedUpgrade != null) {
				// Only a downloaded application-type item is installed; documents and
				// not-yet-downloaded items take the download path instead.
				if (selectedUpgrade.isDownloaded && !selectedUpgrade.isDocument()) {
					// While set, onEventMainThread forwards service events to the item being
					// installed, until the install callback clears it.
					isUpgrading = true;
					btnUpgrade.setEnabled(false);

					selectedUpgrade.install(this, new Callable <Integer>() {
						@Override
						public Integer call() throws Exception {
							isUpgrading = false;
							return null;
						}
					});
					// Runs once the install has been handed on, so the item can be installed again.
					enableButtons();
				} else {
					// The callback marks the item that was downloaded, whatever is selected by then.
					final UpgradeItem upgrade = selectedUpgrade;
					ArrayList<DocumentFileItem> dlfList = new ArrayList<>();
					SupportServerPath authPath = SupportServerPath.documents;

					// A document entry downloads each of its reference documents from the
					// documents server path, using the document uuid as the local file name. Any
					// other entry downloads itself.
					if (selectedUpgrade.isDocument()) {
						for (ReferenceDocument rdoc : selectedUpgrade.getDocumentList())
							dlfList.add(new DocumentFileItem(NetworkFileItem.DLPATH_URL, authPath.getServerPath() + rdoc.webFilename, rdoc.uuid));
					}
					else {
						dlfList.add(selectedUpgrade);
					}
					new DownloadTask(myContext, dlfList, new Callable <String>() {
						@Override
						public String call() throws Exception {
							String result = null;
							// The last item with a non-null result supplies the message shown;
							// only when every item succeeded is the entry marked downloaded.
							for (DocumentFileItem dl : dlfList) if (dl.result != null) result = dl.result;
							if (result != null)
								PopupDialog.l(myContext, result, 1);
							else {
								upgrade.isDownloaded = true;
								upgrade.selected     = false;
							}
							// Selection is cleared either way, so the user must pick the entry
							// again to install it.
							selectedUpgrade = null;
							upgradeArrayAdapter.notifyDataSetChanged();
							enableButtons();
							return null;
						}
					}).execute();
					// Disabled while the download runs; its callback sets the buttons again.
					btnUpgrade.setEnabled(false);
				}
			}
		}
		else if (id == R.id.btnHelp) {
			new HelpItem(R.string.help_UpdateTitle, gData.rStringf(R.string.help_UpdateText, "Acme", "Acme")).show(this);
		}
	}

	private void enableButtons() {
		// With no selection the button is disabled and labelled Download; otherwise it reads
		// Install once the item is downloaded.
		if (selectedUpgrade == null) {
			btnUpgrade.setEnabled(false);
			btnUpgrade.setText(R.string.btn_Download);
		}
		else {
			btnUpgrade.setEnabled(true);
			btnUpgrade.setText(selectedUpgrade.isDownloaded ? R.string.btnUpgradeInstall : R.string.btn_Download);
		}
	}


	public void onEventMainThread(ServiceResponse event) {

		// Events reach the item only during an install started from this screen.
		if (isUpgrading && selectedUpgrade != null)
			selectedUpgrade.serviceEvent(event);

		switch (event.getType()) {
			case EVT_ApplicationError:
			case EVT_BluetoothReceiverError:
			case EVT_BluetoothAdapterFailed:
			case EVT_GenericError: {
				break;
			}
		}
	}
	//--------------------------------------------------------------------------------
	private boolean isUpgrading = false;
	private UpgradeItem  selectedUpgrade;

    private class UpgradeArrayAdapter extends ArrayAdapter<UpgradeItem> implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        ArrayList<UpgradeItem> upgradeItems;

        class DocViewCache {
			UpgradeItem upgradeItem;
			int			itemIndex;
			TextView 	tvApplys, title, comment;
			ImageView cbSelected;
		}

		public UpgradeArrayAdapter(Context context, ArrayList<UpgradeItem> iUpgradeItems) {
			super(context, R.layout.upgrade_listitem, iUpgradeItems);
			upgradeItems = iUpgradeItems;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			DocViewCache viewCache = null;
			UpgradeItem upgradeItem;

			try {
				upgradeItem = getItem(position);
				// Recycled rows carry their DocViewCache as tag, so views are looked up once per
				// inflated row.
				if (convertView != null)
					viewCache = (DocViewCache) convertView.getTag();
				else {
					viewCache = new DocViewCache();
					res = LayoutInflater.from(getContext()).inflate(
                            R.layout.upgrade_listitem, parent, false);
					viewCache.title  = (TextView) res.findViewById(R.id.tvTitle);
					viewCache.comment  = (TextView) res.findViewById(R.id.tvComment);
					viewCache.cbSelected = (ImageView) res.findViewById(R.id.cbSelected);
                    viewCache.tvApplys = (TextView) res.findViewById(R.id.tvApplys);

					res.setOnClickListener(this);

					res.setTag(viewCache);
					// The check-box image shares the row's cache so a handler on it finds the same
					// position and item.
					viewCache.cbSelected.setTag(viewCache);
				}

				if (upgradeItem != null) {
					viewCache.tvApplys.setText(String.format(gData.rString(R.string.info_UpdateVersion), upgradeItem.getVersion()));
					if (!upgradeItem.isDocument()) {
					    viewCache.title.setText(upgradeItem.title);
					    viewCache.comment.setText(upgradeItem.comment);
                    }
					else {
					    // Document entries show a plural count as title and one "<p> - title" line
					    // per document as comment.
					    viewCache.title.setText(gData.rqString(R.plurals.upgr_god, upgradeItem.documentCount()));
                        String htmlText = "";
                        for (ReferenceDocument rdoc : upgradeItem.getDocumentList())
                            htmlText += "<p> - "+ rdoc.title;
                        viewCache.comment.setText(new SpannableString(Global.fromHtml(htmlText)));
                    }

                    viewCache.cbSelected.setImageDrawable(upgradeItem.selected ? ApplicationMain.getDrawableCompat(myContext, R.drawable.ic_check_box_black_24dp)
								: ApplicationMain.getDrawableCompat(myContext, R.drawable.ic_check_box_outline_blank_black_24dp));
					// Called for each bound row so the button follows any selection change after a
					// list refresh.
					enableButtons();
					// Updated on every bind so clicks map to the row's current position and item.
					viewCache.itemIndex = position;
					viewCache.upgradeItem = upgradeItem;
				}
			} catch (Exception ex) {
				NiLog.x(TAG, ex);
			}
			return res;
		}

		void selectSingleItem(int position, boolean is_checked) {
			int index  = 0;
			// Rebuilt from scratch: with three rows, selecting position 1 clears rows 0 and 2 and
			// sets row 1.
			selectedUpgrade = null;

			for (UpgradeItem upg : upgradeItems) {
				// At most one item is selected at a time. A downloaded item is selected to install it.
				upg.selected = index == position && is_checked;

				// An item without a URL can show as selected but never becomes selectedUpgrade, so
				// the button stays disabled for it.
				if (upg.selected && upg.hasUrl())
					selectedUpgrade = upg;
				++index;
			}

			enableButtons();
			upgradeArrayAdapter.notifyDataSetChanged();
		}

		@Override
		public void onClick(View v) {
			DocViewCache     viewCache = (DocViewCache)v.getTag();
			if (viewCache != null) {
				// The toggled state is passed on, so clicking the selected row again deselects
				// every row and clears selectedUpgrade.
				viewCache.upgradeItem.selected = !viewCache.upgradeItem.selected;
				selectSingleItem(viewCache.itemIndex, viewCache.upgradeItem.selected);
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			DocViewCache     viewCache = (DocViewCache)buttonView.getTag();

			if (buttonView.getId() == R.id.cbSelected) {
				selectSingleItem(viewCache.itemIndex, isChecked);
			}
		}
	}

	//--------------------------------------------------------------------------------

	void downloadIndex() {
		final ArrayList<DocumentFileItem> dlfList = new ArrayList<DocumentFileItem>();

		// Without a network the list and adapter are never created; the header still shows the
		// checking text set by onResume.
		if (!DownloadTask.isNetworkAvailable()) {
            PopupDialog.l(this, R.string.info_noInternet);
            return;
        }

		for (String dlIndex : NetworkFileItem.getAllIndexNames()) {
			DocumentFileItem dl = new DocumentFileItem(NetworkFileItem.DLPATH_URL, NetworkFileItem.DLPATH_INDEX + dlIndex);
			// Kept in memory so the callback can parse downloadResult directly, and saved to a
			// file as well.
			dl.keepInMemory = true;
			dl.saveAsFile = true;
			dlfList.add(dl);
		}

		new DownloadTask(myContext, dlfList, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ArrayList<UpgradeItem> upgArrayList = new ArrayList<>();

				for (DocumentFileItem dl : dlfList) {
					// Only HTTP 200 responses are parsed; a failed index simply adds no entries.
					if (dl.resultCode == 200 && dl.downloadResult != null) {
						ArrayList<UpgradeItem> upgList = dl.createFileList(dl.downloadResult);
						for (UpgradeItem upgItem : upgList) {
							// Entries that isApplicable rejects are dropped, so an index with only
							// such entries leads to the no-files message.
							if (upgItem.isApplicable())
								upgArrayList.add(upgItem);
						}
					}
				}
				if (upgArrayList.size() > 0) {
					tvHeader.setText(gData.htmlString(R.string.info_UpdateHeader));
					upgradeArrayAdapter = new UpgradeArrayAdapter(myContext, upgArrayList);
					lvUpgrades.setAdapter(upgradeArrayAdapter);
					upgradeArrayAdapter.notifyDataSetChanged();
				} else {
					// The device name is added only when a controller is connected, with a leading
					// space for the message format.
					final String deviceName = gData.isControllerConnected()
							? " " + gData.getCurrentDeviceName() : "";
					btnUpgrade.setEnabled(false);
					tvHeader.setText(gData.rStringf(R.string.info_UpdateNofiles, "ACME", deviceName));
				}
				return null;
			}
		}).execute();
		tvHeader.setText(R.string.info_updChecking);
	}

	//--------------------------------------------------------------------------------
	private void eventRegister() {
		try {
			// Checked first because EventBus refuses to register the same subscriber twice, and
			// onResume may run repeatedly.
			if (!EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);
		}
		catch (Exception e) {
			NiLog.x(TAG, e);
		}
	}

	private void eventUnregister() {
		try {
			// Guarded so that the Cancel path followed by onPause does not unregister twice.
			if (EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().unregister(this);
		}
		catch (Exception e) {
			NiLog.x(TAG, e);
		}
	}

}
