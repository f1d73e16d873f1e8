/*
 * Replaces Robolectric's DownloadManager shadow so that tests get a full cursor that respects a
 * query's status filter. query reads the filter from the Query by reflection and walks the parent
 * shadow's cursor. Each matching row is copied into a MatrixCursor with the seven columns in COLS,
 * and the parent cursor is then closed.
 */
package com.norvotia.dailyphrases;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/** Test-only shadow: same data as ShadowDownloadManager, but a full MatrixCursor and status filtering. */
@Implements(DownloadManager.class)
public class MatrixCursorDownloadManagerShadow extends ShadowDownloadManager {
    /**
     * The column order here must match the order of values in the Object[] passed to addRow below.
     */
    static final String[] COLS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_REASON};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // mStatusFlags is the private field behind setFilterByStatus; null means no filter was
        // set, and then every row is kept.
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        Cursor base = super.query(query);
        MatrixCursor out = new MatrixCursor(COLS);
        while (base.moveToNext()) {
            int status = base.getInt(base.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // The status is matched as a bit mask. For example, a filter of SUCCESSFUL | FAILED is
            // 8 | 16 = 24: a row with status 8 gives 8 & 24 = 8 and is kept, while a running row
            // with status 2 gives 2 & 24 = 0 and is skipped.
            if (statusFlags != null && (status & statusFlags) == 0) continue;
            String local;
            // If reading the local URI from the parent cursor throws NullPointerException, the row
            // keeps null in that column instead of aborting the query.
            try { local = base.getString(base.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)); } catch (NullPointerException e) { local = null; }
            // COLUMN_REASON is always filled with 0.
            out.addRow(new Object[] {base.getLong(base.getColumnIndex(DownloadManager.COLUMN_ID)), status,
                    base.getString(base.getColumnIndex(DownloadManager.COLUMN_URI)), local,
                    base.getLong(base.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                    base.getLong(base.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)), 0});
        }
        // The parent cursor is closed once its rows are copied, because the returned MatrixCursor
        // holds its own copy of the data.
        base.close();
        return out;
    }
}
