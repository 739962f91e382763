/*
 * Screen that shows a table of transactions inside a collapsible header with a back action.
 * onCreateView inflates the layout, builds the header and posts loadDirectory through it, which
 * binds a new TransactionDirectoryModel to the table view. The host, which must implement
 * DirectoryHost, is found in onAttach and receives back requests.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.dirs.DirectoryView;
import com.garratro.billet.clientv2.dirs.TransactionDirectoryModel;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.ExpandableContainer;

public class DirectoryFragment
	extends BaseFragment
{
	/**
	 * Set in onCreateView; loadDirectory looks up the table inside it.
	 */
	private View rootView;
	private DirectoryHost listener;

	public static DirectoryFragment newInstance()
	{
		DirectoryFragment fragment = new DirectoryFragment();

		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Runs from the header post, after rootView has been set.
	 */
	private void loadDirectory()
	{
		DirectoryView dv = rootView.findViewById(R.id.f_directory_table);
		dv.setData(new TransactionDirectoryModel());
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The host is taken from the activity first, then the parent fragment; any other host
		// makes attachment fail.
		if (context instanceof DirectoryHost)
			listener = (DirectoryHost) context;
		else if (getParentFragment() instanceof DirectoryHost)
			listener = (DirectoryHost) getParentFragment();
		else
			throw new RuntimeException(this.getClass().getSimpleName()
				+ " can be attached only to " + DirectoryHost.class.getSimpleName() + " implementation.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_directory, container, false);

		// The header object is not kept; it only serves to post loadDirectory and wire the back
		// action to the host.
		new ExpandableContainer(
			rootView.findViewById(R.id.header_inner),
			getString(R.string.action_drawer_directory),
			() -> listener.onBackRequested()
		).postToTitle(this::loadDirectory);

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the detached fragment holds no reference to its host.
		listener = null;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName();
	}


	public interface DirectoryHost
		extends BaseFragmentListener
	{
		void onBackRequested();
	}
}
