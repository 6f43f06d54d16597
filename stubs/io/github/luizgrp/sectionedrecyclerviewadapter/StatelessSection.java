// Stand-in for the unserved SectionedRecyclerViewAdapter library: only the members this app calls, done in-process.
package io.github.luizgrp.sectionedrecyclerviewadapter;

/** A Section that always shows its content rows. */
public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
