package com.norvotia.dailyphrases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvotia.dailyphrases.model.Lesson;
import com.norvotia.dailyphrases.model.PhraseItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads topics, lessons and phrases from the database file that MainActivity copies into the files
 * dir, and stores the favorite flag there. Each call opens the file, so the repository can be made
 * before the copy exists.
 */
public class PhraseRepository {
    private final String databasePath;

    public PhraseRepository(Context context) {
        databasePath = context.getFilesDir().getPath() + File.separator + "endailyphrases1.db";
    }

    private SQLiteDatabase open() {
        return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Topics in their order, each as a Lesson that holds only its name in cat1Name. */
    public ArrayList<Lesson> getTopics() {
        ArrayList<Lesson> topics = new ArrayList<>();
        SQLiteDatabase db = open();
        Cursor cursor = db.rawQuery("SELECT Name FROM Topics ORDER BY ID", null);
        while (cursor.moveToNext()) {
            topics.add(new Lesson(cursor.getString(0)));
        }
        cursor.close();
        db.close();
        return topics;
    }

    /** The favorite lessons of every topic when favorite is true, else the lessons of the topic. */
    public ArrayList<Lesson> getLessons(String topic, boolean favorite) {
        return favorite ? readLessons("Favorite = 1") : readLessons("Cat1Name = ?", topic);
    }

    public Lesson getLesson(int cat2Id) {
        return readLessons("Cat2ID = ?", String.valueOf(cat2Id)).get(0);
    }

    private ArrayList<Lesson> readLessons(String where, String... args) {
        ArrayList<Lesson> lessons = new ArrayList<>();
        SQLiteDatabase db = open();
        Cursor cursor = db.rawQuery("SELECT Cat2ID, ID, Cat1Name, Title FROM Lessons WHERE " + where + " ORDER BY Cat2ID", args);
        while (cursor.moveToNext()) {
            lessons.add(new Lesson(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        db.close();
        return lessons;
    }

    /** Phrases whose text contains the query, ignoring case; "" gives every phrase. */
    public ArrayList<PhraseItem> getPhrases(String query) {
        return readPhrases("Text LIKE ?", "%" + query + "%");
    }

    /** The phrases of one lesson in their order. */
    public ArrayList<PhraseItem> getPhrases(int cat2Id) {
        return readPhrases("Cat2ID = ?", String.valueOf(cat2Id));
    }

    private ArrayList<PhraseItem> readPhrases(String where, String... args) {
        ArrayList<PhraseItem> phrases = new ArrayList<>();
        SQLiteDatabase db = open();
        Cursor cursor = db.rawQuery("SELECT RowID, Cat2ID, Seq, Text, AudioName FROM Phrases WHERE " + where + " ORDER BY Cat2ID, Seq", args);
        while (cursor.moveToNext()) {
            phrases.add(new PhraseItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        db.close();
        return phrases;
    }

    /** "1" for a favorite lesson, else "0". */
    public String getFavoriteFlag(int cat2Id) {
        SQLiteDatabase db = open();
        Cursor cursor = db.rawQuery("SELECT Favorite FROM Lessons WHERE Cat2ID = ?", new String[]{String.valueOf(cat2Id)});
        String flag = cursor.moveToFirst() && cursor.getInt(0) == 1 ? "1" : "0";
        cursor.close();
        db.close();
        return flag;
    }

    public void setFavorite(int cat2Id, boolean favorite) {
        SQLiteDatabase db = open();
        db.execSQL("UPDATE Lessons SET Favorite = ? WHERE Cat2ID = ?", new Object[]{favorite ? 1 : 0, cat2Id});
        db.close();
    }
}
