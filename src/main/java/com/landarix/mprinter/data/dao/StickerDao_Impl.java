/*
 * Stores and loads stickers of five kinds (Text, Image, Tables, QrCode, Emoji) and the Record rows
 * they belong to, by running fixed SQL against one RoomDatabase. Writes go through insertion
 * adapters using INSERT OR REPLACE, and through deletion adapters that match on id and recordId
 * (Record on id alone); every write runs inside its own transaction on __db. Sticker reads select
 * the rows whose recordId equals the argument. Each getX method runs once and returns a list,
 * while each getXAsync method returns LiveData that reruns its query whenever its table is
 * invalidated. Record reads filter by type, either as LiveData ordered by id descending or as a
 * count. The constructor builds all adapters and the shared statement once, and every later call
 * reuses them.
 */
package com.landarix.mprinter.data.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.landarix.mprinter.data.entity.Record;
import com.landarix.mprinter.data.entity.Sticker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class StickerDao_Impl implements StickerDao {
  /**
   * The database that every adapter, shared statement and query in this class runs against. Its
   * transactions wrap each write, and its invalidation tracker tells the LiveData reads when to
   * run their queries again.
   */
  private final RoomDatabase __db;

  /**
   * Binds a Sticker.Text into the Text insert. Only insert(Sticker.Text) uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfText;

  /**
   * Binds a Sticker.Image into the Image insert. Only insert(Sticker.Image) uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfImage;

  /**
   * Binds a Sticker.Table into the insert on the table named `Tables`. Only insert(Sticker.Table)
   * uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTable;

  /**
   * Binds a Sticker.QrCode into the QrCode insert. Only insert(Sticker.QrCode) uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfQrCode;

  /**
   * Binds a Sticker.Emoji into the Emoji insert. Only insert(Sticker.Emoji) uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEmoji;

  /**
   * Binds a Record into the Record insert. Only insert(Record) uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecord;

  /**
   * Deletes Image rows by the pair id and recordId. Only deleteImage uses it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfImage;

  /**
   * Deletes Text rows by the pair id and recordId. Only deleteText uses it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfText;

  /**
   * Deletes rows of `Tables` by the pair id and recordId. Only deleteTable uses it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTable;

  /**
   * Deletes QrCode rows by the pair id and recordId. Only deleteQrcode uses it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfQrCode;

  /**
   * Deletes Emoji rows by the pair id and recordId. Only deleteEmoji uses it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEmoji;

  /**
   * Deletes a Record row by id alone. Only deleteRecord uses it.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRecord;

  /**
   * The delete-by-type statement behind deleteAllRecord. Each call takes it with acquire and gives
   * it back with release, so one instance serves repeated calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRecord;

  /**
   * Creates every adapter and the shared statement against the same database. Nothing touches the
   * database in here: each createQuery only supplies SQL text, and the SQL runs later inside the
   * DAO methods.
   */
  public StickerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column list and the bind indices must stay in the same order: bind index n fills the nth
    // column named in createQuery. For example, id is the 9th column and is bound at 9, and
    // recordId is the 15th and is bound at 15. Adding a column means adding a placeholder and
    // shifting every later index.
    this.__insertionAdapterOfText = new EntityInsertionAdapter<Sticker.Text>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a new row clashing with an existing key or unique constraint
        // replaces the old row instead of failing. Saving a sticker a second time with the same
        // key therefore overwrites it.
        return "INSERT OR REPLACE INTO `Text`(`text`,`size`,`typeface`,`align`,`hasLine`,`isBold`,`isItalic`,`resId`,`id`,`left`,`top`,`width`,`height`,`rotation`,`recordId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Text value) {
        // Nullable strings are bound as SQL NULL, because Android's bindString does not accept
        // null. A Text whose text is null is stored with NULL in column 1.
        if (value.getText() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getText());
        }
        // The size is written with bindDouble and read back with getFloat in getText and
        // getTextAsync, so it comes back narrowed to float.
        stmt.bindDouble(2, value.getSize());
        if (value.getTypeface() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTypeface());
        }
        stmt.bindLong(4, value.getAlign());
        // Booleans are stored as integers, true as 1 and false as 0. The read side maps any
        // nonzero value back to true.
        final int _tmp;
        _tmp = value.getHasLine() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isBold() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isItalic() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // Int and long fields all use bindLong. The int values widen without loss and are read
        // back with getInt, apart from id and recordId, which are read with getLong.
        stmt.bindLong(8, value.getResId());
        stmt.bindLong(9, value.getId());
        stmt.bindLong(10, value.getLeft());
        stmt.bindLong(11, value.getTop());
        stmt.bindLong(12, value.getWidth());
        stmt.bindLong(13, value.getHeight());
        stmt.bindLong(14, value.getRotation());
        // recordId links the sticker to its Record row. Every sticker query in this class filters
        // on this column.
        stmt.bindLong(15, value.getRecordId());
      }
    };
    // Thirteen placeholders. The image-specific columns come first, then id at 7 and the shared
    // geometry columns, with recordId last at 13.
    this.__insertionAdapterOfImage = new EntityInsertionAdapter<Sticker.Image>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Image`(`brightness`,`saturation`,`imgPath`,`filterFlag`,`description`,`imgRotation`,`id`,`left`,`top`,`width`,`height`,`rotation`,`recordId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Image value) {
        stmt.bindLong(1, value.getBrightness());
        stmt.bindLong(2, value.getSaturation());
        // imgPath and description are the only nullable columns in this insert. Each is bound as
        // NULL when its value is absent.
        if (value.getImgPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImgPath());
        }
        stmt.bindLong(4, value.getFilterFlag());
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        stmt.bindLong(6, value.getImgRotation());
        stmt.bindLong(7, value.getId());
        stmt.bindLong(8, value.getLeft());
        stmt.bindLong(9, value.getTop());
        stmt.bindLong(10, value.getWidth());
        stmt.bindLong(11, value.getHeight());
        stmt.bindLong(12, value.getRotation());
        stmt.bindLong(13, value.getRecordId());
      }
    };
    // This insert writes into `Tables`, while the read queries name it as lowercase tables. SQLite
    // table names are case-insensitive, so both refer to the same table.
    this.__insertionAdapterOfTable = new EntityInsertionAdapter<Sticker.Table>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Tables`(`rowCount`,`colCount`,`innerLineType`,`innerLinerColor`,`outerLinerType`,`outerLinerColor`,`strings`,`id`,`left`,`top`,`width`,`height`,`rotation`,`recordId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Table value) {
        stmt.bindLong(1, value.getRowCount());
        stmt.bindLong(2, value.getColCount());
        stmt.bindLong(3, value.getInnerLineType());
        stmt.bindLong(4, value.getInnerLinerColor());
        stmt.bindLong(5, value.getOuterLinerType());
        stmt.bindLong(6, value.getOuterLinerColor());
        // The table cell contents travel as one string in column 7, stored as-is. This class does
        // not split or parse it.
        if (value.getStrings() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStrings());
        }
        stmt.bindLong(8, value.getId());
        stmt.bindLong(9, value.getLeft());
        stmt.bindLong(10, value.getTop());
        stmt.bindLong(11, value.getWidth());
        stmt.bindLong(12, value.getHeight());
        stmt.bindLong(13, value.getRotation());
        stmt.bindLong(14, value.getRecordId());
      }
    };
    // Eight placeholders: the text in column 1, followed by the same id, geometry and recordId
    // columns that every sticker type shares.
    this.__insertionAdapterOfQrCode = new EntityInsertionAdapter<Sticker.QrCode>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `QrCode`(`text`,`id`,`left`,`top`,`width`,`height`,`rotation`,`recordId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.QrCode value) {
        if (value.getText() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getText());
        }
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getLeft());
        stmt.bindLong(4, value.getTop());
        stmt.bindLong(5, value.getWidth());
        stmt.bindLong(6, value.getHeight());
        stmt.bindLong(7, value.getRotation());
        stmt.bindLong(8, value.getRecordId());
      }
    };
    // Nine placeholders. imgPath may be NULL and imgResId is always bound as a number, so a row
    // can carry either, or both.
    this.__insertionAdapterOfEmoji = new EntityInsertionAdapter<Sticker.Emoji>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Emoji`(`imgPath`,`imgResId`,`id`,`left`,`top`,`width`,`height`,`rotation`,`recordId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Emoji value) {
        if (value.getImgPath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getImgPath());
        }
        stmt.bindLong(2, value.getImgResId());
        stmt.bindLong(3, value.getId());
        stmt.bindLong(4, value.getLeft());
        stmt.bindLong(5, value.getTop());
        stmt.bindLong(6, value.getWidth());
        stmt.bindLong(7, value.getHeight());
        stmt.bindLong(8, value.getRotation());
        stmt.bindLong(9, value.getRecordId());
      }
    };
    // Four placeholders. Here id comes first, whereas in the sticker inserts id follows the
    // type-specific columns.
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Record`(`id`,`updateTime`,`type`,`previewPath`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value.getId());
        // updateTime is stored as text, or NULL when absent. It is read back with getString in
        // getRecordAsync.
        if (value.getUpdateTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUpdateTime());
        }
        stmt.bindLong(3, value.getType());
        if (value.getPreviewPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPreviewPath());
        }
      }
    };
    // The match is on both id and recordId, so an Image with the same id under a different record
    // stays. For example, deleting id 4 with recordId 7 leaves the row with id 4 and recordId 8 in
    // place.
    this.__deletionAdapterOfImage = new EntityDeletionOrUpdateAdapter<Sticker.Image>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Image` WHERE `id` = ? AND `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Image value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
      }
    };
    // Text rows are deleted by the same id and recordId pair. Only the sticker's id and recordId
    // are read here; its other fields play no part.
    this.__deletionAdapterOfText = new EntityDeletionOrUpdateAdapter<Sticker.Text>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Text` WHERE `id` = ? AND `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Text value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
      }
    };
    // This targets `Tables`, the same table the lowercase read queries select from. The match uses
    // the id and recordId pair.
    this.__deletionAdapterOfTable = new EntityDeletionOrUpdateAdapter<Sticker.Table>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Tables` WHERE `id` = ? AND `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Table value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
      }
    };
    // QrCode rows are deleted by the id and recordId pair, with the same binding order as the
    // other sticker deletions.
    this.__deletionAdapterOfQrCode = new EntityDeletionOrUpdateAdapter<Sticker.QrCode>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `QrCode` WHERE `id` = ? AND `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.QrCode value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
      }
    };
    // Emoji rows are deleted by the id and recordId pair. The list form in deleteEmoji runs this
    // statement once per element.
    this.__deletionAdapterOfEmoji = new EntityDeletionOrUpdateAdapter<Sticker.Emoji>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Emoji` WHERE `id` = ? AND `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker.Emoji value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
      }
    };
    // Matches on id only. The statement names no other table, so any removal of sticker rows with
    // that recordId is left to the database schema or to other calls.
    this.__deletionAdapterOfRecord = new EntityDeletionOrUpdateAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Record` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // A single placeholder for type. Unlike the adapters, this statement has no entity to bind, so
    // deleteAllRecord binds the argument itself.
    this.__preparedStmtOfDeleteAllRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In SQLite, == is the same equality test as =. The statement removes every Record row
        // whose type equals the bound value.
        final String _query = "DELETE FROM Record WHERE type == ?";
        return _query;
      }
    };
  }

  /**
   * Returns the row ID that insertAndReturnId reports for the inserted row. The transaction means
   * an exception thrown while inserting leaves the table unchanged.
   */
  @Override
  public long insert(Sticker.Text t) {
    // The transaction must begin before the insert runs so that endTransaction below can roll it
    // back if the insert throws.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfText.insertAndReturnId(t);
      // Reached only when the insert did not throw. Without it, endTransaction would roll back
      // even a successful insert.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Placed in finally so that every beginTransaction is paired with an endTransaction, whether
      // the call commits or throws.
      __db.endTransaction();
    }
  }

  /**
   * The same transaction pattern as insert(Sticker.Text), applied to the Image table. It returns
   * the row ID of the new row.
   */
  @Override
  public long insert(Sticker.Image t) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfImage.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The same pattern as the other inserts, writing into `Tables`. It returns the row ID reported
   * for the insert.
   */
  @Override
  public long insert(Sticker.Table t) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTable.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The same pattern as the other inserts, for QrCode. A row that clashes on a key replaces the
   * existing one.
   */
  @Override
  public long insert(Sticker.QrCode t) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfQrCode.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The same pattern as the other inserts, for Emoji. It returns the row ID of the inserted row.
   */
  @Override
  public long insert(Sticker.Emoji t) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfEmoji.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces a Record and returns its row ID. The sticker rows that point at this
   * record are written separately by the other insert overloads.
   */
  @Override
  public long insert(Record t) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfRecord.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple binds each element's id and recordId and runs the delete once per element, all
   * inside one transaction, so the whole list commits together or rolls back together. An empty
   * list runs no delete. The count of deleted rows that handleMultiple returns is dropped.
   */
  @Override
  public void deleteImage(List<Sticker.Image> list) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfImage.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each listed Text by id and recordId in one transaction. Elements that match no row
   * delete nothing and raise no error.
   */
  @Override
  public void deleteText(List<Sticker.Text> list) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfText.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each listed table sticker from `Tables` in one transaction, matching on id and
   * recordId.
   */
  @Override
  public void deleteTable(List<Sticker.Table> list) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTable.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each listed QrCode in one transaction. The number of rows removed is not returned.
   */
  @Override
  public void deleteQrcode(List<Sticker.QrCode> list) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfQrCode.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each listed Emoji in one transaction, matching on id and recordId.
   */
  @Override
  public void deleteEmoji(List<Sticker.Emoji> list) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfEmoji.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes one Record by id inside a transaction. The sticker rows stored under that id are not
   * named by this statement.
   */
  @Override
  public void deleteRecord(Record record) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every Record row whose type equals the argument. For example, deleteAllRecord(3)
   * removes all rows with type 3 and leaves rows of every other type.
   */
  @Override
  public void deleteAllRecord(int type) {
    // The statement is acquired before the transaction begins and released last, after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRecord.acquire();
    __db.beginTransaction();
    try {
      // Index 1 is the only placeholder in the statement.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, type);
      // executeUpdateDelete returns the number of rows removed, which is ignored here. If no row
      // matches, the call still succeeds and commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRecord.release(_stmt);
    }
  }

  /**
   * The observable form of getText: it matches on recordId too.
   */
  @Override
  public LiveData<List<Sticker.Text>> getTextAsync(long id) {
    // The query keeps the Text table name in its observer below. Renaming the table would require
    // changing both places.
    final String _sql = "SELECT * FROM Text WHERE recordId == ?";
    // The statement is acquired with room for one argument, the recordId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is bound once, here, outside compute. Every recomputation reuses the same
    // statement with the same id, so the id cannot change for the life of this LiveData.
    _statement.bindLong(_argIndex, id);
    // ComputableLiveData runs compute on a background executor when the LiveData gains an active
    // observer, and again after each invalidate(), then posts the list it returns.
    return new ComputableLiveData<List<Sticker.Text>>() {
      // Held in a field because the invalidation tracker keeps only a weak reference to it.
      // Without this field, the observer could be garbage collected and updates would stop.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Sticker.Text> compute() {
        // The observer is created and registered on the first compute only. Later runs skip this
        // step, so it is never registered twice.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Text") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change the tracker reports for the Text table marks this LiveData stale and
              // schedules another compute.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs the same bound statement on every recomputation. The cursor is a fresh snapshot
        // each time.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up once per cursor, before the loop. getColumnIndexOrThrow
          // throws if the result has no column of that name, for example after a schema change.
          final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
          final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
          final int _cursorIndexOfTypeface = _cursor.getColumnIndexOrThrow("typeface");
          final int _cursorIndexOfAlign = _cursor.getColumnIndexOrThrow("align");
          final int _cursorIndexOfHasLine = _cursor.getColumnIndexOrThrow("hasLine");
          final int _cursorIndexOfBold = _cursor.getColumnIndexOrThrow("isBold");
          final int _cursorIndexOfItalic = _cursor.getColumnIndexOrThrow("isItalic");
          final int _cursorIndexOfResId = _cursor.getColumnIndexOrThrow("resId");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
          final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
          final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
          final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
          final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
          final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
          // The list is sized to the row count. When nothing matches, the LiveData receives an
          // empty list, not null.
          final List<Sticker.Text> _result = new ArrayList<Sticker.Text>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sticker.Text _item;
            _item = new Sticker.Text();
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            _item.setText(_tmpText);
            final float _tmpSize;
            _tmpSize = _cursor.getFloat(_cursorIndexOfSize);
            _item.setSize(_tmpSize);
            final String _tmpTypeface;
            _tmpTypeface = _cursor.getString(_cursorIndexOfTypeface);
            _item.setTypeface(_tmpTypeface);
            final int _tmpAlign;
            _tmpAlign = _cursor.getInt(_cursorIndexOfAlign);
            _item.setAlign(_tmpAlign);
            final boolean _tmpHasLine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasLine);
            // Any nonzero value reads as true: a stored 1 or 2 gives true, and only 0 gives false.
            _tmpHasLine = _tmp != 0;
            _item.setHasLine(_tmpHasLine);
            final boolean _tmpIsBold;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBold);
            _tmpIsBold = _tmp_1 != 0;
            _item.setBold(_tmpIsBold);
            final boolean _tmpIsItalic;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfItalic);
            _tmpIsItalic = _tmp_2 != 0;
            _item.setItalic(_tmpIsItalic);
            final int _tmpResId;
            _tmpResId = _cursor.getInt(_cursorIndexOfResId);
            _item.setResId(_tmpResId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpLeft;
            _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
            _item.setLeft(_tmpLeft);
            final int _tmpTop;
            _tmpTop = _cursor.getInt(_cursorIndexOfTop);
            _item.setTop(_tmpTop);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            _item.setWidth(_tmpWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            _item.setHeight(_tmpHeight);
            final int _tmpRotation;
            _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
            _item.setRotation(_tmpRotation);
            final long _tmpRecordId;
            _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each compute. The statement stays acquired so the next
          // recomputation can use it.
          _cursor.close();
        }
      }

      // The statement is released only when this wrapper is garbage collected, not after each
      // query, because compute may run again at any time before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Matches on recordId and follows the same bind-once, release-in-finalize lifecycle as
   * getTextAsync.
   */
  @Override
  public LiveData<List<Sticker.Image>> getImageAsync(long id) {
    // Selects the Image rows whose recordId equals the given id.
    final String _sql = "SELECT * FROM Image WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<List<Sticker.Image>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Sticker.Image> compute() {
        if (_observer == null) {
          // Observes only the Image table, so writes to the other sticker tables or to Record do
          // not trigger a recompute here.
          _observer = new InvalidationTracker.Observer("Image") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each recomputation reruns the statement bound above and maps every row with setters.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
          final int _cursorIndexOfSaturation = _cursor.getColumnIndexOrThrow("saturation");
          final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
          final int _cursorIndexOfFilterFlag = _cursor.getColumnIndexOrThrow("filterFlag");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfImgRotation = _cursor.getColumnIndexOrThrow("imgRotation");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
          final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
          final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
          final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
          final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
          final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
          // An empty match yields an empty list.
          final List<Sticker.Image> _result = new ArrayList<Sticker.Image>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sticker.Image _item;
            _item = new Sticker.Image();
            final int _tmpBrightness;
            _tmpBrightness = _cursor.getInt(_cursorIndexOfBrightness);
            _item.setBrightness(_tmpBrightness);
            final int _tmpSaturation;
            _tmpSaturation = _cursor.getInt(_cursorIndexOfSaturation);
            _item.setSaturation(_tmpSaturation);
            final String _tmpImgPath;
            _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
            _item.setImgPath(_tmpImgPath);
            final int _tmpFilterFlag;
            _tmpFilterFlag = _cursor.getInt(_cursorIndexOfFilterFlag);
            _item.setFilterFlag(_tmpFilterFlag);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final int _tmpImgRotation;
            _tmpImgRotation = _cursor.getInt(_cursorIndexOfImgRotation);
            _item.setImgRotation(_tmpImgRotation);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpLeft;
            _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
            _item.setLeft(_tmpLeft);
            final int _tmpTop;
            _tmpTop = _cursor.getInt(_cursorIndexOfTop);
            _item.setTop(_tmpTop);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            _item.setWidth(_tmpWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            _item.setHeight(_tmpHeight);
            final int _tmpRotation;
            _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
            _item.setRotation(_tmpRotation);
            final long _tmpRecordId;
            _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            // Every column in the row is copied onto the new Image before it is added, in the same
            // order as the insert's columns.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Matches on recordId and follows the same lifecycle as getTextAsync.
   */
  @Override
  public LiveData<List<Sticker.QrCode>> getQrcodeAsync(long id) {
    // Selects the QrCode rows whose recordId equals the given id.
    final String _sql = "SELECT * FROM QrCode WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<List<Sticker.QrCode>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Sticker.QrCode> compute() {
        if (_observer == null) {
          // Recomputes only when the QrCode table changes.
          _observer = new InvalidationTracker.Observer("QrCode") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each run opens a new cursor, closes it in finally, and keeps the statement for the next
        // run.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
          final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
          final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
          final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
          final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
          final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
          final List<Sticker.QrCode> _result = new ArrayList<Sticker.QrCode>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sticker.QrCode _item;
            _item = new Sticker.QrCode();
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            _item.setText(_tmpText);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpLeft;
            _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
            _item.setLeft(_tmpLeft);
            final int _tmpTop;
            _tmpTop = _cursor.getInt(_cursorIndexOfTop);
            _item.setTop(_tmpTop);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            _item.setWidth(_tmpWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            _item.setHeight(_tmpHeight);
            final int _tmpRotation;
            _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
            _item.setRotation(_tmpRotation);
            final long _tmpRecordId;
            _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Matches on recordId and follows the same lifecycle as getTextAsync.
   */
  @Override
  public LiveData<List<Sticker.Emoji>> getEmojiAsync(long id) {
    // Selects the Emoji rows whose recordId equals the given id.
    final String _sql = "SELECT * FROM Emoji WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<List<Sticker.Emoji>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Sticker.Emoji> compute() {
        if (_observer == null) {
          // Recomputes only when the Emoji table changes.
          _observer = new InvalidationTracker.Observer("Emoji") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
          final int _cursorIndexOfImgResId = _cursor.getColumnIndexOrThrow("imgResId");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
          final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
          final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
          final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
          final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
          final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
          // The list is presized from the cursor count and is empty when no row matches.
          final List<Sticker.Emoji> _result = new ArrayList<Sticker.Emoji>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sticker.Emoji _item;
            _item = new Sticker.Emoji();
            final String _tmpImgPath;
            _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
            _item.setImgPath(_tmpImgPath);
            final int _tmpImgResId;
            _tmpImgResId = _cursor.getInt(_cursorIndexOfImgResId);
            _item.setImgResId(_tmpImgResId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpLeft;
            _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
            _item.setLeft(_tmpLeft);
            final int _tmpTop;
            _tmpTop = _cursor.getInt(_cursorIndexOfTop);
            _item.setTop(_tmpTop);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            _item.setWidth(_tmpWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            _item.setHeight(_tmpHeight);
            final int _tmpRotation;
            _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
            _item.setRotation(_tmpRotation);
            final long _tmpRecordId;
            _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Matches on recordId and follows the same lifecycle as getTextAsync.
   */
  @Override
  public LiveData<List<Sticker.Table>> getTableAsync(long id) {
    // The lowercase name tables refers to the `Tables` table written by the insert, since SQLite
    // matches table names without regard to case.
    final String _sql = "SELECT * FROM tables WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<List<Sticker.Table>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Sticker.Table> compute() {
        if (_observer == null) {
          // Observes the same table under its lowercase name, so inserts into and deletes from
          // `Tables` cause a recompute.
          _observer = new InvalidationTracker.Observer("tables") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each recomputation rereads every matching row, including the strings column, which may
        // be NULL.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfRowCount = _cursor.getColumnIndexOrThrow("rowCount");
          final int _cursorIndexOfColCount = _cursor.getColumnIndexOrThrow("colCount");
          final int _cursorIndexOfInnerLineType = _cursor.getColumnIndexOrThrow("innerLineType");
          final int _cursorIndexOfInnerLinerColor = _cursor.getColumnIndexOrThrow("innerLinerColor");
          final int _cursorIndexOfOuterLinerType = _cursor.getColumnIndexOrThrow("outerLinerType");
          final int _cursorIndexOfOuterLinerColor = _cursor.getColumnIndexOrThrow("outerLinerColor");
          final int _cursorIndexOfStrings = _cursor.getColumnIndexOrThrow("strings");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
          final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
          final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
          final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
          final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
          final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
          final List<Sticker.Table> _result = new ArrayList<Sticker.Table>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sticker.Table _item;
            _item = new Sticker.Table();
            final int _tmpRowCount;
            _tmpRowCount = _cursor.getInt(_cursorIndexOfRowCount);
            _item.setRowCount(_tmpRowCount);
            final int _tmpColCount;
            _tmpColCount = _cursor.getInt(_cursorIndexOfColCount);
            _item.setColCount(_tmpColCount);
            final int _tmpInnerLineType;
            _tmpInnerLineType = _cursor.getInt(_cursorIndexOfInnerLineType);
            _item.setInnerLineType(_tmpInnerLineType);
            final int _tmpInnerLinerColor;
            _tmpInnerLinerColor = _cursor.getInt(_cursorIndexOfInnerLinerColor);
            _item.setInnerLinerColor(_tmpInnerLinerColor);
            final int _tmpOuterLinerType;
            _tmpOuterLinerType = _cursor.getInt(_cursorIndexOfOuterLinerType);
            _item.setOuterLinerType(_tmpOuterLinerType);
            final int _tmpOuterLinerColor;
            _tmpOuterLinerColor = _cursor.getInt(_cursorIndexOfOuterLinerColor);
            _item.setOuterLinerColor(_tmpOuterLinerColor);
            final String _tmpStrings;
            _tmpStrings = _cursor.getString(_cursorIndexOfStrings);
            _item.setStrings(_tmpStrings);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpLeft;
            _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
            _item.setLeft(_tmpLeft);
            final int _tmpTop;
            _tmpTop = _cursor.getInt(_cursorIndexOfTop);
            _item.setTop(_tmpTop);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            _item.setWidth(_tmpWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            _item.setHeight(_tmpHeight);
            final int _tmpRotation;
            _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
            _item.setRotation(_tmpRotation);
            final long _tmpRecordId;
            _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Emits the Record rows of the given type, highest id first. For example, ids 3, 1 and 5 arrive
   * as 5, 3, 1.
   */
  @Override
  public LiveData<List<Record>> getRecordAsync(int type) {
    final String _sql = "SELECT * FROM Record WHERE type == ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    return new ComputableLiveData<List<Record>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Record> compute() {
        if (_observer == null) {
          // Watches the Record table, so insert(Record), deleteRecord and deleteAllRecord all
          // cause a fresh list to be posted.
          _observer = new InvalidationTracker.Observer("Record") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfPreviewPath = _cursor.getColumnIndexOrThrow("previewPath");
          final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Record is not filled through setters. All four columns are read first and then
            // passed to its constructor.
            final Record _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpPreviewPath;
            _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            // The constructor arguments follow the order id, updateTime, type, previewPath.
            // Reordering them would put values into the wrong fields.
            _item = new Record(_tmpId,_tmpUpdateTime,_tmpType,_tmpPreviewPath);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Runs the query once on the calling thread and returns the Text rows whose recordId equals the
   * argument. It returns an empty list if none match.
   */
  @Override
  public List<Sticker.Text> getText(long id) {
    final String _sql = "SELECT * FROM Text WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Unlike getTextAsync, no observer is registered here. The result is a one-time snapshot that
    // later writes do not change.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfTypeface = _cursor.getColumnIndexOrThrow("typeface");
      final int _cursorIndexOfAlign = _cursor.getColumnIndexOrThrow("align");
      final int _cursorIndexOfHasLine = _cursor.getColumnIndexOrThrow("hasLine");
      final int _cursorIndexOfBold = _cursor.getColumnIndexOrThrow("isBold");
      final int _cursorIndexOfItalic = _cursor.getColumnIndexOrThrow("isItalic");
      final int _cursorIndexOfResId = _cursor.getColumnIndexOrThrow("resId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
      final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
      final List<Sticker.Text> _result = new ArrayList<Sticker.Text>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker.Text _item;
        _item = new Sticker.Text();
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _item.setText(_tmpText);
        final float _tmpSize;
        _tmpSize = _cursor.getFloat(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpTypeface;
        _tmpTypeface = _cursor.getString(_cursorIndexOfTypeface);
        _item.setTypeface(_tmpTypeface);
        final int _tmpAlign;
        _tmpAlign = _cursor.getInt(_cursorIndexOfAlign);
        _item.setAlign(_tmpAlign);
        final boolean _tmpHasLine;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasLine);
        _tmpHasLine = _tmp != 0;
        _item.setHasLine(_tmpHasLine);
        final boolean _tmpIsBold;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBold);
        _tmpIsBold = _tmp_1 != 0;
        _item.setBold(_tmpIsBold);
        final boolean _tmpIsItalic;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfItalic);
        _tmpIsItalic = _tmp_2 != 0;
        _item.setItalic(_tmpIsItalic);
        final int _tmpResId;
        _tmpResId = _cursor.getInt(_cursorIndexOfResId);
        _item.setResId(_tmpResId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpLeft;
        _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
        _item.setLeft(_tmpLeft);
        final int _tmpTop;
        _tmpTop = _cursor.getInt(_cursorIndexOfTop);
        _item.setTop(_tmpTop);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        _item.setWidth(_tmpWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        _item.setHeight(_tmpHeight);
        final int _tmpRotation;
        _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
        _item.setRotation(_tmpRotation);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first and the statement is then released. Both happen in finally, so
      // they run even if a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the Image rows for one recordId as a one-time snapshot, or an empty list if none
   * match.
   */
  @Override
  public List<Sticker.Image> getImage(long id) {
    final String _sql = "SELECT * FROM Image WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The statement is used once and released in finally below, unlike the async form, which keeps
    // it until finalize.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
      final int _cursorIndexOfSaturation = _cursor.getColumnIndexOrThrow("saturation");
      final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
      final int _cursorIndexOfFilterFlag = _cursor.getColumnIndexOrThrow("filterFlag");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfImgRotation = _cursor.getColumnIndexOrThrow("imgRotation");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
      final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
      final List<Sticker.Image> _result = new ArrayList<Sticker.Image>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker.Image _item;
        _item = new Sticker.Image();
        final int _tmpBrightness;
        _tmpBrightness = _cursor.getInt(_cursorIndexOfBrightness);
        _item.setBrightness(_tmpBrightness);
        final int _tmpSaturation;
        _tmpSaturation = _cursor.getInt(_cursorIndexOfSaturation);
        _item.setSaturation(_tmpSaturation);
        final String _tmpImgPath;
        _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
        _item.setImgPath(_tmpImgPath);
        final int _tmpFilterFlag;
        _tmpFilterFlag = _cursor.getInt(_cursorIndexOfFilterFlag);
        _item.setFilterFlag(_tmpFilterFlag);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final int _tmpImgRotation;
        _tmpImgRotation = _cursor.getInt(_cursorIndexOfImgRotation);
        _item.setImgRotation(_tmpImgRotation);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpLeft;
        _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
        _item.setLeft(_tmpLeft);
        final int _tmpTop;
        _tmpTop = _cursor.getInt(_cursorIndexOfTop);
        _item.setTop(_tmpTop);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        _item.setWidth(_tmpWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        _item.setHeight(_tmpHeight);
        final int _tmpRotation;
        _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
        _item.setRotation(_tmpRotation);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released whether or not the mapping succeeds.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the QrCode rows for one recordId, or an empty list if none match.
   */
  @Override
  public List<Sticker.QrCode> getQrcode(long id) {
    final String _sql = "SELECT * FROM QrCode WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // A missing column makes getColumnIndexOrThrow throw. The finally block still closes the
    // cursor and releases the statement.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
      final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
      final List<Sticker.QrCode> _result = new ArrayList<Sticker.QrCode>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker.QrCode _item;
        _item = new Sticker.QrCode();
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _item.setText(_tmpText);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpLeft;
        _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
        _item.setLeft(_tmpLeft);
        final int _tmpTop;
        _tmpTop = _cursor.getInt(_cursorIndexOfTop);
        _item.setTop(_tmpTop);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        _item.setWidth(_tmpWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        _item.setHeight(_tmpHeight);
        final int _tmpRotation;
        _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
        _item.setRotation(_tmpRotation);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the Emoji rows for one recordId, each with imgPath, imgResId and geometry copied from
   * its row.
   */
  @Override
  public List<Sticker.Emoji> getEmoji(long id) {
    final String _sql = "SELECT * FROM Emoji WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The query runs once on the caller's thread, and its result is not refreshed later.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
      final int _cursorIndexOfImgResId = _cursor.getColumnIndexOrThrow("imgResId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
      final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
      final List<Sticker.Emoji> _result = new ArrayList<Sticker.Emoji>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker.Emoji _item;
        _item = new Sticker.Emoji();
        final String _tmpImgPath;
        _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
        _item.setImgPath(_tmpImgPath);
        final int _tmpImgResId;
        _tmpImgResId = _cursor.getInt(_cursorIndexOfImgResId);
        _item.setImgResId(_tmpImgResId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpLeft;
        _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
        _item.setLeft(_tmpLeft);
        final int _tmpTop;
        _tmpTop = _cursor.getInt(_cursorIndexOfTop);
        _item.setTop(_tmpTop);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        _item.setWidth(_tmpWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        _item.setHeight(_tmpHeight);
        final int _tmpRotation;
        _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
        _item.setRotation(_tmpRotation);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the table stickers for one recordId. The query names the table as lowercase tables,
   * which is the same table as the insert's `Tables`.
   */
  @Override
  public List<Sticker.Table> getTable(long id) {
    final String _sql = "SELECT * FROM tables WHERE recordId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Each row becomes a Table filled through setters in the same column order as the insert.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowCount = _cursor.getColumnIndexOrThrow("rowCount");
      final int _cursorIndexOfColCount = _cursor.getColumnIndexOrThrow("colCount");
      final int _cursorIndexOfInnerLineType = _cursor.getColumnIndexOrThrow("innerLineType");
      final int _cursorIndexOfInnerLinerColor = _cursor.getColumnIndexOrThrow("innerLinerColor");
      final int _cursorIndexOfOuterLinerType = _cursor.getColumnIndexOrThrow("outerLinerType");
      final int _cursorIndexOfOuterLinerColor = _cursor.getColumnIndexOrThrow("outerLinerColor");
      final int _cursorIndexOfStrings = _cursor.getColumnIndexOrThrow("strings");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLeft = _cursor.getColumnIndexOrThrow("left");
      final int _cursorIndexOfTop = _cursor.getColumnIndexOrThrow("top");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfRotation = _cursor.getColumnIndexOrThrow("rotation");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("recordId");
      final List<Sticker.Table> _result = new ArrayList<Sticker.Table>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker.Table _item;
        _item = new Sticker.Table();
        final int _tmpRowCount;
        _tmpRowCount = _cursor.getInt(_cursorIndexOfRowCount);
        _item.setRowCount(_tmpRowCount);
        final int _tmpColCount;
        _tmpColCount = _cursor.getInt(_cursorIndexOfColCount);
        _item.setColCount(_tmpColCount);
        final int _tmpInnerLineType;
        _tmpInnerLineType = _cursor.getInt(_cursorIndexOfInnerLineType);
        _item.setInnerLineType(_tmpInnerLineType);
        final int _tmpInnerLinerColor;
        _tmpInnerLinerColor = _cursor.getInt(_cursorIndexOfInnerLinerColor);
        _item.setInnerLinerColor(_tmpInnerLinerColor);
        final int _tmpOuterLinerType;
        _tmpOuterLinerType = _cursor.getInt(_cursorIndexOfOuterLinerType);
        _item.setOuterLinerType(_tmpOuterLinerType);
        final int _tmpOuterLinerColor;
        _tmpOuterLinerColor = _cursor.getInt(_cursorIndexOfOuterLinerColor);
        _item.setOuterLinerColor(_tmpOuterLinerColor);
        final String _tmpStrings;
        _tmpStrings = _cursor.getString(_cursorIndexOfStrings);
        _item.setStrings(_tmpStrings);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpLeft;
        _tmpLeft = _cursor.getInt(_cursorIndexOfLeft);
        _item.setLeft(_tmpLeft);
        final int _tmpTop;
        _tmpTop = _cursor.getInt(_cursorIndexOfTop);
        _item.setTop(_tmpTop);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        _item.setWidth(_tmpWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        _item.setHeight(_tmpHeight);
        final int _tmpRotation;
        _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
        _item.setRotation(_tmpRotation);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts the Record rows of the given type. For example, two rows with type 3 give
   * getRecordByType(3) == 2.
   */
  @Override
  public int getRecordByType(int type) {
    final String _sql = "SELECT COUNT(*) FROM Record WHERE type == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always returns one row, even when nothing matches, so this branch is the normal
      // path. The else branch returns 0 only if the cursor unexpectedly has no row.
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column in the result and holds the count. A type with no rows
        // yields 0 here.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled statement are freed before the count is returned.
      _cursor.close();
      _statement.release();
    }
  }
}
