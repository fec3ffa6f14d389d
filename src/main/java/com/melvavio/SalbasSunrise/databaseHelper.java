/*
 * Local SQLite store (gps.db, version 1) with three tables: students saved for quick login, gsm
 * rows keyed by mobile, and settings as parameter/value pairs. onCreate seeds the settings keys
 * that the activities and the service read, so getSettings and updateSettings find a row for them;
 * updateSettings never adds rows. students and gsm are written as upserts: an update by key, then
 * an insert only if nothing matched. Methods returning a Cursor leave closing it to the caller.
 */
package com.melvavio.SalbasSunrise;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class databaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "gps.db";

    public databaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: readers use index 1 for uuid and 2 for name in students, and index
        // 2 for value in settings.
        db.execSQL("create table students (id integer primary key autoincrement, uuid varchar(20) not null, name varchar(50) not null )");
        db.execSQL("create table gsm (id integer primary key autoincrement, mobile varchar(10) not null, title varchar(50) not null, time varchar(20) not null, remark vachar(20) not null )");
        db.execSQL("create table settings (id integer primary key autoincrement, parameter varchar(20) not null, value varchar(100) not null)");

        db.execSQL("insert into settings(parameter,value) values('mobile','m')");
        db.execSQL("insert into settings(parameter,value) values('lastUpdate','l')");
        db.execSQL("insert into settings(parameter,value) values('gpsId','')");
        db.execSQL("insert into settings(parameter,value) values('pickUp','')");
        db.execSQL("insert into settings(parameter,value) values('dropOff','')");
        db.execSQL("insert into settings(parameter,value) values('pick_time','')");
        db.execSQL("insert into settings(parameter,value) values('drop_time','')");
        db.execSQL("insert into settings(parameter,value) values('week_days','')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertStudent(String uuid, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid",uuid);
        contentValues.put("name",name);

        // update returns the number of changed rows, and 0 means the uuid is new, so one insert
        // follows. Two calls with the same uuid keep one row with the later name.
        if (db.update("students", contentValues, "uuid=?", new String[]{uuid}) == 0) {
            db.insert("students", null, contentValues);
        }
    }

    public Cursor getStudents() {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLite matches table names without regard to case, so this reads students. The caller
        // must close the cursor.
        return db.rawQuery("select * from Students", null);
    }

    public Cursor getStudent(String uuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from Students where uuid=?", new String[]{uuid});
    }

    public Integer deleteStudent(String uuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("students", "uuid=?", new String[]{uuid});
    }

    public Cursor getGSM(String mobile) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from gsm where mobile=? limit 1", new String[]{mobile});
    }

    public void insertGSM(String mobile, String title, String time, String remark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("mobile",mobile);
        contentValues.put("title",title);
        contentValues.put("time",time);
        contentValues.put("remark",remark);

        // Same upsert as insertStudent, keyed by mobile.
        if (db.update("gsm", contentValues, "mobile=?", new String[]{mobile}) == 0) {
            db.insert("gsm", null, contentValues);
        }
    }

    public String getSettings(String parameter) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Column 2 is value. The parameter must exist: with no row, moveToFirst finds nothing and
        // getString throws.
        Cursor res = db.rawQuery("select * from settings where parameter=? limit 1", new String[]{parameter});
        res.moveToFirst();
        String result = res.getString(2);
        res.close();
        return result;
    }

    public void insertSettings(String parameter, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("parameter",parameter);
        contentValues.put("value",value);
        // Plain insert with no key check. A second call with the same parameter adds another row,
        // and getSettings returns only one of them.
        db.insert("settings", null, contentValues);
    }

    public boolean updateSettings(String parameter, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("value", value);
        // Returns false when the parameter has no row; no row is inserted.
        if (db.update("settings", contentValues, "parameter=?", new String[]{parameter}) == 0) {
            return false;
        } else {
            return true;
        }
    }
}
