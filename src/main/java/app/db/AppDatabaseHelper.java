/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper. onCreate runs the full
 * list of table, index and column steps for a fresh install, and onUpgrade replays only the tail
 * of that same list that an older database has not yet received. Table and index creation use IF
 * NOT EXISTS, but every ALTER TABLE ADD COLUMN fails if the column is already present, so each
 * step must run exactly once per database and in the listed order. Both entry points wrap their
 * work in a transaction and log any SQLException before rethrowing it, so a failure rolls the
 * changes back. concatArrays is a standalone helper for joining string arrays.
 */
package app.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used as the DEFAULT for message.course_code, so rows that exist when that column is added,
	 * and later inserts that omit it, read back 0.
	 */
	public static final Integer defaultCourseCode = 0;

	/**
	 * Passed to SQLiteOpenHelper, which calls onCreate when no database exists and onUpgrade when
	 * the stored version is lower. The upgrade branches compare newVersion with the literal 23, so
	 * raising this value also means changing every branch and adding one for the previous target.
	 */
	private static final int DATABASE_VERSION = 23;
	private static final String DATABASE_NAME = "acmobile.db";




	/**
	 * Nothing is opened here; the file is created or migrated only on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public AppDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds a per-account keyword index for videos. The UNIQUE triple makes a repeated (aid,
	 * video_key, video_keyword) insert a constraint violation rather than a second row. The two
	 * indexes serve lookups by keyword and by video key within one aid. The method also alters
	 * account, so account must already exist.
	 */
	private void createSearchTables(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS search_videos (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"aid TEXT NOT NULL," +
				"video_key TEXT NOT NULL," +
				"video_keyword TEXT NOT NULL," +
				"UNIQUE(aid,video_key,video_keyword) " +
				")");
		//index
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_search_video_keyword ON search_videos (aid,video_keyword)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_search_video_key ON search_videos (aid,video_key)");
		// A column declared with no type gets no type conversion in SQLite, so values keep
		// whatever type the caller writes.
		db.execSQL("alter table account add column menu_list");
	}

	/**
	 * Existing filemanager rows read NULL in the new column.
	 */
	private void addVideoKeywordColumn(SQLiteDatabase db){
		db.execSQL("ALTER TABLE filemanager ADD COLUMN video_keyword TEXT");
	}
	private void addLecStatusColumn(SQLiteDatabase db){
		db.execSQL("ALTER TABLE filemanager ADD COLUMN lec_status TEXT");
	}

	/**
	 * Creates txtcbit with the same layout as tcbit, except that lo_id takes the place of pid, sid
	 * and play_id; video_key is unique. Its index statements name tcbit, so tcbit must exist
	 * first, which onCreate ensures by building it inline. The method then adds item_id and
	 * version to filemanager, so a second run fails on those columns.
	 */
	private void createTxtcbitTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS txtcbit (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"video_key TEXT NOT NULL," +
				"aid TEXT NOT NULL," +
				"cid INTEGER NOT NULL," +
				"lid INTEGER NOT NULL," +
				"lo_id INTEGER NOT NULL," +
				"current_position INTEGER NOT NULL," +
				"bit_data TEXT NOT NULL," +
				"android_bit_data TEXT NOT NULL," +
				"data TEXT," +
				"commit_status INTEGER NOT NULL," +
				"authsync_result TEXT," +
				"updated TEXT NOT NULL," +
				"created TEXT NOT NULL," +
				"UNIQUE(video_key) " +
				")");

		//index
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_tcbit_video_key ON tcbit (video_key)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_tcbit_commit_status ON tcbit (commit_status)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_tcbit_created_commit_status ON tcbit (created,commit_status)");
		db.execSQL("alter table filemanager add column item_id TEXT");
		db.execSQL("alter table filemanager add column version TEXT");
	}

	/**
	 * The defaults fill existing filemanager rows, so an older row reads download_percent 0,
	 * download_size 0.0 and notify_id -1 instead of NULL.
	 */
	private void addDownloadColumns(SQLiteDatabase db){
		db.execSQL("alter table filemanager add column url_token TEXT");
		db.execSQL("alter table filemanager add column download_percent INTEGER DEFAULT 0");
		db.execSQL("alter table filemanager add column download_size REAL DEFAULT 0.0");
		db.execSQL("alter table filemanager add column notify_id INTEGER DEFAULT -1");
	}

	/**
	 * Joins two arrays into a new one, with first's elements followed by second's. When only one
	 * argument is null, the other is returned as the same instance, not a copy; when both are
	 * null, the result is null. Example: {"a"} and {"b","c"} give {"a","b","c"}.
	 */
	public static String[] concatArrays(String[] first, String[] second) {
		if(first == null && second == null){
			return null;
		}
		else if(second == null && first != null){
			return first;
		}else if(first == null && second != null) {
			return second;
		}else{
			List<String> both = new ArrayList<String>();
			both.addAll(Arrays.asList(first));
			both.addAll(Arrays.asList(second));
			// Passing a zero-length array makes toArray allocate a result of exactly the combined
			// size.
			return both.toArray(new String[0]);
		}

	}

	/**
	 * Holds downloaded material files per video. Neither url nor video_key is unique, so the two
	 * indexes only speed up lookups and the same material can be stored more than once.
	 */
	private void createVideoMaterialTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS video_material (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"video_key TEXT NOT NULL," +
				"url TEXT NOT NULL," +
				"filename TEXT NOT NULL," +
				"mimetype TEXT NOT NULL," +
				"filepath TEXT NOT NULL" +
				")");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_materal_url ON video_material (url)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_material_video_key ON video_material (video_key)");
	}

	private void addAccountNameColumns(SQLiteDatabase db){
		db.execSQL("alter table account add column name_ja TEXT ");
		db.execSQL("alter table account add column name_en TEXT ");
	}

	private void addMessageAttachUriColumn(SQLiteDatabase db){
		db.execSQL("alter table message_attach add column uri TEXT ");
	}

	/**
	 * comment_id has a plain index, not a UNIQUE constraint, so nothing here stops a comment from
	 * being stored twice. The (account_id, prg_id) index serves listing one account's comments for
	 * a program.
	 */
	private void createLecCommentTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS lec_comment (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"status INT NOT NULL," +
				"account_id TEXT NOT NULL," +
				"comment_id TEXT NOT NULL," +
				"course_code INT," +
				"prg_id INT NOT NULL," +
				"update_date INT NOT NULL," +
				"clean_update_date INT," +
				"second INT NOT NULL," +
				"body TEXT NOT NULL" +
				")");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_lec_comment_prg ON lec_comment (account_id,prg_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_lec_comment_commentId ON lec_comment (comment_id)");
	}

	private void addMessageCourseCodeColumn(SQLiteDatabase db){
		// The DDL is built by string concatenation; with defaultCourseCode at 0 the statement ends
		// in DEFAULT 0.
		db.execSQL("alter table message add column course_code INTEGER DEFAULT " + defaultCourseCode);
	}

	private void addMessageApiErrorColumns(SQLiteDatabase db){
		// Existing message rows take MessageDbUtil.NO_ERROR as apiErrorStatus and NULL as
		// apiErrorMessage.
		db.execSQL("alter table message add column apiErrorStatus INTEGER DEFAULT " + MessageDbUtil.NO_ERROR);
		db.execSQL("alter table message add column apiErrorMessage TEXT ");
	}

	private void addTcbitAirIdColumn(SQLiteDatabase db){
		// Only tcbit gets air_id here; the same column is added to txtcbit by a separate step
		// later in the sequence.
		db.execSQL("alter table tcbit add column air_id INTEGER");
	}

	private void addFilemanagerMaterialColumns(SQLiteDatabase db){
		db.execSQL("alter table filemanager add column mat_url TEXT");
		db.execSQL("alter table filemanager add column learning_param TEXT");
		db.execSQL("alter table filemanager add column material_download_status TEXT");
		db.execSQL("alter table filemanager add column title_program TEXT");
	}

	private void addLecCommentColumns(SQLiteDatabase db){
		db.execSQL("alter table lec_comment add column type INTEGER");
		db.execSQL("alter table lec_comment add column comment_image TEXT");
	}

	private void addTxtcbitAirIdColumn(SQLiteDatabase db){
		db.execSQL("alter table txtcbit add column air_id INTEGER");
	}

	/**
	 * Creates message, with one row per sid enforced by UNIQUE(sid), and message_attach, which
	 * points to a message through sid without a foreign key, so several attachment rows can share
	 * one sid. Later steps add course_code, the API error columns and htmlContent to message, and
	 * uri to message_attach.
	 */
	private void createMessageTables(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS message (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"u TEXT NOT NULL," +
				"fid TEXT NOT NULL," +
				"forumname TEXT NOT NULL," +
				"tree_id TEXT NOT NULL," +
				"author TEXT NOT NULL," +
				"replyTo TEXT," +
				"draft INTEGER NOT NULL," +
				"saveAsDraft INTEGER NOT NULL," +
				"title TEXT NOT NULL," +
				"body TEXT NOT NULL," +
				"sid TEXT NOT NULL," +
				"draftId TEXT," +
				"reservestatus TEXT," +
				"reservedate TEXT," +
				"attachcount INTEGER NOT NULL," +
				"attachsize INTEGER NOT NULL," +
				"UNIQUE(sid) " +
				")");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_message_sender_id ON message (sid)");

		db.execSQL("CREATE TABLE IF NOT EXISTS message_attach (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"sid TEXT NOT NULL," +
				"attachId TEXT NOT NULL," +
				"attachName TEXT NOT NULL," +
				"attachLength TEXT NOT NULL," +
				"attachType TEXT NOT NULL," +
				"attachLocalFile INTEGER NOT NULL," +
				"href TEXT," +
				"delflg INTEGER NOT NULL" +
				")");
		// Loading a message's attachments goes through this index on sid.
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_message_attach_sender_id ON message_attach (sid)");
	}

	private void addAccountAuthTokenColumn(SQLiteDatabase db){
		// Untyped like menu_list and uuid, so the stored value keeps the type the caller writes.
		db.execSQL("alter table account add column authToken");
	}
	/**
	 * Caches one response text per video. video_key has neither a UNIQUE constraint nor an index,
	 * so inserting the same key twice gives two rows, and each lookup by key scans the table.
	 */
	private void createFavoriteCountTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS favorite_count (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"video_key TEXT NOT NULL," +
				"favorite_count_response TEXT NOT NULL" +
				")");
	}

    private void addMessageHtmlContentColumn(SQLiteDatabase db){
        db.execSQL("alter table message add column htmlContent TEXT");
    }

	private void addDownloadTimeColumn(SQLiteDatabase db){
		db.execSQL("alter table filemanager add column download_time TEXT");
	}

	/**
	 * account_Id is indexed but not unique. current_flag is NOT NULL with no default, so every
	 * insert must supply it.
	 */
	private void createAccountTable(SQLiteDatabase db){
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS account (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"account_Id TEXT NOT NULL," +
						"password TEXT NOT NULL," +
						"current_flag INTEGER NOT NULL" +
						")");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_account_id ON account (account_Id)");

	}

	private void addAccountUuidColumn(SQLiteDatabase db){
		db.execSQL("alter table account add column uuid");
	}

	/**
	 * Must leave a fresh database in the same state that any onUpgrade path reaching version 23
	 * produces. filemanager and tcbit are built inline first because later steps alter filemanager
	 * and index tcbit; the step calls then follow the same order as the upgrade ladder.
	 */
	@Override public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			/**--動画情報取得SQL--**/
            db.execSQL("CREATE TABLE IF NOT EXISTS filemanager (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "video_key TEXT NOT NULL," +
                    "aid TEXT NOT NULL," +
                    "cid INTEGER NOT NULL," +
                    "pid TEXT," +
                    "sid INTEGER NOT NULL," +
                    "lid INTEGER NOT NULL," +
                    "prg INTEGER NOT NULL," +
                    "lecNO INTEGER NOT NULL," +
                    "video_download_status INTEGER NOT NULL," +
                    "mp4_size NUMERIC NOT NULL,"+
                    "UNIQUE(video_key) " +
                    ") "
            );
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_filemanager_video_key ON filemanager (video_key)");
            // The composite index serves queries that filter one program's videos by download
            // state.
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_filemanager_prg_video_file_status ON filemanager (prg,video_download_status)");

			// TCBIT Table
            db.execSQL("CREATE TABLE IF NOT EXISTS tcbit (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "video_key TEXT NOT NULL," +
                    "aid TEXT NOT NULL," +
                    "cid INTEGER NOT NULL," +
                    "pid TEXT," +
                    "sid INTEGER NOT NULL," +
                    "lid INTEGER NOT NULL," +
                    "play_id INTEGER NOT NULL," +
                    "current_position INTEGER NOT NULL," +
                    "bit_data TEXT NOT NULL," +
                    "android_bit_data TEXT NOT NULL," +
                    "data TEXT," +
                    "commit_status INTEGER NOT NULL," +
                    "authsync_result TEXT," +
                    "updated TEXT NOT NULL," +
                    "created TEXT NOT NULL,"+
					"UNIQUE(video_key) " +
                    ")"
            );
            //index
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_tcbit_video_key ON tcbit (video_key)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_tcbit_commit_status ON tcbit (commit_status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_tcbit_created_commit_status ON tcbit (created,commit_status)");

			// Order matters here: createAccountTable must come before addAccountUuidColumn and
			// createSearchTables, which alter account, and createMessageTables must come before
			// the message column steps.
			createMessageTables(db);
			createAccountTable(db);
			addAccountUuidColumn(db);
			createSearchTables(db);
			addVideoKeywordColumn(db);
			addLecStatusColumn(db);
			createTxtcbitTable(db);
			addDownloadColumns(db);
			createVideoMaterialTable(db);
			addAccountNameColumns(db);
			addMessageAttachUriColumn(db);
			createLecCommentTable(db);
			addMessageCourseCodeColumn(db);
			addMessageApiErrorColumns(db);
			addTcbitAirIdColumn(db);
			addFilemanagerMaterialColumns(db);
			addLecCommentColumns(db);
			addTxtcbitAirIdColumn(db);
			addAccountAuthTokenColumn(db);
			createFavoriteCountTable(db);
            addMessageHtmlContentColumn(db);
			addDownloadTimeColumn(db);


			// endTransaction in the finally block commits only if execution reached this line.
			db.setTransactionSuccessful();

		}
		catch (SQLException e) {
			// Logs and then rethrows, so endTransaction rolls back and the open call that
			// triggered creation fails instead of leaving a half-built schema.
			AppLog.errorThrowable(e.getMessage(), e);
			throw e;
		}
		finally {
			db.endTransaction();
		}

	}

	/**
	 * Each branch handles one oldVersion and runs the tail of the onCreate step list: the branch
	 * for version v runs the last 23 − v steps. For example, oldVersion 20 runs
	 * createFavoriteCountTable, addMessageHtmlContentColumn and addDownloadTimeColumn. A new step
	 * must be appended to onCreate and to every branch, and a new branch is needed for the current
	 * version.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			// This branch creates neither filemanager nor tcbit, so a version 1 database must
			// already contain both, because later steps alter filemanager and index tcbit.
			if (oldVersion == 1 && 23 == newVersion) {
				createMessageTables(db);
				createAccountTable(db);
				addAccountUuidColumn(db);
				createSearchTables(db);
				addVideoKeywordColumn(db);
				addLecStatusColumn(db);
				createTxtcbitTable(db);
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 2 && 23 == newVersion) {
				createAccountTable(db);
				addAccountUuidColumn(db);
				createSearchTables(db);
				addVideoKeywordColumn(db);
				addLecStatusColumn(db);
				createTxtcbitTable(db);
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);


			} else if (oldVersion == 3  && 23 == newVersion) {
				addAccountUuidColumn(db);
				createSearchTables(db);
				addVideoKeywordColumn(db);
				addLecStatusColumn(db);
				createTxtcbitTable(db);
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 4  && 23 == newVersion) {
				createSearchTables(db);
				addVideoKeywordColumn(db);
				addLecStatusColumn(db);
				createTxtcbitTable(db);
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 5  && 23 == newVersion) {
				addVideoKeywordColumn(db);
				addLecStatusColumn(db);
				createTxtcbitTable(db);
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 6  && 23 == newVersion) {
				addLecStatusColumn(db);
				createTxtcbitTable(db);
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 7  && 23 == newVersion) {
                // Starts at createTxtcbitTable, whose ALTERs on filemanager fail if item_id or
                // version are already present.
                createTxtcbitTable(db);
                addDownloadColumns(db);
                createVideoMaterialTable(db);
                addAccountNameColumns(db);
                addMessageAttachUriColumn(db);
                createLecCommentTable(db);
                addMessageCourseCodeColumn(db);
                addMessageApiErrorColumns(db);
                addTcbitAirIdColumn(db);
                addFilemanagerMaterialColumns(db);
                addLecCommentColumns(db);
                addTxtcbitAirIdColumn(db);
                addAccountAuthTokenColumn(db);
                createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
                addDownloadTimeColumn(db);

			} else if (oldVersion == 8  && 23 == newVersion) {
				addDownloadColumns(db);
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 9  && 23 == newVersion) {
				createVideoMaterialTable(db);
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 10  && 23 == newVersion) {
				addAccountNameColumns(db);
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 11  && 23 == newVersion) {
				addMessageAttachUriColumn(db);
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 12  && 23 == newVersion) {
				createLecCommentTable(db);
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 13  && 23 == newVersion) {
				addMessageCourseCodeColumn(db);
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 14  && 23 == newVersion) {
				addMessageApiErrorColumns(db);
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			}  else if (oldVersion == 15  && 23 == newVersion) {
				addTcbitAirIdColumn(db);
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 16  && 23 == newVersion) {
				addFilemanagerMaterialColumns(db);
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 17  && 23 == newVersion) {
				addLecCommentColumns(db);
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 18  && 23 == newVersion) {
				addTxtcbitAirIdColumn(db);
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 19  && 23 == newVersion) {
				addAccountAuthTokenColumn(db);
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			}  else if (oldVersion == 20  && 23 == newVersion) {
				createFavoriteCountTable(db);
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			}else if (oldVersion == 21  && 23 == newVersion) {
                addMessageHtmlContentColumn(db);
				addDownloadTimeColumn(db);

			} else if (oldVersion == 22  && 23 == newVersion) {
				// A version 22 database only needs download_time added to filemanager.
				addDownloadTimeColumn(db);

			}
			// Also reached when oldVersion is outside 1 to 22 or newVersion is not 23; in that
			// case nothing has run and the empty transaction commits.
			db.setTransactionSuccessful();

		}
		catch (SQLException e) {
			// Rethrowing aborts the upgrade, so a failed step, such as a column that already
			// exists, rolls back and leaves the old schema in place.
			AppLog.errorThrowable(e.getMessage(), e);
			throw e;
		}
		finally {
			db.endTransaction();
		}
	}

}
