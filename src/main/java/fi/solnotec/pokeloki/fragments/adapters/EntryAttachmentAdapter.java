/*
 * Fills a list of attachment rows, each with an icon tinted by entry type, a description and a
 * remove button. getView inflates a row only when no recycled view is given, keeps a ViewHolder in
 * the view's tag and rewrites the holder's position on every call, so the one remove handler made
 * at inflation reports the row shown at click time. Night mode is read once from the activity's
 * private preferences in the constructor, so a later change to that setting shows only in a new
 * adapter.
 */
package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.MainActivity;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.EntryAttachmentItem;

import java.util.List;

public class EntryAttachmentAdapter extends ArrayAdapter<EntryAttachmentItem> {

    private static final String TAG = EntryAttachmentAdapter.class.getSimpleName();

    /**
     * Fixed at construction; when true, every icon is tinted white whatever its type.
     */
    private boolean nightMode = false;
    private Context context = null;
    protected EntryListViewAdapterListener listener;

    /**
     * context must be a MainActivity, since it is cast here to read preferences and again on every
     * remove click to vibrate.
     */
    public EntryAttachmentAdapter(Context context, List<EntryAttachmentItem> objects, EntryListViewAdapterListener listener) {
        super(context, 0, objects);

        this.context = context;

        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            Logger.logW(TAG, listener.toString() + " does not implement interface " + EntryListViewAdapterListener.class.getSimpleName());
        }

        // Reads the boolean under the key "nightMode", which is false when it has never been
        // saved.
        this.nightMode = ((MainActivity)context).getPreferences(Context.MODE_PRIVATE).getBoolean("nightMode", false);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        EntryAttachmentItem item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext())
                    .inflate(R.layout.item_entry_attachment, parent, false);

            holder = new ViewHolder(convertView);

            // Created once per inflated row and kept while the row is reused; the vibration runs
            // even when no listener is set.
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).vibrate();

                    if (EntryAttachmentAdapter.this.listener != null) {
                        // recycled views show other rows, so use the currently bound position
                        EntryAttachmentAdapter.this.listener.onRemoveButtonClicked(holder.position);
                    }
                }
            });

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Updated on every call, so a view first inflated for row 0 that now shows row 4 reports 4
        // when its remove button is tapped.
        holder.position = position;
        populateItem(holder, item);

        return convertView;
    }

    private void populateItem(ViewHolder holder, EntryAttachmentItem item){
        // Night mode takes priority, so the type switch, and the exception on a null type, happen
        // only in day mode.
        if (nightMode) {
            holder.image.setColorFilter(context.getResources().getColor(R.color.pure_white));

        } else {
            // Types not listed clear the filter, so a reused view drops its earlier tint. A null
            // type throws NullPointerException in the switch.
            switch (item.getEntryType()) {
                case "incident":
                    holder.image.setColorFilter(context.getResources().getColor(R.color.incident_color));
                    break;
                case "close_call":
                    holder.image.setColorFilter(context.getResources().getColor(R.color.close_call_color));
                    break;
                case "building":
                    holder.image.setColorFilter(context.getResources().getColor(R.color.structure_color));
                    break;
                case "assistance":
                    holder.image.setColorFilter(context.getResources().getColor(R.color.assistance_color));
                    break;
                default:
                    holder.image.clearColorFilter();
                    break;
            }
        }

        // Set in both modes, so a reused row never keeps an earlier description.
        holder.text.setText(item.getDescription());
    }

    private static class ViewHolder {

        ImageView image;
        TextView text;
        RelativeLayout remove;
        /**
         * Index of the row this view shows now; getView rewrites it and the remove handler reads
         * it when clicked.
         */
        int position;

        ViewHolder(View v) {
            Logger.logF();

            this.image = v.findViewById(R.id.entry_attachment_item_text_image);
            this.text = v.findViewById(R.id.entry_attachment_item_text);
            this.remove = v.findViewById(R.id.entry_attachment_item_remove);
        }
    }

    /**
     * Receives the position of the row to remove; the adapter itself never changes its list.
     */
    public interface EntryListViewAdapterListener {
        void onRemoveButtonClicked(int position);
    }

}
