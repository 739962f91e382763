/*
 * Shows NFC tags in a RecyclerView and turns row actions into calls on an NfcTagListener. The view
 * holder reports actions by tag id. The adapter loads each tag from the App box store and forwards
 * it, so listener calls carry stored data rather than the row's copy. List changes go through the
 * main looper and lock on the tag list, then notify only the affected position. Bound holders are
 * tracked so a default-QR change can retint the visible rows without rebinding them. When
 * scrolling stops, the first completely visible tag is reported as the first tag.
 */
package com.garratro.billet.clientv2.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.NfcTagViewHolder;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.model.settings.ResourceImage;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NfcTagAdapter
        extends RecyclerView.Adapter<NfcTagViewHolder>
        implements NfcTagViewHolder.TagActionListener
{
    public interface NfcTagListener extends BaseFragmentListener {

        void onTagOpened(NfcTag tag);

        void onTagDetached(NfcTag tag);

        void handleTag(NfcTag tag);

        void onTagEdited(NfcTag tag);

        void onTagChosen(NfcTag tag);

        void onTagLongPressed(NfcTag tag);

        void onTagRemoved(NfcTag tag);

        void onFirstTagChanged(NfcTag tag);
    }

    /**
     * The caller's list itself, or a new empty list when null is passed; adapter positions are
     * indexes into it.
     */
    @NonNull private final ArrayList<NfcTag> tags;
    /**
     * Holders that have been bound and not yet recycled, so onSetDefaultQr can reach every row on
     * screen; as a set, rebinding the same holder adds it only once.
     */
    @NonNull private final Set<NfcTagViewHolder> boundHolders = new HashSet<>();
    /**
     * Passed to every bind; after a change, only the row setEditMode rebinds shows the new mode
     * until other rows are bound again.
     */
    private boolean editMode = false;

    private ResourceImage settings;
    private NfcTagListener listener;

    /**
     * Reports the first tag, or null for an empty list, to the listener as soon as the adapter
     * exists, before any RecyclerView is attached.
     */
    public NfcTagAdapter(NfcTagListener listener, ArrayList<NfcTag> startTags) {

        this.listener = listener;
        this.settings = ClientSettings.getInstance().getResourceImage();

        if (startTags == null) startTags = new ArrayList<>();
        this.tags = startTags;


        // Tag ids are used as stable item ids.
        setHasStableIds(true);

        if (this.listener != null) {
            this.listener.onFirstTagChanged(
                    startTags.size() == 0 ?
                            null :
                            startTags.get(0)
            );
        }
    }

    /**
     * Despite the name, returns the tag at the first completely visible position. The layout
     * manager must be a LinearLayoutManager or the cast throws. Returns null when there is no
     * RecyclerView, layout manager or adapter, or when no item is fully visible.
     */
    @Nullable
    private NfcTag findCenteredTag(@Nullable RecyclerView rec) {
        if (rec != null) {
            LinearLayoutManager llm = (LinearLayoutManager) rec.getLayoutManager();
            if (llm != null && rec.getAdapter() != null) {

                int firstVisibleIndex = llm.findFirstCompletelyVisibleItemPosition();
                if (firstVisibleIndex != RecyclerView.NO_POSITION) {
                    return tagAt(firstVisibleIndex);
                }
            }
        }

        return null;
    }

    /**
     * Returns null instead of throwing for an out-of-range position; with three tags, position 3
     * or -1 gives null.
     */
    @Nullable
    private NfcTag tagAt(int position) {

        if (tags == null || position < 0 || position >= tags.size()) {

            return null;
        }

        return tags.get(position);
    }

    /**
     * Appends under the list lock and notifies the position that indexOf finds; with three tags
     * already present, a new distinct tag is announced at position 3.
     */
    private void insertTag(@NonNull NfcTag tag) {

        synchronized (tags) {
            tags.add(tag);
            notifyItemInserted(tags.indexOf(tag));
        }
    }

    /**
     * Does nothing for null, an empty list or a tag with no equal element, because indexOf then
     * gives -1.
     */
    private void removeTag(@Nullable NfcTag tag) {
        synchronized (tags) {
            if (tag == null || tags.size() == 0) return;
            int pos = tags.indexOf(tag);

            if (pos < 0 || pos > tags.size() - 1) {

                return;
            }

            tags.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Only replaces a tag that is already present, matched by equals; an unknown tag is neither
     * added nor notified. The tag is sent as the payload so the three-argument onBindViewHolder
     * takes the partial path.
     */
    private void replaceTag(@NonNull NfcTag tag) {

        synchronized (tags){
            int existingUpdate = tags.indexOf(tag);
            if (existingUpdate > -1) {

                tags.remove(existingUpdate);
                tags.add(existingUpdate, tag);
                notifyItemChanged(existingUpdate, tag);
            }
        }
    }

    /**
     * Ids of zero or less are ignored, and so is an id with no stored tag.
     */
    @Override
    public void onShowInfo(long tagId) {

        if (listener != null && tagId > 0L) {

            NfcTag tag = App.getBoxStore()
                    .boxFor(NfcTag.class)
                    .get(tagId);

            if (tag != null) listener.onTagChosen(tag);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public long getItemId(int pos) {
        return tags.get(pos).getId();
    }

    /**
     * Scroll tracking is set up only for the main tags list; other RecyclerViews get only the
     * default attach. Each attach adds another scroll listener and reports the current first tag
     * right away.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rec) {

        super.onAttachedToRecyclerView(rec);

        if (rec.getId() != R.id.ac_main_tags_list) return;

        rec.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recView,
                                          int newState)
                    {
                        // Waits until a drag or fling has settled, so the listener hears once per
                        // stop and not for every frame in between.
                        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                            return;
                        }

                        NfcTag currTag = findCenteredTag(recView);

                        if (listener != null) {

                            listener.onFirstTagChanged(currTag);
                        }
                    }
                });

        if (listener != null) {

            listener.onFirstTagChanged(tags != null && tags.size() > 0 ?
                                               tags.get(0) :
                                               null);
        }
    }

    /**
     * A QR click is passed on as onTagEdited.
     */
    @Override
    public void onQrClick(long id) {

        // Unlike onShowInfo, this handler and the other id handlers below pass null to the
        // listener when no stored tag has the id.
        if (id > 0L && listener != null) {

            NfcTag tag = App.getBoxStore()
                    .boxFor(NfcTag.class)
                    .get(id);

            listener.onTagEdited(tag);
        }
    }

    /**
     * An edit action is passed on as onTagOpened.
     */
    @Override
    public void onEdit(long id) {

        if (id < 1L || listener == null) return;

        NfcTag tag = App.getBoxStore()
                .boxFor(NfcTag.class)
                .get(id);

        listener.onTagOpened(tag);
    }

    /**
     * A top-up action is passed on as onTagLongPressed.
     */
    @Override
    public void onTopUp(long id) {

        if (id > 0L && listener != null) {

            NfcTag tag = App.getBoxStore()
                    .boxFor(NfcTag.class)
                    .get(id);

            listener.onTagLongPressed(tag);
        }
    }

    /**
     * A block toggle is passed on as onTagDetached.
     */
    @Override
    public void onToggleBlock(long id) {

        if (id < 1L || listener == null) return;

        NfcTag tag = App.getBoxStore()
                .boxFor(NfcTag.class)
                .get(id);

        listener.onTagDetached(tag);
    }

    @Override
    public void onBindViewHolder(NfcTagViewHolder holder, int position) {

        NfcTag tag = tags.get(position);

        // Save to update UI.
        boundHolders.add(holder);
        holder.bind(tag, editMode);
    }

    /**
     * The superclass call already performs a full bind, so an empty or non-tag payload still
     * refreshes the row. With a tag payload, only its account id and name are copied into the
     * listed tag, and the row is then bound again. Only the first payload is read.
     */
    @Override
    public void onBindViewHolder(@NonNull NfcTagViewHolder holder,
                          final int position,
                          @NonNull List<Object> payloads)
    {
        super.onBindViewHolder(holder, position, payloads);

        if (position >= 0 && payloads.size() != 0) {

            if (!(payloads.get(0) instanceof NfcTag)) return;

            NfcTag tag = (NfcTag) payloads.get(0);

            NfcTag curr = tags.get(position);

            // Copy account id & name
            curr.setAccountId(tag.getAccountId());
            curr.setName(tag.getName());

            onBindViewHolder(holder, position);
        }
    }

    /**
     * Each holder gets this adapter for its actions and the resource image settings read once in
     * the constructor.
     */
    @NonNull
    @Override
    public NfcTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                     int viewType)
    {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tag, parent, false);

        return new NfcTagViewHolder(root, this, settings);
    }

    /**
     * Retints only holders bound right now, without going through notify calls.
     */
    @Override
    public void onSetDefaultQr(long defAccountId) {

        for (NfcTagViewHolder h: boundHolders) {

            h.updateDefaultQrTint(defAccountId);
        }
    }

    /**
     * Drops the holder so later default-QR updates skip views that no longer show a tag.
     */
    @Override
    public void onViewRecycled(@NonNull NfcTagViewHolder holder) {
        boundHolders.remove(holder);
    }

    @Override
    public void onNfcClick(long id) {

        if (id < 1L || listener == null) return;

        NfcTag tag = App.getBoxStore()
                .boxFor(NfcTag.class)
                .get(id);

        listener.handleTag(tag);
    }

    /**
     * Always posts, even on the main thread, so the list and item count have not changed yet when
     * this returns.
     */
    public void addTagAsync(NfcTag tag) {

        new Handler(Looper.getMainLooper())
                .post(() -> insertTag(tag));
    }

    /**
     * Posted like addTagAsync; a tag that is gone by the time it runs is ignored by removeTag.
     */
    public void removeTagAsync(NfcTag tag) {

        Runnable r = () -> removeTag(tag);

        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Acts only when the mode really changes. Then it refreshes just the first fully visible tag
     * through updateTagAsync; nothing is refreshed if no tag is fully visible.
     */
    public void setEditMode(boolean isDelete,
                            @Nullable RecyclerView rView)
    {
        if (this.editMode != isDelete) {

            this.editMode = isDelete;

            NfcTag currTag = findCenteredTag(rView);

            if (currTag != null) {

                updateTagAsync(currTag);
            }
        }
    }

    /**
     * replaceTag is handed to ViewUtils.runOnMainThread, so the list lock and the notify call
     * happen there.
     */
    public void updateTagAsync(NfcTag tag) {

        Runnable storeUpdate = () -> replaceTag(tag);
        ViewUtils.runOnMainThread(storeUpdate);
    }

    /**
     * Only reports the stored tag; the row leaves the list only when removeTagAsync is called.
     */
    @Override
    public void onDelete(long id) {

        if (id < 1L || listener == null) return;

        NfcTag tag = App.getBoxStore()
                .boxFor(NfcTag.class)
                .get(id);

        listener.onTagRemoved(tag);
    }
}
