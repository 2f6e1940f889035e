/*
 * Filled by its setters and read by its getters, with every field starting non-null: ids at -1 and
 * texts and titles empty.
 */
package com.dalverex.nebesht.model;

import android.text.SpannableStringBuilder;

/**
 * The omen: the opening lines of a poem and of the poem after it. Ids stay -1 until set.
 */
public class OmenInfo {
    /**
     * A value of -1 means that the poem or the following poem has not been set.
     */
    private long omenId = -1, nextId = -1;
    private String omenTitle = "", nextTitle = "";
    /**
     * The setters take styled builders, but the getters return them as CharSequence.
     */
    private CharSequence omenText = "", nextText = "";

    public void setOmenId(long id) { this.omenId = id; }

    public long getOmenId() { return omenId; }

    public void setOmenTitle(String title) { this.omenTitle = title; }

    public String getOmenTitle() { return omenTitle; }

    public void setOmenText(SpannableStringBuilder text) { this.omenText = text; }

    public CharSequence getOmenText() { return omenText; }

    public void setNextId(long id) { this.nextId = id; }

    public long getNextId() { return nextId; }

    public void setNextTitle(String title) { this.nextTitle = title; }

    public String getNextTitle() { return nextTitle; }

    public void setNextText(SpannableStringBuilder text) { this.nextText = text; }

    public CharSequence getNextText() { return nextText; }
}
