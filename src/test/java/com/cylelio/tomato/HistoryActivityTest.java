/*
 * Checks the history screen against notes written straight to the shared database. Days appear
 * newest first with one header each, and no notes leaves the list without an adapter.
 * StickyAdapter's section lookups follow date changes and clamp out-of-range input.
 */
package com.cylelio.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import de.greenrobot.daoued.Note;
import de.greenrobot.daoued.NoteDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	/**
	 * Status "3" is what the timer screen stores for a finished tomato.
	 */
	private static Note note(String text, String date) {
		return new Note(null, text, "3", date);
	}

	@Test
	public void showsOneHeaderADayNewestFirst() throws Exception {
		NoteDao dao = TimerActivityTest.noteDao();
		dao.insert(note("读书", "2026-12-14 09:00:00"));
		dao.insert(note("写代码", "2026-12-15 10:00:00"));
		dao.insert(note("跑步", "2026-12-15 11:30:00"));
		// Launched after the inserts, because the activity reads the notes once, in onCreate.
		HistoryActivity a = TimerActivityTest.launch(HistoryActivity.class);
		StickyListHeadersListView list = (StickyListHeadersListView) a.findViewById(R.id.histroyList);

		List<String> rows = new ArrayList<String>();
		// Only rows laid out on screen are counted; all three rows are expected to fit.
		for (int i = 0; i < list.getListChildCount(); i++) {
			WrapperView row = (WrapperView) list.getListChildAt(i);
			// Only the first row of a day carries a header, and its text is that row's full date.
			if (row.hasHeader()) {
				rows.add("# " + ((TextView) row.getHeader()).getText());
			}
			rows.add(((TextView) row.getItem()).getText().toString());
		}
		assertEquals(Arrays.asList("# 2026-12-15 11:30:00", "跑步", "写代码",
				"# 2026-12-14 09:00:00", "读书"), rows);
	}

	@Test
	public void opensEmptyWithNoTomato() throws Exception {
		HistoryActivity a = TimerActivityTest.launch(HistoryActivity.class);
		// HistoryActivity sets no adapter when the table is empty.
		assertNull(((StickyListHeadersListView) a.findViewById(R.id.histroyList)).getAdapter());
	}

	@Test
	public void sectionIndexFollowsTheDates() throws Exception {
		// Sections start where the date string changes: [0, 2, 5].
		StickyAdapter adapter = new StickyAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
				note("a", "2026-12-15"), note("b", "2026-12-15"), note("c", "2026-12-14"),
				note("d", "2026-12-14"), note("e", "2026-12-14"), note("f", "2026-12-13")));
		assertEquals(3, adapter.getSections().length);
		assertEquals(2, adapter.getPositionForSection(1));
		// Section 7 does not exist, so it gives the last start, 5; the negative section below
		// gives 0.
		assertEquals(5, adapter.getPositionForSection(7));
		assertEquals(0, adapter.getPositionForSection(-1));
		// Position 1 lies in the first day, 4 in the second, and 9, past the end, in the last.
		assertEquals(0, adapter.getSectionForPosition(1));
		assertEquals(1, adapter.getSectionForPosition(4));
		assertEquals(2, adapter.getSectionForPosition(9));
	}
}
