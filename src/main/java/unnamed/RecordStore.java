/*
 * Keeps per-level time records in the two tables of RecordDbHelper through one shared instance.
 * open must run before save, clearAll or load, since they use database, which is null until then.
 * save upserts one time column of a level's row, using exists to choose between update and insert.
 * load copies one table into two hashtables, and both methods send layout 0 to record2 and any
 * other layout to record1.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

public class RecordStore {

  private SQLiteDatabase database;
  private RecordDbHelper helper;
  /**
   * Column names in table order: the key, then the two time columns.
   */
  private String[] fields = {"layout", "r1", "r2"};
  private static RecordStore instance;

  private RecordStore(Context context) {
    helper = new RecordDbHelper(context);
  }

  /**
   * Only the first call's context builds the helper; contexts passed later are ignored.
   */
  public static RecordStore getInstance(Context context) {

    if (instance == null) {
      instance = new RecordStore(context);
    }

    return instance;
  }

  public void open() {
    database = helper.getWritableDatabase();
  }

  /**
   * layoutIndex 0 writes record2, any other value writes record1. type 0 sets r1, any other sets
   * r2. A null time is stored as an empty string.
   */
  public void save(int layoutIndex, int type, int level, String time) {

    if (time == null) {
      time = "";
    }

    ContentValues recordValues = new ContentValues();

    if (layoutIndex == 0) {

      if (type == 0) {
        // level is the key: save(0, 1, 5, "02:10") stores r2="02:10" in the record2 row whose
        // layout is 5.
        recordValues.put(fields[0], level);
        recordValues.put(fields[1], time);
        // update writes only the columns in recordValues, so an existing row keeps its other time;
        // a fresh insert leaves that column null, which load turns into an empty string.
        if (exists("record2", level)) {
          database.update("record2", recordValues, fields[0] + "="
            + level, null);
        } else {
          database.insert("record2", null, recordValues);
        }
      } else {
        recordValues.put(fields[0], level);
        recordValues.put(fields[2], time);
        if (exists("record2", level)) {
          database.update("record2", recordValues, fields[0] + "="
            + level, null);
        } else {
          database.insert("record2", null, recordValues);
        }
      }
    } else {
      if (type == 0) {
        recordValues.put(fields[0], level);
        recordValues.put(fields[1], time);
        if (exists("record1", level)) {
          database.update("record1", recordValues, fields[0] + "="
            + level, null);
        } else {
          database.insert("record1", null, recordValues);
        }
      } else {
        recordValues.put(fields[0], level);
        recordValues.put(fields[2], time);
        if (exists("record1", level)) {
          database.update("record1", recordValues, fields[0] + "="
            + level, null);
        } else {
          database.insert("record1", null, recordValues);
        }
      }
    }
  }

  private boolean exists(String table, int level) {
    Cursor cursor = null;
    boolean result;

    try {

      // Built by concatenation, which is only possible because level is an int.
      String sql = "Select * from " + table
              + " where layout=" + level;

      cursor = database.rawQuery(sql, null);

      // layout is the primary key, so the count is either 0 or 1.
      int count = cursor.getCount();

      if (count > 0) {
        result = true;
      } else {
        result = false;
      }
    } finally {

      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  public void clearAll() {
    // Deletes every row but keeps both tables.
    database.delete("record2", null, null);
    database.delete("record1", null, null);
  }

  /**
   * Both tables are emptied first. Rows are keyed by the level number as a string, and null
   * columns become empty strings. Errors are printed and leave the tables partly filled.
   */
  public void load(int selectedLayout, Hashtable easyRecords, Hashtable hardRecords) {

    int level;
    String easyTime;
    String hardTime;
    String table1 = "record2";
    String table2 = "record1";
    Cursor cursor = null;
    easyRecords.clear();
    hardRecords.clear();

    try {

      String table;
      if (selectedLayout == 0) {
        table = table1;
      } else {
        table = table2;
      }
      String sql = "Select * from " + table;
      cursor = database.rawQuery(sql, null);
      // On an empty table moveToFirst fails and isAfterLast is true, so the loop never runs and
      // both hashtables stay empty.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        // Columns are read by position, relying on Select * returning layout, r1 and r2 in
        // creation order.
        level = cursor.getInt(0);
        easyTime = cursor.getString(1);
        if (easyTime == null) {
          easyTime = "";
        }
        hardTime = cursor.getString(2);
        if (hardTime == null) {
          hardTime = "";
        }

        // r1 becomes the easy time and r2 the hard time for that level.
        easyRecords.put(String.valueOf(level), easyTime);
        hardRecords.put(String.valueOf(level), hardTime);

        cursor.moveToNext();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
