package com.norvotia.dailyphrases.model;

/**
 * One phrase of a lesson. An empty audioName marks a row without audio; sequence is the row's
 * position in its lesson.
 */
public class PhraseItem {
    public int rowId;
    public int categoryId;
    public int sequence;
    public String text;
    public String audioName;

    public PhraseItem(int rowId, int categoryId, int sequence, String text, String audioName) {
        this.rowId = rowId;
        this.categoryId = categoryId;
        this.sequence = sequence;
        this.text = text;
        this.audioName = audioName;
    }
}
