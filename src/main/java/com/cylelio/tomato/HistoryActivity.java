/*
 * Shows every recorded tomato: it opens the tomato database, loads all notes sorted by their date
 * text from newest to oldest, and gives them to StickyAdapter on the history list. When there are
 * no notes, the list gets no adapter.
 */
package com.cylelio.tomato;

import android.app.Activity;
import android.os.Bundle;

import de.greenrobot.daoued.DaoMaster;
import de.greenrobot.daoued.Note;
import de.greenrobot.daoued.NoteDao;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The finished tomatoes, newest first, under one sticky header a day.
 */
public class HistoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		// Uses the same database name that the timer screen and the tests open, so notes written
		// there appear here.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "tomatoDB", null);
		NoteDao noteDao = new DaoMaster(helper.getWritableDatabase()).newSession().getNoteDao();
		// Newest first keeps the notes of one day together, as StickyAdapter needs.
		List<Note> notes = noteDao.queryBuilder().orderDesc(NoteDao.Properties.Date).list();
		// StickyAdapter needs at least one note; with none the list stays empty.
		if (!notes.isEmpty()) {
			StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.histroyList);
			list.setAdapter(new StickyAdapter(this, notes));
		}
	}
}
