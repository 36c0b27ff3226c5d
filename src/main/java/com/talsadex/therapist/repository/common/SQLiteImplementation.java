/*
 * Provides a reflection-based object store on top of Android SQLite. On construction it copies a
 * database file bundled in the app's assets into the database path if none is there yet, then
 * opens one writable handle that every query method shares. Each model object maps to the table
 * named after its class's simple name, and each field declared on that class or its direct
 * superclass maps to the column of the same name. Writes turn fields into ContentValues through
 * updateContentValueObject, and reads rebuild objects from cursor rows through
 * updateObjectWithCursor. Nested BaseModel references are stored as row identifiers, and
 * getObjectById resolves them again on read.
 */
package com.talsadex.therapist.repository.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.common.BaseModel;
import com.talsadex.therapist.utility.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SQLiteImplementation extends SQLiteOpenHelper implements DatabaseProtocol {

    /**
     * Joins String[] elements and list identifiers into one TEXT column and splits them apart
     * again on read, so an element that itself contains "__" comes back as several elements.
     */
    public static final String STRING_ARRAY_SEPERATOR = "__";
    private static final String DEBUG_TAG = "SQLiteImplementation";
    /**
     * A null factory makes SQLiteOpenHelper use its default cursor factory.
     */
    private static SQLiteDatabase.CursorFactory DEFAULT_CURSOR_FACTORY_VALUE = null;
    /**
     * Opened once in the constructor and shared by every read and write method below; it is null
     * when openDataBase caught an SQLiteException.
     */
    protected SQLiteDatabase sqLiteDatabase;
    private Context context;
    private String databaseName;
    private String databasePath;
    /**
     * Used only for HashMap fields: they are written as JSON text and parsed back from it.
     */
    private Gson gson;

    /**
     * The order matters: databasePath and databaseName must be set before createDatabase, which
     * reads both. An IOException from the asset copy is only printed, so construction goes on and
     * opens whatever file is at the path.
     */
    public SQLiteImplementation(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, DEFAULT_CURSOR_FACTORY_VALUE, databaseVersion);
        File file = context.getDatabasePath(databaseName);
        this.databasePath = file.getPath();
        this.databaseName = databaseName;
        this.context = context;

        try {
            this.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.gson = new Gson();
        sqLiteDatabase = openDataBase();
    }

    /**
     * No tables are created here; createDatabase lets the helper create the file and then
     * overwrites it with the asset copy.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(DEBUG_TAG, "Create database");
    }

    /**
     * Each block runs when the stored version is below its threshold constant, so an older
     * database passes through every later block in order. For example, a database stored below the
     * TWENTY_ONE constant runs the blocks from that constant onward and skips the earlier ones.
     * SQLiteOpenHelper calls this when the stored version is lower than the version passed to the
     * constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase newDb, int oldVersion, int newVersion) {
        Log.d(DEBUG_TAG, "Update database from:" + oldVersion + " to:" + newVersion);

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWO) {
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN privateFlag INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN patient TEXT");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_THREE) {
            executeUpgradeQuery(newDb, "ALTER TABLE Patient ADD COLUMN inPlan INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN therapists VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_FOUR) {
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN defaultTrustClaimedAllDone INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_FIVE) {
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN therapistIds TEXT");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_SIX) {
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN overviewVideoAspectFill INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN exerciseVideoAspectFill INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_SEVEN) {
            // Creates the ResourceMaterial table; the later blocks that ALTER this table depend on
            // it already existing.
            executeUpgradeQuery(newDb, "CREATE TABLE ResourceMaterial (identifier INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR NOT NULL, created DATE, edited DATE, name VARCHAR, title VARCHAR, talsaDex INTEGER, shared INTEGER, complete INTEGER, privateFlag INTEGER, url VARCHAR, mediaType VARCHAR, mediaName VARCHAR, mediaUrl VARCHAR, thumbnail VARCHAR, thumbnailUrl VARCHAR, videoText VARCHAR, videoAspectFill INTEGER, clinic INTEGER, therapist INTEGER, clinicId VARCHAR, therapistId VARCHAR, archived INTEGER, patient INTEGER, patientId VARCHAR)");
            executeUpgradeQuery(newDb, "ALTER TABLE Clinic ADD COLUMN subscribed INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_EIGHT) {
            // These ALTERs rely on the table that the version-seven block creates; for a database
            // at version seven or later that table must already come from the asset or an earlier
            // upgrade.
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN markedForDeletion INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN mediaFileName VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_NINE) {
            executeUpgradeQuery(newDb, "ALTER TABLE Patient ADD COLUMN subscribed INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE Patient ADD COLUMN active INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TEN) {
            executeUpgradeQuery(newDb, "ALTER TABLE Patient ADD COLUMN lead INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_ELEVEN) {
            executeUpgradeQuery(newDb, "ALTER TABLE Clinic ADD COLUMN leadGeneration INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWELVE) {
            // ParentExercise stores only an identifier and an id; the new Exercise.parentExercise
            // column holds a reference to it as text.
            executeUpgradeQuery(newDb, "CREATE TABLE ParentExercise (identifier INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR NOT NULL)");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN parentExercise VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN clinicShared INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN clinicGroupShared INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_THIRTEEN) {
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN isConverting INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_FOURTEEN) {
            executeUpgradeQuery(newDb, "ALTER TABLE Message ADD COLUMN clinical INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_FIFTEEN) {
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN patientId VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_SIXTEEN) {
            // New table plus the permission, role and associate columns on existing tables are
            // added together in one step.
            executeUpgradeQuery(newDb, "CREATE TABLE Associate (identifier INTEGER PRIMARY KEY AUTOINCREMENT, associateId VARCHAR NOT NULL, firstName VARCHAR, lastName VARCHAR, created DATE, edited DATE, thumbnail VARCHAR, personId VARCHAR, clinicId VARCHAR, thumbnailUrl VARCHAR, clinicProfessional VARCHAR, permissions TEXT, clinicProfessionalId VARCHAR)");
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN associates VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Therapist ADD COLUMN permissions TEXT");
            executeUpgradeQuery(newDb, "ALTER TABLE Therapist ADD COLUMN roles TEXT");
            executeUpgradeQuery(newDb, "ALTER TABLE Message ADD COLUMN patientId VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_SEVENTEEN) {
            // TagResource Table
            executeUpgradeQuery(newDb, "CREATE TABLE TagResource (identifier INTEGER PRIMARY KEY AUTOINCREMENT, tagResourceId VARCHAR NOT NULL, name VARCHAR, value VARCHAR, created DATE, edited DATE)");

            // Exercise Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN tags VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN specialInstructions VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN precautions VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN muscleFiringPattern VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN compensatoryPatterns VARCHAR");

            // Episode Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN virtualVisitsAllowed INTEGER");

            // Message Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Message ADD COLUMN system INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE Message ADD COLUMN systemType VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_EIGHTEEN) {
            // ResistanceItemResource Table
            executeUpgradeQuery(newDb, "CREATE TABLE ResistanceItemResource (identifier INTEGER PRIMARY KEY AUTOINCREMENT, resistanceItemResourceId VARCHAR NOT NULL)");

            // Exercise and ResourceMaterial Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN resistanceItem VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN tags VARCHAR");

            // Exercise follow up tables updates
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN resistanceItemValue VARCHAR");

            // ParentResource Table
            executeUpgradeQuery(newDb, "CREATE TABLE ParentResource (identifier INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR NOT NULL)");

            // ResourceMaterial Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN parentResource VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_NINETEEN) {
            // Exercise Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN metronome INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY) {
            // ResourceMaterial Tables Updates
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN clinicShared INTEGER");
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN clinicGroupShared INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_ONE) {
            // Measure Table
            executeUpgradeQuery(newDb, "CREATE TABLE Measure (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, name VARCHAR, prompt VARCHAR, scale INTEGER, reversed INTEGER, presets VARCHAR, oncePerDay INTEGER, summaryFormat VARCHAR, detailFormat VARCHAR, units VARCHAR, flavor VARCHAR, color VARCHAR)");

            // Preset Table
            executeUpgradeQuery(newDb, "CREATE TABLE Preset (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, prompt VARCHAR, value REAL)");

            // MeasureSummary Table
            executeUpgradeQuery(newDb, "CREATE TABLE MeasureSummary (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, withinGracePeriod INTEGER, measureSummaryValues VARCHAR)");

            // MeasureSummaryValue Table
            executeUpgradeQuery(newDb, "CREATE TABLE MeasureSummaryValue (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, Measure VARCHAR, value REAL)");

            // Episode Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN measureSummary VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_TWO) {
            // EpisodeOfCareType Table
            executeUpgradeQuery(newDb, "CREATE TABLE EpisodeOfCareType (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, name VARCHAR, description VARCHAR, compositeMeasureId VARCHAR)");

            // Episode Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN type VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_THREE) {
            // CustomAttribute Table
            executeUpgradeQuery(newDb, "CREATE TABLE CustomAttribute (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, name VARCHAR, type VARCHAR, choices VARCHAR, defaultValue VARCHAR)");

            // EpisodeWorkflow Table
            executeUpgradeQuery(newDb, "CREATE TABLE EpisodeWorkflow (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, name VARCHAR, trackedMeasureId VARCHAR, scaleAttributeId VARCHAR, nextChangeMeasureId VARCHAR, completedMeasureId VARCHAR, attributes VARCHAR)");

            // EpisodeOfCareType Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE EpisodeOfCareType ADD COLUMN workflow VARCHAR");

            // PrescriptionResource Table
            executeUpgradeQuery(newDb, "CREATE TABLE PrescriptionResource (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, frequencyPerDay REAL)");

            // Episode Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN workflowTrigger VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN customValues VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN measureValues VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_FOUR) {
            // MeasureSummaryValue Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE MeasureSummaryValue ADD COLUMN measureValue REAL");
            executeUpgradeQuery(newDb, "ALTER TABLE MeasureSummaryValue ADD COLUMN measureScale INTEGER");

            // Measure Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Measure ADD COLUMN rescalable INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_FIVE) {
            // PrescriptionResource Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE PrescriptionResource ADD COLUMN nextExerciseDay INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_SIX) {
            // Message Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Message ADD COLUMN markedForReading INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_SEVEN) {
            // Exercise Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN reportOnly INTEGER");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_EIGHT) {
            // CareGroup Table
            executeUpgradeQuery(newDb, "CREATE TABLE CareGroup (identifier INTEGER PRIMARY KEY AUTOINCREMENT, careGroupId VARCHAR NOT NULL, name VARCHAR, description VARCHAR)");

            // Episode Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Episode ADD COLUMN careGroups VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_TWENTY_NINE) {
            // Message Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Message ADD COLUMN pdf TEXT");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_THIRTY) {
            // Clinic Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Clinic ADD COLUMN tags VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_THIRTY_ONE) {
            //ClinicGroupResource Table
            executeUpgradeQuery(newDb, "CREATE TABLE ClinicGroupResource (identifier INTEGER PRIMARY KEY AUTOINCREMENT, clinicGroupId VARCHAR NOT NULL)");

            // Clinic Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Clinic ADD COLUMN clinicGroupResource VARCHAR");

            // Exercise Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN clinicGroupId VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE Exercise ADD COLUMN clinicGroup VARCHAR");

            // ResourceMaterial Table Updates
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN clinicGroupId VARCHAR");
            executeUpgradeQuery(newDb, "ALTER TABLE ResourceMaterial ADD COLUMN clinicGroup VARCHAR");
        }

        if (oldVersion < BaseRepository.DATABASE_VERSION_THIRTY_TWO) {
            // PresetMessage Table
            executeUpgradeQuery(newDb, "CREATE TABLE PresetMessage (identifier INTEGER PRIMARY KEY AUTOINCREMENT, presetMessageId VARCHAR NOT NULL, created DATE, edited DATE, clinic VARCHAR, clinicId VARCHAR, text VARCHAR, archived INTEGER)");
        }

    }

    /**
     * Runs one statement and logs any exception instead of rethrowing. A failing step, such as
     * adding a column the copied database already has, therefore does not abort the upgrade, and
     * the remaining steps still run.
     */
    private void executeUpgradeQuery(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, ex.toString());
        }
    }

    /**
     * Returns null instead of throwing when SQLite cannot open the file for writing, and the
     * constructor stores that null in sqLiteDatabase.
     */
    public SQLiteDatabase openDataBase() {
        try {
            return this.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
    }

    /*
        * Check if database exist in path
     */
    private boolean dbExist() {
        // Decides whether createDatabase must copy the asset; it only checks that the file exists,
        // not what it contains.
        File file = context.getDatabasePath(databasePath);
        return file.exists();
    }

    /*
        * Copy a new database into the application path
     */
    private void copyDataBase() throws IOException {

        // The asset file must have exactly the same name as the database.
        InputStream inputStream = context.getAssets().open(databaseName);

        String outFileName = databasePath;
        // FileOutputStream truncates any file already at databasePath, so the copy replaces the
        // empty database that createDatabase had the helper create.
        OutputStream outputStream = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int bufferLength;

        // Copies in chunks of up to 1024 bytes until read signals the end of the stream. For
        // example, a 2500-byte asset is written as 1024, 1024 and then 452 bytes.
        while ((bufferLength = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bufferLength);
        }

        // Flushing before close makes sure the last chunk reaches the file before the helper opens
        // it.
        outputStream.flush();
        outputStream.close();
        inputStream.close();

    }

    /*
        * Create database if not exist in the path
     */
    private void createDatabase() throws IOException {
        // A copy happens only when no file exists, so an existing database is never replaced by
        // the asset here, even when the asset is newer.
        boolean exist = this.dbExist();

        if (!exist) {
            // Opening and closing makes the helper create the database file, and the directory it
            // lives in, before the copy writes there. Closing releases that handle before the file
            // is overwritten.
            this.getReadableDatabase();
            this.close();
            this.copyDataBase();
        }
    }

    /**
     * Inserts into the table named after the object's simple class name and leaves out identifier,
     * so AUTOINCREMENT assigns it. It then writes the new row id back into the object, so that
     * later updateObject and deleteObject calls, and references from other objects, can find the
     * row. It returns false when insert reports -1 or throws before returning.
     */
    @Override
    public boolean saveObject(Object obj) {
        ContentValues contentValues = new ContentValues();
        Field[] fields = obj.getClass().getDeclaredFields();
        // Only the immediate superclass is included; fields declared further up the hierarchy are
        // neither stored nor read.
        Field[] fieldSuper = obj.getClass().getSuperclass().getDeclaredFields();
        for (Field f : Common.concatArrays(fields, fieldSuper)) {
            f.setAccessible(true);
            if (!f.getName().equals("identifier")) {
                updateContentValueObject(contentValues, obj, f);
            }
        }
        long insertedObj = -1;
        try {
            insertedObj = sqLiteDatabase.insert(obj.getClass().getSimpleName(), null, contentValues);
            ((BaseModel) obj).setIdentifier((int) insertedObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (insertedObj == -1) ? false : true;
    }

    /**
     * Writes a fixed set of Exercise columns and matches rows by exerciseId rather than
     * identifier. Columns not listed here keep their stored values, and the name goes into the
     * exerciseName column. It returns true when at least one row matched.
     */
    public boolean updateExercise(Exercise exercise) {
        ContentValues vals = new ContentValues();
        vals.put("exerciseId", exercise.getExerciseId());
        vals.put("announcement", exercise.getAnnouncement());
        vals.put("archived", exercise.isArchived());
        vals.put("authorId", exercise.getAuthorId());
        vals.put("clinicId", exercise.getClinicId());
        vals.put("complete", exercise.isComplete());
        vals.put("created", exercise.getCreated());
        vals.put("cuesAndTips", exercise.getCuesAndTips());
        vals.put("edited", exercise.getEdited());
        vals.put("exerciseVideo", exercise.getExerciseVideo());
        vals.put("instructions", exercise.getInstructions());
        vals.put("exerciseName", exercise.getName());
        vals.put("overviewVideo", exercise.getOverviewVideo());
        vals.put("purpose", exercise.getPurpose());
        // Turns stills into one string through Common.createStringFromArray, not through the "__"
        // join used by updateContentValueObject.
        vals.put("stills", Common.createStringFromArray(exercise.getStills()));
        vals.put("thumbnail", exercise.getThumbnail());
        vals.put("thumbnailUrl", exercise.getThumbnailUrl());
        vals.put("title", exercise.getTitle());
        return sqLiteDatabase.update("Exercise", vals, "exerciseId = ?", new String[] {exercise.getExerciseId()}) != 0;
    }

    public boolean deleteExercise(Exercise exercise) {
        // Removes every row with this exerciseId and returns true when at least one row was
        // deleted.
        return sqLiteDatabase.delete("Exercise", "exerciseId = ?", new String[] {exercise.getExerciseId()}) != 0;
    }

    /**
     * Builds an empty instance through Common.createObjectForClass and then fills it from the row
     * whose identifier matches. It returns null when no row matches. If the query throws, the
     * instance is returned as it was when the exception hit. updateObjectWithCursor calls this
     * method again for each nested reference, so a single load can issue several queries.
     */
    @Override
    public Object getObjectById(int objId, Class objClass) {
        Object obj = Common.createObjectForClass(objClass);
        Cursor cursor = null;
        try {
            String[] selectionArgs = {String.valueOf(objId)};
            cursor = sqLiteDatabase.query(objClass.getSimpleName(), null, "identifier = ?", selectionArgs, null, null, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the
            // isAfterLast check detects that no row was found.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                updateObjectWithCursor(cursor, obj);
            } else {
                obj = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return obj;
    }

    @Override
    public List<Object> getObjectsFromClass(Class objClass) {
        List<Object> objects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query(objClass.getSimpleName(), null, null, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Object obj = Common.createObjectForClass(objClass);
                updateObjectWithCursor(cursor, obj);
                objects.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return objects;
    }

    @Override
    public List<Object> getObjectsFromClassWithClauses(Class objClass, List<String> clauses) {
        List<Object> objects = new ArrayList<>();
        Cursor cursor = null;

        String clauseString = "";
        for (String clause : clauses) {
            if (!clauseString.equals(""))
                clauseString += (" AND " + clause);
            else
                clauseString += clause;
        }

        try {
            cursor = sqLiteDatabase.query(objClass.getSimpleName(), null, clauseString, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Object obj = Common.createObjectForClass(objClass);
                updateObjectWithCursor(cursor, obj);
                objects.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return objects;
    }

    @Override
    public List<Object> getObjectsFromClassWithClauses(Class objClass, List<String> clauses, String order) {
        List<Object> objects = new ArrayList<>();
        Cursor cursor = null;
        String clauseString = "";
        for (String clause : clauses) {
            if (!clauseString.equals(""))
                clauseString += (" AND " + clause);
            else
                clauseString += clause;
        }

        try {
            cursor = sqLiteDatabase.query(objClass.getSimpleName(), null, clauseString, null, null, null, order);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Object obj = Common.createObjectForClass(objClass);
                updateObjectWithCursor(cursor, obj);
                objects.add(obj);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return objects;
    }

    @Override
    public List<Object> rawGetQuery(Class objClass, String query) {
        List<Object> objects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Object obj = Common.createObjectForClass(objClass);
                    updateObjectWithCursor(cursor, obj);
                    objects.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return objects;
    }

    @Override
    public void rawExecuteQuery(String query) {
        this.sqLiteDatabase.execSQL(query);
    }

    @Override
    public boolean updateObject(Object obj) {
        String[] selectionArgs = {String.valueOf(((BaseModel) obj).getIdentifier())};
        ContentValues contentValues = new ContentValues();
        Field[] fields = obj.getClass().getDeclaredFields();
        Field[] fieldSuper = obj.getClass().getSuperclass().getDeclaredFields();

        for (Field f : Common.concatArrays(fields, fieldSuper)) {
            f.setAccessible(true);
            updateContentValueObject(contentValues, obj, f);
        }
        long updatedObj = -1;
        try {
            updatedObj = sqLiteDatabase.update(obj.getClass().getSimpleName(), contentValues, "identifier = ?", selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatedObj == -1 ? false : true;
    }

    @Override
    public boolean deleteObject(Object obj) {
        String[] selectionArgs = {String.valueOf(((BaseModel) obj).getIdentifier())};
        // delete returns the number of rows removed, so the result is true whenever the call
        // returns, including when no row matched.
        long deletedObj = sqLiteDatabase.delete(obj.getClass().getSimpleName(), "identifier = ?", selectionArgs);
        return (deletedObj != -1) ? true : false;
    }

    @Override
    public boolean deleteAllObjectsFromClass(String tableName) {
        // Passing "1" as the where clause deletes all rows while still getting a real count back
        // from SQLite.
        long deletedObj = sqLiteDatabase.delete(tableName, "1", null);
        return (deletedObj != -1) ? true : false;
    }

    /*
     * Assign cursor value into object fields
     * */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateObjectWithCursor(Cursor cursor, Object obj) {
        Field[] fields = obj.getClass().getDeclaredFields();
        Field[] fieldSuper = obj.getClass().getSuperclass().getDeclaredFields();
        for (Field f : Common.concatArrays(fields, fieldSuper)) {
            f.setAccessible(true);

            String fieldName = f.getName();
            int columnIndex = cursor.getColumnIndex(fieldName);

            if (columnIndex > -1) {
                try {
                    Class fieldClass = f.getType();
                    if (fieldClass.equals(String.class)) {
                        f.set(obj, cursor.getString(columnIndex));
                    } else if (fieldClass.equals(int.class)) {
                        f.setInt(obj, cursor.getInt(columnIndex));
                    } else if (fieldClass.equals(Integer.class)) {
                        // A NULL column becomes whatever getInt returns, not a null Integer; only
                        // the Double and Float branches map NULL to null.
                        f.set(obj, cursor.getInt(columnIndex));
                    } else if (fieldClass.equals(Double.class)) {
                        // NULL in the column gives a null Double rather than 0.0.
                        if (!cursor.isNull(columnIndex)) {
                            f.set(obj, cursor.getDouble(columnIndex));
                        } else {
                            f.set(obj, null);
                        }
                    } else if (fieldClass.equals(float.class)) {
                        f.setFloat(obj, cursor.getFloat(columnIndex));
                    } else if (fieldClass.equals(Float.class)) {
                        // NULL in the column gives a null Float rather than 0.0.
                        if (!cursor.isNull(columnIndex)) {
                            f.set(obj, cursor.getFloat(columnIndex));
                        } else {
                            f.set(obj, null);
                        }
                    } else if (fieldClass.equals(long.class)) {
                        f.setLong(obj, cursor.getLong(columnIndex));
                    } else if (fieldClass.equals(double.class)) {
                        f.setDouble(obj, cursor.getDouble(columnIndex));
                    } else if (fieldClass.equals(byte[].class)) {
                        f.set(obj, cursor.getBlob(columnIndex));
                    } else if (fieldClass.equals(Date.class)) {

                        // Dates are stored as milliseconds since the epoch, and a stored 0 is read
                        // back as null instead of the 1970 date.
                        if (cursor.getLong(columnIndex) == 0) {
                            f.set(obj, null);
                        } else {
                            f.set(obj, new Date(cursor.getLong(columnIndex)));
                        }
                    } else if (fieldClass.equals(boolean.class)) {
                        // Booleans are stored as integers, and any non-zero value reads as true.
                        f.set(obj, cursor.getInt(columnIndex) != 0);
                    } else if (fieldClass.equals(Boolean.class)) {
                        f.set(obj, (cursor.getInt(columnIndex) != 0) ? true : false);
                    } else if (fieldClass.equals(String[].class)) {
                        // A null or empty column gives a null array, not an empty one; "a__b"
                        // gives {"a", "b"}. Because a null or empty array is written as "", both
                        // come back as null.
                        f.set(obj, ((cursor.getString(columnIndex) != null) && !cursor.getString(columnIndex).equals("")) ? cursor.getString(columnIndex).split(STRING_ARRAY_SEPERATOR) : null);
                    } else if (BaseModel.class.isAssignableFrom(fieldClass)) {
                        // The column holds the referenced row's identifier, which is loaded from
                        // the table named after the field's type. A stored 0 matches no
                        // AUTOINCREMENT row, so it gives null.
                        f.set(obj, getObjectById(cursor.getInt(columnIndex), fieldClass));
                    } else if (List.class.isAssignableFrom(fieldClass)) {

                        // The field must be declared with a type argument, for example
                        // List<Exercise>; the element class is taken from the first type argument.
                        Type type = f.getGenericType();
                        ParameterizedType pType = (ParameterizedType) type;
                        Class classRef = (Class) pType.getActualTypeArguments()[0];

                        // Lists whose element type is not a BaseModel are left unchanged.
                        if (BaseModel.class.isAssignableFrom(classRef)) {

                            List<BaseModel> objs = new ArrayList<>();
                            if (cursor.getString(columnIndex) != null) {
                                // For example, "3__7__12" loads the rows with identifiers 3, 7 and
                                // 12 in that order. Empty pieces and "0" are skipped, and an
                                // identifier with no row adds a null element.
                                String[] listItems = cursor.getString(columnIndex).split(STRING_ARRAY_SEPERATOR);

                                for (int i = 0; i < listItems.length; i++) {
                                    String item = listItems[i];
                                    if (!item.equals("") && !item.equals("0"))
                                        objs.add((BaseModel) getObjectById(Integer.parseInt(item), classRef));

                                }
                            }

                            // When nothing was loaded the field keeps the value the new instance
                            // gave it, so it is not set to an empty list.
                            if (objs.size() > 0) f.set(obj, objs);
                        }


                    } else if (HashMap.class.isAssignableFrom(fieldClass)) {
                        // JSON is parsed into an untyped HashMap, so Gson returns numeric values
                        // as Double. A null or empty column gives null.
                        f.set(obj, ((cursor.getString(columnIndex) != null) && !cursor.getString(columnIndex).equals("")) ? gson.fromJson(cursor.getString(columnIndex), HashMap.class) : null);
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the field cannot be read. For most types updateContentValueObject then
     * treats the field like a null value and puts no column for it.
     */
    private static Object getValueForField(Object obj, Field field) {
        Object output = null;
        try {
            output = field.get(obj);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return output;

    }

    /*
     * Assign field value into Content values
     * */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void updateContentValueObject(ContentValues cValues, Object obj, Field f) {

        // obtaining name of the field
        String fieldName = f.getName();

        // value of the field
        Object fieldValue = getValueForField(obj, f);

        // obtaining type of the field
        Class fieldClass = f.getType();

        // Fields with this name are skipped; there is no column for them.
        if (fieldName.equals("shadow$_monitor_"))
            return;
        else if (fieldClass.equals(String.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, String.valueOf(fieldValue));
        } else if (fieldClass.equals(int.class)) {
            // Field.get boxes primitive values, so this check can only skip something for
            // reference types.
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Integer) fieldValue));
        } else if (fieldClass.equals(Integer.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Integer) fieldValue));
        } else if (fieldClass.equals(Double.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Double) fieldValue));
        } else if (fieldClass.equals(float.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Float) fieldValue));
        } else if (fieldClass.equals(Float.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Float) fieldValue));
        } else if (fieldClass.equals(long.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Long) fieldValue));
        } else if (fieldClass.equals(double.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Double) fieldValue));
        } else if (fieldClass.equals(byte[].class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((byte[]) fieldValue));
        } else if (fieldClass.equals(Date.class)) {
            if (fieldValue == null)
                return;
            // Stored as milliseconds since the epoch; updateObjectWithCursor rebuilds it with new
            // Date(long).
            cValues.put(fieldName, ((Date) fieldValue).getTime());
        } else if (fieldClass.equals(boolean.class)) {
            if (fieldValue == null)
                return;
            // ContentValues stores a Boolean as the integer 1 or 0, which is what
            // updateObjectWithCursor's != 0 check expects.
            cValues.put(fieldName, ((Boolean) fieldValue));
        } else if (fieldClass.equals(Boolean.class)) {
            if (fieldValue == null)
                return;
            cValues.put(fieldName, ((Boolean) fieldValue));
        } else if (fieldClass.equals(String[].class)) {
            // A null array is stored as "" rather than NULL. For example, {"a", "b", "c"} becomes
            // "a__b__c".
            String arrayElements = "";
            if (fieldValue != null) {
                String[] array = (String[]) fieldValue;
                for (int i = 0; i < array.length; i++) {
                    arrayElements += array[i];
                    if (i < array.length - 1) {
                        arrayElements += STRING_ARRAY_SEPERATOR;
                    }
                }
            }

            cValues.put(fieldName, arrayElements);
        } else if (BaseModel.class.isAssignableFrom(fieldClass)) {
            // Only the referenced object's identifier is stored; that object is not saved here, so
            // it must already have been saved and given its identifier. A null reference is stored
            // as 0.
            if (fieldValue != null) {
                cValues.put(fieldName, ((BaseModel) fieldValue).getIdentifier());
            } else {
                cValues.put(fieldName, 0);
            }
        } else if (List.class.isAssignableFrom(fieldClass)) {

            // For example, items with identifiers 3 and 7 become "3__7", and an empty list becomes
            // "". A null list puts no column. An element that is not a BaseModel throws a
            // ClassCastException, which is printed, and the column is left unset.
            if (fieldValue != null) {
                try {
                    String listItemIdentifiers = "";
                    List listItems = (List) fieldValue;
                    for (int i = 0; i < listItems.size(); i++) {
                        BaseModel item = (BaseModel) listItems.get(i);
                        if (i == 0)
                            listItemIdentifiers += item.getIdentifier();
                        else
                            listItemIdentifiers += (STRING_ARRAY_SEPERATOR + item.getIdentifier());
                    }
                    cValues.put(fieldName, listItemIdentifiers);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (HashMap.class.isAssignableFrom(fieldClass)) {
            if (fieldValue != null) {
                try {
                    // Stored as JSON text and parsed back with the same Gson instance on read.
                    cValues.put(fieldName, gson.toJson(fieldValue));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only closes the handle if it is still open, so calling this twice is harmless.
     */
    public void closeDatabase() {
        if (sqLiteDatabase.isOpen())
            sqLiteDatabase.close();
    }

    /**
     * Returns the live cursor directly, so the caller must close it.
     */
    public Cursor rawQuery(String query) {
        return sqLiteDatabase.rawQuery(query, null);
    }

    /**
     * Unlike dbExist, this takes a plain database name and looks it up in the app's database
     * directory.
     */
    private boolean oldDbExist(String name) {
        File file = context.getDatabasePath(name);
        return file.exists();
    }

    /**
     * Removes the database named by BaseRepository.DATABASE_NAME_OLD only if its file exists.
     * Context.deleteDatabase also removes the files SQLite keeps next to it, such as the journal.
     */
    public void deleteOldDatabase() {
        if (oldDbExist(BaseRepository.DATABASE_NAME_OLD)) {
            context.deleteDatabase(BaseRepository.DATABASE_NAME_OLD);
        }
    }

    public void beginTransaction() {
        // Must be paired with endTransaction on the same thread, and writes made through this
        // class in between join the transaction.
        this.sqLiteDatabase.beginTransaction();
    }

    public void endTransaction() {
        // Marks the transaction successful before ending it, so everything done since
        // beginTransaction is committed; this class never rolls a transaction back.
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    public boolean isTableEmpty(String table) {
        // Counts the rows with a COUNT query, and the table name is placed into that SQL as given.
        return DatabaseUtils.queryNumEntries(sqLiteDatabase, table) == 0;
    }
}
