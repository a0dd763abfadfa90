/*
 * Creates the SQLite file mahjong.db with two tables of the same shape, record1 and record2, each
 * keyed by an integer layout column and holding two text columns.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RecordDbHelper extends SQLiteOpenHelper {

  public RecordDbHelper(Context context) {
    // Schema version 1; raising it makes onUpgrade run on an existing database.
    super(context, "mahjong.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(
            "create table record1"
            + "(layout integer primary key, "
            + "r1 text, "
            + "r2 text"
            + ");");

    database.execSQL(
            "create table record2"
            + "(layout integer primary key, "
            + "r1 text, "
            + "r2 text"
            + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion,
          int newVersion) {
    Log.w(RecordDbHelper.class.getName(),
            "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // Both tables are dropped before onCreate rebuilds them, so every saved row is lost.
    database.execSQL("DROP TABLE IF EXISTS record1");
    database.execSQL("DROP TABLE IF EXISTS record2");
    onCreate(database);
  }
}
