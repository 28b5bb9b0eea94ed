package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;

import app.book.LibraryDatabase;
import app.sync.SyncManager;
import app.sync.SyncTable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import com.valrovo.reader.MyApplication;

import kotlin.jvm.internal.Intrinsics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import rx.Observer;
import rx.exceptions.CompositeException;
import rx.exceptions.OnCompletedFailedException;
import rx.exceptions.OnErrorFailedException;
import rx.exceptions.OnErrorNotImplementedException;
import rx.exceptions.OnErrorThrowable;

public class ConflictChecker {

    /**
     * Marks every relation between the note and the label dirty,
     * requests a sync and then deletes these relations from the
     * notes_labels table.
     */
    public static void deleteNoteLabel(long notId, int labelId) {
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        Cursor crsRel = db.rawQuery("select _id from notes_labels where label_id = " + labelId + " and note_id = " + notId, null);
        // Every matching relation row is marked dirty before the delete below, because after the
        // delete its id can no longer be read.
        if (crsRel.moveToFirst()) {
            do {
                SyncManager.markDirty(MyApplication.context, 6, crsRel.getInt(0));
            } while (crsRel.moveToNext());
        }
        crsRel.close();

        SyncManager.getInstance().syncClass(SyncTable.class.getName());
        db.execSQL("delete from notes_labels where label_id = " + labelId + " and note_id = " + notId);
        System.out.println("### [NoteLabelRelation] DeleteRelation  where label_id = " + labelId + " and note_id = " + notId);
    }

    /**
     * Inserts notId and labelId into the notes_labels table unless the
     * relation already exists, then requests a sync.
     *
     * @return the id of the existing or the newly inserted row
     */

    public static long insertNoteLabel(long notId, int labelId) {
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        // The union adds a -1 row so the query always returns a row, and longForQuery never sees
        // an empty result. With limit 1, an existing _id comes first when there is one; otherwise
        // the result is -1.
        long res = DatabaseUtils.longForQuery(db, "select * from(select _id from notes_labels where label_id = " + labelId + " and note_id = " + notId + " union all " + "select -1 as _id ) limit 1", null);
        // A positive result is the id of an existing relation, which is returned without inserting
        // and without requesting a sync.
        if (res > 0) {
            return res;
        }
        ContentValues val = new ContentValues();
        val.put("note_id", notId);
        val.put("label_id", labelId);
        System.out.println("### [NoteLabelRelation] push  where label_id = " + labelId + " and note_id = " + notId);
        // SQLiteDatabase.insert returns -1 if the insert fails. The sync below is requested in
        // that case too.
        long retVal = db.insert("notes_labels", null, val);
        SyncManager.getInstance().syncClass(SyncTable.class.getName());
        return retVal;
    }

    /**
     * Adds dic_id and tag_id to the dic_tags_of_dics table unless the pair already exists.
     */
    public static void insertDicTag(int dicId, int tagId) {
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        Cursor c = db.rawQuery("select count(*) from dic_tags_of_dics where dic_id = ? and tag_id = ?",
                new String[]{dicId + "", tagId + ""});
        // Inserts only when the count is zero. If the cursor has no row, nothing is inserted. The
        // cursor is closed on both branches.
        if (c.moveToFirst() && c.getInt(0) == 0) {
            c.close();
            ContentValues val = new ContentValues();
            val.put("dic_id", dicId);
            val.put("tag_id", tagId);
            db.insert("dic_tags_of_dics", null, val);
        } else {
            c.close();
        }
    }

    /**
     * @return value * 255, rounded
     */

    public static int floatToAlpha(float value) {
        // Example: 0.5f gives 127.5, which rounds to 128. Input outside 0..1 is not clamped, so 2f
        // gives 510.
        return Math.round(value * 255.0f);
    }

    /**
     * Throws IllegalArgumentException if b is false.
     */
    public static void checkArgument(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Formats a size in bytes as MB, KB or bytes.
     */

    public static String formatSize(int fileSize) {
        // The bounds are strict. Exactly 1048576 gives "1024 KB " and exactly 1024 gives "1024
        // Byte ". 1572864 gives "1.5 MB ". Zero or a negative size gives "0", which has no unit
        // and no trailing space.
        if (fileSize > 1048576)
            return (new DecimalFormat("#.##")).format(fileSize / 1048576f) + " MB ";
        else if (fileSize > 1024)
            return (new DecimalFormat("#.##")).format(fileSize / 1024f) + " KB ";
        else if (fileSize > 0)
            return fileSize + " Byte ";
        else
            return "0";
    }

    public static boolean objectsEqual(Object a, Object b) {
        // True when both are null or both are the same reference. A null a with a non-null b gives
        // false.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * HexColor converter
     */
    public static String toHexColor(int color, boolean withAlpha) {
        // Without alpha, the top byte is masked off, so 0xFF336699 gives "#336699". With alpha,
        // the whole int is printed as "#FF336699".
        return String.format((withAlpha ? "#%08X" : "#%06X"), (color & (withAlpha ? 0xFFFFFFFF : 0xFFFFFF))).toUpperCase();
    }

    /**
     * Returns the ids of the labels linked to the note in notes_labels.
     */

    public static ArrayList<Integer> getNoteLabelIds(long noteId) {
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        // An empty list means the note has no labels. Duplicate relation rows give duplicate ids.
        Cursor crslab = db.rawQuery("select label_id from notes_labels where note_id = " + noteId, null);
        ArrayList<Integer> retVal = new ArrayList<Integer>();
        if (crslab.moveToFirst()) {
            do {
                retVal.add(new Integer(crslab.getInt(0)));
            } while (crslab.moveToNext());
        }
        crslab.close();
        return retVal;
    }

    /**
     * @return the plain text of an HTML document, keeping its line breaks
     */
    public static String htmlToText(String html) {
        String text = "";
        if (html == null)
            text = "";
        else {

            // Jsoup's text() collapses whitespace, so line breaks become a "#~###" marker that
            // survives parsing. <hr /> is replaced first so that its inserted newlines are also
            // turned into markers. Only the exact forms "<hr />", "<br>" and "<br />" are matched.
            html = html.replaceAll("<hr />", "\n----------\n").replaceAll("\r\n|\n|<br>|<br />", "#~###");
            Document doc = null;
            doc = Jsoup.parse(html);

            text = doc.text();

            // trim runs while breaks are still markers, so line breaks at the start or end of the
            // text are kept.
            text = text.trim().replaceAll("#~###", System.lineSeparator());
        }
        return text;
    }

    /**
     * Enables the positive button only while the text written in the input
     * fits the counter's max length.
     */

    public static void updateCounterState(MaterialDialog dialog, boolean force) {

        Intrinsics.checkParameterIsNotNull(dialog, "$this$invalidateInputMaxLength");
        Editable text = DialogInputExtKt.getInputField(dialog).getText();
        int textLength = text != null ? text.length() : 0;
        // Unless forced, empty input leaves the button state as it is.
        if (!force && textLength == 0) {
            return;
        }
        int maxLength = DialogInputExtKt.getInputLayout(dialog).getCounterMaxLength();
        // When the counter max length is not positive, the button is left untouched. A length
        // equal to the max still enables it.
        if (maxLength > 0) {
            DialogActionExtKt.setActionButtonEnabled(dialog, WhichButton.POSITIVE, textLength <= maxLength);
        }

    }

    public static boolean isPositive(int value) {
        return value > 0;
    }

    public static boolean isNullOrEmpty(String s) {
        if (s == null)
            return true;
        if (s.equals(""))
            return true;
        return false;
    }

    public static boolean isNegative(int value) {
        return value < 0;
    }

    /**
     * A null or empty list does nothing. More than one cause is thrown together as a CompositeException. A
     * single RuntimeException or Error is rethrown as it is, and any other Throwable is wrapped in
     * a RuntimeException.
     */
    public static void throwCauses(List<? extends Throwable> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            return;
        }
        if (exceptions.size() != 1) {
            throw new CompositeException(exceptions);
        }
        Throwable e = exceptions.get(0);
        if (e instanceof RuntimeException) {
            throw ((RuntimeException) e);
        }
        if (e instanceof Error) {
            throw ((Error) e);
        }
        throw new RuntimeException(e);
    }

    /**
     * Rethrows only the listed types. Any other throwable returns normally so the caller can
     * deliver it.
     */
    public static void throwIfFatal(Throwable t) {
        if (t instanceof OnErrorNotImplementedException) {
            throw ((OnErrorNotImplementedException) t);
        }
        if (t instanceof OnErrorFailedException) {
            throw ((OnErrorFailedException) t);
        }
        if (t instanceof OnCompletedFailedException) {
            throw ((OnCompletedFailedException) t);
        }
        if (t instanceof StackOverflowError) {
            throw ((StackOverflowError) t);
        }
        if (t instanceof VirtualMachineError) {
            throw ((VirtualMachineError) t);
        }
        if (t instanceof ThreadDeath) {
            throw ((ThreadDeath) t);
        }
        if (t instanceof LinkageError) {
            throw ((LinkageError) t);
        }
    }

    public static void reportFailure(Throwable t, Observer<?> obs) {
        // Fatal throwables propagate here and never reach obs.
        throwIfFatal(t);
        ((Observer) obs).onError(t);
    }

    public static void reportFailureWithValue(Throwable t, Observer<?> obs, Object currentValue) {
        throwIfFatal(t);
        // As in reportFailure, but currentValue is passed along through OnErrorThrowable.addValueAsLastCause.
        obs.onError(OnErrorThrowable.addValueAsLastCause(t, currentValue));
    }
}
