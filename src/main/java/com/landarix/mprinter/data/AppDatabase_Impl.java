/*
 * Builds and opens the app's SQLite database through Room. createOpenHelper gives Room a delegate
 * that creates, drops and checks eight tables, then wraps it in the open-helper factory taken from
 * the configuration. WrongBook rows point at Subject rows with a plain foreign key, while Text,
 * Image, Tables, Emoji and QrCode rows each point at a Record row and are deleted with it by
 * cascade. The invalidation tracker watches the same eight table names, and clearAllTables empties
 * them with child tables first. The three DAO getters each build one DAO on first use and share it
 * with every later caller.
 */
package com.landarix.mprinter.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import com.landarix.mprinter.data.dao.StickerDao;
import com.landarix.mprinter.data.dao.StickerDao_Impl;
import com.landarix.mprinter.data.dao.SubjectDao;
import com.landarix.mprinter.data.dao.SubjectDao_Impl;
import com.landarix.mprinter.data.dao.WrongBookDao;
import com.landarix.mprinter.data.dao.WrongBookDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete AppDatabase that supplies the schema wiring and the DAO objects; every DAO it hands out
 * is constructed with this instance and reaches the database through it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatabase_Impl extends AppDatabase {
  // Stays null until the first subjectDao call. It is volatile so that a thread taking the
  // unlocked fast path in the getter sees a fully constructed DAO, not a partly published one.
  private volatile SubjectDao _subjectDao;

  // Built lazily by wrongBookDao under the same double-checked scheme as _subjectDao.
  private volatile WrongBookDao _wrongBookDao;

  // Built lazily by stickerDao under the same double-checked scheme as _subjectDao.
  private volatile StickerDao _stickerDao;

  // Room calls this while the database is set up. The helper returned here opens the file named in
  // the configuration, and RoomOpenHelper decides on each open whether to create, migrate or only
  // validate the schema.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 62 is the schema version given to the delegate. The two strings after the delegate are the
    // identity hash and a legacy hash, which RoomOpenHelper compares with the value stored in
    // room_master_table to catch a schema change made without a version change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(62) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Subject ids come from AUTOINCREMENT, so SQLite never reuses the id of a deleted subject.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Subject` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)");
        // Once foreign keys are on, subjectId must name an existing Subject. Because the delete
        // action is NO ACTION, deleting a Subject that still has WrongBook rows fails the
        // constraint instead of removing those rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WrongBook` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createDate` TEXT, `imagePath` TEXT, `subjectId` INTEGER NOT NULL, FOREIGN KEY(`subjectId`) REFERENCES `Subject`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // The key (id, recordId) lets the same id appear under different records. Record is only
        // created further down, which SQLite accepts because it resolves the referenced table when
        // the key is enforced, not when this table is created.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Text` (`text` TEXT NOT NULL, `size` REAL NOT NULL, `typeface` TEXT NOT NULL, `align` INTEGER NOT NULL, `hasLine` INTEGER NOT NULL, `isBold` INTEGER NOT NULL, `isItalic` INTEGER NOT NULL, `resId` INTEGER NOT NULL, `id` INTEGER NOT NULL, `left` INTEGER NOT NULL, `top` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `rotation` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, PRIMARY KEY(`id`, `recordId`), FOREIGN KEY(`recordId`) REFERENCES `Record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Image shares Text's layout of geometry columns, the composite key and the cascading
        // reference to Record, and adds its own picture-adjustment columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Image` (`brightness` INTEGER NOT NULL, `saturation` INTEGER NOT NULL, `imgPath` TEXT NOT NULL, `filterFlag` INTEGER NOT NULL, `description` TEXT NOT NULL, `imgRotation` INTEGER NOT NULL, `id` INTEGER NOT NULL, `left` INTEGER NOT NULL, `top` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `rotation` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, PRIMARY KEY(`id`, `recordId`), FOREIGN KEY(`recordId`) REFERENCES `Record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The `strings` column is a single NOT NULL TEXT value, so any grid cell contents must fit
        // into one string per row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Tables` (`rowCount` INTEGER NOT NULL, `colCount` INTEGER NOT NULL, `innerLineType` INTEGER NOT NULL, `innerLinerColor` INTEGER NOT NULL, `outerLinerType` INTEGER NOT NULL, `outerLinerColor` INTEGER NOT NULL, `strings` TEXT NOT NULL, `id` INTEGER NOT NULL, `left` INTEGER NOT NULL, `top` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `rotation` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, PRIMARY KEY(`id`, `recordId`), FOREIGN KEY(`recordId`) REFERENCES `Record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Emoji` (`imgPath` TEXT NOT NULL, `imgResId` INTEGER NOT NULL, `id` INTEGER NOT NULL, `left` INTEGER NOT NULL, `top` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `rotation` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, PRIMARY KEY(`id`, `recordId`), FOREIGN KEY(`recordId`) REFERENCES `Record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `QrCode` (`text` TEXT NOT NULL, `id` INTEGER NOT NULL, `left` INTEGER NOT NULL, `top` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `rotation` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, PRIMARY KEY(`id`, `recordId`), FOREIGN KEY(`recordId`) REFERENCES `Record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Record is the parent of the five sticker tables. Unlike Subject and WrongBook, its id
        // has no AUTOINCREMENT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Record` (`id` INTEGER NOT NULL, `updateTime` TEXT NOT NULL, `type` INTEGER NOT NULL, `previewPath` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Room keeps one bookkeeping row here. INSERT OR REPLACE on a fixed id means a repeated
        // create overwrites that row rather than adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9ad8f73a51f25f059bb088db22e34ab1\")");
      }

      // Removes the eight entity tables but leaves room_master_table in place; Room pairs this
      // with createAllTables when it rebuilds the schema destructively.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Subject`");
        _db.execSQL("DROP TABLE IF EXISTS `WrongBook`");
        _db.execSQL("DROP TABLE IF EXISTS `Text`");
        _db.execSQL("DROP TABLE IF EXISTS `Image`");
        _db.execSQL("DROP TABLE IF EXISTS `Tables`");
        _db.execSQL("DROP TABLE IF EXISTS `Emoji`");
        _db.execSQL("DROP TABLE IF EXISTS `QrCode`");
        _db.execSQL("DROP TABLE IF EXISTS `Record`");
      }

      // Runs after createAllTables on a brand-new file only, giving each builder-registered
      // callback the chance to seed data.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added on the builder and is null when none were added,
        // hence the guard.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is stored before the tracker and the callbacks run, so that they can use the
        // open connection.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker's bookkeeping on this connection before any callback can query or
        // observe tables.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // RoomOpenHelper calls this after migrations run. For each table it builds the expected
      // TableInfo, reads the live one with TableInfo.read, and throws on the first mismatch with
      // both forms in the message. Each Column takes a name, a type affinity, a not-null flag and
      // a primary-key position, where 0 means the column is not in the key.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsSubject = new HashMap<String, TableInfo.Column>(2);
        // Position 1 marks id as the only key column, matching INTEGER PRIMARY KEY in the CREATE
        // statement.
        _columnsSubject.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSubject.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubject = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubject = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubject = new TableInfo("Subject", _columnsSubject, _foreignKeysSubject, _indicesSubject);
        final TableInfo _existingSubject = TableInfo.read(_db, "Subject");
        if (! _infoSubject.equals(_existingSubject)) {
          throw new IllegalStateException("Migration didn't properly handle Subject(com.landarix.mprinter.data.entity.Subject).\n"
                  + " Expected:\n" + _infoSubject + "\n"
                  + " Found:\n" + _existingSubject);
        }
        final HashMap<String, TableInfo.Column> _columnsWrongBook = new HashMap<String, TableInfo.Column>(5);
        _columnsWrongBook.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsWrongBook.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsWrongBook.put("createDate", new TableInfo.Column("createDate", "TEXT", false, 0));
        _columnsWrongBook.put("imagePath", new TableInfo.Column("imagePath", "TEXT", false, 0));
        _columnsWrongBook.put("subjectId", new TableInfo.Column("subjectId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWrongBook = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns, in that order.
        _foreignKeysWrongBook.add(new TableInfo.ForeignKey("Subject", "NO ACTION", "NO ACTION", Arrays.asList("subjectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesWrongBook = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWrongBook = new TableInfo("WrongBook", _columnsWrongBook, _foreignKeysWrongBook, _indicesWrongBook);
        final TableInfo _existingWrongBook = TableInfo.read(_db, "WrongBook");
        if (! _infoWrongBook.equals(_existingWrongBook)) {
          throw new IllegalStateException("Migration didn't properly handle WrongBook(com.landarix.mprinter.data.entity.WrongBook).\n"
                  + " Expected:\n" + _infoWrongBook + "\n"
                  + " Found:\n" + _existingWrongBook);
        }
        final HashMap<String, TableInfo.Column> _columnsText = new HashMap<String, TableInfo.Column>(15);
        _columnsText.put("text", new TableInfo.Column("text", "TEXT", true, 0));
        _columnsText.put("size", new TableInfo.Column("size", "REAL", true, 0));
        _columnsText.put("typeface", new TableInfo.Column("typeface", "TEXT", true, 0));
        _columnsText.put("align", new TableInfo.Column("align", "INTEGER", true, 0));
        _columnsText.put("hasLine", new TableInfo.Column("hasLine", "INTEGER", true, 0));
        _columnsText.put("isBold", new TableInfo.Column("isBold", "INTEGER", true, 0));
        _columnsText.put("isItalic", new TableInfo.Column("isItalic", "INTEGER", true, 0));
        _columnsText.put("resId", new TableInfo.Column("resId", "INTEGER", true, 0));
        // id is key position 1 and recordId, below, is position 2, which mirrors PRIMARY KEY(`id`,
        // `recordId`). Swapping the two positions would make this check fail against the created
        // table.
        _columnsText.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsText.put("left", new TableInfo.Column("left", "INTEGER", true, 0));
        _columnsText.put("top", new TableInfo.Column("top", "INTEGER", true, 0));
        _columnsText.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        _columnsText.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsText.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0));
        _columnsText.put("recordId", new TableInfo.Column("recordId", "INTEGER", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysText = new HashSet<TableInfo.ForeignKey>(1);
        // The first action is the delete action, so "CASCADE" here must stay paired with ON DELETE
        // CASCADE in createAllTables for the comparison to pass.
        _foreignKeysText.add(new TableInfo.ForeignKey("Record", "CASCADE", "NO ACTION", Arrays.asList("recordId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesText = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoText = new TableInfo("Text", _columnsText, _foreignKeysText, _indicesText);
        final TableInfo _existingText = TableInfo.read(_db, "Text");
        if (! _infoText.equals(_existingText)) {
          throw new IllegalStateException("Migration didn't properly handle Text(com.landarix.mprinter.data.entity.Sticker.Text).\n"
                  + " Expected:\n" + _infoText + "\n"
                  + " Found:\n" + _existingText);
        }
        // Same check as for Text, with 13 expected columns and the same two-column key and
        // cascading reference.
        final HashMap<String, TableInfo.Column> _columnsImage = new HashMap<String, TableInfo.Column>(13);
        _columnsImage.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0));
        _columnsImage.put("saturation", new TableInfo.Column("saturation", "INTEGER", true, 0));
        _columnsImage.put("imgPath", new TableInfo.Column("imgPath", "TEXT", true, 0));
        _columnsImage.put("filterFlag", new TableInfo.Column("filterFlag", "INTEGER", true, 0));
        _columnsImage.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        _columnsImage.put("imgRotation", new TableInfo.Column("imgRotation", "INTEGER", true, 0));
        _columnsImage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsImage.put("left", new TableInfo.Column("left", "INTEGER", true, 0));
        _columnsImage.put("top", new TableInfo.Column("top", "INTEGER", true, 0));
        _columnsImage.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        _columnsImage.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsImage.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0));
        _columnsImage.put("recordId", new TableInfo.Column("recordId", "INTEGER", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImage = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysImage.add(new TableInfo.ForeignKey("Record", "CASCADE", "NO ACTION", Arrays.asList("recordId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesImage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImage = new TableInfo("Image", _columnsImage, _foreignKeysImage, _indicesImage);
        final TableInfo _existingImage = TableInfo.read(_db, "Image");
        if (! _infoImage.equals(_existingImage)) {
          throw new IllegalStateException("Migration didn't properly handle Image(com.landarix.mprinter.data.entity.Sticker.Image).\n"
                  + " Expected:\n" + _infoImage + "\n"
                  + " Found:\n" + _existingImage);
        }
        // Same pattern with 14 columns. The table name checked is "Tables", exactly as created
        // above.
        final HashMap<String, TableInfo.Column> _columnsTables = new HashMap<String, TableInfo.Column>(14);
        _columnsTables.put("rowCount", new TableInfo.Column("rowCount", "INTEGER", true, 0));
        _columnsTables.put("colCount", new TableInfo.Column("colCount", "INTEGER", true, 0));
        _columnsTables.put("innerLineType", new TableInfo.Column("innerLineType", "INTEGER", true, 0));
        _columnsTables.put("innerLinerColor", new TableInfo.Column("innerLinerColor", "INTEGER", true, 0));
        _columnsTables.put("outerLinerType", new TableInfo.Column("outerLinerType", "INTEGER", true, 0));
        _columnsTables.put("outerLinerColor", new TableInfo.Column("outerLinerColor", "INTEGER", true, 0));
        _columnsTables.put("strings", new TableInfo.Column("strings", "TEXT", true, 0));
        _columnsTables.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTables.put("left", new TableInfo.Column("left", "INTEGER", true, 0));
        _columnsTables.put("top", new TableInfo.Column("top", "INTEGER", true, 0));
        _columnsTables.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        _columnsTables.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsTables.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0));
        _columnsTables.put("recordId", new TableInfo.Column("recordId", "INTEGER", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTables = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTables.add(new TableInfo.ForeignKey("Record", "CASCADE", "NO ACTION", Arrays.asList("recordId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTables = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTables = new TableInfo("Tables", _columnsTables, _foreignKeysTables, _indicesTables);
        final TableInfo _existingTables = TableInfo.read(_db, "Tables");
        if (! _infoTables.equals(_existingTables)) {
          throw new IllegalStateException("Migration didn't properly handle Tables(com.landarix.mprinter.data.entity.Sticker.Table).\n"
                  + " Expected:\n" + _infoTables + "\n"
                  + " Found:\n" + _existingTables);
        }
        // Same pattern with 9 columns for Emoji.
        final HashMap<String, TableInfo.Column> _columnsEmoji = new HashMap<String, TableInfo.Column>(9);
        _columnsEmoji.put("imgPath", new TableInfo.Column("imgPath", "TEXT", true, 0));
        _columnsEmoji.put("imgResId", new TableInfo.Column("imgResId", "INTEGER", true, 0));
        _columnsEmoji.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEmoji.put("left", new TableInfo.Column("left", "INTEGER", true, 0));
        _columnsEmoji.put("top", new TableInfo.Column("top", "INTEGER", true, 0));
        _columnsEmoji.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        _columnsEmoji.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsEmoji.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0));
        _columnsEmoji.put("recordId", new TableInfo.Column("recordId", "INTEGER", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmoji = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysEmoji.add(new TableInfo.ForeignKey("Record", "CASCADE", "NO ACTION", Arrays.asList("recordId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesEmoji = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmoji = new TableInfo("Emoji", _columnsEmoji, _foreignKeysEmoji, _indicesEmoji);
        final TableInfo _existingEmoji = TableInfo.read(_db, "Emoji");
        if (! _infoEmoji.equals(_existingEmoji)) {
          throw new IllegalStateException("Migration didn't properly handle Emoji(com.landarix.mprinter.data.entity.Sticker.Emoji).\n"
                  + " Expected:\n" + _infoEmoji + "\n"
                  + " Found:\n" + _existingEmoji);
        }
        // Same pattern with 8 columns for QrCode.
        final HashMap<String, TableInfo.Column> _columnsQrCode = new HashMap<String, TableInfo.Column>(8);
        _columnsQrCode.put("text", new TableInfo.Column("text", "TEXT", true, 0));
        _columnsQrCode.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsQrCode.put("left", new TableInfo.Column("left", "INTEGER", true, 0));
        _columnsQrCode.put("top", new TableInfo.Column("top", "INTEGER", true, 0));
        _columnsQrCode.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        _columnsQrCode.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsQrCode.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0));
        _columnsQrCode.put("recordId", new TableInfo.Column("recordId", "INTEGER", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQrCode = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysQrCode.add(new TableInfo.ForeignKey("Record", "CASCADE", "NO ACTION", Arrays.asList("recordId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesQrCode = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQrCode = new TableInfo("QrCode", _columnsQrCode, _foreignKeysQrCode, _indicesQrCode);
        final TableInfo _existingQrCode = TableInfo.read(_db, "QrCode");
        if (! _infoQrCode.equals(_existingQrCode)) {
          throw new IllegalStateException("Migration didn't properly handle QrCode(com.landarix.mprinter.data.entity.Sticker.QrCode).\n"
                  + " Expected:\n" + _infoQrCode + "\n"
                  + " Found:\n" + _existingQrCode);
        }
        // Record is checked last. It has no outgoing foreign keys, so its expected key set is
        // empty.
        final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRecord.put("updateTime", new TableInfo.Column("updateTime", "TEXT", true, 0));
        _columnsRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsRecord.put("previewPath", new TableInfo.Column("previewPath", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecord = new TableInfo("Record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        final TableInfo _existingRecord = TableInfo.read(_db, "Record");
        if (! _infoRecord.equals(_existingRecord)) {
          throw new IllegalStateException("Migration didn't properly handle Record(com.landarix.mprinter.data.entity.Record).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
      }
    }, "9ad8f73a51f25f059bb088db22e34ab1", "466cce7ebff63b8742c7ef30ade48221");
    // The configuration passes on the context, the file name and the RoomOpenHelper callback, so
    // every create, upgrade and open goes through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // Which helper implementation is used depends on the factory the database was built with.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "Subject","WrongBook","Text","Image","Tables","Emoji","QrCode","Record");
  }

  @Override
  public void clearAllTables() {
    // This deletes from every table and may VACUUM, so it is rejected on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Foreign-key checking is suspended differently depending on the API level: deferred checks
    // from LOLLIPOP on, and switching the checks off entirely below it.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring postpones the key checks until commit. By then both parent and child tables
        // are empty, so no intermediate state of the deletes can fail a check.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // WrongBook is emptied before the Subject table it references, and the five sticker tables
      // before Record.
      _db.execSQL("DELETE FROM `WrongBook`");
      _db.execSQL("DELETE FROM `Subject`");
      _db.execSQL("DELETE FROM `Text`");
      _db.execSQL("DELETE FROM `Image`");
      _db.execSQL("DELETE FROM `Tables`");
      _db.execSQL("DELETE FROM `Emoji`");
      _db.execSQL("DELETE FROM `QrCode`");
      _db.execSQL("DELETE FROM `Record`");
      super.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, ending the transaction rolls back every
      // delete. The cleanup below still runs in either case.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Moves all write-ahead log content into the main file before VACUUM. The cursor returned by
      // the query is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds one.
      // When it runs, it rewrites the file to give back the space freed by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SubjectDao subjectDao() {
    // Fast path without taking the lock once the DAO exists.
    if (_subjectDao != null) {
      return _subjectDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the DAO between
        // the unlocked check and acquiring the monitor. Without this, two instances could be
        // built.
        if(_subjectDao == null) {
          _subjectDao = new SubjectDao_Impl(this);
        }
        return _subjectDao;
      }
    }
  }

  @Override
  public WrongBookDao wrongBookDao() {
    // Same double-checked creation as subjectDao, locking on this database instance.
    if (_wrongBookDao != null) {
      return _wrongBookDao;
    } else {
      synchronized(this) {
        if(_wrongBookDao == null) {
          _wrongBookDao = new WrongBookDao_Impl(this);
        }
        return _wrongBookDao;
      }
    }
  }

  @Override
  public StickerDao stickerDao() {
    // Same double-checked creation as subjectDao, and it shares the same monitor, so the three
    // getters never build their DAOs concurrently.
    if (_stickerDao != null) {
      return _stickerDao;
    } else {
      synchronized(this) {
        if(_stickerDao == null) {
          _stickerDao = new StickerDao_Impl(this);
        }
        return _stickerDao;
      }
    }
  }
}
