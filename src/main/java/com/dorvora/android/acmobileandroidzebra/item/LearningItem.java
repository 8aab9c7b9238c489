/*
 * Models one lecture entry of a course for display: text fields, score limits, schedule times,
 * status values and a set of action buttons, each a Button whose visible and enabled flags map to
 * a DisplayButtonType. Nested classes hold the movie, lecturer, link, material buttons,
 * comprehension test, OGP link and TcBit data. The constructor creates default objects for most
 * buttons and nested parts and records the reference time that isScheduled uses. Many getters and
 * setters are extra names for the same fields. Static canAccess and canAccessButton decide access
 * from a tab type, dName and button flags.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;

import api.model.AccountListResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * No serialVersionUID is declared here or in the nested classes, so each gets a JVM-computed one
 * that changes when its members change. A non-null feedback value must itself be serializable for
 * the item to be written.
 */
public class LearningItem implements Serializable {

    /**
     * Both flags start false, so a fresh Button maps to NO_ENABLE_NO_DISPLAY.
     */
    public static class Button implements Serializable {
        private boolean visible = false;
        private boolean enabled = false;
        /**
         * Delegates to the DisplayButtonType chosen by getDisplayType, which always chooses one of
         * the four, so no null type reaches this call.
         */
        public Integer getStatus() {
            return getDisplayType().getStatus();
        }
        
        /**
         * Maps the two flags to one of four types: visible and enabled gives ENABLE_DISPLAY,
         * visible only gives NO_ENABLE_DISPLAY, enabled only gives ENABLE_NO_DISPLAY, and neither
         * gives NO_ENABLE_NO_DISPLAY. For example, setDisplay(false) followed by setEnable(true)
         * yields ENABLE_NO_DISPLAY.
         */
        public DisplayButtonType getDisplayType() {
            DisplayButtonType type = null;
            if(visible) {
                if(enabled) {
                    type = DisplayButtonType.ENABLE_DISPLAY;
                } else {
                    type = DisplayButtonType.NO_ENABLE_DISPLAY;
                }
            } else {
                if(enabled) {
                    type = DisplayButtonType.ENABLE_NO_DISPLAY;
                } else {
                    type = DisplayButtonType.NO_ENABLE_NO_DISPLAY;
                }
            }
            return type;
            
        }
        public boolean isVisible() {
            return this.visible;
        }
        public boolean isEnabled() {
            return this.enabled;
        }
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * setDisplay, setEnable and isEnable are second names for setVisible, setEnabled and
         * isEnabled, and they touch the same two flags.
         */
        public void setDisplay(boolean display) {
            setVisible(display);
        }

        public void setEnable(boolean enable) {
            setEnabled(enable);
        }

        public boolean isEnable() {
            return isEnabled();
        }
        
    }

    /**
     * Inherits the visible and enabled flags. Caption and iconUrl start empty, and iconUrl can be
     * set but is not read here.
     */
    public static class MaterialButton extends Button implements Serializable {
        private String caption = "";
        private String iconUrl = "";

        public String getCaption() {
            return this.caption;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }
    }

    /**
     * lecturerId defaults to 0 and is write-only here; name starts empty.
     */
    public static class Lecturere implements Serializable {
        private int lecturerId;

        private String name = "";

        public Lecturere() {

        }

        public String getName() {
            return this.name;
        }

        public void setLecturerId(int lecturerId) {
            this.lecturerId = lecturerId;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * label, url and title start empty; title can be set but is not read here.
     */
    public static class LinkButton extends Button implements Serializable {
        private String label = "";

        private String url = "";
        private String title = "";

        public LinkButton() {

        }

        public String getUrl() {
            return this.url;
        }

        public String getLabel() {
            return this.label;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * perId and height are 0 until set.
     */
    public static class Movie implements Serializable {
        private int perId;
        private int height;

        public int getHeight() {
            return height;
        }

        public int getPerId() {
            return perId;
        }

        public int getDuration() {
            return getHeight();
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setPerId(int perId) {
            this.perId = perId;
        }

    }

    /**
     * url is package-private and starts empty, so code in this package can reach it without the
     * getter.
     */
    public static class OgpLink implements Serializable {
        String url = "";

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * The constructor creates every one of these except startButton and viewButton. Those two stay
     * null until set, so getViewButton can return null.
     */
    private Button startButton;
    private Button finishButton;
    private Button exerciseButton;
    private Button quizButton;
    private Button detailButton;
    private Button downloadButton;
    private Button viewButton;
    private Button playButton;
    private Button reviewButton;
    private Button shareButton;

    public Button getViewButton() {
        return viewButton;
    }

    private LinkButton linkButton;
    /**
     * Starts as an empty ArrayList. addMaterialButton appends in call order and allows duplicates
     * and null. getMaterialButtons hands out this same list, so changes a caller makes to it alter
     * the item.
     */
    private Collection<MaterialButton> materialButtons = new ArrayList<MaterialButton>();

    private Movie movie;
    private Lecturere lecturer;
    
    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    private String code;
    private String title;
    private String url;
    private String bodyText;
    private String footer;
    private String label;
    private String summary;
    private String iconName;
    /**
     * status (an enum) and lecStatus (a string) are separate fields; neither setter updates the
     * other.
     */
    private ENUM_LEC_STATUS status;
    private String category;
    private String lecStatus;
    /**
     * Null until setLectureType runs. canAccess unboxes it when the terminal tab test fails, so it
     * must be set before that call.
     */
    private Integer lectureType;
    private Integer maxScore;
    private Integer minScore;
    private Integer passScore;
    private Integer sequenceNo;
    private Integer duration;
    private Integer position;
    /**
     * hidden, locked and blocked start false explicitly; enabled also starts false by the Java
     * default.
     */
    private boolean hidden = false;
    private boolean locked = false;
    private boolean blocked = false;
    private boolean enabled;
    private Date startTime;
    private Date endTime;
    private Comprehension comprehension;
    
    private String keywords;
    
    private String tag;
    private OgpLink ogpLink;
    private AccountListResponse feedback;
    private TcBit tcBit;
    /**
     * Fixed at construction and changed by no setter; isScheduled measures startTime against it.
     * It is serialized with the item, so a restored item keeps its original instant.
     */
    private Date referenceTime;
    /**
     * enableCondition defaults to 0 and is write-only here; sid and pid are null until set and are
     * read back through getSessionId and getProgramId.
     */
    private int enableCondition;
    private String sid;
    private String pid;
    
    /**
     * Pre-creates the nested objects so that most button and part getters return non-null on a
     * fresh item. comprehension, ogpLink, feedback, startButton and viewButton are left null.
     */
    public LearningItem() {
        this.movie = new Movie();
        this.playButton = new Button();
        this.reviewButton = new Button();
        this.downloadButton = new Button();
        this.lecturer = new Lecturere();
        this.linkButton = new LinkButton();
        this.shareButton = new Button();
        this.detailButton = new Button();
        this.exerciseButton = new Button();
        this.finishButton = new Button();
        this.quizButton = new Button();
        this.tcBit = new TcBit();
        // Starts as NONE rather than null, so getStatus returns null only after setStatus(null).
        this.status = ENUM_LEC_STATUS.NONE;
        // Captures the creation instant used as the baseline for isScheduled.
        this.referenceTime = new Date();
    }
    
    public void setNote(String note) {
        this.note = note;
    }
    
    public String getCode() {
        return code;
    }
    
    public void setLecStatus(String lecStatus) {
        this.lecStatus = lecStatus;
    }
    
    public String getNote() {
        return note;
    }

    public void setMaxScore(Integer maxScore) {
        this.maxScore = maxScore;
    }

    public void setMinScore(Integer minScore) {
        this.minScore = minScore;
    }

    public void setPassScore(Integer passScore) {
        this.passScore = passScore;
    }

    private String note;
    /**
     * Each constant overrides both abstract methods. NONE and UNVIEWED both map to -1, so the
     * numeric code cannot tell them apart; the other codes are STARTED 0, DONE 1 and COMPLETED 2.
     */
    public enum ENUM_LEC_STATUS {
        NONE() {
            public int getLecStatus() {
                return -1;
            };

            // Returns the decimal form of the code, for example "-1" for NONE and "2" for
            // COMPLETED.
            public String getLecStatusAsString() {
                String rt = Integer.toString(this.getLecStatus());
                return rt;
            }
        },
        COMPLETED() {
            public int getLecStatus() {
                return 2;
            };

            public String getLecStatusAsString() {
                String rt = Integer.toString(this.getLecStatus());
                ;
                return rt;
            }

        },
        DONE() {
            // 受講済
            public int getLecStatus() {
                return 1;
            };

            public String getLecStatusAsString() {
                String rt = Integer.toString(this.getLecStatus());
                return rt;
            }

        },
        STARTED() {
            public int getLecStatus() {
                return 0;
            };

            public String getLecStatusAsString() {
                String rt = Integer.toString(this.getLecStatus());
                return rt;
            }

        },
        UNVIEWED() {
            public int getLecStatus() {
                return -1;
            };

            public String getLecStatusAsString() {
                String rt = Integer.toString(this.getLecStatus());
                return rt;
            }
        };
        public abstract int getLecStatus();

        public abstract String getLecStatusAsString();
    }

    /**
     * Returns the raw string stored by setLecStatus(String), not the status enum.
     */
    public String getLecStatus() {
        return lecStatus;
    }

    public Integer getMaxScore() {
        return maxScore;
    }

    public Integer getMinScore() {
        return minScore;
    }

    public Integer getPassScore() {
        return passScore;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * The dates, answerUrl, testUrl and summary are null until set; note and label start empty,
     * and the ints start at 0. openDate, closeDate and note are write-only here.
     */
    public static class Comprehension implements Serializable {
        private Date closeDate;
        private Date openDate;

        private int lecStatus;

        private int score;
        private int attemptCount;
        private String answerUrl;
        private String testUrl;
        private String summary;
        private String note = "";
        private String label = "";
        
        public String getAnswerUrl() {
            return answerUrl;
        }

        public int getScore() {
            return score;
        }

        public int getLecStatus() {
            return lecStatus;
        }

        public String getLabel() {
            return label;
        }

        public int getAttemptCount() {
            return attemptCount;
        }

        public String getTestUrl() {
            return testUrl;
        }

        public String getSummary() {
            return summary;
        }

        public void setAnswerUrl(String answerUrl) {
            this.answerUrl = answerUrl;
        }

        public void setOpenDate(Date openDate) {
            this.openDate = openDate;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public void setCloseDate(Date closeDate) {
            this.closeDate = closeDate;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setLecStatus(int lecStatus) {
            this.lecStatus = lecStatus;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setAttemptCount(int attemptCount) {
            this.attemptCount = attemptCount;
        }

        public void setTestUrl(String testUrl) {
            this.testUrl = testUrl;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }
    }
    
    public void setFeedback(AccountListResponse feedback) {
        this.feedback = feedback;
    }

    public void setPlayButton(Button playButton) {
        this.playButton = playButton;
    }
    
    public void setViewButton(Button viewButton) {
        this.viewButton = viewButton;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    public void setReviewButton(Button reviewButton) {
        this.reviewButton = reviewButton;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setComprehension(Comprehension comprehension) {
        this.comprehension = comprehension;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setFinishButton(Button finishButton) {
        this.finishButton = finishButton;
    }

    public void setSequenceNo(Integer sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addMaterialButton(MaterialButton button) {
        this.materialButtons.add(button);
    }

    public void setDownloadButton(Button downloadButton) {
        this.downloadButton = downloadButton;
    }

    /**
     * Returns false when no start time is set. The comparison is strict: for an item created at
     * 10:00, a start of 11:00 counts as scheduled, while a start of 10:00 or 09:00 does not. The
     * answer stays the same as real time passes, because the baseline is the stored creation time.
     */
    public boolean isScheduled() {
        if (this.startTime != null) {
            // The start time still lies after the moment this item was created
            return this.startTime.after(this.referenceTime);
        } else {
            return false;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public AccountListResponse getFeedback() {
        return feedback;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Button getPlayButton() {
        return playButton;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Button getReviewButton() {
        return reviewButton;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public Button getDownloadButton() {
        return downloadButton;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public Comprehension getComprehension() {
        return comprehension;
    }

    public void setLectureType(Integer lectureType) {
        this.lectureType = lectureType;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    
    /**
     * Writes the enum status; the setLecStatus(ENUM_LEC_STATUS) overload also ends up here.
     */
    public void setStatus(ENUM_LEC_STATUS status) {
        this.status = status;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getTag() {
        return tag;
    }

    public void setLecturer(Lecturere lecturer) {
        this.lecturer = lecturer;
    }

    public void setLinkButton(LinkButton linkButton) {
        this.linkButton = linkButton;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Integer getLectureType() {
        return lectureType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    
    public ENUM_LEC_STATUS getStatus() {
        return status;
    }
    
    
    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    public Lecturere getLecturer() {
        return lecturer;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public LinkButton getLinkButton() {
        return linkButton;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public Collection<MaterialButton> getMaterialButtons() {
        return materialButtons;
    }

    public void setOgpLink(OgpLink ogpLink) {
        this.ogpLink = ogpLink;
    }

    public String getTitle() {
        return title;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public Movie getMovie() {
        return movie;
    }

    public void setDetailButton(Button detailButton) {
        this.detailButton = detailButton;
    }

    public String getSummary() {
        return summary;
    }

    public void setStartButton(Button startButton) {
        this.startButton = startButton;
    }

    public OgpLink getOgpLink() {
        return ogpLink;
    }

    public void setExerciseButton(Button exerciseButton) {
        this.exerciseButton = exerciseButton;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Button getDetailButton() {
        return detailButton;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getCategory() {
        return category;
    }

    public void setTcBit(TcBit tcBit) {
        this.tcBit = tcBit;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setShareButton(Button shareButton) {
        this.shareButton = shareButton;
    }

    public TcBit getTcBit() {
        return tcBit;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Button getShareButton() {
        return shareButton;
    }

    /**
     * code is package-private and null until set; name starts empty and level starts at 0. The
     * item constructor creates one, so getTcBit returns non-null unless setTcBit(null) was called.
     */
    public static class TcBit implements Serializable {
        String code;
        String name = "";
        int level = 0;
        public TcBit() {
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setCode(String code) {
            this.code = code;
        }
        public void setLevel(int level) {
            this.level = level;
        }
    }
    
    public void setEnableCondition(int enableCondition) {
        this.enableCondition = enableCondition;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSessionId() {
        return sid;
    }

    public String getProgramId() {
        return pid;
    }

    /**
     * These three return the play, review and share button objects themselves, so flags set
     * through either name are shared.
     */
    public Button getAnswerButton() {
        return getPlayButton();
    }

    public Button getCompleteButton() {
        return getReviewButton();
    }

    public Button getTestButton() {
        return getShareButton();
    }

    /**
     * Returns the same value as getStatus.
     */
    public ENUM_LEC_STATUS getStatus2() {
        return getStatus();
    }

    /**
     * Enum overload: writes status through setStatus and leaves the lecStatus string unchanged.
     */
    public void setLecStatus(ENUM_LEC_STATUS status) {
        setStatus(status);
    }

    public void setLecStatusString(String lecStatusString) {
        setIconName(lecStatusString);
    }

    public String getMessage() {
        return getTitle();
    }

    public String getAttendStatusMessage() {
        return getTitle();
    }

    /**
     * Returns the same live list as getMaterialButtons.
     */
    public Collection<MaterialButton> getMaterials() {
        return getMaterialButtons();
    }

    public String getLectureNo() {
        return getBodyText();
    }

    public String getCourseRoom() {
        return getBodyText();
    }

    public String getThumbnailPath() {
        return getUrl();
    }

    public AccountListResponse getParticipants() {
        return getFeedback();
    }

    /**
     * getStream and getLecture both return the single movie object.
     */
    public Movie getStream() {
        return getMovie();
    }

    public Movie getLecture() {
        return getMovie();
    }

    /**
     * Grants access outright for the terminal tab and dName pair. Otherwise lecture type 1 needs
     * the detail button, and type 8 the download button, to be both visible and enabled; any other
     * type is refused. Example: tabType 1, dName 2, type 1 with the detail button visible but
     * disabled gives false.
     */
    public static boolean canAccess(final LearningItem learningItem,final int tabType,final int dName) {
        boolean accessible = false;

        if (isTerminalState(tabType, dName)) {
            accessible = true;
        } else {
            // lectureType must be non-null here, because intValue unboxes it.
            if (learningItem.getLectureType().intValue() == 1) {
                if (learningItem.getDetailButton().isVisible() && learningItem.getDetailButton().isEnabled()) {
                    accessible = true;
                }
            } else if (learningItem.getLectureType().intValue() == 8) {
                if (learningItem.getDownloadButton().isVisible() && learningItem.getDownloadButton().isEnabled()) {
                    accessible = true;
                }
            }
        }
        return accessible;
    }
    
    /**
     * Uses the same terminal shortcut as canAccess; otherwise the given material button must be
     * both visible and enabled. With tabType 2 and dName 3, even a hidden, disabled button passes.
     */
    public static boolean canAccessButton(final MaterialButton button,final int tabType,final int dName) {
        boolean rt = false;
        if (isTerminalState(tabType, dName)) {
            rt = true;
        } else {
            if (button.isVisible() && button.isEnabled()) {
                rt = true;
            }
        }
        return rt;
    }

    // Access is granted regardless of button state when dName is 2 or 3 and tabType is 2
    private static boolean isTerminalState(final int tabType,final int dName) {
        // Example: tabType 2 with dName 1 gives false, and tabType 1 with dName 2 also gives
        // false.
        return  (dName == 2 || dName == 3)
                &&
                tabType == 2;
    }
    
    
    
}
