/*
 * Keeps one CourseDetail, named account, in a process-wide object so any screen can read what
 * another set. It stays null until setAccount runs.
 */
package app.state;

import app.course.list.CourseDetail;

public class SessionHolder {
    private static SessionHolder instance;
    private CourseDetail account;

    public static SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;

    }

    public CourseDetail getAccount() {
        return account;
    }

    public void setAccount(CourseDetail account) {
        this.account = account;
    }
}
