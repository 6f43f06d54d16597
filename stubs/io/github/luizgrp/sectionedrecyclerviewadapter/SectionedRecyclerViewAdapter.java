// Stand-in for the unserved SectionedRecyclerViewAdapter library: only the members this app calls, done in-process.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * RecyclerView adapter that lays its sections out one after another, in the iteration order of
 * the tag-keyed sections map (insertion order, so re-inserting entries reorders the list).
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Map<String, Section> sections = new LinkedHashMap<>();

    // A RecyclerView view type is (index in this list) * 2 + header/item. Sections of one class
    // with the same layouts share view types, so holders are reused across reloads.
    private final List<List<Object>> viewTypeKeys = new ArrayList<>();

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    /** The live map; changes to it (clear, put, reorder) show after notifyDataSetChanged. */
    public Map<String, Section> getSectionsMap() {
        return sections;
    }

    /** Adapter position of the item at position within section. */
    public int getPositionInAdapter(Section section, int position) {
        int start = 0;
        for (Section s : sections.values()) {
            if (s == section) {
                return start + (s.hasHeader() ? 1 : 0) + position;
            }
            start += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section is not in this adapter");
    }

    /** VIEW_TYPE_HEADER for a header row, another value for an item row. */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % 2;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section s : sections.values()) {
            count += s.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Slot slot = slotAt(position);
        List<Object> key = keyOf(slot.section);
        int index = viewTypeKeys.indexOf(key);
        if (index < 0) {
            viewTypeKeys.add(key);
            index = viewTypeKeys.size() - 1;
        }
        return index * 2 + (slot.isHeader() ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        List<Object> key = viewTypeKeys.get(viewType / 2);
        for (Section s : sections.values()) {
            if (keyOf(s).equals(key)) {
                boolean header = viewType % 2 == VIEW_TYPE_HEADER;
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(header ? s.headerResourceId : s.itemResourceId, parent, false);
                return header ? s.getHeaderViewHolder(view) : s.getItemViewHolder(view);
            }
        }
        throw new IllegalStateException("No section for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Slot slot = slotAt(position);
        if (slot.isHeader()) {
            slot.section.onBindHeaderViewHolder(holder);
        } else {
            slot.section.onBindItemViewHolder(holder, slot.index - (slot.section.hasHeader() ? 1 : 0));
        }
    }

    private static List<Object> keyOf(Section section) {
        return Arrays.asList(section.getClass(), section.itemResourceId, section.headerResourceId);
    }

    private Slot slotAt(int position) {
        int start = 0;
        for (Section s : sections.values()) {
            int total = s.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                return new Slot(s, position - start);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position + ", size " + start);
    }

    /** A section and a row index inside it, header counted. */
    private static final class Slot {
        final Section section;
        final int index;

        Slot(Section section, int index) {
            this.section = section;
            this.index = index;
        }

        boolean isHeader() {
            return index == 0 && section.hasHeader();
        }
    }
}
