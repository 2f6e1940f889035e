package com.dalverex.nebesht.model;

import android.text.SpannableStringBuilder;

/**
 * The omen: the opening lines of a poem and of the poem after it. Ids stay -1 until set.
 */
public class OmenInfo {
    private long omenId = -1, nextId = -1;
    private String omenTitle = "", nextTitle = "";
    private CharSequence omenText = "", nextText = "";

    public void setId(long id) { this.omenId = id; }

    public long getOmenId() { return omenId; }

    public void setTitle(String title) { this.omenTitle = title; }

    public String getOmenTitle() { return omenTitle; }

    public void setFirstPart(SpannableStringBuilder text) { this.omenText = text; }

    public CharSequence getOmenText() { return omenText; }

    public void setSecondId(long id) { this.nextId = id; }

    public long getNextId() { return nextId; }

    public void setSecondTitle(String title) { this.nextTitle = title; }

    public String getNextTitle() { return nextTitle; }

    public void setSecondPart(SpannableStringBuilder text) { this.nextText = text; }

    public CharSequence getNextText() { return nextText; }
}
