package com.norvotia.dailyphrases.model;

/**
 * A lesson of a topic, or a topic itself when only cat1Name is set. The download fields hold the
 * row state of the lesson list.
 */
public class Lesson {
    public String cat1Name;
    public String title;
    public int cat2Id;
    public int position;
    public String progress = "";
    public boolean downloaded;
    public boolean downloadChecked;
    private String id;

    public Lesson(String cat1Name) {
        this.cat1Name = cat1Name;
    }

    public Lesson(int cat2Id, String id, String cat1Name, String title) {
        this(cat1Name);
        this.cat2Id = cat2Id;
        this.id = id;
        this.title = title;
    }

    /** The lesson's audio id, as text: it names the zip and the clips. */
    public String getId() {
        return id;
    }

    /** Id "12" gives "12.zip". */
    public String getZipFileName() {
        return id.trim() + ".zip";
    }

    /** The first clip, whose presence marks the lesson's audio as unpacked: id "12" gives "12.1mp3.mp3". */
    public String getAudioFileName() {
        return id.trim() + ".1mp3.mp3";
    }
}
