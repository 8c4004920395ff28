/*
 * A single table holds one row per locked file name: lock inserts, unlock deletes, and
 * getLockedFiles reads all names into a new set. The lock follows the name only, so deleting a
 * file must unlock it separately.
 */
package obviren.allcall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.TreeSet;

/**
 * The names of locked recordings, kept in SQLite. A locked recording is spared by deleting unless
 * the user asks for locked ones too.
 */
public class RecordDatabase extends SQLiteOpenHelper {
  private static final String TABLE = "locked";
  private static final String COLUMN_FILE = "file_name";

  public RecordDatabase(Context context) {
    super(context, "records.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The name is the primary key, so a file is locked at most once.
    db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_FILE + " TEXT PRIMARY KEY)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void lock(String fileName) {
    ContentValues values = new ContentValues();
    values.put(COLUMN_FILE, fileName);
    // Locking a name that is already locked is ignored rather than failing.
    getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  public void unlock(String fileName) {
    // Unlocking a name that isn't locked deletes nothing.
    getWritableDatabase().delete(TABLE, COLUMN_FILE + " = ?", new String[]{fileName});
  }

  public TreeSet<String> getLockedFiles() {
    TreeSet<String> files = new TreeSet<>();
    Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_FILE}, null, null, null, null, null);
    try {
      while (cursor.moveToNext()) {
        files.add(cursor.getString(0));
      }
    } finally {
      // Closed even when reading fails.
      cursor.close();
    }
    return files;
  }
}
