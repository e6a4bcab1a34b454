/*
 * Backs a contact list for importing, with a section letter shown only on the first row of each
 * letter group. The selection lives in each CardProfile's starred flag. Rows already imported
 * (isCheckedAndEnabled) show an icon in place of the checkbox and are skipped by row clicks and
 * selectAll. Each selection change sends the full starred list to
 * SelectionListener.onSelectionChanged. onContactToggled fires once per disabled contact, the
 * first time its row is bound.
 */
package com.telnero.ecard.view.cards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.group.CardProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportContactAdapter extends BaseAdapter {
    private static final String TAG = ImportContactAdapter.class.getSimpleName();
    private List<CardProfile> cards = new ArrayList<>();
    /**
     * Holds the disabled contacts already reported. setCards never clears it, so each one is
     * reported at most once over the adapter's life; as a HashSet, it relies on CardProfile's
     * equals and hashCode.
     */
    private final Set<CardProfile> toggledContacts = new HashSet<>();
    private SelectionListener listener;
    private Context context;

    public interface SelectionListener {
        void onSelectionChanged(List<CardProfile> cards);
        void onContactToggled(CardProfile contact);
    }

    public ImportContactAdapter(Context context, List<CardProfile> contacts, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
        setCards(contacts);
    }

    private int getSectionKey(int position) {
        return cards.get(position).getSectionLetter().charAt(0);
    }

    /**
     * A linear scan that returns the first index whose section char equals section, or -1. getView
     * shows a header only when this equals the row's position, so rows must be grouped by letter;
     * for letters A, A, B, rows 0 and 2 get headers.
     */
    public int getPositionForSection(int section) {
        int position = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getSectionLetter().charAt(0) == section) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Returns a new list of the starred cards, in list order.
     */
    public List<CardProfile> getSelectedCards() {
        List<CardProfile> selectedCards = new ArrayList<>();
        for (CardProfile card : cards) {
            if (card.isStarred()) {
                selectedCards.add(card);
            }
        }
        return selectedCards;
    }

    /**
     * Does not notify, so callers on a live adapter must call notifyDataSetChanged afterwards.
     */
    public void setCards(List<CardProfile> cards) {
        this.cards.clear();
        this.cards.addAll(cards);
    }

    /**
     * Imported cards keep their flag and all others take the given value; the list then redraws
     * and the listener gets the new selection.
     */
    public void selectAll(boolean starred) {
        for (CardProfile contact : cards) {
            if (!contact.isCheckedAndEnabled()) {
                contact.setStarred(starred);
            }
        }
        notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectionChanged(getSelectedCards());
        }
    }

    /**
     * Counts the rows that are not imported, which are the ones selectAll and row clicks can
     * change; the starred flag is not considered.
     */
    public int getUnselectedCount() {
        int result = 0;
        for (CardProfile card : cards) {
            if (!card.isCheckedAndEnabled()) {
                result++;
            }
        }

        return result;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cards_view_import_contact_list_item,
                    parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CardProfile card = cards.get(position);
        String name = card.getName();

        int section = getSectionKey(position);
        if (position == getPositionForSection(section)) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(card.getSectionLetter());
        } else {
            holder.letterView.setVisibility(View.GONE);
        }

        holder.nameView.setText(name);

        // The checkbox state is re-read from the card on every bind, because a recycled row still
        // holds the previous card's state.
        holder.checkBox.setSelected(card.isStarred());
        if (card.isCheckedAndEnabled()) {
            holder.checkBox.setVisibility(View.GONE);
            holder.importedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.importedIcon.setVisibility(View.GONE);
        }

        holder.checkBox.setTag(position);

        final View rowView = convertView;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //already imported cards cannot be selected
                if (card.isCheckedAndEnabled()) {
                    return;
                }

                ViewHolder holder = (ViewHolder) rowView.getTag();
                boolean isSelected = holder.checkBox.isSelected();
                holder.checkBox.setSelected(!isSelected);
                // A newly selected checkbox is set INVISIBLE here, but the notifyDataSetChanged
                // below rebinds the row and makes it VISIBLE again.
                holder.checkBox.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                card.setStarred(!card.isStarred());

                if (listener != null) {
                    listener.onSelectionChanged(getSelectedCards());
                }

                //refresh all rows
                notifyDataSetChanged();
            }
        });

        // Short-circuit order means the set grows only for disabled contacts while a listener
        // exists; add returns false for a repeat, which suppresses the callback.
        if (!cards.get(position).isEnabled() && listener != null
                && toggledContacts.add(cards.get(position))) {
            listener.onContactToggled(cards.get(position));
        }
        return convertView;
    }

    class ViewHolder {
        TextView letterView, nameView;
        View checkBox;
        ImageView importedIcon;

        ViewHolder(View convertView) {
            letterView = (TextView) convertView.findViewById(R.id.catalog);
            nameView = (TextView) convertView.findViewById(R.id.text);
            checkBox = convertView.findViewById(R.id.checkbox);
            importedIcon = (ImageView) convertView.findViewById(R.id.imported);
        }
    }
}
