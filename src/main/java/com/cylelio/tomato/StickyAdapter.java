/*
 * Groups a list of notes for a sticky-header list view, treating each run of consecutive notes
 * with the same date string as one section. The constructor and refresh store the list and then
 * rebuild two parallel arrays: sectionIndices holds the position where each run starts, and
 * sectionHeaders holds that run's day as epoch milliseconds, parsed with the pattern yyyy-MM-dd.
 * Header and item ids use the same parsed day value, and the section-indexer methods convert
 * between positions and sections by searching sectionIndices.
 */
package com.cylelio.tomato;

import android.content.Context;
import android.net.ParseException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.greenrobot.daoued.Note;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyAdapter extends BaseAdapter implements SectionIndexer,StickyListHeadersAdapter{

	private int[] sectionIndices;
	private Long[] sectionHeaders;
	private LayoutInflater layoutInflater;

	private List<Note> note;

	public StickyAdapter(Context context, List<Note> note) {
		layoutInflater = LayoutInflater.from(context);
		this.note = note;
		// Indices must be built before headers, because getSectionHeaders sizes and fills its
		// array from sectionIndices.
		sectionIndices =getSectionIndices();
		sectionHeaders = getSectionHeaders();
	}
    
	public void refresh(List<Note> note){
		this.note = note;
		sectionIndices =getSectionIndices();
		sectionHeaders = getSectionHeaders();
        // The section arrays are rebuilt first, so the redraw this triggers reads sections for the
        // new list.
        this.notifyDataSetChanged(); 
	}
	
	
    /**
     * 分段数组
     */
	private int[] getSectionIndices() {  
        // Scans once and starts a new section wherever a date string differs from the one before
        // it. For dates A, A, B, B, B, C the result is {0, 2, 5}. The list must hold at least one
        // note, since note.get(0) seeds the scan. Equal dates that are not adjacent start separate
        // sections.
        List<Integer> sectionIndices = new ArrayList<Integer>();  
        String lastCreateDate = note.get(0).getDate();  
        sectionIndices.add(0);  
        for (int i = 1; i < note.size(); i++) {  
            String createDate = note.get(i).getDate();  
            if (!createDate.equals(lastCreateDate)) {  
                lastCreateDate = createDate;  
                sectionIndices.add(i);  
            }  
        }  
        int[] sections = new int[sectionIndices.size()];  
        for (int i = 0; i < sectionIndices.size(); i++) {  
            sections[i] = sectionIndices.get(i);  
        }  
        return sections;  
    }  

    /**
     * 每个分段的标题
     */
    private Long[] getSectionHeaders() {
        // Each header comes from the first note of its section; every note in that run has the
        // same date string, so it stands for the whole run.
        Long[] sectionHeaders = new Long[sectionIndices.length];
        for (int i = 0; i < sectionIndices.length; i++) {
            sectionHeaders[i] = transferStringDateToLong("yyyy-MM-dd",note.get(sectionIndices[i]).getDate());
        }
        return sectionHeaders;
    }
    
    @Override
	public int getCount() {
		return note.size();
	}

	@Override
	public Object getItem(int position) {
		return note.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the note's day in milliseconds, so all notes on the same day share one id.
		return transferStringDateToLong("yyyy-MM-dd",note.get(position).getDate());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled row already holds its ViewHolder in its tag, so findViewById runs only for
		// freshly inflated rows.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.stickyitem, null);
			viewHolder.stickyItem = (TextView) convertView
					.findViewById(R.id.stickyItem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.stickyItem
				.setText(note.get(position).getText());
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder hvh;
		if (convertView == null) {
			hvh = new HeaderViewHolder();
			convertView = layoutInflater.inflate(R.layout.stickyheader, null);
			hvh.stickyHeader = (TextView) convertView.findViewById(R.id.stickyHeader);
			convertView.setTag(hvh);
		} else {
			hvh = (HeaderViewHolder) convertView.getTag();
		}
		// The header shows the raw date string, while getHeaderId groups rows by the parsed day.
		hvh.stickyHeader.setText(note.get(position).getDate());
		return convertView;
	}
	
	@Override
	public long getHeaderId(int position) {
		return transferStringDateToLong("yyyy-MM-dd",note.get(position).getDate());
	}
	
	
	@Override
	public Object[] getSections() {
		return sectionHeaders;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Out-of-range sections are clamped. With indices {0, 2, 5}, section 7 gives position 5
		// and section -1 gives position 0.
		if (sectionIndex >= sectionIndices.length) {  
            sectionIndex = sectionIndices.length - 1;  
        } else if (sectionIndex < 0) {  
            sectionIndex = 0;  
        }  
        return sectionIndices[sectionIndex]; 
	}

	@Override
	public int getSectionForPosition(int position) {
		
		// Returns the section just before the first start index beyond position. With {0, 2, 5},
		// position 3 passes i=0 and i=1 and stops at i=2, returning 1. Positions at or after 5
		// fall through to the last section, 2.
		for (int i = 0; i < sectionIndices.length; i++) {  
            if (position < sectionIndices[i]) {  
                return i - 1;  
            }  
        }  
        return sectionIndices.length - 1; 
	}

	/**
	 * 日期转换成Long类型
	 * @param formatDate 日期格式
	 * @param date 日期字符串
	 * @return 毫秒数
	 */
	private static Long transferStringDateToLong(String formatDate,String date) throws ParseException {  
		// A new formatter is built on each call. parse reads only as much text as the pattern
		// needs, so anything after the date part does not change the result.
		SimpleDateFormat sdf =new SimpleDateFormat(formatDate);  
		Date dt = null;
		try {
			dt = sdf.parse(date);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}  
		return dt.getTime();  
	 }  

	
	class HeaderViewHolder {
		TextView stickyHeader;
	}

	class ViewHolder {
		TextView stickyItem;
	}
}
