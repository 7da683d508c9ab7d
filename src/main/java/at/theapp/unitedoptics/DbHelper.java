/*
 * Keeps a local SQLite copy of backend data (affiliates with their branches, glass passes with
 * per-eye details, appointments and trackings) plus locally created timers, and serves it back as
 * cursors or arrays. A single helper instance comes from getInstance, and its constructor stores
 * the context in a static field that onUpgrade and updatePassData later use. Nearly every method
 * first reopens the shared writable connection queryDb if it is null or closed, then runs its
 * statement on it, so returned cursors stay readable until the caller closes them. The framework
 * calls onCreate for a new file, onUpgrade for an older schema and onOpen on each open, which
 * turns foreign keys back on so deletes cascade from affiliates to branches and from passes to eye
 * details. Sync methods write the incoming records, and the appointment and tracking syncs then
 * delete every local row whose id was not in the batch.
 */
package at.theapp.unitedoptics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.theapp.unitedoptics.domain.Appointment;
import at.theapp.unitedoptics.domain.Pass;
import at.theapp.unitedoptics.domain.Tracking;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created only through getInstance, so the whole process shares one helper and, through it, one
 * cached connection.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Table names used by the CREATE statements, the ALTER statements in onUpgrade and most
     * queries; getBranches writes branches and affiliates out literally.
     */
    public static final String TABLE_AFFILIATES = "affiliates";
    public static final String TABLE_BRANCHES = "branches";
    public static final String TABLE_TIMER = "timer";
    public static final String TABLE_GLASS_PASS  = "glasspass";
    public static final String TABLE_EYE_DETAILS = "eyeDetails";
    public static final String TABLE_APPOINTMENT = "appointment";
    public static final String TABLE_TRACKING = "tracking";

    public static final String DATABASE_NAME = "affiliates_test";
    /**
     * Schema version given to SQLiteOpenHelper; when an installed database reports a lower number,
     * the framework calls onUpgrade with both numbers and each step there tests its own range.
     */
    private static final int DATABASE_VERSION = 27;
    /**
     * Thresholds that bound the upgrade steps: a database at 23 or below gets the step that
     * onUpgrade marks v. 24, one at 24 or below gets the timer columns, and one at 26 or below
     * gets the order id column.
     */
    private static final int DB_VERSION_V1 = 23;
    private static final int DB_VERSION_V2_ALPHA_CODE_8 = 24;
    private static final int DB_VERSION_V3_VERSION_CODE_10 = 25;

    /**
     * Queries that alias ids or rowids to this name give cursors the _id column that Android's
     * CursorAdapter expects.
     */
    public static final String _ID = "_id";

    /**
     * These strings are the on-disk column names, and updateAffiliateData also uses them as JSON
     * keys when reading the backend objects. TYPE_TRACKING, EYE_RIGHT and EYE_LEFT are values
     * written into the type and eye columns, not column names. onUpgrade only adds columns, so
     * changing a string here breaks databases that already exist.
     */
    public static final String ID = "id",
        PARENT_ID = "parentId",
        NAME = "name",
        LOGO_URL = "logoUrl",
        LAST_EDIT = "lastEditDate",
        API_ENDPOINT = "apiEndpoint",

        STRASSE = "strasse",
        ORT = "ort",
        ORT_IMPORTANT = "ortImportant",
        PLZ = "plz",
        WEBSITE = "webseite",
        EMAIL = "email",
        TEL = "telefon",
        OPENING_HOURS = "oeffnungszeiten",
        LONG = "longitude",
        LAT = "latitude",
        CALENDAR_URL = "calendar_url",

        CUSTOMER_ID = "custumerId",
        TYPE_TRACKING = "T",
        TYPE = "type",
        TEXT = "text",
        DUE = "due",
        DUE_UNIX = "dueUnix",
        FINISHED = "finished",
        DATETIME = "datetime",
        DATETIME_UNIX = "datetime_UNIX",
        TIMESTAMP = "timestamp",

        REMIND_DAYS = "remindDays",
        PACK_SIZE = "packSize",
        EVENT_URI = "eventUri",
        EVENT_URI_REORDER = "eventUriReorder",
        LENS_USABLE_DAYS = "lensUsableDays",
        LENS_USE_DAYS_PER_WEEK = "useDaysPerWeek",

        TIMER_DATE = "timerDate",
        TIMER_NAME = "timerName",
        LENS_TYPE = "lensType",

        CREATED = "created",
        CHANGE_INTERVAL = "changeInterval",
        ORDER_INTERVAL = "orderInterval",
        BACKEND_ID = "backendId",
        BACKEND_TYPE = "backendType",
        NEXT_CHANGE_SCHEDULED_DATE = "nextChangeScheduledDate",
        NEXT_ORDER_SCHEDULED_DATE = "nextOrderScheduledDate",
        DELETED = "deleted",

        GLASS_TYPE = "glassType",
        PICTURE_PATH = "picturePath",
        FIRST_NAME = "firstName",
        LAST_NAME = "lastName",
        STREET = "street",
        CITY = "city",
        POSTALCODE = "postal",
        DATE = "date",
        ORDER_ID = "orderId",

        EYE = "eye",
        EYE_RIGHT = "R",
        EYE_LEFT = "L",
        SPH = "sph",
        CYL = "cyl",
        AXE = "axe",
        ADD = "addition",
        PRISM1 = "prism1",
        PRISM2 = "prism2",
        BASIS1 = "basis1",
        BASIS2 = "basis2",
        PD = "pd",
        HEIGHT = "height",
        DISTANCE = "distance",
        AMPLIFICATION = "amplification";

    /**
     * JSON key of the branch array nested in each affiliate object; only updateAffiliateData reads
     * it.
     */
    private static final String BRANCHES = "filialen";

    /**
     * Values of the timer table's type column; getTimerCursor hides old rows of type 1 only, and
     * isGlasServiceTimerSet looks for type 3.
     */
    public static final int TIMER_TYPE_APPOINTMENT = 1,
        TIMER_TYPE_LENS = 2,
        TIMER_TYPE_GLASS_SERVICE = 3;

	/**
	 * Set by the constructor, which getInstance calls once, so it holds the context passed to the
	 * first getInstance call.
	 */
	private static Context context;
    private static DbHelper uniqueInstance;
    /**
     * Shared connection opened lazily by the methods below; it is kept open so the cursors they
     * return remain usable.
     */
    private SQLiteDatabase queryDb = null;

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        DbHelper.context = context;
	}

	/**
	 * The first call builds the helper; later calls return that same object and ignore their
	 * context argument.
	 */
	public static DbHelper getInstance(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new DbHelper(context);
		}
		return uniqueInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Foreign keys are off by default in SQLite and the setting lasts for one connection,
        // which is why onOpen issues it again on every open.
        db.execSQL("PRAGMA foreign_keys=ON;");

		// The backend id is the primary key, with no autoincrement, so updateAffiliateData must
		// always supply it when inserting.
		String createAffiliatesTable = "CREATE TABLE " + TABLE_AFFILIATES +
				"(" +
				ID + " INTEGER PRIMARY KEY," +
				NAME + " TEXT," +
				LOGO_URL + " TEXT," +
				LAST_EDIT + " TEXT," +
                API_ENDPOINT + " TEXT" +
				")";

		// Branches have no primary key; a branch is identified by the (id, parentId) pair through
		// the UNIQUE constraint, which makes the replace insert in updateAffiliateData overwrite
		// the earlier row for the same branch. Queries address single rows through the implicit
		// _rowid_.
		String createBranchesTable = "CREATE TABLE " + TABLE_BRANCHES +
				"(" +
                ID + " INTEGER," +
				PARENT_ID + " INTEGER," +
				STRASSE + " TEXT," +
				ORT + " TEXT," +
				ORT_IMPORTANT + " INTEGER," +
				PLZ + " TEXT," +
				WEBSITE + " TEXT," +
				EMAIL + " TEXT," +
                TEL + " TEXT," +
				OPENING_HOURS + " TEXT," +
				LAT + " TEXT," +
				LONG + " TEXT," +
				LAST_EDIT + " TEXT," +
                CALENDAR_URL + " TEXT," +
				"FOREIGN KEY(" + PARENT_ID + ") REFERENCES " + TABLE_AFFILIATES + "(" + ID + ") " +
                    "ON DELETE CASCADE," +
                "UNIQUE ("+ID+", "+PARENT_ID+")"+
				")";

        // Local timers get an autoincrement _id, and timerDate holds epoch seconds (addTimer
        // divides milliseconds by 1000). deleted is NULL for live rows and 1 after
        // markTimerAsDeleted.
        String createTimerTable = "CREATE TABLE " + TABLE_TIMER +
				"(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                TYPE + " INTEGER," +
				TIMER_DATE + " INTEGER," +
				TIMER_NAME + " TEXT," +
				LENS_TYPE + " INTEGER," +
				LENS_USABLE_DAYS + " INTEGER," +
				PACK_SIZE + " INTEGER," +
				LENS_USE_DAYS_PER_WEEK + " INTEGER," +
				REMIND_DAYS + " INTEGER," +
				EVENT_URI + " TEXT," +
                EVENT_URI_REORDER + " TEXT," +
                BACKEND_ID + " INTEGER," +
                BACKEND_TYPE + " TEXT," +
                NEXT_CHANGE_SCHEDULED_DATE + " INTEGER," +
                NEXT_ORDER_SCHEDULED_DATE + " INTEGER," +
                CHANGE_INTERVAL + " INTEGER," +
                ORDER_INTERVAL + " INTEGER," +
                DELETED + " INTEGER" +
				")";

        // _id is the local key that eye detail rows point to; backendId links a row to the backend
        // pass, and updatePassData uses it to choose between update and insert.
        String createGlassPassTable = "CREATE TABLE " + TABLE_GLASS_PASS +
                "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CUSTOMER_ID + " TEXT," +
                GLASS_TYPE + " TEXT," +
                PICTURE_PATH + " TEXT," +
                LAST_NAME + " TEXT," +
                FIRST_NAME + " TEXT," +
                STREET + " TEXT," +
                CITY + " TEXT," +
                POSTALCODE + " TEXT," +
                DATE + " TEXT," +
                CREATED + " INTEGER," +
                BACKEND_ID + " INTEGER," +
                TYPE + " TEXT," +
                ORDER_ID + " TEXT, " +
                AMPLIFICATION + " TEXT" +
                ")";

        // UNIQUE(parentId, eye) allows one row per pass and eye, and the cascade removes both eye
        // rows when their pass is deleted.
        String createEyeDetailsTable = "CREATE TABLE " + TABLE_EYE_DETAILS +
                "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                PARENT_ID + " INTEGER ," +
                EYE + " TEXT," +
                SPH + " TEXT," +
                CYL + " TEXT," +
                AXE + " TEXT," +
                ADD + " TEXT," +
                PRISM1 + " TEXT," +
                PRISM2 + " TEXT," +
                BASIS1 + " TEXT," +
                BASIS2 + " TEXT," +
                PD + " TEXT," +
                HEIGHT + " TEXT," +
                "FOREIGN KEY(" + PARENT_ID + ") REFERENCES " + TABLE_GLASS_PASS + "(_id) " +
                "ON DELETE CASCADE," +
                "UNIQUE (" + PARENT_ID + ", " + EYE + ")" +
                ")";


        db.execSQL( createAffiliatesTable );
		db.execSQL(createBranchesTable);
		db.execSQL(createTimerTable);
        db.execSQL(createGlassPassTable);
        db.execSQL(createEyeDetailsTable);
        // The appointment and tracking tables are built by helpers because onUpgrade also calls
        // them for databases coming from version 23 or below.
        createAppointmentTable(db);
        createTrackingTable(db);
	}

    private void createAppointmentTable(SQLiteDatabase db) {
        // _id takes the backend appointment id, not a generated one. The declared type STRING
        // gives datetime NUMERIC affinity under SQLite's rules, so only values that read as
        // numbers are converted; datetime_UNIX and timestamp hold epoch seconds.
        String createAppointmentTable = "CREATE TABLE " + TABLE_APPOINTMENT +
                "(" +
                _ID + " INTEGER PRIMARY KEY," +
                CUSTOMER_ID + " TEXT," +
                TEXT + " TEXT," +
                ""+DATETIME+" STRING," +
                ""+DATETIME_UNIX+" INTEGER," +
                ""+TIMESTAMP+" INTEGER" +
                ")";

        db.execSQL( createAppointmentTable );
    }

    private void createTrackingTable(SQLiteDatabase db) {
        // _id is the backend tracking id; due keeps the backend string and dueUnix its
        // epoch-second form, and finished is stored as 1 or 0.
        String createTrackingTable = "CREATE TABLE " + TABLE_TRACKING +
                "(" +
                _ID + " INTEGER PRIMARY KEY," +
                CUSTOMER_ID + " TEXT," +
                TYPE + " TEXT," +
                TEXT + " TEXT," +
                DUE + " STRING," +
                ""+DUE_UNIX+" INTEGER," +
                FINISHED + " INTEGER," +
                ""+TIMESTAMP+" INTEGER" +
                ")";

        db.execSQL( createTrackingTable );
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

	/**
	 * The steps are cumulative, so a database several versions behind passes through each later
	 * step in order. From 24 to 27, the two steps for 23 or below are skipped, the timer step runs
	 * (24 ≤ 24) and the order id step runs (24 ≤ 26). From 25, only the order id step runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the target version is 23 or lower, which the DATABASE_VERSION of 27 never
        // passes in; it drops the five original tables and builds the schema from scratch.
        if (newVersion <= DB_VERSION_V1) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AFFILIATES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BRANCHES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GLASS_PASS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EYE_DETAILS);

            onCreate(db);
        }
        // Adds the columns and the two tables that onCreate already includes, so only databases
        // created at version 23 or below need them.
        if (newVersion > DB_VERSION_V1 && oldVersion <= DB_VERSION_V1) {
            // v. 24
            db.execSQL("ALTER TABLE "+TABLE_AFFILIATES+" ADD COLUMN "+API_ENDPOINT+" TEXT");
            db.execSQL("ALTER TABLE "+TABLE_BRANCHES+" ADD COLUMN "+CALENDAR_URL+" TEXT");
            db.execSQL("ALTER TABLE "+TABLE_GLASS_PASS+" ADD COLUMN "+BACKEND_ID+" INTEGER");
            db.execSQL("ALTER TABLE "+TABLE_GLASS_PASS+" ADD COLUMN "+TYPE+" TEXT");
            db.execSQL("ALTER TABLE "+TABLE_GLASS_PASS+" ADD COLUMN "+AMPLIFICATION+" TEXT");
            createAppointmentTable(db);
            createTrackingTable(db);
        }
        // Timer columns for backend linkage, scheduling and soft delete; existing timer rows get
        // NULL in each, which getTimerCursor treats as not deleted.
        if (newVersion > DB_VERSION_V2_ALPHA_CODE_8 && oldVersion <= DB_VERSION_V2_ALPHA_CODE_8) {
            // v. 25
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+BACKEND_ID+" INTEGER");
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+BACKEND_TYPE+" TEXT");
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+NEXT_CHANGE_SCHEDULED_DATE+" INTEGER");
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+NEXT_ORDER_SCHEDULED_DATE+" INTEGER");
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+CHANGE_INTERVAL+" INTEGER");
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+ORDER_INTERVAL+" INTEGER");
            db.execSQL("ALTER TABLE "+TABLE_TIMER+" ADD COLUMN "+DELETED+" INTEGER");
        }
        // The lower bound works out to 26, so databases at 25 and at 26 both receive the order id
        // column.
        if (newVersion >= DATABASE_VERSION && oldVersion <= DB_VERSION_V3_VERSION_CODE_10 + 1) {
            // v. 27
            db.execSQL("ALTER TABLE "+TABLE_GLASS_PASS+" ADD COLUMN "+ORDER_ID+" TEXT");
        }
        // Runs after every upgrade, whichever steps ran, and clears the stored last update date
        // through the static context.
        PreferenceHelper.setLastUpdateDate(context, null);
    }

    /**
     * Reopens the shared connection if it was never opened or was closed.
     */
    public SQLiteDatabase getQueryDb() {
        // While the cached connection is open, getWritableDatabase returns it again, so this
        // normally hands back the same object.
        if(queryDb == null || !queryDb.isOpen()) {
            queryDb = this.getWritableDatabase();
        }
        return queryDb;
    }
    

    /**
     * Applies one backend batch in order: a deleted affiliate loses its row, and its branches go
     * with it through the cascade; otherwise the affiliate is updated or inserted and its nested
     * branch array is applied. No transaction wraps the loop, so rows written before a
     * JSONException or SQLException stay stored. A missing key such as deleted, name or filialen
     * throws JSONException.
     */
    public void updateAffiliateData(JSONArray affiliates) throws JSONException, SQLException {
        SQLiteDatabase db = this.getWritableDatabase();

        int aCount = affiliates.length();
        for( int aIndex = 0; aIndex< aCount; aIndex++ ) {
            JSONObject affiliate = affiliates.getJSONObject(aIndex);

            /*
            * If the affiliate is deleted from backend we'll delete it from the db
            * otherwise we insert or update even if a insert would throw
            * an OnConflict that would be handled properly
            */
            if( affiliate.getString("deleted").equals("1") ) {
                // The id comes from getInt, so only an integer is concatenated into the where
                // clause.
                String whereId = ID+"="+affiliate.getInt(ID);
                db.delete(TABLE_AFFILIATES, whereId, null);
            } else {
                /*
                 * check if the affiliate is already in the DB
                 */
                int aId = affiliate.getInt(ID);
                // A count of zero means the affiliate is new. An existing row is updated in place,
                // so its key stays the same for the branches that reference it.
                Cursor c = db.rawQuery("select count(*) from " + TABLE_AFFILIATES + " where " + ID + "=" + aId, null);
                c.moveToFirst();
                boolean currentAffiliateExsists = (c.getInt(0) > 0);
                c.close();

                ContentValues affiliateValues = new ContentValues();
                affiliateValues.put(NAME, affiliate.getString(NAME));
                affiliateValues.put(LOGO_URL, affiliate.getString(LOGO_URL));
                affiliateValues.put(API_ENDPOINT, affiliate.getString(API_ENDPOINT));

                if (currentAffiliateExsists) {
                    // Despite the variable name, updateWithOnConflict returns the number of
                    // affected rows, so a value below 1 means no row matched the id.
                    long idOfUpdatedAffiliate = db.updateWithOnConflict(TABLE_AFFILIATES, affiliateValues, ID + "=" + aId, null, SQLiteDatabase.CONFLICT_NONE);
                    if (idOfUpdatedAffiliate < 1)
                        throw new SQLException("Error updating affiliate: " + affiliate.getString(NAME));
                } else {
                    // The id is added only for the insert; the update already matches it through
                    // the where clause.
                    affiliateValues.put(ID, aId);
                    long idOfInsertedAffiliate = db.insert(TABLE_AFFILIATES, null, affiliateValues);
                    if (idOfInsertedAffiliate == -1)
                        throw new SQLException("Error inserting affiliate: " + affiliate.getString(NAME));
                }

                // Branches are handled after the affiliate row exists, so the foreign key from
                // parentId finds its parent.
                JSONArray branches = affiliate.getJSONArray(BRANCHES);
                int bCount = branches.length();
                for (int bIndex = 0; bIndex < bCount; bIndex++) {
                    JSONObject branch = branches.getJSONObject(bIndex);

                    if (branch.getString("deleted").equals("1")) {
                        // Both parts of the key are needed, because branch ids are unique only
                        // within one affiliate.
                        String whereBranchIdAndParentId = ID + "=" + branch.getInt(ID) + " and " + PARENT_ID + "=" + affiliate.getInt(ID);
                        db.delete(TABLE_BRANCHES, whereBranchIdAndParentId, null);
                    } else {
                        ContentValues branchValues = new ContentValues();
                        branchValues.put(ID, branch.getInt(ID));
                        branchValues.put(PARENT_ID, aId);
                        branchValues.put(STRASSE, branch.getString(STRASSE));
                        branchValues.put(ORT, branch.getString(ORT));
                        // Any value other than the exact string "1" is stored as "0"; for example
                        // "true" becomes "0".
                        branchValues.put(ORT_IMPORTANT, "1".equals(branch.getString(ORT_IMPORTANT)) ? "1" : "0");
                        branchValues.put(PLZ, branch.getString(PLZ));
                        branchValues.put(WEBSITE, branch.getString(WEBSITE));
                        branchValues.put(EMAIL, branch.getString(EMAIL));
                        branchValues.put(TEL, branch.getString(TEL));
                        branchValues.put(OPENING_HOURS, branch.getString(OPENING_HOURS));
                        branchValues.put(LAT, branch.getString(LAT));
                        branchValues.put(LONG, branch.getString(LONG));
                        branchValues.put(LAST_EDIT, branch.getString(LAST_EDIT));
                        branchValues.put(CALENDAR_URL, branch.getString(CALENDAR_URL));

                        //Inserting or Updating
                        long idOfBranch = db.insertWithOnConflict(TABLE_BRANCHES, null, branchValues, SQLiteDatabase.CONFLICT_REPLACE);
                        // CONFLICT_REPLACE turns a repeated (id, parentId) pair into an overwrite;
                        // -1 is returned only when the write fails.
                        if (idOfBranch == -1)
                            throw new SQLException("Error inserting branch: " + affiliate.getString(NAME) + "/" + branch.getInt(ID));
                    }
                }
            }
        }

        // The connection is the shared queryDb, so it stays open for the cursors taken from it.
    }

    /**
     * Upserts each pass by backend id and then rewrites its right and left eye rows. Passes
     * missing from the array are not deleted here, unlike in updateAppointments.
     */
    public void updatePassData(Pass[] passes ) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        for(Pass p : passes) {
            ContentValues passValues = new ContentValues();

            passValues.put(GLASS_TYPE, p.getText());
            passValues.put(FIRST_NAME, p.getForename());
            passValues.put(LAST_NAME, p.getSurname());
            // The DATE column stores the string returned by DateUtil.reformatDateForUser, not the
            // raw backend date.
            passValues.put(DATE, DateUtil.reformatDateForUser(context, p.getDate()));
            passValues.put(CUSTOMER_ID, p.getCustomerID());
            passValues.put(TYPE, p.getType());
            passValues.put(AMPLIFICATION, p.getAmplification());
            passValues.put(BACKEND_ID, p.getId());
            passValues.put(ORDER_ID, p.getAuftnr());

            // Looks up the local row for this backend pass; if several rows share the backend id,
            // the first one found is used.
            String selectId = "SELECT "+_ID+" FROM "+TABLE_GLASS_PASS+" WHERE "+BACKEND_ID+"="+p.getId();
            Cursor c = queryDb.rawQuery(selectId, null);

            int passId = -1;
            // passId stays -1 when nothing matched, which tells saveGlassPass to insert.
            if(c.getCount() > 0 && c.moveToFirst()) {
                passId = c.getInt(0);
            } else {
                // Set only for new rows, so an update keeps the original creation time;
                // 1700000000123 ms becomes 1700000000 s.
                long created = System.currentTimeMillis() / 1000l;
                passValues.put(DbHelper.CREATED, created);
            }
            c.close();

            // save pass data
            passId = saveGlassPass(passId, passValues);

            //save righteye
            ContentValues rightEyeValues = new ContentValues();
            // Both eye rows point to the local pass id returned by saveGlassPass, and the replace
            // in saveEyeDetails overwrites the earlier values for the same pass and eye.
            rightEyeValues.put(PARENT_ID, passId);
            rightEyeValues.put(EYE, EYE_RIGHT);
            rightEyeValues.put(SPH, p.getSphRight());
            rightEyeValues.put(CYL, p.getCylRight());
            rightEyeValues.put(AXE, p.getAxisRight());
            rightEyeValues.put(ADD, p.getAddRight());
            rightEyeValues.put(PRISM1, p.getPrism1Right());
            rightEyeValues.put(PRISM2, p.getPrism2Right());
            rightEyeValues.put(BASIS1, p.getBasis1Right());
            rightEyeValues.put(BASIS2, p.getBasis2Right());
            rightEyeValues.put(HEIGHT, p.getHightRight());
            rightEyeValues.put(PD, p.getPdRight());

            saveEyeDetails(rightEyeValues);

            //save lefteye
            ContentValues leftEyeValues = new ContentValues();
            leftEyeValues.put(PARENT_ID, passId);
            leftEyeValues.put(EYE, EYE_LEFT);
            leftEyeValues.put(SPH, p.getSphLeft());
            leftEyeValues.put(CYL, p.getCylLeft());
            leftEyeValues.put(AXE, p.getAxisLeft());
            leftEyeValues.put(ADD, p.getAddLeft());
            leftEyeValues.put(PRISM1, p.getPrism1Left());
            leftEyeValues.put(PRISM2, p.getPrism2Left());
            leftEyeValues.put(BASIS1, p.getBasis1Left());
            leftEyeValues.put(BASIS2, p.getBasis2Left());
            leftEyeValues.put(HEIGHT, p.getHightLeft());
            leftEyeValues.put(PD, p.getPdLeft());

            saveEyeDetails(leftEyeValues);
        }
    }
    
    /**
     * Makes the appointment table mirror the given array: each appointment is written under its
     * backend id with CONFLICT_REPLACE, and then every row whose id was not in the array is
     * deleted. An empty array therefore removes all appointments.
     */
    public void updateAppointments(Appointment[] appointments) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();
        
        List<Long> update = new ArrayList<Long>(appointments.length);
        for(Appointment appointment : appointments) {
            ContentValues cv = new ContentValues();
            update.add(appointment.getId());
            cv.put(_ID, appointment.getId());
            cv.put(CUSTOMER_ID, appointment.getCustomerID());
            cv.put(TEXT, appointment.getText());
            cv.put(DATETIME, appointment.getDatetime());
            
            // Unparsable strings leave the column out, and because REPLACE writes a whole new row,
            // that column becomes NULL even if it had a value before.
            Date date = DateUtil.getDateTimeFromBackendString(appointment.getDatetime());
            if(date != null)
                cv.put(DATETIME_UNIX , date.getTime()/1000);

            // The timestamp is parsed with the same date-time parser as the appointment time.
            date = DateUtil.getDateTimeFromBackendString(appointment.getTimestamp());
            if(date != null)
                cv.put(TIMESTAMP , date.getTime() / 1000);

            
            queryDb.insertWithOnConflict(TABLE_APPOINTMENT, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        
        deleteAppointments(update);
    }

    /**
     * For ids [5, 9], the builder yields "_id NOT IN (5,9," and deleteCharAt removes the trailing
     * comma, giving "_id NOT IN (5,9)". With no ids, the built string is discarded and a null
     * where clause deletes every row.
     */
    private void deleteAppointments(List<Long> exceptions) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append(_ID).append(" NOT IN (");
        for (long id : exceptions) {
            sb.append(id).append(",");
        }
        sb.deleteCharAt(sb.length()-1);
        sb.append(")");

        queryDb.delete(TABLE_APPOINTMENT, exceptions.size() > 0 ? sb.toString() : null, null);
    }

    /**
     * Same mirror pattern as updateAppointments: replace each tracking by backend id, then delete
     * all tracking rows not in the array, so an empty array clears the table.
     */
    public void updateTrackings(Tracking[] trackings) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        List<Long> update = new ArrayList<Long>(trackings.length);
        for(Tracking tracking : trackings) {
            ContentValues cv = new ContentValues();
            update.add(tracking.getId());
            cv.put(_ID, tracking.getId());
            cv.put(CUSTOMER_ID, tracking.getCustomerID());
            cv.put(TYPE, tracking.getType());
            cv.put(TEXT, tracking.getText());
            cv.put(DUE, tracking.getDue());
            cv.put(FINISHED, tracking.isFinished() ? 1 : 0);

            // Due is parsed with the date-only parser, while the timestamp below uses the
            // date-time parser; either column becomes NULL when parsing returns null.
            Date dueDate = DateUtil.getDateFromBackendString(tracking.getDue());
            if(dueDate != null)
                cv.put(DUE_UNIX, dueDate.getTime()/1000);

            Date timestamp = DateUtil.getDateTimeFromBackendString(tracking.getTimestamp());
            if(timestamp != null)
                cv.put(TIMESTAMP, timestamp.getTime() / 1000);


            queryDb.insertWithOnConflict(TABLE_TRACKING, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        deleteTrackings(update);
    }

    /**
     * Builds the same NOT IN clause as deleteAppointments; an empty list deletes every tracking
     * row.
     */
    private void deleteTrackings(List<Long> exceptions) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append(_ID).append(" NOT IN (");
        for (long id : exceptions) {
            sb.append(id).append(",");
        }

        sb.deleteCharAt(sb.length()-1);
        sb.append(")");

        queryDb.delete(TABLE_TRACKING, exceptions.size() > 0 ? sb.toString() : null, null);
    }


    /**
     * Lists affiliates by name, with the id exposed as _id. A non-null filter becomes a bound LIKE
     * argument wrapped in %, so "opt" matches any name containing it (ASCII letters compare
     * case-insensitively); null returns all rows. The caller closes the cursor.
     */
    public Cursor getAffilateCursor(String filter) {
        String query = "SELECT "+ID+" as "+_ID+", "+NAME+", "+LOGO_URL+", "+API_ENDPOINT+" FROM " + TABLE_AFFILIATES + "\n"
                + (filter != null ? "where "+NAME+" LIKE ? \n" : "")
                + "order by " + NAME;

	    if(queryDb == null || !queryDb.isOpen())
    		queryDb = this.getWritableDatabase();

    	return queryDb.rawQuery(query, filter != null ? new String[]{"%" + filter + "%"} : null);
    }

    /**
     * Returns null both when no affiliate has the id and when its endpoint is NULL or empty.
     */
    public String getApiEndPoint(int aId) {
        String query = "SELECT "+API_ENDPOINT+" FROM " + TABLE_AFFILIATES + "\n" + "where "+ID+" = " + aId;

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        String endpoint = null;


        Cursor c = queryDb.rawQuery(query, null);
        if(c.getCount() > 0) {
            if(c.moveToFirst()) {
                endpoint = c.getString(0);
                endpoint = endpoint != null && endpoint.length() != 0 ? endpoint : null; // empty to null  
            }
        }
        c.close();
        
        return endpoint;
    }
    
    /**
     * Branches have no integer key, so _rowid_ is exposed as _id and can later be passed to
     * getBrancheCursor(int). The replace insert during sync deletes and re-inserts a row, so a
     * rowid taken before a sync may no longer refer to the same branch.
     */
    public Cursor getAffilateBranchesCursor(int aId) {
        String query = "SELECT _rowid_ as "+_ID+", * FROM " + TABLE_BRANCHES + "\n"
                + "where "+PARENT_ID+"=" + aId + "\n"
                + "order by " + ORT + ", " + STRASSE;

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        return queryDb.rawQuery(query, null);
    }

    /**
     * Looks up a single branch by the rowid that getAffilateBranchesCursor exposed as _id.
     */
    public Cursor getBrancheCursor(int rowId) {
        String query = "SELECT * FROM " + TABLE_BRANCHES + "\n"
                + "where _rowid_ = " + rowId;

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        return queryDb.rawQuery(query, null);
    }
    
    /**
     * Looks up a branch by its (id, parentId) key and adds the owning affiliate's name through the
     * join; no row comes back if the affiliate is missing.
     */
    public Cursor getBrancheCursor(int id, int parentId) {
        String query = "SELECT b.*, a."+NAME+" FROM " + TABLE_BRANCHES + " b\n"
                + "join " + TABLE_AFFILIATES + " a on b."+PARENT_ID+"=a."+ID+"\n"
                + "where b." + ID + "=" + id + " and b."+PARENT_ID+"="+parentId;

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        return queryDb.rawQuery(query, null);
    }
    
    public Cursor getTimerCursor() {
        // 60*60*24*7 = 604800 seconds. At a clock of 1000000 s, weekAgo is 395200, so appointment
        // timers dated at or before that are hidden.
        long weekAgo = (System.currentTimeMillis() / 1000 - (60 * 60 * 24 * 7));
        // Timers of other types are shown whatever their date; rows with deleted = 1 are dropped,
        // while NULL counts as live, which covers rows from addTimer and rows added before version
        // 25.
        String selectQuery = "SELECT  * FROM " + TABLE_TIMER + "\n"
                + "where (" + TYPE + " <> " + TIMER_TYPE_APPOINTMENT + " or " + TIMER_DATE + " > " + weekAgo + ")\n"
                + "   AND (" + DELETED + " IS NULL OR "+DELETED+"<> 1) \n"
                + "order by " + TIMER_DATE;
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();
        
        return queryDb.rawQuery(selectQuery, null);
    }

    /**
     * True if any glass-service timer exists, soft-deleted ones included.
     */
    public boolean isGlasServiceTimerSet() {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_TIMER + "\n"
                + "where " + TYPE + " = " + TIMER_TYPE_GLASS_SERVICE;

        Cursor c = queryDb.rawQuery(selectQuery, null);
        // The glass-service type is compared without the deleted filter, so a soft-deleted timer
        // still counts.
        boolean set = c != null && c.getCount() > 0;
        if (c != null)
            c.close();
        return set;
    }

    /**
     * Inserts a local timer and reports whether SQLite returned a row id. The backend, schedule
     * and deleted columns are left NULL.
     */
    public boolean addTimer( int type,
                          Calendar timerDate, String timerName,
                          int lensType, int usableDays, int packSize, int usesPerWeek, int reminderDays,
                          String eventUri, String eventUriReorder ) {

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        
        cv.put(TYPE, type);
        // The (int) cast holds epoch seconds up to 2147483647.
        cv.put(TIMER_DATE, (int)(timerDate.getTimeInMillis()/1000));
        cv.put(TIMER_NAME, timerName);
        cv.put(LENS_TYPE, lensType);
        cv.put(LENS_USABLE_DAYS, usableDays);
        cv.put(LENS_USE_DAYS_PER_WEEK, usesPerWeek);
        cv.put(PACK_SIZE, packSize);
        cv.put(REMIND_DAYS, reminderDays);
        if(eventUri != null)
            cv.put(EVENT_URI, eventUri);
        if(eventUriReorder != null)
            cv.put(EVENT_URI_REORDER, eventUriReorder);

        long id = queryDb.insert(TABLE_TIMER, null, cv);
        
        return id != -1;
    }
    
    /**
     * Shortcut for appointment-style timers that fills every lens field with 0 and leaves the
     * reorder URI out. Here eventUri comes before timerName, and the two are swapped into the
     * order the full overload expects.
     */
    public boolean addTimer(int type, Calendar timerDate, String eventUri, String timerName) {
        return addTimer(
            type, timerDate, timerName,
            0, 0, 0, 0, 0,
            eventUri,
            null
        );
    }
    
    /**
     * Removes the row for good, unlike markTimerAsDeleted, which keeps it and only hides it from
     * getTimerCursor.
     */
    public boolean deleteTimer(int id) {

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        long success = queryDb.delete(TABLE_TIMER, _ID + "=" + id, null);
        
        return success != -1;
    }

    /**
     * Soft delete: the row stays and is filtered out by getTimerCursor.
     */
    public boolean markTimerAsDeleted(int id) {
        ContentValues values = new ContentValues();
        values.put(DELETED, 1);
        // getQueryDb performs the same reopen check that the other methods write out inline.
        long success = getQueryDb().update(TABLE_TIMER, values, _ID + "=" + id, null);

        return success != -1;
    }

    /**
     * Returns every pass row with all columns, unfiltered and in no defined order.
     */
    public Cursor getGlassPassCurser() {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_GLASS_PASS;

        return queryDb.rawQuery(selectQuery, null);
    }

    /**
     * Looks up a pass by its local _id, not its backendId.
     */
    public Cursor getGlassPassDetailsCurser(int id) {
        String selectQuery = "SELECT  * FROM " + TABLE_GLASS_PASS + "\n"
                + "where " + _ID + " = " + id;

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        return queryDb.rawQuery(selectQuery, null);
    }

    /**
     * Inserts or updates glass pass data
     * @param glassPassId - the primary key of the entry to work on,
     *                    if negative a new entry will be inserted
     * @param values - the values to insert or update
     * @return the id of the updated entry
     */
    public int saveGlassPass(int glassPassId, ContentValues values) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        // A failed insert returns -1, the same negative marker that callers pass in to request a
        // new entry.
        if(glassPassId < 0)
            glassPassId = (int)queryDb.insert(TABLE_GLASS_PASS, null, values);
        else
            queryDb.update(TABLE_GLASS_PASS, values, _ID + "=" + glassPassId, null);
        return glassPassId;
    }

    public Cursor getGlassPassEyeDetailsCurser(int idParent, String eye) {
        // eye is a bound LIKE argument; with the values R and L, which contain no wildcards, it
        // works as a case-insensitive equality test.
        String selectQuery = "SELECT  * FROM " + TABLE_EYE_DETAILS + "\n"
                + "where " + PARENT_ID + "= " + idParent+" and "+EYE+" like ?";

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        return queryDb.rawQuery(selectQuery, new String[]{String.valueOf(eye)});
    }

    public int saveEyeDetails(ContentValues values) {

        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        // The replace deletes the conflicting (parentId, eye) row and inserts a new one with a
        // fresh _id, so eye rows should be found by parent and eye, not by _id.
        return (int)queryDb.insertWithOnConflict(TABLE_EYE_DETAILS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean delteGlassPass(int id) {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        long success = queryDb.delete(TABLE_GLASS_PASS, _ID + "=" + id, null);

        return success != -1;
    }

    public Cursor getBranches() {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        // The inner join leaves out branches whose affiliate row is missing; _id is the branch
        // rowid, and a.name, a.logoUrl and a.apiEndpoint come before the branch columns.
        String query = ""
                + "SELECT b._rowid_ as _id, a.name, a.logoUrl, a.apiEndpoint, b.* "
                + "FROM branches b "
                + "JOIN affiliates a ON b.parentId = a.id";

        return queryDb.rawQuery(query, null);
    }

    public Tracking[] getTrackings() {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        String selectQuery = "select * FROM " + TABLE_TRACKING;
        Cursor c = queryDb.rawQuery(selectQuery, null);


        // Copies every row into an array and closes the cursor, so callers get plain objects and
        // need no cleanup.
        int count = c.getCount();

        Tracking[] result = new Tracking[count];

        for( int i = 0; i<count; i++ ) {
            // Reads by position. A missing column makes getColumnIndex return -1, and reading it
            // throws.
            c.moveToPosition(i);
            result[i] = new Tracking();
            result[i].setId(c.getInt(c.getColumnIndex(_ID)));
            result[i].setCustomerID(c.getString(c.getColumnIndex(CUSTOMER_ID)));
            result[i].setType(c.getString(c.getColumnIndex(TYPE)));
            result[i].setText(c.getString(c.getColumnIndex(TEXT)));
            result[i].setDue(c.getString(c.getColumnIndex(DUE)));
            // Only a stored 1 maps to true; 0 and NULL both give false.
            result[i].setFinished(c.getInt(c.getColumnIndex(FINISHED)) == 1);
        }
        c.close();

        return result;
    }

    public Appointment[] getAppointments() {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        String selectQuery = "select * FROM " + TABLE_APPOINTMENT;
        Cursor c = queryDb.rawQuery(selectQuery, null);


        int count = c.getCount();

        Appointment[] result = new Appointment[count];

        for( int i = 0; i<count; i++ ) {
            c.moveToPosition(i);
            result[i] = new Appointment();
            result[i].setId(c.getInt(c.getColumnIndex(_ID)));
            result[i].setCustomerID(c.getString(c.getColumnIndex(CUSTOMER_ID)));
            result[i].setText(c.getString(c.getColumnIndex(TEXT)));
            result[i].setDatetime(c.getString(c.getColumnIndex(DATETIME)));
            // A NULL datetime_UNIX, left when the backend string did not parse, reads as 0. The
            // stored timestamp is not copied into the objects.
            result[i].setDatetimeUnix(c.getLong(c.getColumnIndex(DATETIME_UNIX)));
        }
        c.close();

        return result;
    }

    public Cursor getServiceData() {
        if(queryDb == null || !queryDb.isOpen())
            queryDb = this.getWritableDatabase();

        // Merges both tables into one cursor, using column names from the first select.
        // Appointments get the type 'T' and finished 0 under the alias finsihed, and tracking due
        // values appear under the datetime column. Tracking ids are negated so they cannot collide
        // with appointment ids; for example, tracking 7 becomes -7 while appointment 7 stays 7.
        // ORDER BY 4 DESC sorts on the fourth column, type, and leaves the order within one type
        // undefined.
        String selectQuery = "SELECT  * " +
                "FROM " +
                "(" +
                    "select " +
                    ""+_ID+", "+CUSTOMER_ID+", "+TEXT+", '"+TYPE_TRACKING+"' as type, "+DATETIME+", 0 as finsihed, "+TIMESTAMP+" " +
                    "FROM "+TABLE_APPOINTMENT +" " +
                    "UNION ALL " +
                    "select "+_ID+" * -1, "+ CUSTOMER_ID+", "+ TEXT+", "+ TYPE+", "+ DUE+", "+ FINISHED+", "+ TIMESTAMP+" " +
                    "FROM "+ TABLE_TRACKING+" " +
                ")" +
                "ORDER BY 4 DESC";

        // The cursor is returned open on the shared connection, and the caller must close it.
        Cursor c = queryDb.rawQuery(selectQuery, null);

        return c;
    }
}
