/*
 * Plain holder for one NOTE row; NoteDao fills it from cursor columns and reads it back when
 * binding inserts and updates.
 */
package de.greenrobot.daoued;

/**
 * Entity mapped to table NOTE: one finished tomato.
 */
public class Note {

    /**
     * Null until the note is inserted; NoteDao.updateKeyAfterInsert then sets the new row id.
     */
    private Long id;
    private String text;
    private String status;
    /**
     * Text such as 2026-12-15 11:30:00, whose string order is also time order; the history query
     * sorts on it.
     */
    private String date;

    public Note() {
    }

    public Note(Long id, String text, String status, String date) {
        this.id = id;
        this.text = text;
        this.status = status;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
