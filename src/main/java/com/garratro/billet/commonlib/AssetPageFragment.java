/*
 * Shows a license document chosen from the client settings' license assets in a WebView and
 * reports acceptance to a PagesHost. onCreateView fills a spinner with each asset's code, wires
 * selection to loadAsset and loads the first entry straight away. The accept button calls back to
 * the host only while the checkbox is ticked; otherwise it shows a confirmation message.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.listeners.PagesHost;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.Triple;

import java.util.LinkedList;
import java.util.List;

public class AssetPageFragment extends BaseFragment {

	/**
	 * Resolved in onAttach from the activity or, failing that, the parent fragment; it receives
	 * the acceptance.
	 */
	private PagesHost pagesHost;

	/**
	 * Code passed to newInstance; onAccepted reports this value no matter which asset the spinner
	 * currently shows.
	 */
	private String code;

	private WebView webView;
	private SpinnerString spinner;
	private CheckBox acceptCheck;

	/**
	 * Each entry holds the asset file path in first and its code in third; the middle value is not
	 * read here.
	 */
	private List<Triple<String, String, String>> assets;

	private void loadAsset(String code) {
		for (int i = 0; i< assets.size(); i++){
			if (assets.get(i).third.equals(code)){
				webView.loadUrl("file:///android_asset/" + assets.get(i).first);
				break;
			}
		}

	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (acceptCheck.isChecked()){
				pagesHost.onAccepted(code);
			} else {
				showConfirmation(getString(StringIds.accept_required), null, null);
			}
		}
	};

	private final SpinnerField.SelectListener<String> selectListener = new SpinnerField.SelectListener<String>() {
		@Override
		public void onSelect(String item) {
			loadAsset(item);
		}
	};

	public AssetPageFragment() {
		// Required empty public constructor
	}


	/**
	 * @param code one of license assets code taken {@link ClientSettings#getLicenseAssets()}
	 * @return A new instance of fragment AssetPageFragment.
	 */
	public static AssetPageFragment newInstance(String code) {
		AssetPageFragment fragment = new AssetPageFragment();
		Bundle args = new Bundle();
		args.putString("argCode", code);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object parent;
		// The activity is checked before the parent fragment, so an activity implementing
		// PagesHost wins even when the fragment is nested; with neither, attaching fails at once.
		if (context instanceof PagesHost) {
			parent = context;
		} else if (getParentFragment() instanceof PagesHost) {
			parent = getParentFragment();
		} else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
					+ PagesHost.class.getSimpleName() + " implementation.");
		}
		this.pagesHost = (PagesHost) parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments code stays null, and onAccepted then receives null.
		if (getArguments() != null) {
			code = getArguments().getString("argCode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(LayoutIds.fragment_asset_page, container, false);
		ExpandableContainer exp = new ExpandableContainer(result.findViewById(ViewIds.asset_header), getString(StringIds.asset_page_title), null);
		exp.getToggleButton().setVisibility(View.INVISIBLE);

		webView = result.findViewById(ViewIds.asset_web_view);

		// Re-read on every view creation, so the spinner values and loadAsset work from the same
		// list.
		assets = ClientSettings.getInstance().getLicenseAssets();

		spinner = result.findViewById(ViewIds.asset_spinner);
		spinner.setLabel("");
		List<String> list = new LinkedList<>();
		for (int i = 0 ; i <assets.size() ; i ++){
			list.add(assets.get(i).third);
		}
		spinner.setValues(list);
		// Calling the listener directly just below requires at least one license asset, since
		// list.get(0) throws on an empty list.
		spinner.setOnSelectListener(selectListener);
		// show the first asset right away
		selectListener.onSelect(list.get(0));

		acceptCheck = result.findViewById(ViewIds.asset_accept_check);

		CommonButtonLight button = result.findViewById(ViewIds.asset_accept_button);
		button.setOnClickListener(clickListener);
		return result;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
