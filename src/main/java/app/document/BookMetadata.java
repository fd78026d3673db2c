/*
 * Holds descriptive metadata for one book: plain string fields, three inner value types (Source,
 * Name, Note) for structured fields, and three keyed maps for person names, extra strings and
 * notes. The constructor creates every structured field and map up front. No setter replaces
 * cover, title, title2, publisher, author or description, so their getters always hand back that
 * same object and callers change it in place. Keyed names and notes are edited through
 * read-modify-put helpers that create an entry on the first write. String getters pass each field
 * through StringUtils.nullToEmpty instead of returning it directly.
 */
package app.document;

import java.util.HashMap;
import java.util.Map;

import app.util2.StringUtils;

public class BookMetadata extends SettingsBase implements Cloneable {

    private String primaryLanguage = null;

    private String languages = null;

    private Source cover = null;

    private Name title = null;

    private Name title2 = null;

    private String volume = null;

    private String number = null;

    private Name publisher = null;

    private Name author = null;

    private String keyword = null;

    private String publicationName = null;

    private String genre1 = null;

    private String genre2 = null;

    private String rating = null;

    private String coverDate = null;

    private Note description = null;

    private String userId = null;

    private String trialPageId = null;

    private boolean mccomicNewsstand = false;

    private Map<String, Name> names = null;

    private Map<String, String> strings = null;

    private Map<String, Note> notes = null;

    /**
     * Non-static inner class, so each Source keeps a reference to the BookMetadata that created it
     * and can only be built through an instance; the same holds for Name and Note.
     */
    public class Source {
        private String src = null;

        private String type = "unknown";

        public Source() {
        }

        public String getSrc() {
            return StringUtils.nullToEmpty(this.src);
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getType() {
            return StringUtils.nullToEmpty(this.type);
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "{ src=" + this.getSrc() + ", type=" + this.getType() + " }";
        }
    }

    public class Name {
        private String name = null;

        private String ruby = null;

        public Name() {
        }

        public String getName() {
            return StringUtils.nullToEmpty(this.name);
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRuby() {
            return StringUtils.nullToEmpty(this.ruby);
        }

        public void setRuby(String ruby) {
            this.ruby = ruby;
        }

        @Override
        public String toString() {
            return "{ name=" + this.getName() + ", ruby=" + this.getRuby() + " }";
        }
    }

    public class Note {
        private String notice = null;

        private String details = null;

        public Note() {
        }

        public String getDetails() {
            return StringUtils.nullToEmpty(this.details);
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public String getNotice() {
            return StringUtils.nullToEmpty(this.notice);
        }

        public void setNotice(String notice) {
            this.notice = notice;
        }

        @Override
        public String toString() {
            return "{ notice=" + this.getNotice() + ", details=" + this.getDetails() + " }";
        }
    }

    public String getNumber() {
        return StringUtils.nullToEmpty(this.number);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrimaryLanguage() {
        return StringUtils.nullToEmpty(this.primaryLanguage);
    }

    public void setPrimaryLanguage(String primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public String getPublicationName() {
        return StringUtils.nullToEmpty(this.publicationName);
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    public Name getPublisher() {
        return this.publisher;
    }

    public void setRating(String value) {
        this.rating = value;
    }

    public String getRating() {
        return StringUtils.nullToEmpty(this.rating);
    }

    public void setTrialPageId(String value) {
        this.trialPageId = value;
    }

    public Name getTitle() {
        return this.title;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public Name getTitle2() {
        return this.title2;
    }

    public void setVolume(String value) {
        this.volume = value;
    }

    public String getTrialPageId() {
        return StringUtils.nullToEmpty(this.trialPageId);
    }

    public String getUserId() {
        return StringUtils.nullToEmpty(this.userId);
    }

    public String getVolume() {
        return StringUtils.nullToEmpty(this.volume);
    }

    public boolean getMccomicNewsstand() {
        return this.mccomicNewsstand;
    }

    /**
     * Reads the note through getNote, which yields a fresh Note for an unknown key, sets its
     * details, then puts it back. The put is what stores a new note; for an existing key it
     * re-stores the same object, and any notice already set is kept.
     */
    public void setNoteDetails(String key, String value) {
        Note note = this.getNote(key);
        note.setDetails(value);
        this.notes.put(key, note);
    }

    public void setMccomicNewsstand(boolean v) {
        this.mccomicNewsstand = v;
    }

    /**
     * Object.clone makes a shallow copy: the clone shares the three maps and the Source, Name and
     * Note objects with this instance, so setPersonName or getTitle().setName on either one is
     * seen by both. The catch cannot be reached because the class implements Cloneable.
     */
    @Override
    public BookMetadata clone() {
        try {
            return (BookMetadata) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public void setNoteNotice(String key, String value) {
        Note note = this.getNote(key);
        note.setNotice(value);
        this.notes.put(key, note);
    }

    public Name getAuthor() {
        return this.author;
    }

    /**
     * The strings map has no reader in this class; a second put for the same key replaces the
     * earlier value.
     */
    public void putString(String key, String value) {
        this.strings.put(key, value);
    }

    public Source getCover() {
        return this.cover;
    }

    /**
     * For a key not in the map the returned Note is new and not stored, so changes to it are lost
     * unless the caller puts it back, as setNoteDetails and setNoteNotice do.
     */
    public Note getNote(String key) {
        if (this.notes.containsKey(key)) {
            return this.notes.get(key);
        }
        return new Note();
    }

    /**
     * Same read-modify-put sequence as setNoteDetails, applied to names: setPersonName("k", "A")
     * followed by setPersonRuby("k", "a") leaves one Name under "k" with both fields set.
     */
    public void setPersonName(String key, String value) {
        Name name = this.getPerson(key);
        name.setName(value);
        this.names.put(key, name);
    }

    public String getCoverDate() {
        return StringUtils.nullToEmpty(this.coverDate);
    }

    /**
     * Returns the stored Name, or a new Name that is not stored when the key is absent, so edits
     * to that new object only persist once it is put into the map.
     */
    public Name getPerson(String key) {
        if (this.names.containsKey(key)) {
            return this.names.get(key);
        }
        return new Name();
    }

    public void setPersonRuby(String key, String value) {
        Name name = this.getPerson(key);
        name.setRuby(value);
        this.names.put(key, name);
    }

    public Note getDescription() {
        return this.description;
    }

    public void setCoverDate(String value) {
        this.coverDate = value;
    }

    public String getGenre1() {
        return StringUtils.nullToEmpty(this.genre1);
    }

    public void setGenre1(String value) {
        this.genre1 = value;
    }

    public String getGenre2() {
        return StringUtils.nullToEmpty(this.genre2);
    }

    public void setGenre2(String value) {
        this.genre2 = value;
    }

    public String getKeyword() {
        return StringUtils.nullToEmpty(this.keyword);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLanguages() {
        return StringUtils.nullToEmpty(this.languages);
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    /**
     * Only the fixed fields appear; the names, strings and notes maps are left out, and structured
     * fields print through their own toString.
     */
    @Override
    public String toString() {
        return "{ primaryLanguage=" + this.getPrimaryLanguage() + ", languages=" + this.getLanguages() + ", cover=" + this.getCover() + ", title=" + this.getTitle() + ", title2=" + this.getTitle2() + ", volume=" + this.getVolume() + ", number=" + this.getNumber() + ", publisher=" + this.getPublisher() + ", author=" + this.getAuthor() + ", keyword=" + this.getKeyword() + ", publicationName=" + this.getPublicationName() + ", genre1=" + this.getGenre1() + ", genre2=" + this.getGenre2() + ", rating=" + this.getRating() + ", coverDate=" + this.getCoverDate() + ", description=" + this.getDescription() + ", userId=" + this.getUserId() + ", trialPageId=" + this.getTrialPageId() + ", mccomicNewsstand=" + this.getMccomicNewsstand() + " }";
    }

    /**
     * Creating the structured fields and maps here is what lets the getters and keyed helpers use
     * them without null checks; the string fields stay null until set.
     */
    public BookMetadata() {
        this.primaryLanguage = null;
        this.languages = null;
        this.cover = new Source();
        this.title = new Name();
        this.title2 = new Name();
        this.volume = null;
        this.number = null;
        this.publisher = new Name();
        this.author = new Name();
        this.keyword = null;
        this.publicationName = null;
        this.genre1 = null;
        this.genre2 = null;
        this.rating = null;
        this.coverDate = null;
        this.description = new Note();
        this.userId = null;
        this.trialPageId = null;
        this.mccomicNewsstand = false;
        this.names = new HashMap<>();
        this.strings = new HashMap<>();
        this.notes = new HashMap<>();
    }
}
