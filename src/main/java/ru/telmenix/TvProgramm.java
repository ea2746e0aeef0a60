/*
 * Lists the programme schedule of one channel. onCreate reads the channel id into the static cid,
 * sets the title and attaches an empty adapter; the loader then queries the schedule in the
 * background and onLoadFinished swaps the cursor in. The static loader class reads cid, so cid
 * must be set before initLoader runs. Rows show start time and title, with a day prefix for other
 * days.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TvProgramm extends AppCompatActivity
implements LoaderManager.LoaderCallbacks<Cursor> {
	
	static int cid;
	DbRequests db;
	ListView lvData;
	MySimpleCursorAdapter scAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvprogramm);
		db = new DbRequests(this);
		db.openDb();
		// The "cid" extra must be a numeric string; a missing or non-numeric value throws here.
		cid = Integer.parseInt(getIntent().getStringExtra("cid"));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(db.getNameChannel(cid)+" - Телепрограмма");
		String[] from = new String[] { "start", "title" };
		int[] to = new int[] { R.id.startProgramme, R.id.titleProgramme };
		scAdapter = new MySimpleCursorAdapter(this, R.layout.tvprogramm_item, null, from, to, 0);
		lvData = (ListView) findViewById(R.id.listTvProgramm);
		lvData.setAdapter(scAdapter);
		// Loader id 0; initLoader reuses an existing loader after a configuration change instead
		// of querying again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Static, so it holds no activity reference; it reads the static cid and closes its own
	 * database when reset.
	 */
	static class MyCursorLoader extends CursorLoader {

		DbRequests db;

		public MyCursorLoader(Context context, DbRequests db) {
			super(context);
			this.db = db;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = db.getAllProgramme(cid);
			return cursor;
		}

		@Override
		protected void onReset() {
			super.onReset();
			db.close();
		}
	}
	
	public class MySimpleCursorAdapter extends SimpleCursorAdapter {
		
		/**
		 * Cached in the row's tag, so the column lookup and the findViewById calls run once per
		 * recycled row.
		 */
		public class ViewHolder {
	        int colIndex;

	        TextView startProgramme;
	        TextView titleProgramme;

	    }
		String day;
		/**
		 * Fixed when the adapter is created, so "today" stays the day the screen opened.
		 */
		long epoch = System.currentTimeMillis()/1000;

		public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
	        ViewHolder holder = (ViewHolder) view.getTag();


	        if (holder == null) {
	            holder = new ViewHolder();
	            holder.colIndex = cursor.getColumnIndex("start");

	            holder.startProgramme = (TextView) view.findViewById(R.id.startProgramme);
	            holder.titleProgramme = (TextView) view.findViewById(R.id.titleProgramme);
	            view.setTag(holder);
	        }
	        
			// programmes of the current day are shown without the day prefix
			day = tsToDay(cursor.getLong(holder.colIndex));
	        // Days are compared as formatted "dd, E" strings, not as dates.
	        if (day.equals(tsToDay(this.epoch))){
		        holder.startProgramme.setText(db.tsToTime(cursor.getLong(holder.colIndex))+" - ");	        	
	        } else {
		        holder.startProgramme.setText(day+" "+db.tsToTime(cursor.getLong(holder.colIndex))+" - ");
	        }

		}

	}

	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	public String tsToDay(long ts){
		Date date = new Date(ts*1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("dd, E");
		sdf.setTimeZone(TimeZone.getDefault());
		String formattedDate = sdf.format(date);
		return formattedDate;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		// the loader outlives a rotated activity, so it gets a database of its own
		return new MyCursorLoader(this, new DbRequests(getApplicationContext()));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor hands back the old cursor without closing it.
		scAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the activity's database; the loader's own instance is closed in its onReset.
		db.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow acts as Back; every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
