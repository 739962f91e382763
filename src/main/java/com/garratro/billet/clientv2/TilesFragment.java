/*
 * Shows a header, message views and a two-column staggered grid of tiles that can be reordered by
 * long-press drag. RecyclerViewDragDropManager wraps a DragAdapter to handle the dragging.
 * onCreateView inflates the layout and wires the header and the action button, onViewCreated
 * builds the recycler, the drag manager and the toggle buttons, and onDestroyView tears the drag
 * chain down. The dense toggle switches the grid between two and three columns, and the header's
 * back action goes to the BackListener found in onAttach.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bg.dskmobile.citybydsk.R;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import com.garratro.billet.clientv2.control.PlaqueDebtDialog;
import com.garratro.billet.clientv2.draggable.DragAdapter;
import com.garratro.billet.clientv2.draggable.SampleItemProvider;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class TilesFragment extends BaseFragment {

    private FabAccent fab;
    private CommonButtonImage editButton;
    private CommonButtonImage denseButton;

    private ExpandableTextView errorView;
    private ExpandableTextView messageView;

    /**
     * adapter is the plain DragAdapter, while wrappedAdapter is what the drag manager produced
     * from it and what the recycler actually holds.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;

    private RecyclerViewDragDropManager expandableManager;
    private RecyclerView.Adapter wrappedAdapter;

    private BackListener listener;

    /**
     * Removes its own click listener first, so the button reacts only to its first tap until the
     * view is rebuilt. The message goes to the error view.
     */
    private final View.OnClickListener fabClickListener  = v -> {
        fab.setOnClickListener(null);
        showError("NOT IMPLEMENTED");
    };
    private final CompoundButton.OnCheckedChangeListener editCheckedListener  = (buttonView, isChecked) -> {
    };
    private final CompoundButton.OnCheckedChangeListener denseCheckedListener  = this::onDenseChanged;

    private void showError(String s) {
        // Does nothing when errorView is not bound.
        if (errorView != null) {
            errorView.setString(s);
        }
    }

    private void onDenseChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle builds a new vertical StaggeredGridLayoutManager rather than changing the
        // span count. Checked gives 3 columns and unchecked gives 2, matching the default from
        // onViewCreated. The field is replaced so onDestroyView clears the manager actually in
        // use.
        layoutManager = new StaggeredGridLayoutManager(isChecked ? 3 : 2, 1);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void loadTiles() {
        showStatus(false, null);
    }

    public static TilesFragment newInstance() {
        TilesFragment f = new TilesFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onAttach(Context context) {
        // The context is checked first, then the parent fragment. If neither implements
        // BackListener, the attach fails with a RuntimeException.
        Object c = context;
        super.onAttach(context);
        if (!(c instanceof BackListener)) {
            if (getParentFragment() instanceof BackListener)
                c = getParentFragment();
            else
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + BackListener.class.getSimpleName() + " implementation.");
        }
        listener = (BackListener) c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tiles, container, false);

        new PlaqueDebtDialog(v.findViewById(R.id.header_inner), getString(R.string.f_tiles_header), () -> listener.onBackRequested());

        errorView = (ExpandableTextView) v.findViewById(R.id.f_common_msg_error);
        messageView = (ExpandableTextView) v.findViewById(R.id.f_common_msg_message);

        fab = (FabAccent) v.findViewById(R.id.f_tiles_fab);
        fab.setOnClickListener(fabClickListener);

        // loadTiles is deferred 250 ms, and it only makes the showStatus(false, null) call.
        ViewUtils.postDelayed(this::loadTiles, 250L);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every view-bound field is released before super, so no reference to the destroyed hierarchy
     * outlives the view. The recycler's adapter is cleared before the wrapped adapter is handed to
     * WrapperAdapterUtils.releaseAll.
     */
    @Override
    public void onDestroyView() {
        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Any drag in progress is cancelled before the fragment pauses, so no tile is left
        // mid-move on resume.
        expandableManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(R.id.f_tiles_recycler_view);
        layoutManager = new StaggeredGridLayoutManager(2, 1);

        expandableManager = new RecyclerViewDragDropManager();
        // The shadow drawn under a dragged tile is cast to a nine-patch, so this drawable resource
        // must be one.
        expandableManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z3));
        // Drags start only from a 750 ms long press, never from plain movement, so scrolling the
        // grid is not taken as a drag.
        expandableManager.setInitiateOnLongPress(true);
        expandableManager.setInitiateOnMove(false);
        expandableManager.setLongPressTimeout(750);

        adapter = new DragAdapter(new SampleItemProvider());
        wrappedAdapter = expandableManager.createWrappedAdapter(adapter);
        DraggableItemAnimator animator = new DraggableItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);//requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);
        // Attached last, once the layout manager, the wrapped adapter and the animator are in
        // place.
        expandableManager.attachRecyclerView(recyclerView);

        editButton = (CommonButtonImage) v.findViewById(R.id.f_tiles_btn_edit);
        editButton.setColorFore(ClientSettings.getInstance().getAccentColor());
        // Both toggles are set unchecked before their listeners are added, so this reset fires no
        // callback and the grid stays at 2 columns.
        editButton.setChecked(false);
        editButton.setOnCheckedChangeListener(editCheckedListener);

        denseButton = (CommonButtonImage) v.findViewById(R.id.f_tiles_btn_dense);
        denseButton.setColorFore(ClientSettings.getInstance().getAccentColor());
        denseButton.setChecked(false);
        denseButton.setOnCheckedChangeListener(denseCheckedListener);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface BackListener {
        void onBackRequested();
    }

}
